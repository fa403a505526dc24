package com.brinomex.zike;

final class Audio574678StreamInfoListener implements Fetcher.FetchListener {
    final Audio574678 activity;
    final AudioItem item;

    Audio574678StreamInfoListener(Audio574678 paramAudio574678, AudioItem paramAudioItem) {
        this.activity = paramAudio574678;
        this.item = paramAudioItem;
    }

    @Override
    public final void onFetched(ShoutcastInfo paramTrackMetadata) {
        Audio574678.showStreamTrackInfo(this.activity, this.item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this.activity.lastBadHtml = paramString;
    }
}
