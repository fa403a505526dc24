package com.brinomex.zike;

// Status of a screen's PlaylistManager (persisted and broadcast as name()).
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
