/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574658.showStreamTrackInfo and some errors record the URL.
 */
package com.brinomex.zike;

final class Audio574658StreamInfoListener
  implements Fetcher.FetchListener
{
  final Audio574658 activity;
  final AudioItem item;

  Audio574658StreamInfoListener(Audio574658 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(ShoutcastInfo info)
  {
    Audio574658.showStreamTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // The default branch returns, so only -3 and -1 fall through to lastBadUrl.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadUrl = url;
  }
}
