/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574659.showStreamTrackInfo and some errors record the returned text.
 */
package com.brinomex.zike;

final class Audio574659StreamInfoListener
  implements Fetcher.FetchListener
{
  final Audio574659 activity;
  final AudioItem item;

  Audio574659StreamInfoListener(Audio574659 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(ShoutcastInfo info)
  {
    Audio574659.showStreamTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Default returns early; codes -3 and -1 fall out of the switch and store url in lastBadHtml.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = url;
  }
}
