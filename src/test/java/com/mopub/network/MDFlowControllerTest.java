/*
 * Tests the flow controller against the behaviour the host relies on. Remote values are parsed
 * into a timeout, caps, timers, factors and minimums. Group names are turned into network names
 * and CPMs. Skippable is checked against caps, the hurdle and loaded classes, and RegisterLoad
 * moves the hurdle. Impressions, picking the best unit, and saving and restoring the history
 * through default shared preferences are tested too. Format 0 is banner, 1 is interstitial and 2
 * is the third format, with the factors and minimums given in that order.
 */
package com.mopub.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The controller's state is static and outlives each test, so each test starts from Init, its own
 * remote values and a hurdle that blocks nothing, and uses its own unit ids.
 */
@RunWith(RobolectricTestRunner.class)
public class MDFlowControllerTest
{
   private final Context context = RuntimeEnvironment.getApplication();
   /**
    * These are the same preferences that Init reads and SaveLatestData writes, so a test can seed
    * them or check them.
    */
   private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

   // Factors 3, 2, 3 and minimums 0.2, 0.5, 0.5.
   private static String remote(int timeout, String caps, int firstFillMinutes, int lastFillMinutes)
   {
      // The fields are separated by the integral sign. The factors and minimums are thousandths,
      // so 2000 is factor 2 and 500 is minimum 0.5.
      return timeout + "\u222B" + caps + "\u222B" + firstFillMinutes + "\u222B" + lastFillMinutes
            + "\u222B3000\u222B2000\u222B3000\u222B200\u222B500\u222B500";
   }

   private static AdResponse response(String adGroupName, String className)
   {
      return new AdResponse(new ImpressionData(adGroupName, null, null), className);
   }

   private static boolean skippable(int format, String network, float cpm)
   {
      // The class name differs per network, so a class loaded by one test never blocks another
      // test's network.
      return skippable(format, network, network + "Class", cpm);
   }

   private static boolean skippable(int format, String network, String className, float cpm)
   {
      // The params already name the network, so the test does not need GetNetworkParams.
      return MDFlowController.Skippable(format, response(network, className), new String[] { network, null, null }, cpm);
   }

   @Before
   public void setUp()
   {
      MDFlowController.Init(context);
      MDFlowController.SetRemoteValues(remote(5000, "", 30, 60));
      MDFlowController.SetExtraCallbackListener(null);
      // Reset and then check each of the three formats, so the hurdle and caps left by an earlier
      // test do not carry over.
      for (int i = 0; i < 3; i++) {
         MDFlowController.ResetLoadData(i);
         MDFlowController.CheckLoadData(i);
      }
   }

   @Test
   public void initRestoresSavedHurdleWithinLastFillTimerAndRestartsFromAverageAfterIt()
   {
      // The banner has two saved fills with no last fill time. The interstitial has a last fill
      // now at CPM 5, which is inside the 60 minute timer.
      prefs.edit().putString("alfred_fill_data_0", "1.0,3.0")
            .putString("alfred_fill_data_1", "9.0").putLong("alfred_time_1", System.currentTimeMillis()).putFloat("alfred_cpm_1", 5)
            .apply();
      MDFlowController.Init(context);
      // banner: no last fill, so the hurdle is the average 2 x 3
      assertTrue(skippable(0, "admob", 6));
      assertFalse(skippable(0, "admob", 5.99f));
      // interstitial: the saved highest CPM 5 x 2
      assertTrue(skippable(1, "admob", 10));
      assertFalse(skippable(1, "admob", 9.99f));
   }

   @Test
   public void remoteValuesSetTimeoutAndHardCapsPerNetworkAndFormat()
   {
      // Caps count every Skippable call for a network within one format. Admob passes twice and is
      // skipped the third time, while format 2 counts separately.
      MDFlowController.SetRemoteValues(remote(4000, "admob,2;unity,1", 30, 60));
      assertEquals(4000, m.RT);
      assertFalse(skippable(1, "admob", 1));
      assertFalse(skippable(1, "admob", 1));
      assertTrue(skippable(1, "admob", 1));
      assertFalse(skippable(2, "admob", 1));
      assertFalse(skippable(1, "unity", 1));
      assertTrue(skippable(1, "unity", 1));
      assertFalse(skippable(1, "facebook", 1));
      // caps without a comma clear the caps
      MDFlowController.SetRemoteValues(remote(4000, "none", 30, 60));
      assertFalse(skippable(1, "admob", 1));
   }

   @Test
   public void remoteTimeoutUnder3000FallsBackAndMalformedCapKeepsLaterFields()
   {
      // The cap "admob,x" cannot be parsed, so the fields after it are not applied. The timers,
      // factors and minimums keep the values from setUp, and the timeout 2500 falls back to 30000.
      MDFlowController.SetRemoteValues("2500\u222Badmob,x\u222B0\u222B0\u222B1000\u222B1000\u222B1000\u222B0\u222B0\u222B0");
      assertEquals(30000, m.RT);
      MDFlowController.RegisterLoad(context, 1, "remote_1", "Admob_i_2.00", "admob", 2);
      // still factor 2 and a 30 minute window: the hurdle is 4
      assertFalse(skippable(1, "facebook", 3.99f));
      assertTrue(skippable(1, "facebook", 4));
   }

