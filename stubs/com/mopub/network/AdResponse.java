// Stand-in for the host ad SDK's AdResponse: the ad service is not rebuilt, and this holds only the
// members that the flow controller calls.
package com.mopub.network;

public class AdResponse
{
   private final ImpressionData impressionData;
   private final String customEventClassName;

   public AdResponse(ImpressionData impressionData, String customEventClassName)
   {
      this.impressionData = impressionData;
      this.customEventClassName = customEventClassName;
   }

   public ImpressionData getImpressionData()
   {
      return impressionData;
   }

   public String getCustomEventClassName()
   {
      return customEventClassName;
   }
}
