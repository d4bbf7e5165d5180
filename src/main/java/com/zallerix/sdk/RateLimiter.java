/*
 * Decides whether another ad may be sent, using the last push and icon times kept in the SDK's
 * shared preferences plus a list of send times from the past day serialized to the app-private
 * file limiter.cfg. load restores that list, starting empty when the file is missing or
 * unreadable; allow checks spacing and daily limits, records the send and writes the list back.
 */
package com.zallerix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

final class RateLimiter
  implements Serializable
{
  ArrayList<Long> sentTimestamps = new ArrayList<Long>(10);

  public RateLimiter()
  {
  }

  static RateLimiter load(Context context)
  {
    SdkUtils.noop();
    try (FileInputStream fileStream = context.openFileInput("limiter.cfg");
      ObjectInputStream objectStream = new ObjectInputStream(fileStream))
    {
      // The cast expects an object written by allow; any other content ends in the general catch
      // and a fresh empty instance.
      RateLimiter limiter = (RateLimiter)objectStream.readObject();
      String message = "loaded file with size=" + limiter.sentTimestamps.size();
      SdkUtils.noop();
      return limiter;
    }
    catch (FileNotFoundException exception)
    {
      return new RateLimiter();
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
    return new RateLimiter();
  }

  // Times are in minutes since the epoch.
  final boolean allow(Context context, int adType)
  {
    long now = new Date().getTime() / 60000L;
    SharedPreferences preferences = context.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
    long lastPush = preferences.getLong("LastPushDate", -1L);
    long lastIcon = preferences.getLong("LastIconDate", -1L);
    long lastAd;
    // lastAd is the later of the two times, ignoring an unset negative one: lastPush 500 with
    // lastIcon -1 gives 500, and lastPush -1 with lastIcon 300 gives 300.
    if (lastPush >= 0L && lastPush > lastIcon || lastIcon < 0L)
      lastAd = lastPush;
    else
      lastAd = lastIcon;
    String message = "lastPush: " + lastPush + ", lastIcon: " + lastIcon + ", lastAd: " + lastAd;
    SdkUtils.noop();
    // Any ad is refused within 120 minutes of the last one (1 minute in test mode); with lastAd
    // 1000 and now 1100 the gap of 100 is below 120, so it is refused.
    boolean allowed = !(lastAd >= 0L && now - lastAd < (SdkUtils.testMode ? 1L : 120L));
    if (!allowed)
    {
      SdkUtils.logImpression(context, "spacing-limit-exceeded", "");
      SdkUtils.noop();
      return false;
    }
    // Type 1 must also be 240 minutes past the last push and type 2 240 minutes past the last
    // icon; other types skip this check.
    switch (adType)
    {
    case 1:
      if (lastPush >= 0L && now - lastPush < (SdkUtils.testMode ? 1L : 240L))
        allowed = false;
      break;
    case 2:
      if (lastIcon >= 0L && now - lastIcon < (SdkUtils.testMode ? 1L : 240L))
        allowed = false;
      break;
    default:
      break;
    }
    if (!allowed)
    {
      SdkUtils.logImpression(context, "spacing-limit-exceeded", Integer.toString(adType));
      SdkUtils.noop();
      return false;
    }
    // drop timestamps older than one day, then allow at most 10 ads per day
    long dayAgo = now - 1440L;
    int expired = 0;
    for (int i = 0; i < this.sentTimestamps.size(); i++)
    {
      if (this.sentTimestamps.get(i) < dayAgo)
        expired++;
    }
    // Removing from index 0 relies on expired entries sitting at the front, which holds because
    // entries are only ever appended in time order.
    for (int i = 0; i < expired; i++)
      this.sentTimestamps.remove(0);
    if (this.sentTimestamps.size() >= 10)
    {
      SdkUtils.logImpression(context, "rate-limit-exceeded", "");
      SdkUtils.noop();
      return false;
    }
    // The send is recorded in memory before saving, so it still counts for this instance even if
    // the write below fails.
    this.sentTimestamps.add(now);
    SdkUtils.noop();
    try (FileOutputStream fileStream = context.openFileOutput("limiter.cfg", Context.MODE_PRIVATE);
      ObjectOutputStream objectStream = new ObjectOutputStream(fileStream))
    {
      objectStream.writeObject(this);
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
    return true;
  }
}