   @Test
   public void networkParamsNameTheNetworkAndCpmComesFromTheName()
   {
      String[] params = new String[3];
      ImpressionData first = new ImpressionData("Admob_Interstitial_1.50", null, null);
      // The slots hold the network, the group name, and the group name from the previous call.
      // Here the third slot stays null because nothing came before.
      MDFlowController.GetNetworkParams(new AdResponse(first, "c"), params);
      assertArrayEquals(new String[] { "admob", "Admob_Interstitial_1.50", null }, params);
      assertEquals(1.5f, MDFlowController.GetCPM(first, params), 0);
      MDFlowController.GetNetworkParams(response("Unity_Interstitial_2.00", "c"), params);
      assertArrayEquals(new String[] { "unity", "Unity_Interstitial_2.00", "Admob_Interstitial_1.50" }, params);
   }

   @Test
   public void networkNames()
   {
      // Ogury maps to presage and House to backfill. The name's case does not matter, and a prefix
      // with no known network is returned whole.
      String[][] cases = { { "Admob_BF_1.00", "admob" }, { "Ogury_x_1.00", "presage" }, { "Facebook_x", "facebook" },
            { "facebook_x", "facebook" }, { "House_BF_1.00", "backfill" }, { "Unknown_x", "Unknown_x" } };
      for (String[] c : cases) {
         assertEquals(c[1], MDFlowController.GetNetworkParams(response(c[0], "c"), new String[3])[0]);
      }
      String[] params = { "admob", "Admob_x_1.00", "old" };
      // A response without impression data leaves every slot as it was.
      MDFlowController.GetNetworkParams(new AdResponse(null, "c"), params);
      assertArrayEquals(new String[] { "admob", "Admob_x_1.00", "old" }, params);
   }

   @Test
   public void cpmFromRevenueOnlyWithDisclosedPrecisionElseFromNames()
   {
      String[] params = { "admob", "Admob_x_3.00", "Admob_x_1.25" };
      // With exact precision, the revenue 0.0025 is multiplied by 1000 to give 2.5. Any other
      // precision, or none, uses the price in the name.
      assertEquals(2.5f, MDFlowController.GetCPM(new ImpressionData("Admob_x_3.00", 0.0025, "exact"), params), 0.0001f);
      assertEquals(3f, MDFlowController.GetCPM(new ImpressionData("Admob_x_3.00", 0.0025, "undisclosed"), params), 0);
      assertEquals(3f, MDFlowController.GetCPM(new ImpressionData("Admob_x_3.00", 0.0025, null), params), 0);
      params[1] = "Mopub_x_9.00";
      // A Mopub group takes the price of the group before it, 1.25. A name whose end is not a
      // number gives 0.01.
      assertEquals(1.25f, MDFlowController.GetCPM(null, params), 0);
      params[1] = "Admob_x_high";
      assertEquals(0.01f, MDFlowController.GetCPM(null, params), 0);
   }

   @Test
   public void skippableAtOrAboveHurdle()
   {
      // no hurdle before any fill
      assertFalse(skippable(2, "admob", 999));
      // The hurdle becomes 1 x 3 = 3. A CPM equal to the hurdle is skipped.
      MDFlowController.RegisterLoad(context, 2, "skip_1", "Admob_r_1.00", "admob", 1);
      assertTrue(skippable(2, "admob", 3));
      assertFalse(skippable(2, "admob", 2.99f));
   }

   @Test
   public void hurdleNeverBelowMinimumAndLoadedClassBlocksAllButBanners()
   {
      // The product 0.15 is raised to the banner minimum 0.2, so the hurdle is 0.2.
      MDFlowController.RegisterLoad(context, 0, "skip_2", "AdmobBanner", "admob", 0.05f);
      // 0.05 x 3 is below the banner minimum 0.2
      assertTrue(skippable(0, "facebook", 0.2f));
      assertFalse(skippable(0, "facebook", 0.19f));
      // A banner with the same class as the loaded one is not blocked. An interstitial is blocked
      // even at 0.1, far under its hurdle of 10.
      assertFalse(skippable(0, "admob", "AdmobBanner", 0.1f));
      MDFlowController.RegisterLoad(context, 1, "skip_3", "AdmobInterstitial", "admob", 5);
      assertTrue(skippable(1, "admob", "AdmobInterstitial", 0.1f));
      assertFalse(skippable(1, "admob", "OtherInterstitial", 0.1f));
   }

