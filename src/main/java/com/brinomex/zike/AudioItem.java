/*
 * Immutable, parcelable description of one playlist track. Null strings become "", so every field
 * can be compared or lower-cased without null checks. The type and url decide whether a track
 * plays from the app's assets, streams, or may be cached.
 */
package com.brinomex.zike;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist.
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	/**
	 * matches() refuses this shared placeholder, so an empty item never equals anything, itself
	 * included.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

	public final String title, url, description, artist, album, year;
	public final Type type;

	AudioItem(String title, String url, String description, String artist, String album, String year, Type type)
	{
		this.title = text(title);
		this.url = text(url);
		this.description = text(description);
		this.artist = text(artist);
		this.album = text(album);
		this.year = text(year);
		this.type = type;
	}

	private static String text(String s)
	{
		return (s == null) ? "" : s;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isStream()
	{
		String u = url.toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public boolean isCacheable()
	{
		// Example: a REMOTE item with an https url is cacheable, while an ASSET item is not, even
		// with an http url.
		return isStream() && !isAsset();
	}

	public boolean matches(AudioItem o)
	{
		// Two items match when url and title are equal; type and the other tags are ignored.
		return (o != null) && (this != EMPTY) && (o != EMPTY) && url.equals(o.url) && title.equals(o.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == null) ? (b == null) : a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(url);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The write order must match the argument order read in CREATOR. The type travels as its
		// enum name and comes back through valueOf.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
