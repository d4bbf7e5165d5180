package com.zallerix.sdk;

import android.app.IntentService;
import android.content.Intent;

import java.net.URL;

public final class SendImpression extends IntentService
{
  public SendImpression()
  {
    super("SendImpression");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    try
    {
      // Opening the stream sends the request. The answer is never read.
      new URL(intent.getStringExtra("url")).openStream().close();
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
  }
}