   @Test
   public void registerLoadTellsListenerKeepsDataMovesHurdleAndRecordsFirstFill()
   {
      final List<String> filled = new ArrayList<String>();
      MDFlowController.SetExtraCallbackListener((format, cpm, network, highestCpm, factor, steps) ->
            filled.add(format + " " + cpm + " " + network + " " + highestCpm + " " + factor + " " + steps));
      // These two calls are the two steps the listener reports. Before any fill it is told a
      // highest CPM of 1000.
      skippable(1, "admob", 1);
      skippable(1, "admob", 1);
      MDFlowController.RegisterLoad(context, 1, "load_1", "Admob_i_2.00", "admob", 2);
      assertEquals("[1 2.0 admob 1000.0 2.0 2]", filled.toString());
      assertEquals("admob", MDFlowController.GetFilledNetwork("load_1"));
      // The fill at 2 with factor 2 puts the hurdle at 4.
      assertTrue(skippable(1, "admob", 4));
      MDFlowController.SaveLatestData();
      assertEquals("2.0", prefs.getString("alfred_fill_data_1", null));
   }

   @Test
   public void hurdleFollowsBestStillLoadedAndOnlyFirstFillIsRecorded()
   {
      MDFlowController.RegisterLoad(context, 2, "load_2", "Admob_r_3.00", "admob", 3);
      MDFlowController.RegisterLoad(context, 2, "load_3", "Unity_r_1.00", "unity", 1);
      // The hurdle follows the highest CPM still loaded: 3 x 3 = 9.
      assertTrue(skippable(2, "admob", 9));
      // Once load_2 is shown it no longer counts. The best still loaded is unity at 1, so the
      // hurdle is 3, not 1.5 from the new 0.5 load.
      MDFlowController.RegisterImpression("load_2");
      MDFlowController.RegisterLoad(context, 2, "load_4", "Unity_r_0.50", "unity", 0.5f);
      assertTrue(skippable(2, "admob", 3));
      assertFalse(skippable(2, "admob", 2.99f));
      MDFlowController.SaveLatestData();
      // Only the first fill in the window is saved. The later fills at 1 and 0.5 are not.
      assertEquals("3.0", prefs.getString("alfred_fill_data_2", null));
   }

   @Test
   public void loadAfterFirstFillWindowResetsHurdle() throws InterruptedException
   {
      MDFlowController.SetRemoteValues(remote(5000, "", 0, 60));
      // With a first-fill timer of 0 minutes, waiting 5 ms puts this load outside the window. The
      // load resets the hurdle, so nothing is skipped.
      Thread.sleep(5);
      MDFlowController.RegisterLoad(context, 1, "load_5", "Admob_i_1.00", "admob", 1);
      assertFalse(skippable(1, "admob", 999));
   }

   @Test
   public void impressionReturnsLoadedCpmOnce()
   {
      MDFlowController.RegisterLoad(context, 1, "imp_1", "Unity_i_2.50", "unity", 2.5f);
      assertEquals("unity", MDFlowController.GetFilledNetwork("imp_1"));
      assertEquals(2.5f, MDFlowController.RegisterImpression("imp_1"), 0);
      // After the impression the unit counts as unloaded, so it gives 0.01 and an empty network
      // name.
      assertEquals(0.01f, MDFlowController.RegisterImpression("imp_1"), 0);
      assertEquals("", MDFlowController.GetFilledNetwork("imp_1"));
   }

   @Test
   public void bestUnitIsTheIndexOfTheHighestLoadedCpm()
   {
      MDFlowController.RegisterLoad(context, 1, "best_1", "Admob_i_1.00", "admob", 1);
      MDFlowController.RegisterLoad(context, 1, "best_2", "Unity_i_3.00", "unity", 3);
      // best_0 never loaded, and best_2 holds the highest CPM, 3.
      assertEquals(2, MDFlowController.GetAdUnitWithBestCPM(new String[] { "best_0", "best_1", "best_2" }));
   }

   @Test
   public void saveWritesFillCpmsLastFillTimeAndHighestCpm() throws ReflectiveOperationException
   {
      // As on a new launch, no format has loaded yet; one that still has not keeps what is stored.
      Field timeStamps = MDFlowController.class.getDeclaredField("timeStamps");
      timeStamps.setAccessible(true);
      // Zeroing the last load times makes every format look unloaded since launch. Only the format
      // that loads next writes its time and highest CPM.
      timeStamps.set(null, new long[3]);
      prefs.edit().putLong("alfred_time_1", 1234).putFloat("alfred_cpm_1", 5).commit();
      long before = System.currentTimeMillis();
      MDFlowController.RegisterLoad(context, 0, "save_1", "Admob_b_0.40", "admob", 0.4f);
      MDFlowController.SaveLatestData();
      assertEquals("0.4", prefs.getString("alfred_fill_data_0", null));
      assertTrue(prefs.getLong("alfred_time_0", 0) >= before);
      assertEquals(0.4f, prefs.getFloat("alfred_cpm_0", 0), 0);
      // The interstitial did not load, so its stored time and CPM stay untouched.
      assertEquals(1234, prefs.getLong("alfred_time_1", 0));
      assertEquals(5, prefs.getFloat("alfred_cpm_1", 0), 0);
   }
}
