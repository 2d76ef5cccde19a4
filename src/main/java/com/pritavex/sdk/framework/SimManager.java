/*
 * Gathers SIM and subscription details from Android telephony services and reduces them to a
 * primary SimConfig plus a bracketed text summary. The constructor calls refresh only when the
 * phone type is not none. refresh resets the counts, reads the slot count, then picks a path by
 * API level and slot count: one SimConfig built from the context, per-slot collection, or
 * per-subscription collection. Both collectors score each entry against the default data, voice
 * and SMS ids held in fields, set primarySim and write simSummary through buildSummary, so those
 * defaults must be loaded before the collectors score anything.
 */
package com.pritavex.sdk.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

class SimManager {
   // Constants
   private static final String TAG = "TUSimManager";

   /**
    * Bit weights for scoreSlot: SCORE_FOUR marks the default data entry, SCORE_ONE default voice,
    * SCORE_TWO default SMS, so SCORE_MAX of 7 means default for all three.
    */
   private static final int SCORE_NONE = 0;
   private static final int SCORE_ONE = 1;
   private static final int SCORE_TWO = 2;
   private static final int SCORE_FOUR = 4;
   private static final int SCORE_MAX = 7;

   // Attributes
   private static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

   // Data
   private Context context = null;
   /**
    * simCount holds the reported slot count, or TUException.getErrorCode() when it could not be
    * read; activeSimCount counts slots found ready or with a positive MNC.
    */
   private int activeSimCount = 0;
   private int simCount = 0;
   private int defaultDataPhoneId = 0;
   private int defaultVoicePhoneId = 0;
   private int defaultSmsPhoneId = 0;
   /**
    * Subscription ids stay -1 until loadDefaultIds reads them, which only happens above API 23.
    */
   private int defaultDataSubscriptionId = -1;
   private int defaultVoiceSubscriptionId = -1;
   private int defaultSmsSubscriptionId = -1;
   /**
    * Fixed when the object is built; refresh never changes it.
    */
   private boolean subscriptionApiSupported = SDK_VERSION > 21;
   private boolean phoneStatePermitted = false;
   private SimConfig primarySim = new SimConfig();
   private String simSummary = null;

   // Constructor
   protected SimManager(Context context) {
      this.context = context;
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Without this, every field keeps its initial value and getSimSummary returns "[]" because
      // simSummary is still null.
      if (isPhoneDevice(telephonyManager)) {
         refresh();
      }
   }

