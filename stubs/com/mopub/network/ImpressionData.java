// Stand-in for the host ad SDK's ImpressionData: the ad service is not rebuilt, and this holds only
// the members that the flow controller calls.
package com.mopub.network;

public class ImpressionData
{
   private final String adGroupName;
   private final Double publisherRevenue;
   private final String precision;

   public ImpressionData(String adGroupName, Double publisherRevenue, String precision)
   {
      this.adGroupName = adGroupName;
      this.publisherRevenue = publisherRevenue;
      this.precision = precision;
   }

   public String getAdGroupName()
   {
      return adGroupName;
   }

   public Double getPublisherRevenue()
   {
      return publisherRevenue;
   }

   public String getPrecision()
   {
      return precision;
   }
}
