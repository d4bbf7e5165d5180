package com.zallerix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.json.JSONObject;

public final class PushReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      // The ad is re-read from the JSON that PollService put in the alarm's intent.
      Ad ad = new Ad(new JSONObject(intent.getStringExtra("ad")));
      if (SdkUtils.getLimiter(context).allow(context, 1))
      {
        AdDisplayHelper.showNotification(context, ad);
        // Only a shown ad updates LastPushDate, in minutes since the epoch.
        context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE).edit().putLong("LastPushDate", new Date().getTime() / 60000L).commit();
      }
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
  }
}
