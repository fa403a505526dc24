/*
 * Receives the result of a stream metadata fetch for one item. Success hands the metadata to the
 * owner's track info display. Error codes -3 and -1 record the failing URL in the owner's
 * lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574684StreamInfoListener implements Fetcher.FetchListener
{
 final Audio574684 owner;
 final AudioItem item;

 Audio574684StreamInfoListener(Audio574684 owner, AudioItem item)
 {
  this.owner = owner;
  this.item  = item;
 }

 @Override
 public final void onFetched(ShoutcastInfo siInfo)
 {
  Audio574684.showStreamTrackInfo(owner, item, siInfo);
 }

 @Override
 public final void onError(String lastUrl, int error)
 {
  switch (error) {
  case -3:
  case -1:
   owner.lastBadHtml = lastUrl;
   break;
  }
 }
}
