/*
 * Shared helpers for the SDK: debug logging, a lazily loaded process-wide RateLimiter, impression
 * reporting, the query string identifying app, user and device, and cancelling scheduled alarms.
 * logImpression appends buildQueryParams to an impression URL and hands it to the SendImpression
 * service in an intent. testMode is a process-wide switch read here and by the other classes to
 * shorten intervals and tag queries.
 */
package com.zallerix.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class SdkUtils
{
  /**
   * Loaded from file on the first getLimiter call and reused afterward, so every check in the
   * process shares one list of send times.
   */
  private static RateLimiter limiter;
  static boolean testMode = false;

  static void log(String message)
  {
    Log.d("ZalleRixMobileSDK", message);
  }

  static void noop()
  {
  }

  static RateLimiter getLimiter(Context context)
  {
    if (limiter == null)
      limiter = RateLimiter.load(context);
    return limiter;
  }

  static void logImpression(Context context, String event, String info)
  {
    String message = "Logging impression " + event + " with info " + info;
    try
    {
      StringBuilder url = new StringBuilder();
      url.append("https://imp.adserver.example/impression/?").append("event=");
      url.append(event).append("&");
      url.append(buildQueryParams(context)).append("&");
      url.append("info=").append(URLEncoder.encode(info, "UTF-8"));
      Intent intent = new Intent(context, SendImpression.class);
      intent.putExtra("url", url.toString());
      // Any failure while building the URL or starting the service is swallowed, so a lost
      // impression never reaches the caller.
      context.startService(intent);
    }
    catch (Exception exception)
    {
      exception.toString();
    }
  }

  static String buildQueryParams(Context context)
  {
    SharedPreferences preferences = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
    long appId = preferences.getLong("AppId", 0L);
    String apiKey = preferences.getString("APIKey", "0");
    String userId = preferences.getString("UserId", "00000000-0000-0000-0000-000000000000");
    String userClass = preferences.getString("UserClass", "");
    String source = preferences.getString("Source", "");
    String subId = preferences.getString("SubId", "");
    // Prefers the telephony device id and falls back to the Android ID when it is null; only an
    // MD5 hash of the chosen id is sent.
    String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    if (deviceId == null)
      deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    String deviceHash;
    if (deviceId != null)
    {
      try
      {
        // MD5 of the device id as hex, with dashes laid out like a UUID
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(deviceId.getBytes());
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++)
        {
          // Dashes go before bytes 4, 6, 8 and 10, so the 16 bytes give groups of 8-4-4-4-12 hex
          // digits, 36 characters in all.
          if ((i == 4) || (i == 6) || (i == 8) || (i == 10))
            hex.append("-");
          // Each byte becomes two hex digits, high nibble first, so leading zeros are kept (0x0A
          // gives 0a); masking first makes negative bytes yield digits 0 to 15.
          hex.append(Character.forDigit((0xF0 & hash[i]) >> 4, 16));
          hex.append(Character.forDigit(0xF & hash[i], 16));
        }
        deviceHash = hex.toString();
      }
      catch (NoSuchAlgorithmException exception)
      {
        exception.toString();
        // An empty hash is sent when MD5 is unavailable, just as when no id was found.
        deviceHash = "";
      }
    }
    else
    {
      deviceHash = "";
    }
    StringBuilder query = new StringBuilder();
    try
    {
      query.append("apikey=");
      query.append(URLEncoder.encode(apiKey, "UTF-8")).append("&appid=");
      query.append(appId).append("&userid=");
      query.append(URLEncoder.encode(userId, "UTF-8")).append("&uc=");
      query.append(URLEncoder.encode(userClass, "UTF-8")).append("&d=");
      query.append(URLEncoder.encode(deviceHash, "UTF-8")).append("&sdk=8");
      query.append("&source=").append(URLEncoder.encode(source, "UTF-8"));
      query.append("&subid=").append(URLEncoder.encode(subId, "UTF-8"));
    }
    catch (UnsupportedEncodingException exception)
    {
      exception.toString();
    }
    // Test mode tags every query, and so every impression, with testmode=true.
    if (testMode)
      query.append("&testmode=true");
    return query.toString();
  }

  /**
   * Cancels PushReceiver broadcast alarms with request codes 1 through MaxAdId; FLAG_NO_CREATE
   * returns null for codes with no pending intent, so none is created just to be cancelled. With
   * MaxAdId 0 nothing happens.
   */
  static void cancelExistingAlarms(Context context, AlarmManager alarmManager, SharedPreferences preferences)
  {
    int maxAdId = preferences.getInt("MaxAdId", 0);
    String message = "Got max ad id of " + maxAdId;
    for (int adId = 1; adId <= maxAdId; adId++)
    {
      // The intent and request code must match those used when scheduling for getBroadcast to find
      // the existing PendingIntent.
      Intent intent = new Intent(context.getApplicationContext(), PushReceiver.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), adId, intent, PendingIntent.FLAG_NO_CREATE);
      if (pendingIntent != null)
      {
        String canceledMessage = "Canceled existing alarm id " + adId;
        alarmManager.cancel(pendingIntent);
      }
      else
      {
        String missingMessage = "No alarm found for id " + adId;
      }
    }
  }
}
