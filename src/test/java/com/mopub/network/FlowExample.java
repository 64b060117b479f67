/*
 * Runs the flow controller the way the host ad SDK would, printing each step so the output can be
 * read against the remote values it sets. It starts with Init and the remote values, then walks
 * two interstitial waterfalls through walk, which finds each response's network and CPM, asks
 * Skippable whether to request it, and stops at the first fill with RegisterLoad. After both walks
 * it picks the unit with the best CPM, shows it, counts the impression, and saves the fill
 * history. It ends with Init again, which reads that history back as a new launch would.
 */
package com.mopub.network;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host ad SDK's part: walks two interstitial waterfalls through the flow controller, shows
 * an ad and saves the fill history. Run it with: mvn -q test -Dtest=FlowExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlowExample
{
   @Test
   public void run()
   {
      MDFlowController.logsActive = true;
      ShadowLog.stream = System.out;
      Context context = RuntimeEnvironment.getApplication();
      MDFlowController.Init(context);
      // The listener is set before any waterfall runs, so the two fills below both print a line
      // through it.
      MDFlowController.SetExtraCallbackListener((format, cpm, network, highestCpm, factor, steps) ->
            System.out.println("onAdFilled: format " + format + ", " + network + " at " + cpm + " (highest " + highestCpm + " x " + factor + ", " + steps + " steps)"));
      // timeout 5 s, caps admob 2 and unity 1, timers 30 and 60 min, factors 3, 1.5, 3, minimums 0.2, 0.5, 0.5
      MDFlowController.SetRemoteValues("5000\u222Badmob,2;unity,1\u222B30\u222B60\u222B3000\u222B1500\u222B3000\u222B200\u222B500\u222B500");
      // The timeout field was 5000, not under 3000, so it is kept and this prints 5000.
      System.out.println("Request timeout: " + m.RT + " ms");

      String[] units = { "interstitial_1", "interstitial_2" };
      // ad group name, publisher revenue, precision, class name, whether the network fills
      walk(context, units[0], new Object[][] {
         { "Admob_Interstitial_8.00", null, null, "AdmobInterstitial", false },
         { "Mopub_Marketplace", null, null, "MopubInterstitial", false },
         { "Unity_Interstitial_6.50", null, null, "UnityInterstitial", false },
         { "Fyber_Interstitial", 0.0055, "exact", "FyberInterstitial", false },
         { "Unity_Interstitial_5.00", null, null, "UnityInterstitial", false },
         { "Admob_Interstitial_4.00", null, null, "AdmobInterstitial", true } });
      // The first unit filled at 4 as an interstitial, with factor 1.5, so this walk's hurdle is
      // 6. The 8.00 and 6.50 groups are at or above it and are skipped, Fyber's 5.5 is requested,
      // and House at 3 fills.
      walk(context, units[1], new Object[][] {
         { "Admob_Interstitial_8.00", null, null, "AdmobInterstitial", false },
         { "Unity_Interstitial_6.50", null, null, "UnityInterstitial", false },
         { "Fyber_Interstitial", 0.0055, "exact", "FyberInterstitial", false },
         { "House_BF_3.00", null, null, "HouseInterstitial", true } });

      // The first unit holds 4 and the second holds 3, so index 0 is shown, filled by admob, and
      // its impression returns 4.
      String shown = units[MDFlowController.GetAdUnitWithBestCPM(units)];
      System.out.println("Showing " + shown + " filled by " + MDFlowController.GetFilledNetwork(shown));
      System.out.println("Impression at CPM " + MDFlowController.RegisterImpression(shown));

      MDFlowController.SaveLatestData();
      // A second Init reads back what SaveLatestData just wrote.
      MDFlowController.Init(context);
   }

   /**
    * Params carry over from one response to the next, so the third slot holds the group name
    * before this one. Only the first fill is registered, and the waterfall stops there.
    */
   private static void walk(Context context, String unitId, Object[][] responses)
   {
      System.out.println("Waterfall for " + unitId);
      String[] params = new String[3];
      for (Object[] r : responses) {
         ImpressionData impData = new ImpressionData((String) r[0], (Double) r[1], (String) r[2]);
         AdResponse response = new AdResponse(impData, (String) r[3]);
         MDFlowController.GetNetworkParams(response, params);
         // Fyber's revenue 0.0055 has exact precision, so its CPM is 0.0055 x 1000 = 5.5. The
         // other groups take the price from the end of their name.
         float cpm = MDFlowController.GetCPM(impData, params);
         if (MDFlowController.Skippable(1, response, params, cpm)) {
            System.out.println("  " + params[0] + " at " + cpm + ": skipped");
         } else if (!(Boolean) r[4]) {
            System.out.println("  " + params[0] + " at " + cpm + ": requested, no fill");
         } else {
            System.out.println("  " + params[0] + " at " + cpm + ": requested, filled");
            // The second argument is the ad group name, and the first is the network name.
            MDFlowController.RegisterLoad(context, 1, unitId, params[1], params[0], cpm);
            return;
         }
      }
   }
}
