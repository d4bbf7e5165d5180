package com.zallerix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Missing Type, Title, Description or Url throws JSONException, so such an ad is never built.
 */
final class Ad
{
  // the ad's JSON as the server sent it, handed on to PushReceiver in the alarm's intent
  public String json;
  public int type;
  public String title;
  public String description;
  public String url;
  public String iconUrl;
  public int delay;

  public Ad(JSONObject json)
    throws JSONException
  {
    this.json = json.toString();
    this.type = json.getInt("Type");
    this.title = json.getString("Title");
    this.description = json.getString("Description");
    this.url = json.getString("Url");
    this.iconUrl = json.optString("IconUrl", null);
    // A missing Delay gives 0, which sets a push ad's alarm for the current time.
    this.delay = json.optInt("Delay");
  }
}
