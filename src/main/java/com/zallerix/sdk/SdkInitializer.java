/*
 * Public entry points for the host app: initialize stores the app id and API key in the SDK's
 * shared preferences, creates per-install user values once, and schedules a repeating alarm that
 * starts PollService. enablePushAds and enableIconAds clear the matching disabled flag, log an
 * impression and write a debug line. The enable methods and the query built by SdkUtils read
 * AppId, APIKey and UserId from the preferences initialize writes, falling back to their defaults
 * until it has run.
 */
package com.zallerix.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public final class SdkInitializer
{
  // Application id at the ad network (placeholder)
  private static final long APP_ID = 0L;

  public static void enablePushAds(Context context)
  {
    clearFlag(context, "PushDisabled");
    SdkUtils.logImpression(context, "pushads_enabled", "");
    SharedPreferences preferences = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
    SdkUtils.log("Push ads have been enabled (AppID=" + preferences.getLong("AppId", 0L) + ")");
  }

  public static void enableIconAds(Context context)
  {
    clearFlag(context, "IconDisabled");
    SdkUtils.logImpression(context, "iconads_enabled", "");
    SharedPreferences preferences = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
    SdkUtils.log("Icon ads have been enabled (AppID=" + preferences.getLong("AppId", 0L) + ")");
  }

  public static void initialize(Context context, String apiKey)
  {
    SdkUtils.log("Initializing Mobile SDK (AppID=" + APP_ID + ")");
    SharedPreferences preferences = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("AppId", APP_ID);
    editor.putString("APIKey", apiKey);
    // UserId and UserClass are written only when absent, so they stay fixed across later calls,
    // while AppId and APIKey are overwritten on every call.
    if (!preferences.contains("UserId"))
      editor.putString("UserId", UUID.randomUUID().toString());
    if (!preferences.contains("UserClass"))
    {
      // the user class is the GMT date of the first initialization
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
      // Fixing the zone to GMT gives the same date whatever the device's zone; 23:30 local time at
      // UTC-5 yields the next day's date.
      format.setTimeZone(TimeZone.getTimeZone("gmt"));
      String userClass = format.format(new Date());
      String message = "set userclass to " + userClass;
      SdkUtils.noop();
      editor.putString("UserClass", userClass);
    }
    // Source and SubId are reset on each call; putString with null removes the key, so later reads
    // get their defaults.
    editor.putString("Source", null);
    editor.putString("SubId", null);
    // The old value is kept so the first-run impression below is logged only on the call that
    // first sets the flag.
    boolean disclaimerShown = preferences.getBoolean("DisclaimerShown", false);
    if (!disclaimerShown)
      editor.putBoolean("DisclaimerShown", true);
    // UpTime records the minute since the epoch of the first initialization and is never
    // overwritten afterward.
    if (preferences.getLong("UpTime", 0L) == 0L)
    {
      long upTime = new Date().getTime() / 60000L;
      editor.putLong("UpTime", upTime);
      String message = "Saving upTime value of " + upTime;
      SdkUtils.noop();
    }
    // commit writes synchronously, so the impression and the alarm below already see the saved
    // values.
    editor.commit();
    if (!disclaimerShown)
      SdkUtils.logImpression(context, "first-run", "");
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, PollService.class);
    // schedule polling only if no alarm for the poll service exists yet
    if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null)
    {
      PendingIntent pollIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      // Fires at once and then every 8 hours (5 minutes in test mode), waking the device; elapsed
      // realtime keeps the schedule independent of wall-clock changes.
      alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), SdkUtils.testMode ? 300000 : 28800000, pollIntent);
    }
    else
    {
      SdkUtils.noop();
    }
  }

  /**
   * Sets the flag to false rather than removing it, and commits synchronously.
   */
  private static void clearFlag(Context context, String flagName)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE).edit();
    editor.putBoolean(flagName, false);
    editor.commit();
  }
}
