/*
 * Parses a JSON reply with a response code, a message and an array of ads into public fields,
 * building one Ad per array element. A parse error stops parsing and leaves the fields not yet set
 * at null or 0.
 */
package com.zallerix.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdResponse
{
  public Ad[] ads;
  public String message;
  public int responseCode;

  public AdResponse(JSONObject json)
  {
    try
    {
      this.responseCode = json.getInt("ResponseCode");
      this.message = json.getString("Message");
      JSONArray adArray = json.getJSONArray("Ads");
      if (adArray != null)
      {
        this.ads = new Ad[adArray.length()];
        for (int i = 0; i < adArray.length(); i++)
          this.ads[i] = new Ad(adArray.getJSONObject(i));
      }
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
  }
}
