/*
 * Receives the result of a stream-info fetch for one AudioItem on behalf of an Audio574682
 * activity. A successful ShoutcastInfo is passed to the activity's static showStreamTrackInfo; a
 * failure records the string argument in the activity's lastUrl, but only for two error codes.
 */
package com.brinomex.zike;

final class Audio574682StreamInfoListener implements Fetcher.FetchListener
{
    final Audio574682 audio;
    final AudioItem item;

    Audio574682StreamInfoListener(Audio574682 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onFetched(ShoutcastInfo file)
    {
        Audio574682.showStreamTrackInfo(audio, item, file);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        // Codes -1 and -3 store the string; every other code returns without changing any state.
        switch (errorType)
        {
        default:
            return;

        case -1:
        case -3:
            audio.lastUrl = url;
            break;
        }
    }
}
