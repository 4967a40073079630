package com.jalvedex.core;

import com.jalvedex.social.PPYFeedView;

public final class FeedRequestCallback
  implements HttpRequest.RequestCallback
{
  PPYFeedView feedView;

  public FeedRequestCallback(PPYFeedView paramPapayaFeedView)
  {
    this.feedView = paramPapayaFeedView;
  }

  /**
   * On failure, restarts the feed view's request after 15 seconds.
   */
  public void requestFailed(HttpRequest paramHttpRequest, int paramInt)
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

  /**
   * Response bytes are turned into a string and handed to the feed view.
   */
  public void requestFinished(HttpRequest paramHttpRequest)
  {
    String dataString = ReflectUtil.utf8String(paramHttpRequest.getData(), null);
    this.feedView.receivData(dataString);
  }
}
