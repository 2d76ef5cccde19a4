package com.pritavex.sdk.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class represent all of the tracked information about a SIM's config
 */
class SimConfig {

    /**
     * Describes one SIM slot. Fields start as -1, 0 or the unset value and become the error value
     * when a lookup throws.
     */
    private static final String TAG = "TU_SIM_Config";
    // Static cached reference list of the method names for TelephonyManager to obtain MCC/MNC
    // info for a particular SIM.
    private static final String[] OPERATOR_NUMERIC_METHODS = {
            "getSimOperatorNumericForPhone",
            "getSimOperator",
            "getSimOperatorNumeric"
    };

    private static final String[] OPERATOR_NAME_METHODS = {
            "getSimOperatorNameForPhone",
            "getSimOperatorNameForSubscription"
    };

    private int slotId             = -1;
    private int mcc                = TUException.getUnsetValue();
    private int mnc                = TUException.getUnsetValue();
    /**
     * The carrier name holds the numeric unset or error value as text, so callers compare it
     * against String.valueOf of that value.
     */
    private String carrierName  = String.valueOf (TUException.getUnsetValue());
    private int subscriptionId     = -1;
    private boolean subscriptionInfoUsed = false;

    private int simState = 0;

    private int serviceType = 0;

    /**
     * Create an empty sim config object
     */
    protected SimConfig () {
    }

    /**
     * Create a legacy sim config object
     * @param simState
     * @param slotId
     */
    protected SimConfig (final int simState, final int slotId) {
        this.slotId = slotId;
        this.simState = simState;
    }

    protected SimConfig (final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
        // CellInfoUtils must return at least two entries, MCC first and then MNC.
        final int [] mccmnc = CellInfoUtils.getMccMnc (context, tm);
        mcc = mccmnc[0];
        mnc = mccmnc[1];

        carrierName = CellInfoUtils.getCarrierName (tm);

        slotId = 0;
        if (tm != null) {
            simState = tm.getSimState();
        }

        // The single-SIM configuration always reports slot 0 and service type 7.
        serviceType = 7;
    }

