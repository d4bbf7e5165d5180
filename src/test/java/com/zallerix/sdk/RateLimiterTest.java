package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
  /**
   * Minutes since the epoch, the unit of LastPushDate and LastIconDate.
   */
  private final long now = new Date().getTime() / 60000L;

  // the "event:info" of the one impression that the last refusal logged
  private String refusal()
  {
    // A refusal logs exactly one impression. The second assert checks that nothing more was
    // started.
    Uri url = Uri.parse(shadowOf(app).getNextStartedService().getStringExtra("url"));
    assertEquals(null, shadowOf(app).getNextStartedService());
    return url.getQueryParameter("event") + ":" + url.getQueryParameter("info");
  }

  @Test
  public void adsStay120MinutesApartAfterTheLatestOfEitherKind()
  {
    // The latest ad was 100 minutes ago, under 120, so the push is refused although its own gap of
    // 300 passes 240.
    preferences.edit().putLong("LastPushDate", now - 300L).putLong("LastIconDate", now - 100L).commit();
    assertFalse(RateLimiter.load(app).allow(app, 1));
    assertEquals("spacing-limit-exceeded:", refusal());
    // The icon is refused this time, because the push 100 minutes ago is the latest ad.
    preferences.edit().putLong("LastPushDate", now - 100L).putLong("LastIconDate", now - 300L).commit();
    assertFalse(RateLimiter.load(app).allow(app, 2));
    assertEquals("spacing-limit-exceeded:", refusal());
  }

  @Test
  public void eachKindStays240MinutesApart()
  {
    // 200 minutes clears the 120-minute spacing but not the 240 for the same kind. The icon has no
    // earlier date.
    preferences.edit().putLong("LastPushDate", now - 200L).commit();
    assertFalse(RateLimiter.load(app).allow(app, 1));
    assertEquals("spacing-limit-exceeded:1", refusal());
    assertTrue(RateLimiter.load(app).allow(app, 2));
  }

  @Test
  public void atMostTenAdsADayKeptAcrossAReload()
  {
    RateLimiter limiter = RateLimiter.load(app);
    // 1441 minutes ago falls outside the 1440-minute day, so all ten calls below pass.
    limiter.sentTimestamps.add(now - 1441L);
    // allow never writes LastPushDate, so back-to-back calls don't trip the spacing.
    for (int i = 0; i < 10; i++)
      assertTrue(limiter.allow(app, 1));
    assertFalse(limiter.allow(app, 1));
    assertEquals("rate-limit-exceeded:", refusal());
    // A fresh load still refuses, so the sent timestamps are stored.
    assertFalse(RateLimiter.load(app).allow(app, 2));
  }
}
