/*
 * Passes a fetched feed body to the feed view as UTF-8 text. On failure it ignores the error code,
 * waits 15000 ms and starts the view's request again.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYFeedView;

public final class FeedRequestCallback
  implements HttpRequest.RequestCallback
{
  PPYFeedView feedView;

  public FeedRequestCallback(PPYFeedView feedView)
  {
    this.feedView = feedView;
  }

  public void requestFailed(HttpRequest request, int errorCode)
  {
	  Logger.w("failed to get dada");
	  PapayaUtils.postDelayed(new Runnable()
      {
        public void run() {
          FeedRequestCallback.this.feedView.getReq().start(true);
        }
      }
    , 15000L);
  }

  public void requestFinished(HttpRequest request)
  {
    String dataString = ReflectUtil.utf8String(request.getData(), null);
    this.feedView.receivData(dataString);
  }
}
