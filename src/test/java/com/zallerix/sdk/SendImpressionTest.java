package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;

import adserver.AdServer;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendImpressionTest
{
  @Test
  public void loggedImpressionReachesTheAdServer()
    throws Exception
  {
    ExampleApp.startAdServer();
    Application app = RuntimeEnvironment.getApplication();
    // These are the values the impression URL carries as apikey, userid and uc.
    app.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE).edit().putString("APIKey", "key-9").putString("UserId", "user-9").putString("UserClass", "20260101").commit();
    // the stand-in answers HTTPS alone: an impression sent in the clear would not reach it
    SdkUtils.logImpression(app, "test-event", "some info");
    // Runs the SendImpression that logImpression started.
    ExampleApp.runStartedServices(app);
    // The list is static and shared by every test in the JVM, so only the newest entry belongs to
    // this test. The leading "?" lets Uri read the raw query.
    Uri received = Uri.parse("?" + AdServer.impressions.get(AdServer.impressions.size() - 1));
    assertEquals("test-event", received.getQueryParameter("event"));
    assertEquals("some info", received.getQueryParameter("info"));
    assertEquals("key-9", received.getQueryParameter("apikey"));
    assertEquals("user-9", received.getQueryParameter("userid"));
    assertEquals("20260101", received.getQueryParameter("uc"));
  }
}
