/*
 * Tracks fill history for three ad formats (indices 0 to 2 into parallel static arrays) to decide
 * whether a waterfall line item can be skipped: its CPM is at or above a hurdle, its custom event
 * class already filled, or its network reached a remote request cap. Init loads stored first-fill
 * CPMs and last-fill values from default SharedPreferences through SetLatestData, and
 * SaveLatestData writes them back. RegisterLoad records each fill, recomputes the highest filled
 * CPM from loaded units and may add a first-fill CPM, while RegisterImpression forgets a unit's
 * data. SetRemoteValues parses timers, factors, minimums and caps, and most methods do nothing
 * until Init has run.
 */
package com.mopub.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class MDFlowController
{
   /**
    * Indexed by ad format and used only in log text, in the same order as logNames.
    */
   private static final String[] adFormatNames = new String[] { "banner", "interstitial", "rewarded" };
   private static final String[] logNames = new String[] { "BNR", "INT", "RWD" };
   private static SharedPreferences mPrefs;

   public interface ExtraCallbackListener {
      void onAdFilled(int adFormat, float adCpm, String adNetwork, float highestCpm, float cpmFactor, int stepCount);
   }

   private static ExtraCallbackListener mExtraCallbackListener = null;

   /**
    * Both are in milliseconds and set by SetRemoteValues from minutes; while they are still 0,
    * SetLatestData treats every format as past the last-fill timer.
    */
   private static long resetTimerAfterFirstFill;
   private static long resetTimerAfterLastFill;
   /**
    * Time of the latest RegisterLoad per format; 0 means no load since launch, and SaveLatestData
    * then keeps the stored values.
    */
   private static long[] timeStamps = new long[3];
   /**
    * Start of the current window, which CheckLoadData measures against resetTimerAfterFirstFill.
    */
   private static long[] initTimes = new long[3];
   /**
    * 1000 works as a "no fill yet" marker; SetLatestData tests for values above 900 to detect it.
    */
   private static float[] averageCPMs =
       { 1000, 1000, 1000 };
   private static float[] highestFilledCPMs =
       { 1000, 1000, 1000 };
   private static float[] cpmFactors = { 3, 3, 3 }; // factor to multiply max cpm seen so far to determine next hurdle
   /**
    * Floor for the hurdle in Skippable, so a low highest fill never drops the threshold below it.
    */
   private static float[] minimumCPMs = { 0.2f, 0.5f, 0.5f };
   /**
    * Number of Skippable calls since the last CheckLoadData, reported to the listener.
    */
   private static int[] stepCounts = { 0, 0, 0 };
   private static boolean[] registeredFirstFill = new boolean[3];
   @SuppressWarnings("unchecked")
   private static List<Float>[] fillData = new List[3];
   @SuppressWarnings("unchecked")
   private static HashMap<String, Integer>[] networkRequestCounts = new HashMap[3];
   /**
    * Network key to maximum requests, shared by all formats; the per-format counts live in
    * networkRequestCounts.
    */
   private static HashMap<String, Integer> hardCaps = new HashMap<String, Integer>();
   /**
    * Keyed by unit id across all formats; an entry lives from RegisterLoad until
    * RegisterImpression.
    */
   private static HashMap<String, AdData> loadedAdData = new HashMap<String, AdData>();
   @SuppressWarnings("unchecked")
   private static HashSet<String>[] adUnits = new HashSet[3];

   private static boolean initialized = false;
   private static final String TAG = "ALFRED_UTIL";
   static boolean logsActive = false;

   static void Init(Context context)
   {
      // Both must be set before SetLatestData, which returns early without initialized and reads
      // mPrefs.
      initialized = true;
      mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SetLatestData();

      adUnits[0] = new HashSet<String>();
      adUnits[1] = new HashSet<String>();
      adUnits[2] = new HashSet<String>();

      networkRequestCounts[0] = new HashMap<String, Integer>();
      networkRequestCounts[1] = new HashMap<String, Integer>();
      networkRequestCounts[2] = new HashMap<String, Integer>();
   }

   static void SetLatestData()
   {
      if (!initialized) {
         return;
      }
      // These values used for calculation of CPM values that we fetched latest
      long now = System.currentTimeMillis();
      long currentTime = 0;
      float currentCPM = 0;
      float avgCPM = 0;
      for (int i = 0; i < 3; i++) {
         currentCPM = 0;
         avgCPM = 0;
         // Replaces any earlier list, so calling this again reloads from preferences.
         fillData[i] = new ArrayList<Float>();
         String prefArrayData = mPrefs.getString("alfred_fill_data_" + i, null);	// Array of latest impression CPMs, can be used for further calculations
         if (prefArrayData != null) {
            String[] cpms = prefArrayData.split(",");
            for (String cpmsStr : cpms) {
               // Empty tokens are skipped, so a trailing comma adds nothing.
               if (cpmsStr.isEmpty())
                  continue;
               currentCPM = Float.parseFloat(cpmsStr);
               fillData[i].add(currentCPM);
               avgCPM += currentCPM;
            }
            if (fillData[i].size() != 0) {
               // For example, "1.2,0.8" gives an average of 1.0; with no stored values the
               // previous average is kept.
               averageCPMs[i] = (avgCPM / fillData[i].size());
            }
         }
         currentTime = mPrefs.getLong("alfred_time_" + i, 0);	// timestamp of last impression in milliseconds
         currentTime = now - currentTime;
         // Past the last-fill timer, a fresh window starts with the average as hurdle base;
         // otherwise the saved highest CPM is restored only while the marker value is still in
         // place.
         if (currentTime >= resetTimerAfterLastFill) {
            initTimes[i] = now;
            highestFilledCPMs[i] = averageCPMs[i];
            registeredFirstFill[i] = false;
         } else {
            if (highestFilledCPMs[i] > 900) {
               highestFilledCPMs[i] = mPrefs.getFloat("alfred_cpm_" + i, 1000); // If this is the first init after new impression,
               // we take cpm value of last impression
               initTimes[i] = now;
            }
            // Marks the first fill as already taken, so loads in a continued window don't add to
            // fillData.
            registeredFirstFill[i] = true;
         }
         if (logsActive) {
            String tag = "ALFRED_" + logNames[i] + "_UTIL";
            Log.d(tag, "Time passed after last impression: " + currentTime / 60000 + "mins");
            Log.d(tag, "First fill cpms loaded: " + prefArrayData + "(avg=" + averageCPMs[i] + ")");
            Log.d(tag, "Highest fill cpm loaded: " + highestFilledCPMs[i]);
         }
      }
   }

   static void SaveLatestData()
   {
      if (!initialized) {
         return;
      }
      SharedPreferences.Editor editor = mPrefs.edit();
      StringBuilder sb;
      for (int i = 0; i < 3; i++) {
         sb = new StringBuilder();
         if (fillData[i].size() > 0) {
            // The first value has no leading comma, matching the split in SetLatestData.
            sb.append(fillData[i].get(0));
            for (int j = 1; j < fillData[i].size(); j++) {
               sb.append(",");
               sb.append(fillData[i].get(j).toString());
            }
            editor.putString("alfred_fill_data_" + i, sb.toString());
         }
         // This stores the time of the last registered load, which SetLatestData reads back as the
         // time of the last fill; a format with no load since launch keeps both stored values.
         if (timeStamps[i] != 0) {
            editor.putLong("alfred_time_" + i, timeStamps[i]);
            editor.putFloat("alfred_cpm_" + i, highestFilledCPMs[i]);
         }
      }
      // apply writes asynchronously, so a read right after may still see the old values.
      editor.apply();
      if (logsActive) {
         Log.d(TAG, "Latest impression data is saved.");
      }
   }

   static void RegisterLoad(Context context, int format, String unitId, String adGroupName, String adNetwork, float cpm)
   {
      if (!initialized) {
         return;
      }
      AdData data = new AdData(adNetwork, cpm, adGroupName);

      // class name is not kept for mopub and backfill
      if (adNetwork.equals("mopub") || adNetwork.equals("backfill"))
         data.ClassName = "";

      // Called before CheckLoadData, so the listener gets the hurdle and step count that were in
      // effect for this waterfall.
      OnAdLoaded(format, cpm, adNetwork);

      adUnits[format].add(unitId);
      // A later load of the same unit replaces its earlier data.
      loadedAdData.put(unitId, data);
      timeStamps[format] = System.currentTimeMillis();

      CheckLoadData(format);

      // Runs last, and records the CPM only if no first fill has been taken in this window.
      RegisterFirstFill(format, cpm);
   }

   static void ResetLoadData(int adFormat)
   {
      if (!initialized) {
         return;
      }
      if (networkRequestCounts[adFormat] != null) {
         // Restarts the count at zero for every capped network.
         networkRequestCounts[adFormat].clear();
         for (String key : hardCaps.keySet()) {
            networkRequestCounts[adFormat].put(key, 0);
         }
      }
      // Back to the marker, so with factor 3 the hurdle becomes 3000 until the next fill.
      highestFilledCPMs[adFormat] = 1000;
      initTimes[adFormat] = System.currentTimeMillis();
   }

   static void CheckLoadData(int adFormat)
   {
      if (!initialized) {
         return;
      }
      // Each load starts a new step count for the next waterfall.
      stepCounts[adFormat] = 0;
      long now = System.currentTimeMillis();
      long dif = now - initTimes[adFormat];
      // For example, with a 20-minute timer and a window that began 25 minutes ago, the window
      // resets and this load does not set the highest CPM.
      if (dif > resetTimerAfterFirstFill) {
         ResetLoadData(adFormat);
         return;
      }
      if (adUnits[adFormat].size() > 0) {
         if (networkRequestCounts[adFormat] != null) {
            networkRequestCounts[adFormat].clear();
            for (String key : hardCaps.keySet()) {
               networkRequestCounts[adFormat].put(key, 0);
            }
         }
         // Only units whose data has not yet been consumed by RegisterImpression can win; if none
         // remain, the id is "" and the lookup finds nothing.
         String bestCPMAdUnit = GetAdUnitWithBestCPM(adUnits[adFormat]);
         AdData bestAd = loadedAdData.get(bestCPMAdUnit);
         if (bestAd != null) {
            // This can lower the hurdle base as well as raise it, since it reflects the best ad
            // still loaded.
            highestFilledCPMs[adFormat] = bestAd.Cpm;
            if (logsActive) {
               Log.d("ALFRED_" + logNames[adFormat], "filled max cpm is: " + bestAd.Cpm + " (" + bestAd.Network + ")");
            }
         }
      }
   }

   // Fill networkName and adGroupName into networkParams array and return it
   static String[] GetNetworkParams(AdResponse adResponse, String[] networkParams)
   {
      String networkName;
      String adGroupName;
      ImpressionData impData = adResponse.getImpressionData();
      // Without impression data or a group name, the array is returned unchanged.
      if (impData == null)
         return networkParams;
      adGroupName = impData.getAdGroupName();
      if (adGroupName == null)
         return networkParams;

      // Moves the previous group name to slot 2 before slot 1 is overwritten, so GetCPM can fall
      // back to it; the array needs at least three slots.
      networkParams[2] = networkParams[1];

      // The first matching substring in this order wins, so a name containing two keywords maps to
      // the earlier one.
      if (adGroupName.contains("Marketplace") || adGroupName.contains("Mopub") || adGroupName.contains("MPX AB")) {
         networkName = "mopub";
      } else if (adGroupName.contains("Admob")) {
         networkName = "admob";
      } else if (adGroupName.contains("A4G")) {
         networkName = "a4g";
      } else if (adGroupName.contains("Yandex")) {
         networkName = "yandex";
      } else if (adGroupName.contains("Unity")) {
         networkName = "unity";
      } else if (adGroupName.contains("Smaato")) {
         networkName = "smaato";
      } else if (adGroupName.contains("acebook")) { // can contain Facebook or facebook
         networkName = "facebook";
      } else if (adGroupName.contains("Mytarget")) {
         networkName = "mytarget";
      } else if (adGroupName.contains("Mobfox")) {
         networkName = "mobfox";
      } else if (adGroupName.contains("Fyber")) {
         networkName = "fyber";
      } else if (adGroupName.contains("Ironsource")) {
         networkName = "ironsource";
      } else if (adGroupName.contains("Tapjoy")) {
         networkName = "tapjoy";
      } else if (adGroupName.contains("Applovin")) {
         networkName = "applovin";
      } else if (adGroupName.contains("Adcolony")) {
         networkName = "adcolony";
      } else if (adGroupName.contains("Chartboost")) {
         networkName = "chartboost";
      } else if (adGroupName.contains("Vungle")) {
         networkName = "vungle";
      } else if (adGroupName.contains("Verizon")) {
         networkName = "verizon";
      } else if (adGroupName.contains("Inmobi")) {
         networkName = "inmobi";
      } else if (adGroupName.contains("Mintegral")) {
         networkName = "mintegral";
      } else if (adGroupName.contains("Criteo")) {
         networkName = "criteo";
      } else if (adGroupName.contains("Ogury")) {
         networkName = "presage";
      } else if (adGroupName.contains("Inmobi")) {
         networkName = "inmobi";
      } else {
         // "BF" is tested only after every named keyword fails.
         if (adGroupName.contains("BF")) {
            networkName = "backfill";
         } else {
            // An unknown group name is kept as the network key, so a hard cap must use that exact
            // string to apply.
            networkName = adGroupName;
            if (logsActive) {
               Log.d(TAG + "_ERR", "(CODE: 100) Something about network name is wrong. Please contact Alfred team about this log. (" + adGroupName + ")");
            }
         }
      }
      networkParams[0] = networkName;
      networkParams[1] = adGroupName;
      return networkParams;
   }

   static float GetCPM(ImpressionData impData, String[] networkParams)
   {
      // Also the value returned when any step below throws.
      float cpm = 0.01f;
      try {
         if (impData != null && impData.getPublisherRevenue() != null && impData.getPrecision() != null && !impData.getPrecision().equals("undisclosed")) {
            // Revenue per impression times 1000 gives CPM, for example 0.0025 becomes 2.5.
            cpm = impData.getPublisherRevenue().floatValue() * 1000.0f;
         } else {
            String adGroupName = networkParams[1];
            // A name such as "Net_Group_1.5" gives the third part, 1.5.
            String[] adGroupParts = adGroupName.split("_");
            String cpmStr = "0";
            // Names starting with "Mopub" or with fewer than three parts use slot 2; if that one
            // has fewer than three parts too, the index error is caught and 0.01 is returned.
            if (adGroupParts.length >= 3 && !adGroupParts[0].equals("Mopub")) {
               cpmStr = adGroupParts[2];
            } else {
               // fall back to the previous ad group name
               adGroupParts = networkParams[2].split("_");
               cpmStr = adGroupParts[2];
            }
            cpm = Float.parseFloat(cpmStr);
         }
      }
      catch (Exception ex) {
         cpm = 0.01f;
      }
      return cpm;
   }

   static boolean Skippable(int adFormat, AdResponse adResponse, String[] networkParams, float cpm)
   {
      if (!initialized) {
         return false;
      }
      // Counts every check, whether or not the item is skipped.
      stepCounts[adFormat]++;
      // For example, highest 0.8, factor 3 and minimum 0.5 give a threshold of 2.4, so a CPM of
      // 2.5 is skipped.
      float threshold = Math.max(highestFilledCPMs[adFormat] * cpmFactors[adFormat], minimumCPMs[adFormat]);
      // Short-circuit order means the cap counter only advances when the CPM and class checks
      // pass.
      return cpm >= threshold
            || AlreadyLoaded(adFormat, adResponse.getCustomEventClassName())
            || ReachedNetworkHardCap(adFormat, networkParams[0]);
   }

   static boolean AlreadyLoaded(int adFormat, String className)
   {
      if (!initialized) {
         return false;
      }
      boolean loaded = false;
      // Banners (format 0) are never treated as already loaded.
      if (adFormat == 0)
         return loaded;
      for (String unitId : adUnits[adFormat]) {
         AdData data = loadedAdData.get(unitId);
         if (data != null && className.equals(data.ClassName)) {
            loaded = true;
            break;
         }
      }
      return loaded;
   }

   static boolean ReachedNetworkHardCap(int adFormat, String network)
   {
      if (hardCaps.isEmpty())
         return false;
      // A network without a cap is never limited and its requests are not counted.
      Integer cap = hardCaps.get(network);

      // check amount of requests for that ad network for that format
      Integer requestCount = networkRequestCounts[adFormat].get(network);

      if (cap == null) {
         return false;
      }
      if (requestCount == null) {
         requestCount = 0;
      }
      requestCount++;
      // With a cap of 2, the third call gives 3 > 2 and returns true without storing, so the count
      // stays at 2.
      if (requestCount > cap) {
         if (logsActive) {
            Log.e("ALFRED_" + logNames[adFormat] + "_UTIL", "No more requests allowed for " + network + " " + adFormatNames[adFormat] + " (" + cap + "/" + cap + ")");
         }
         return true;
      } else {
         if (logsActive) {
            Log.d("ALFRED_" + logNames[adFormat] + "_UTIL", "Total request status for " + network + " " + adFormatNames[adFormat] + " is " + requestCount + "/" + cap);
         }
         // The count is stored only when the request is allowed.
         networkRequestCounts[adFormat].put(network, requestCount);
      }
      return false;
   }

   static boolean RegisterFirstFill(int adFormat, float cpm)
   {
      if (!initialized) {
         return false;
      }
      // Only one first fill is taken per window, until SetLatestData clears the flag.
      if (registeredFirstFill[adFormat])
         return false;
      else
         registeredFirstFill[adFormat] = true;
      // Trims to 10 before adding, so the list holds at most 11 values.
      while (fillData[adFormat].size() > 10)
         fillData[adFormat].remove(0);
      fillData[adFormat].add(cpm);
      if (logsActive) {
         float total = 0;
         for (int i = 0; i < fillData[adFormat].size(); i++)
            total += fillData[adFormat].get(i);
         String tag = "ALFRED_" + logNames[adFormat] + "_UTIL";
         Log.d(tag, "Registered a new first fill cpm: " + cpm);
         Log.d(tag, "New first fill cpm array length: " + fillData[adFormat].size());
         Log.d(tag, "New average cpm of first fills: " + (total / fillData[adFormat].size()));
      }
      return true;
   }

   static void SetRemoteValues(String remoteParams)
   {
      /* remoteParams fields, separated by the integral sign:
       request timeout (ms), hard caps, reset timer after first fill (minutes), reset timer after last fill (minutes),
       three cpm factors and three minimum cpms (all in thousandths)
       */
      try {
         // Fields are split on the integral sign, U+222B.
         String[] paramsArr = remoteParams.split("\u222B");
         int value = Integer.parseInt(paramsArr[0]);
         // Values below 3000 are replaced by 30000.
         m.RT = value < 3000 ? 30000 : value;
         SetHardCaps(paramsArr[1]);
         // Minutes to milliseconds, for example 30 becomes 1,800,000.
         resetTimerAfterFirstFill = Integer.parseInt(paramsArr[2]) * 60000;
         resetTimerAfterLastFill = Integer.parseInt(paramsArr[3]) * 60000;
         // Thousandths to a factor, for example 3000 becomes 3.0.
         cpmFactors[0] = Integer.parseInt(paramsArr[4]) / 1000.0f;
         cpmFactors[1] = Integer.parseInt(paramsArr[5]) / 1000.0f;
         cpmFactors[2] = Integer.parseInt(paramsArr[6]) / 1000.0f;
         minimumCPMs[0] = Integer.parseInt(paramsArr[7]) / 1000.0f;
         minimumCPMs[1] = Integer.parseInt(paramsArr[8]) / 1000.0f;
         minimumCPMs[2] = Integer.parseInt(paramsArr[9]) / 1000.0f;

         if (logsActive) {
            Log.d(TAG, "Remote config values are set.");
            Log.d(TAG, "Request timeout (ms): " + m.RT);
         }
      }
      catch (Exception e) {
         if (logsActive) {
            Log.d(TAG + "_ERR", "Error with parsing remote values");
         }
         return;
      }
   }

   static void SetHardCaps(String remoteCaps)
   {
      if (!initialized) {
         return;
      }
      // Clearing the caps also clears every request count, so counting starts over.
      hardCaps.clear();
      networkRequestCounts[0].clear();
      networkRequestCounts[1].clear();
      networkRequestCounts[2].clear();
      // A string with no comma leaves no caps, which turns off cap checks.
      if (remoteCaps.contains(",") == false)
         return;

      // The expected form is "network,cap;network,cap", for example "a,5;b,2".
      String[] remoteCapsArr = remoteCaps.split(";");

      for (String capInfo : remoteCapsArr) {
         String[] capInfoArr = capInfo.split(",");
         hardCaps.put(capInfoArr[0], Integer.valueOf(capInfoArr[1]));
         if (logsActive) {
            Log.d(TAG, "Remote hard cap: " + capInfoArr[0] + "(" + capInfoArr[1] + ")");
         }
      }
   }

   /**
    * Returns an index, 0 when the array is empty or no id has data; a tie keeps the earlier index.
    */
   static int GetAdUnitWithBestCPM(String[] ids)
   {
      float bestCPM = -9999;
      int bestIndex = 0;
      for (int i = 0; i < ids.length; i++) {
         AdData data = loadedAdData.get(ids[i]);

         if (data != null && data.Cpm > bestCPM) {
            bestCPM = data.Cpm;
            bestIndex = i;
         }
      }
      return bestIndex;
   }

   private static String GetAdUnitWithBestCPM(HashSet<String> unitIds)
   {
      String bestId = "";
      float bestCPM = -9999;
      for (String id : unitIds) {
         AdData data = loadedAdData.get(id);
         if (data != null && data.Cpm > bestCPM) {
            bestCPM = data.Cpm;
            bestId = id;
         }
      }
      // Empty string when no id in the set has data.
      return bestId;
   }

   static float RegisterImpression(String unitId)
   {
      if (!initialized) {
         return 0.01f;
      }
      AdData data = loadedAdData.get(unitId);
      if (data == null)
         return 0.01f;
      else {
         // Removing the data makes the next CheckLoadData ignore this unit; its id stays in
         // adUnits.
         loadedAdData.remove(unitId);
         return data.Cpm;
      }
   }

   static String GetFilledNetwork(String unitId)
   {
      if (!initialized) {
         return "";
      }
      // Unlike RegisterImpression, this leaves the stored data in place.
      AdData data = loadedAdData.get(unitId);
      if (data == null)
         return "";
      else {
         return data.Network;
      }
   }

   static void SetExtraCallbackListener(ExtraCallbackListener listener)
   {
      mExtraCallbackListener = listener;
   }

   static void OnAdLoaded(int adFormat, float cpm, String network)
   {
      // Runs without the initialized check, reading the arrays' current values.
      if (mExtraCallbackListener != null) {
         mExtraCallbackListener.onAdFilled(adFormat, cpm, network, highestFilledCPMs[adFormat], cpmFactors[adFormat], stepCounts[adFormat]);
      }
   }
}
