/*
 * Receives the result of a stream info fetch for one item: a result goes to
 * Audio574704.showStreamTrackInfo, and only error codes -3 and -1 store the message.
 */
package com.brinomex.zike;

final class Audio574704StreamInfoListener implements Fetcher.FetchListener
{
  final Audio574704 activity;
  final AudioItem item;

  Audio574704StreamInfoListener(Audio574704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(ShoutcastInfo response)
  {
    Audio574704.showStreamTrackInfo(this.activity, this.item, response);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.activity.lastErrorMessage = message;
      return;
    }
  }
}