   private boolean isPhoneDevice(TelephonyManager telephonyManager) {
      if (telephonyManager != null) {
         // We check if PhoneType is set to a valid value other than 0 e.g. PHONE_TYPE_NONE is 0
         return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return false;
   }

   protected void refresh() {
      try {
         activeSimCount = 0;
         // Starting from the error code makes getSimSummary return "[]" and scoreSlot return
         // SCORE_NONE if the slot count cannot be read.
         simCount = TUException.getErrorCode();

         if (SDK_VERSION >= 21) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
               readSimCount(tm);
            }

            if (simCount < 2) {
               primarySim = new SimConfig(context);
               // A positive MNC is taken as a SIM being present, so it counts as one active SIM.
               if (primarySim.getMnc() > 0) {
                  activeSimCount = 1;
               }
               // The last field is SCORE_MAX, the same score scoreSlot gives a lone SIM.
               formatSlotSummary(primarySim.getCarrierName(), primarySim.getMcc(), primarySim.getMnc(), primarySim.getSimState(), SCORE_MAX);
            }
            else {
               SubscriptionManager subMgr = null;
               List<SubscriptionInfo> subInfoList = null;
               // Checked before the query; if the query throws, the flag is cleared so
               // collectSubscriptions falls back to entries built from the default ids alone.
               phoneStatePermitted = SdkUtilityFunctions.isPhoneStatePermissionGranted(context);
               if (SDK_VERSION > 21) {
                  subMgr = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                  loadDefaultIds(subMgr);

                  if (phoneStatePermitted) {
                     try {
                        //Requires android.permission.READ_PHONE_STATE
                        subInfoList = subMgr != null ? subMgr.getActiveSubscriptionInfoList() : null;
                     }
                     catch (Exception e) {
                        Logger.log(LogLevel.INFO.level, TAG, "GetActiveSubscriptionInfoList threw exception: ", e);
                        phoneStatePermitted = false;
                        //set false to force alt. logic
                     }
                  }

                  // API 22 to 27 uses the per-slot path unless the release name contains "P";
                  // later releases use the per-subscription path.
                  if (SDK_VERSION <= 27 && !android.os.Build.VERSION.RELEASE.contains("P")) {
                     collectSimSlots(tm, subInfoList);
                  }
                  else {
                     collectSubscriptions(tm, subInfoList, phoneStatePermitted);
                  }
               }
               else {
                  //using api 21
                  collectSimSlots(tm, subInfoList);
               }
            }
         }
         else {
            //Using api lower than 21
            primarySim = new SimConfig(context);
            // Below API 21 a single slot is assumed whatever the hardware has.
            simCount = 1;
            if (primarySim.getMnc() > 0) {
               activeSimCount = 1;
            }
            formatSlotSummary(primarySim.getCarrierName(), primarySim.getMcc(), primarySim.getMnc(), primarySim.getSimState(), SCORE_MAX);
         }
      }
      catch (Exception e) {
         // primarySim is reset, but counts and simSummary keep whatever was written before the
         // failure.
         Logger.log(LogLevel.ERROR.level, TAG, "Error trying to refresh SIM information.", e);
         primarySim = new SimConfig();
      }
   }

   private void collectSimSlots(TelephonyManager telephonyManager, List<?> subInfoList) {
      List<SimConfig> slotSummaries = new ArrayList<SimConfig>();
      int simState = 0;
      String simStateText = null;

      // Above API 25 getSimState(i) is called directly; older levels look the method up by name
      // and parse the returned text.
      for (int i = 0; i < simCount; i++) {
         simState = 0;
         if (SDK_VERSION > 25) {
            simState = telephonyManager.getSimState(i);
         }
         else {
            simStateText = SimConfig.findOperatorMethod(telephonyManager, "getSimState", i);
            if (simStateText != null) {
               // Non-numeric text throws NumberFormatException, which reaches the catch in
               // refresh.
               simState = Integer.parseInt(simStateText);
            }
         }

         if (simState == TelephonyManager.SIM_STATE_READY) {
            activeSimCount++;
            // On API 21 loadDefaultIds never runs, so the last ready slot found becomes
            // defaultDataPhoneId.
            if (Build.VERSION.SDK_INT == 21) {
               defaultDataPhoneId = i; //the slot of a ready SIM is taken as the default data slot
            }
         }
         else if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            //If sim isn't active then subInfoList probably should not be used, just set defaults
            SimConfig temp = new SimConfig(simState, i);
            // Absent or unknown slots get a placeholder and skip scoring; other non-ready states
            // still get a full entry but are not counted as active.
            slotSummaries.add(temp);
            continue;
         }

         // Passing the invalid value as subId makes scoreSlot compare phone ids instead of
         // subscription ids.
         SimConfig temp = new SimConfig(telephonyManager, subInfoList, i, simState,
             scoreSlot(i, TUException.getInvalidValue(), defaultDataPhoneId, defaultVoicePhoneId,
                 defaultSmsPhoneId, defaultDataSubscriptionId, defaultVoiceSubscriptionId, defaultSmsSubscriptionId), phoneStatePermitted);
         slotSummaries.add(temp);
      }

      // Keeps the slot count at least as large as the number of ready SIMs.
      if (simCount < activeSimCount) {
         simCount = activeSimCount;
      }
      // primarySim is chosen before the summary is built, both from the same list.
      selectPrimary(slotSummaries);
      buildSummary(slotSummaries);
   }

   @TargetApi(26)
   private void collectSubscriptions(TelephonyManager telephonyManager, List<?> subInfoList,
                                     boolean phoneStatePermitted) {
      // An unread default data subscription leaves an empty primary and leaves simSummary as it
      // was.
      if (telephonyManager == null || defaultDataSubscriptionId == -1) {
         primarySim = new SimConfig();
         return;
      }

      List<SimConfig> subSummaries = new ArrayList<SimConfig>();

      if (phoneStatePermitted && subInfoList != null && subInfoList.size() != 0) {
         for (Object subInfo : subInfoList) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo) subInfo;
            int subId = subscriptionInfo.getSubscriptionId();
            int slotId = subscriptionInfo.getSimSlotIndex();

            // The subscription matching the default data id becomes primarySim; if none matches,
            // primarySim keeps its earlier value.
            if (subId == defaultDataSubscriptionId) {
               primarySim = new SimConfig(phoneStatePermitted, telephonyManager, subscriptionInfo,
                   slotId, subId, telephonyManager.getSimState(slotId), scoreSlot(slotId, subId,
                   defaultDataPhoneId, defaultVoicePhoneId, defaultSmsPhoneId,
                   defaultDataSubscriptionId, defaultVoiceSubscriptionId, defaultSmsSubscriptionId));
               subSummaries.add(primarySim);
               continue;
            }
            subSummaries.add(new SimConfig(phoneStatePermitted, telephonyManager, subscriptionInfo,
                slotId, subId, telephonyManager.getSimState(slotId), scoreSlot(slotId, subId,
                defaultDataPhoneId, defaultVoicePhoneId, defaultSmsPhoneId, defaultDataSubscriptionId,
                defaultVoiceSubscriptionId, defaultSmsSubscriptionId)));
         }
      }
      else {
         // Without a readable list, entries are built from the default subscription ids with no
         // slot or SubscriptionInfo.
         primarySim = new SimConfig(phoneStatePermitted, telephonyManager, null, TUException.getInvalidValue(),
             defaultDataSubscriptionId, TUException.getInvalidValue(), scoreSlot(TUException.getInvalidValue(),
             defaultDataSubscriptionId, defaultDataPhoneId, defaultVoicePhoneId,
             defaultSmsPhoneId, defaultDataSubscriptionId, defaultVoiceSubscriptionId, defaultSmsSubscriptionId));
         subSummaries.add(primarySim);
         if (defaultDataSubscriptionId != defaultVoiceSubscriptionId) {
            subSummaries.add(new SimConfig(phoneStatePermitted, telephonyManager, null,
                TUException.getInvalidValue(), defaultVoiceSubscriptionId, TUException.getInvalidValue(),
                scoreSlot(TUException.getInvalidValue(), defaultVoiceSubscriptionId, defaultDataPhoneId,
                    defaultVoicePhoneId, defaultSmsPhoneId, defaultDataSubscriptionId,
                    defaultVoiceSubscriptionId, defaultSmsSubscriptionId)));
         }

         // SMS gets its own entry only when it differs from both data and voice: with data 1,
         // voice 2 and SMS 1 there are two entries.
         if (defaultDataSubscriptionId != defaultSmsSubscriptionId && defaultVoiceSubscriptionId != defaultSmsSubscriptionId) {
            subSummaries.add(new SimConfig(phoneStatePermitted, telephonyManager, null, TUException.getInvalidValue(),
                defaultSmsSubscriptionId, TUException.getInvalidValue(), scoreSlot(TUException.getInvalidValue(), defaultSmsSubscriptionId,
                defaultDataPhoneId, defaultVoicePhoneId, defaultSmsPhoneId, defaultDataSubscriptionId,
                defaultVoiceSubscriptionId, defaultSmsSubscriptionId)));
         }
      }

      buildSummary(subSummaries);
      // Checked after buildSummary, so the summary is unaffected; only the reported count rises.
      if (subSummaries.size() > simCount) {
         simCount = subSummaries.size();
         //If the subscription list has more entries than reported through getPhoneCount(), use the higher value.
      }
   }

   private void selectPrimary(List<SimConfig> summaries) {
      // With no active SIM, a data phone id of Integer.MAX_VALUE matches no slot, so slot 0 is
      // used instead.
      if (activeSimCount == 0 && defaultDataPhoneId == Integer.MAX_VALUE) {
         defaultDataPhoneId = 0;
         //if it's using id of MAX_VALUE and there's no active sims, it's incorrect.  Just reset to 0 and go with it.
      }
      // The last matching slot wins; if none matches, primarySim is left unchanged.
      for (SimConfig sim : summaries) {
         if (sim.getSlotId() == defaultDataPhoneId) {
            primarySim = sim;
         }
      }
   }

   protected SimConfig getPrimarySim() {
      return primarySim;
   }

   private void readSimCount(TelephonyManager tm) {
      if (SDK_VERSION > 25) {
         simCount = tm.getPhoneCount();
      }
      else {
         simCount = SimConfig.invokeIntMethod(tm.getClass(), "getSimCount", tm);
         // -1 marks a failed reflective call, so getPhoneCount is tried next.
         if (simCount == -1) {
            simCount = SimConfig.invokeIntMethod(tm.getClass(), "getPhoneCount", tm);
         }
      }

      if (simCount == -1) {
         simCount = TUException.getErrorCode();
      }
   }

   protected int getActiveSimCount() {
      return activeSimCount;
   }

   protected int getSimCount() {
      return simCount;
   }

   protected boolean isSubscriptionSupported() {
      return subscriptionApiSupported;
   }

   protected int getDefaultDataSubscriptionId() {
      return defaultDataSubscriptionId;
   }

   /**
    * Compares phone ids, which loadDefaultIds does not set above API 27, so there the fields keep
    * earlier values.
    */
   protected boolean isDefaultDataAndVoiceSame() {
      return defaultDataPhoneId == defaultVoicePhoneId;
   }

   private void loadDefaultIds(SubscriptionManager manager) {
      // On API 22 and 23 only the phone ids below are loaded and the subscription ids stay -1.
      if (SDK_VERSION > 23) {
         defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
         defaultVoiceSubscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
         defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId();
      }
      if (SDK_VERSION > 27) {
         return;
      }

      // Phone ids are read by reflection up to API 27; later levels return above.
      defaultDataPhoneId = SimConfig.invokeIntMethod(manager.getClass(), "getDefaultDataPhoneId", manager);
      defaultVoicePhoneId = SimConfig.invokeIntMethod(manager.getClass(), "getDefaultVoicePhoneId", manager);
      defaultSmsPhoneId = SimConfig.invokeIntMethod(manager.getClass(), "getDefaultSmsPhoneId", manager);
   }

   protected String getSimSummary() {
      // Returns "[]" when the slot count was unreadable or no summary has been written yet.
      if (simCount == TUException.getErrorCode() || simSummary == null) {
         return "[]";
      }
      else {
         return simSummary;
      }
   }

   private void formatSlotSummary(String carrierName, int mcc, int mnc, int simState, int slot) {
      // replaceAll takes a regex, but a comma has no special meaning there.
      carrierName = carrierName.replaceAll(",", "_"); //commas would break the comma-separated summary
      simSummary = "[[" + carrierName + "," + mcc + "," + mnc + "," + simState + "," + slot + "]]";
   }

   private void buildSummary(List<SimConfig> subscriptions) {
      StringBuilder builder = new StringBuilder();
      String slotSummary;
      String slotString;

      builder.append("[");
      for (SimConfig slot : subscriptions) {
         slotString = slot.getCarrierName().replaceAll(",", "_"); //commas would break the comma-separated summary
         slotSummary = "[" + slotString + "," + slot.getMcc() + "," +
             slot.getMnc() + "," + slot.getSimState() + "," + slot.getServiceType() + "]";
         builder.append(slotSummary);
      }
      slotSummary = builder.append("]").toString();
      // Entries are appended back to back, so "[[X,1,2,5,4][Y,3,4,5,3]]" becomes
      // "[[X,1,2,5,4],[Y,3,4,5,3]]"; an empty list gives "[]".
      simSummary = slotSummary.replaceAll("]\\[", "],[");
   }

   private int scoreSlot(int phoneId, int subId, int defDataPhone, int defVoicePhone,
                         int defSmsPhone, int defDataSub, int defVoiceSub, int defaultSmsId) {
      // An unreadable slot count scores 0 and a single slot scores 7 before any id is compared.
      if (simCount == TUException.getErrorCode()) {
         return SCORE_NONE;
      }
      if (simCount == 1) {
         //Only one, so it must be the one
         return SCORE_NONE + SCORE_ONE + SCORE_TWO + SCORE_FOUR;
      }
      int score = SCORE_NONE;
      // Phone ids are compared only when no subscription id is given; for example with two slots,
      // subId 5, default data and SMS subscription 5 and voice 6, the score is 4 + 2 = 6.
      if (subId == TUException.getInvalidValue()) {
         if (phoneId == defDataPhone) {
            score += SCORE_NONE + SCORE_FOUR;
         }
         if (phoneId == defVoicePhone) {
            score += SCORE_ONE;
         }
         if (phoneId == defSmsPhone) {
            score += SCORE_TWO;
         }
      }
      else {
         if (subId == defDataSub) {
            score += SCORE_NONE + SCORE_FOUR;
         }
         if (subId == defVoiceSub) {
            score += SCORE_ONE;
         }
         if (subId == defaultSmsId) {
            score += SCORE_TWO;
         }
      }

      return score;
   }
}