    /**
     * @param tm tm
     * @param list list
     * @param slotId slotId
     * @param simState simState
     * @param serviceType service type
     */
    protected SimConfig (final TelephonyManager tm, final List<?> list, final int slotId, final int simState,
                      final int serviceType, final boolean subInfoUsed) {
        this.slotId = slotId;
        this.subscriptionInfoUsed = subInfoUsed;
        this.simState = simState;
        this.serviceType = serviceType;
        // SubscriptionInfo needs API 22 or later. On older devices, or with an empty list, the
        // hidden per-slot TelephonyManager methods are tried by reflection.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && (list != null) && (list.size () > 0)) {
            try {
                for (final Object obj : list) {
                    // A list element that is not a SubscriptionInfo throws, and the catch below
                    // then sets the error values. If several entries share the slot, the last one
                    // wins.
                    final SubscriptionInfo si = (SubscriptionInfo) obj;
                    if (si.getSimSlotIndex () == slotId) {
                        mcc = si.getMcc ();
                        mnc = si.getMnc ();
                        carrierName = String.valueOf (si.getDisplayName ());
                        subscriptionId = si.getSubscriptionId ();
                    }
                }
            } catch (Exception e) {
                Logger.log (LogLevel.ERROR.level, TAG, "Error trying to retrieve SIM information from SlotID:" + slotId, e);
                mcc = TUException.getErrorValue ();
                mnc = TUException.getErrorValue ();
                carrierName = String.valueOf (TUException.getErrorValue ());
            }
        } else {
            final int[] mccmnc = getMccMnc (tm, slotId);
            mcc = mccmnc[0];
            mnc = mccmnc[1];
            carrierName = getOperatorName (tm, slotId);
        }
    }

    /**
     * @param si si
     * @param slotId slotId
     * @param simState simState
     * @param serviceType service type
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected SimConfig (final boolean useSubscriptionInfo, final TelephonyManager tm, final SubscriptionInfo si, final int slotId, final int subId, final int simState,
                         final int serviceType) {
        this.slotId = slotId;
        this.subscriptionId = subId;
        this.subscriptionInfoUsed = useSubscriptionInfo;
        this.simState = simState;
        this.serviceType = serviceType;

        // When useSubscriptionInfo is true, the values come straight from the given SubscriptionInfo. Otherwise a
        // TelephonyManager scoped to subId is queried.
        if (useSubscriptionInfo) {
            // Try to parse mcc and mnc
            try {
                mcc = si.getMcc();
                mnc = si.getMnc();

                carrierName = String.valueOf(si.getDisplayName());
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR.level, TAG, "Error trying to retrieve SIM information from SlotID:" + slotId, e);
                mcc = TUException.getErrorValue();
                mnc = TUException.getErrorValue();
                carrierName = String.valueOf(TUException.getErrorValue());
            }
        } else { // use new apis to get mcc mnc and carrier name
            // createForSubscriptionId exists from API 24. If it returns null, MCC, MNC and the
            // name keep their unset values.
            TelephonyManager simManager = tm.createForSubscriptionId(subId);
            if (simManager != null) {
                applySubscription(simManager, useSubscriptionInfo, subId, serviceType);
            }
        }
    }

    /**
     * apply mcc, mnc, and carrier name using SubscriptionId
     *
     * @param simManager simManager
     * @param useSubscriptionInfo sub info used
     * @param subId sub id
     * @param serviceType service type
     */
    private void applySubscription(final TelephonyManager simManager, final boolean useSubscriptionInfo, final int subId,
                                      final int serviceType) {
        // A null context is passed, so the lookup has to work from the scoped manager alone.
        final int[] mccmnc = CellInfoUtils.getMccMnc (null, simManager);
        mcc = mccmnc[0];
        mnc = mccmnc[1];

        carrierName = CellInfoUtils.getCarrierName (simManager);
        subscriptionId = subId;
        subscriptionInfoUsed = useSubscriptionInfo;
        simState = simManager.getSimState();
        this.serviceType = serviceType;
    }
    /**
     * @return slotId
     */
    protected int getSlotId () {
        return slotId;
    }
    /**
     * @return mcc
     */
    protected int getMcc () {
        return mcc;
    }
    /**
     * @return mnc
     */
    protected int getMnc () {
        return mnc;
    }
    /**
     * @return carrier name
     */
    protected String getCarrierName () {
        return carrierName;
    }
    /**
     * @return subscriptionId
     */
    protected int getSubscriptionId () {
        return subscriptionId;
    }


    /**
     * returns simState
     *
     * @return simState
     */
    protected int getSimState () {
        return simState;
    }

    /**
     * @return serviceType
     */
    protected int getServiceType () {
        return serviceType;
    }

    protected boolean isSubscriptionInfoUsed() {
        return subscriptionInfoUsed;
    }

    @Override
    public String toString () {
        return "SlotID: " + slotId + " SP: " + carrierName + " mcc|mnc: " + mcc + "|" + mnc +
                " SubID: " + subscriptionId + " SIM_STATE: " + simState +
                " SERVICE_TYPE: " + serviceType;

    }
    /**
     * Returns the Mcc Mnc (in that order) of SIM slot.
     *
     * @param tm
     * @param slotId
     * @return [Mcc Mnc], with TUException.getErrorValue() for values that could not be obtained
     */
    private int[] getMccMnc (final TelephonyManager tm, final int slotId) {
        try {
            String operator = null;
            // Methods are tried in order, and the first non-empty result stops the search.
            for (final String operatorMethod : OPERATOR_NUMERIC_METHODS) {
                operator = findOperatorMethod (tm, operatorMethod, slotId);
                if (operator != null && operator.length () > 0) break;
            }

            // MCC is the first three digits and MNC the rest. For example "310260" gives 310 and
            // 260. Three or fewer characters give the error value, and non-digits throw into the
            // catch below.
            int mcc = operator != null && operator.length () > 3 ? Integer.parseInt (operator.substring (0, 3)) : TUException.getErrorValue();
            int mnc = operator != null && operator.length () > 3 ? Integer.parseInt (operator.substring (3)) : TUException.getErrorValue();
            return new int[] { mcc, mnc };
        } catch (Exception e) {
            Logger.log (LogLevel.ERROR.level, TAG, "Error#1 while obtaining SIM config for Slot:" + slotId, e);
            return new int[] { TUException.getErrorValue(), TUException.getErrorValue() };
        }
    }

    /**
     * Obtain the operator name for the network of a given slot
     *
     * @param tm
     * @param slotId
     * @return TUException.getErrorValue() in the case of unspecified exception or empty string, otherwise operator
     * name
     */
    private String getOperatorName (final TelephonyManager tm, final int slotId) {
        try {
            String operatorName = null;
            for (final String operatorMethod : OPERATOR_NAME_METHODS) {
                operatorName = findOperatorMethod (tm, operatorMethod, slotId);
                if (operatorName != null && operatorName.length () > 0) break;
            }

            // fall back to the error value instead of null or empty
            if (operatorName == null || operatorName.equals ("")) {
                return String.valueOf (TUException.getErrorValue());
            }

            return operatorName;
        } catch (Exception e) {
            Logger.log (LogLevel.ERROR.level, TAG, "Error#2 while obtaining SIM config for Slot:" + slotId, e);
        }
        return String.valueOf (TUException.getErrorValue());
    }

    /**
     * Invoke a reflection method with no arguments that returns an integer
     *
     * @param managerClass the class declaring the method.
     * @param methodName   the name of the method we want to invoke.
     * @return -1 if an exception occurs, otherwise the value returned by the method.
     */
    protected static int invokeIntMethod (final Class<?> managerClass, final String methodName, final Object tm) {
        try {
            final Method getter = managerClass.getMethod (methodName);
            return (Integer) getter.invoke (tm);
        } catch (final NoSuchMethodException ex) {
            Logger.log (LogLevel.WARNING.level, TAG, "NoSuchMethodException in " + methodName + " Reflection method.", ex);
        } catch (final IllegalAccessException ex) {
            Logger.log (LogLevel.WARNING.level, TAG, "IllegalAccessException in " + methodName + " Reflection method.", ex);
        } catch (final InvocationTargetException ex) {
            Logger.log (LogLevel.WARNING.level, TAG, "InvocationTargetException in " + methodName + " Reflection method.", ex);
        } catch (final Exception ex) {
            Logger.log (LogLevel.WARNING.level, TAG, "Exception in " + methodName + " Reflection method.", ex);
        }
        // -1 covers every failure, including a null result, which fails when unboxed to int.
        return -1;
    }

    /**
     * First step of invoking a TelephonyManager reflection method, assuming the method will
     * take one argument as an int, is to find the method with the given name.
     *
     * @param tm          the TelephonyManager object.
     * @param numericName the name of the method we want to invoke.
     * @param slotId      slotId to look against
     * @return null if not found or on exception, otherwise the method's result as a string.
     */
    protected static String findOperatorMethod (final TelephonyManager tm, final String numericName, final int slotId) {
        String numeric = null;
        try {
            // Only public methods are searched, and only those taking a single int parameter
            // qualify.
            final Method[] methods = Class.forName (tm.getClass ().getName ()).getMethods ();
            for (final Method method : methods) {
                final String name = method.getName ();
                if (name.equals (numericName)) {
                    final Class<?>[] parameterTypes = method.getParameterTypes ();
                    if (parameterTypes.length == 1 && parameterTypes[0].getName ().equals ("int")) {
                        // If there is more than one method, this will be the last one
                        // encountered. We assume there will only be one method.
                        numeric = name;
                    }
                }
            }
        } catch (final Exception ex) {
            Logger.log (LogLevel.WARNING.level, TAG, "Error in reflection method getOutput.", ex);
        }
        if (numeric != null) {
            try {
                return invokeOperatorMethod (tm, numeric, slotId);
            } catch (final Exception ex) {
                Logger.log (LogLevel.WARNING.level, TAG, "Error in reflection method getOpByReflection.", ex);
            }
        }
        return null;
    }

    /**
     * Supporting method for findOperatorMethod(), invokes the method with the given name
     * taking a single int argument.
     *
     * @param tm         the TelephonyManager object.
     * @param methodName the name of the method we want to invoke.
     * @param slotId slotId
     * @return null if the method returned null, otherwise its result as a string.
     */
    protected static String invokeOperatorMethod (final TelephonyManager tm, final String methodName, final int slotId) throws Exception {
        String retValue;
        final Class<?> teleManClass = Class.forName (tm.getClass ().getName ());
        final Method getSimState = teleManClass.getMethod (methodName, int.class);
        final Object[] params = { slotId };
        // getMethod throws rather than returning null when the method is missing, so the exception
        // goes to the caller.
        if (getSimState != null) {
            final Object obj = getSimState.invoke (tm, params);
            if (obj != null) {
                retValue = obj.toString ();
                return retValue;
            }
        }
        return null;
    }




}
