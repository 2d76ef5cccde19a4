/*
 * Handles the broadcast that ends a server exchange. dispatch accepts only COMM_END intents whose
 * sender id matches the configured client id, turns the reply payload into a list of typed items,
 * and passes that list to processReply2; any other intent goes to the next handler in the chain.
 * processReply2 either records a communication failure or walks the list and routes each item by
 * its runtime type into the shared client config, stores, database and services. Threads waiting
 * on the shared lock are woken with notifyAll on failure or when a search result arrives, and the
 * sSdkInitialized flag, read and cleared under that lock, decides whether a search result triggers
 * that wake-up.
 */
package com.calldorado.android.actionreceiver.chain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.ReplyStore;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdConfigHandler;
import com.calldorado.android.ad.AdLoadingJobService;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.service.DataUtilityService;
import com.calldorado.android.service.scrapping.Country;
import com.calldorado.data.AcList;
import com.calldorado.data.CalldoradoXml;
import com.calldorado.data.DebugDataItem;
import com.calldorado.data.NameList;
import com.calldorado.data.PackageEntry;
import com.calldorado.data.PackageGroup;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.Search;
import com.calldorado.data.SkuInfo;
import com.calldorado.data.TempSms;
import com.calldorado.manual_search.ManualSearchHandler;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.util.ByteConverter;
import com.calldorado.util.ByteDecoder;
import com.calldorado.util.ConfigParser;
import com.calldorado.util.ViewUtils;

import app.callerid.ConfigSync;
import app.callerid.PaceMakerBroadcaster;
import app.callerid.ScreenPrioStore;
import app.callerid.ServerSettingsItem;
import app.callerid.TriggerSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One link in a chain of intent handlers: it consumes the COMM_END action itself and forwards
 * every other action to nextHandler.
 */
public class CommReplyReceiver extends AbstractIntentHandler {

    private static int decodeSeed;
    /**
     * Encoded byte table read by decodeString and indexed directly to pick decodeString's
     * arguments; it is filled by initStringData in the static initializer before any instance
     * exists.
     */
    private static byte[] stringData;
    /**
     * Log tag for every message from this handler, also passed to TriggerSender and
     * PaceMakerBroadcaster as the caller name.
     */
    private static final String TAG6;

    static {
        // Must run before anything reads stringData, because dispatch and processScreenPriorities
        // index that table directly.
        initStringData();
        TAG6 = CommReplyReceiver.class.getSimpleName();
    }

    /**
     * Only hands the context to the superclass; processReply2 and the helpers read that inherited
     * context.
     */
    public CommReplyReceiver(Context context) {
        super(context);
    }

    @Override
    public final void dispatch(Intent intent) {
        // Only the COMM_END action is handled here. The action is compared by calling equals on
        // it, so an intent with a null action throws NullPointerException instead of being
        // forwarded.
        if (intent.getAction().equals("com.calldorado.android.intent.COMM_END")) {
            DebugLog.d(TAG6, " processing intent ...");
            // Keeps the intent being handled in the inherited currentIntent field before any reply
            // processing starts.
            this.currentIntent = intent;

            // Stays null if the extra is absent or reading it throws, and the id check below then
            // rejects the intent.
            String senderClidInit = null;

            try {
                // Verify origin
                senderClidInit = intent.getStringExtra("senderClidInit");
            } catch (Exception e) {
                DebugLog.d(TAG6, "No senderPid - old client");
            }

            // A reply is accepted only when the sender id equals the client id held in the shared
            // config. A missing id or a different id is logged and ignored, so processReply2 never
            // runs for it.
            if (senderClidInit != null
                && senderClidInit.equals(BannerStateHandler.getClientConfig().getClid())) {
                String errorString = intent.getStringExtra("errorString");
                String replyList = intent.getStringExtra("replyList");
                DebugLog.d(TAG6,
                    "processReply()     errorString = " + errorString);
                // Starts empty, so if no payload is parsed, processReply2 receives an empty list
                // and takes its error branch.
                ArrayList<Object> configList = new ArrayList<>();

                // Payload parsing runs only when the sender reported no error and sent a non-empty
                // reply string; otherwise the empty list goes straight on.
                if (errorString == null && replyList != null && !replyList.isEmpty()) {
                    try {
                        // The reply string is encoded to UTF-8 bytes, decoded by ByteDecoder, and
                        // the resulting bytes are turned back into text, which is expected to hold
                        // JSON.
                        byte[] responsePayload = ByteDecoder.decode(replyList.getBytes("UTF-8"));
                        String searchResultJson = ByteConverter.toText(responsePayload);
                        JSONObject res = null;
                        if (searchResultJson != null) {
                            try {
                                // If the text is not valid JSON, res stays null and is still
                                // passed to ConfigParser.parse below.
                                res = new JSONObject(searchResultJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (res != null) {
                                DebugLog.d(TAG6, "res: " + res.toString(4));
                            }

                            // The parsed item list replaces the empty list, so later failures in
                            // this block still leave processReply2 with the parsed items.
                            configList = ConfigParser.parse(context, res);
                            // Applies the flag from each DebugDataItem before processReply2 walks
                            // the same list.
                            applyConfigReplies(configList);
                            // The raw JSON text is stored as the last reply only after parsing and
                            // applying succeed; an exception above skips this.
                            CalldoradoApplication.getInstance(context).getClientConfig().setLastReply(searchResultJson);
                        }
                    } catch (IOException e) {
                        // Exceptions are only printed. configList keeps whatever it held when the
                        // failure happened, so a failure before parse returns leaves it empty and
                        // the reply is treated as an error.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every accepted reply, successful or not, together with the request
                // bundle that came with the intent.
                processReply2(errorString, configList,
                    intent.getBundleExtra("requestBundle"));
            } else {
                DebugLog.d(TAG6, "SenderGuidInit (" + senderClidInit
                    + ") != Application bndi ("
                    + BannerStateHandler.getClientConfig().getClid() + "). Ignore");
            }
        } else {
            // Forwarding is optional: if no next handler is linked, an unhandled action is dropped
            // silently.
            if (this.nextHandler != null) {
                this.nextHandler.dispatch(intent);
            }
        }
    }

    /**
     * For each DebugDataItem in the list whose six() value is non-null, passes that Boolean's
     * primitive value to the client config's d7n setter. A null list or a null six() changes
     * nothing, and items of other types are skipped.
     */
    private void applyConfigReplies(ArrayList<Object> alist) {
        if (alist != null) {
            for (Object o : alist) {
                if (o instanceof DebugDataItem) {
                    DebugDataItem debugDataItem = (DebugDataItem) o;
                    if (debugDataItem.six() != null) {
                        CalldoradoApplication.getInstance(context).getClientConfig()
                            .d7n(debugDataItem.six().booleanValue());
                    }
                }
            }
        }
    }

    /**
     * Consumes a parsed reply. A non-null errorString, or a null or empty list, marks the exchange
     * failed and wakes waiters. Otherwise it marks success and routes each item by type, in list
     * order; an item can be a server config, a search result, a store update, a database update or
     * a string marker. Any throwable, including checked ones from the reflective calls, is
     * rethrown unchanged through sneakyThrow.
     */
    public final void processReply2(String errorString, List<Object> alist, Bundle bundle) {
        try {
            // Set only by the server-config branch when the database generation changes.
            boolean onlyPreviousClearDatabase = false;
            boolean isAbSearch = false;
            if (bundle != null) {
                // Read from the request bundle, defaulting to false, and used here only in the
                // search log line.
                isAbSearch = bundle.getBoolean("isAb", false);
            }

            DebugLog.logEntry(TAG6);
            // An error string takes priority: even with a non-empty list, nothing in the list is
            // applied when errorString is set.
            if (errorString != null || alist == null || alist.size() == 0) { // error
                if (alist == null || alist.size() == 0) {
                    DebugLog.d(TAG6, "ERROR!!!!! reply list is empty or null!!");
                }
                DebugLog.d(TAG6, "ERROR!!!!! COMM_END COMMUNICATION ERROR: " + errorString);
                // notifyAll must run while holding the monitor of lock, otherwise it throws
                // IllegalMonitorStateException; the failure state is set inside the same block so
                // woken threads see it.
                synchronized (lock) {

                    BannerStateHandler.getClientConfig().markCommFailed();
                    // Clearing the flag here means a search reply that arrives later will not call
                    // notifySearchReady.
                    sSdkInitialized = false;
                    CalldoradoEventsManager.getInstance().onLoadingError(errorString, context);
                    lock.notifyAll();
                }
            } else { // OK
                DebugLog.d(TAG6, "comm ok ");
                // Success is recorded before any item is applied, so a throw while applying items
                // leaves the exchange marked OK.
                BannerStateHandler.getClientConfig().markCommOk();
                for (Object reply : alist) {
                    if (reply instanceof DebugDataItem) {
                        DebugDataItem serverConfig = (DebugDataItem) reply;
                        DebugLog.d(TAG6, "return code: " + serverConfig.getRet());
                        String packageName;
                        try {
                            // Both decodeString arguments are read from fixed slots of stringData;
                            // the first decoded name is loaded as a class and the second as a
                            // no-argument method on it.
                            byte classOffset = (byte) (stringData[5] - 1);
                            byte classIndex = classOffset;
                            Class<?> targetClass = Class.forName(decodeString(classOffset, classIndex, classIndex));
                            byte methodOffset = stringData[38];
                            byte methodIndex = methodOffset;
                            String methodName = decodeString(methodOffset, methodIndex, methodIndex);
                            // The method is invoked on the context and its result is cast to
                            // String; it is logged as the package name and not used further in
                            // this branch.
                            packageName = (String) targetClass.getMethod(methodName, null).invoke(context, null);

                        } catch (Throwable throwable) {
                            // An InvocationTargetException from invoke carries the real failure as
                            // its cause, so the cause is rethrown when present; the outer catch
                            // then passes it through sneakyThrow.
                            Throwable throwable1 = throwable.getCause();
                            if (throwable1 == null) {
                                throw throwable;
                            } else {
                                throw throwable1;
                            }
                        }
                        DebugLog.d(TAG6, "package name: " + packageName);

                        String message = null, title = null;
                        // A non-zero return code means the config is rejected; only a message is
                        // shown, and no field of this item is copied into the client config.
                        if (serverConfig.getRet() != 0) { // != OK
                            // Codes 11, 13, 14, 15 and 16 map to fixed texts, and code 99 takes
                            // its text from the reply. Any other non-zero code leaves message and
                            // title null, and null is what gets logged and shown.
                            switch (serverConfig.getRet()) {
                                case 11:
                                    message = "Invalid binary id";
                                    title = "Nimbus";
                                    break;
                                case 16:
                                    message = "Tampering detected!";
                                    title = "Nimbus";
                                    break;
                                case 15:
                                    message = "Invalid distributor id";
                                    title = "Nimbus";
                                    break;
                                case 14:
                                    message = "Invalid account id";
                                    title = "Nimbus";
                                    break;
                                case 13:
                                    message = "Package name already in use by another nimbus account!";
                                    title = "Nimbus";
                                    break;
                                case 99:
                                    message = serverConfig.Bb7();
                                    title = "Nimbus";
                                    break;
                                default:
                                    break;
                            }
                            DebugLog.w(TAG6, message);

                            // When toasts are disabled, a dialog is built on the context. Its
                            // window type is set to TYPE_SYSTEM_ALERT so it can be shown without
                            // an activity, which on Android needs the system alert window
                            // permission. Otherwise a long toast joins title and message.
                            if (!ViewUtils.isToastEnabled()) {
                                AlertDialog.Builder builder;
                                AlertDialog alertDialog;

                                builder = new AlertDialog.Builder(context);
                                builder.setMessage(message).setTitle(title);
                                alertDialog = builder.create();
                                alertDialog.getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                                alertDialog.show();
                            } else {
                                Toast.makeText(context,
                                    title + " - " + message,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            /*
                             * Return code from success available
                             */

                            /*
                             * Extract client config item from server config
                             * to client config.
                             */
                            ClientConfig clientConfig = BannerStateHandler.getClientConfig();
                            // These two values are applied before the debug-config check below, so
                            // they take effect even when the rest of the config is skipped.
                            clientConfig.setTrackingEnabled(serverConfig.isTrackingEnabled());
                            BannerStateHandler.getClientConfig()
                                .cJs(serverConfig.HS());

                            /*
                             * A config set in the debug dialog stays active
                             * unless the server reply overrides it.
                             */
                            if (clientConfig.isDebugConfigSet()) {
                                // With a debug config active and no override flag in the reply,
                                // continue skips every remaining step for this item and moves on
                                // to the next reply. The opt-in, reset, load-type and database
                                // logic below therefore does not run.
                                if (!serverConfig.isOverride()) {
                                    DebugLog.w(TAG6,
                                        "Debug config is set in the debug dialog and a "
                                            + "new conf is received from the " +
                                            "server, the new conf is ignored");
                                    continue;
                                }
                            }

                            /* Update server setting */
                            if (clientConfig.getServerContactListVersion() != clientConfig.getContactListVersion()) {
                                // Example: server version 5 and local version 3. Local becomes 5.
                                // A stored list whose own version is 5 is then replaced by an
                                // empty list, a stored list with any other version is kept, and
                                // with no stored list an empty one is created.
                                clientConfig.setContactListVersion(clientConfig.getServerContactListVersion());
                                if (clientConfig.getContactList() != null) {

                                    if (clientConfig.getContactListVersion() == clientConfig.getContactList()
                                        .getVersion()) {
                                        com.calldorado.data.ContactList contList =
                                            new com.calldorado.data.ContactList();
                                        List<String> lst = new ArrayList<>();
                                        contList.setItems(lst);
                                        clientConfig.setContactList(contList);
                                    }
                                } else {
                                    com.calldorado.data.ContactList contList =
                                        new com.calldorado.data.ContactList();
                                    List<String> lst = new ArrayList<>();
                                    contList.setItems(lst);
                                    clientConfig.setContactList(contList);
                                }
                            }

                            /* Update client config */
                            clientConfig.EzP(serverConfig.Pp7());
                            // Several setters in this run are called more than once with different
                            // server values; the last call's value is the one that stays, so the
                            // order of these lines decides the result.
                            clientConfig.MFD(serverConfig.d7n());
                            clientConfig.Pp7(serverConfig.TT());
                            clientConfig.vO1(serverConfig.cJs());
                            clientConfig.TT(serverConfig.F());
                            clientConfig.six(serverConfig.LU());
                            clientConfig.setShowOptInDialog(serverConfig.isShowOptInDialog());
                            clientConfig.Bb7(serverConfig.xjX());
                            clientConfig.vgq(serverConfig.RbR());
                            clientConfig.LH(serverConfig.PDJ());

                            DebugLog.d(TAG6, "cfg.showOptInDialog(): " + clientConfig.showOptInDialog()
                                + ",      optinAccepted: " +
                                CalldoradoApplication
                                    .getInstance(context.getApplicationContext()).getClientConfig().isOptinAccepted());
                            // If the server turns the opt-in dialog off and the dialog was never
                            // shown, opt-in is marked accepted and the dialog flag is cleared.
                            if (!clientConfig.showOptInDialog()) {
                                boolean optinHasBeenShown = clientConfig.getOptinHasBeenShown();
                                DebugLog.d(TAG6, "optinHasBeenShown=" + optinHasBeenShown);
                                if (optinHasBeenShown == false) {
                                    clientConfig.setOptinAccepted(true);
                                    clientConfig.setShowOptInDialog(false);
                                }
                            }

                            clientConfig.d7n(serverConfig.iq());
                            clientConfig.fLX(serverConfig.fLX());
                            clientConfig.Ans(serverConfig.njg());
                            clientConfig.Ans(serverConfig.OlU());
                            clientConfig.oHu(serverConfig.ih2());
                            clientConfig.CiW(serverConfig.LU());
                            clientConfig.TbA(serverConfig.v3x());
                            // Sets the opt-in flag from the server value, replacing any value
                            // written by the opt-in block above.
                            clientConfig.setOptinAccepted(serverConfig.isOptinAccepted());

                            clientConfig.njg(serverConfig.XMc());
                            clientConfig.ZqM(serverConfig.SrS());
                            clientConfig.g4r(serverConfig.rsf());
                            clientConfig.iq(serverConfig.Ds4());
                            clientConfig.OlU(serverConfig.zl1());
                            clientConfig.setClid(serverConfig.getClid());
                            clientConfig.SrS(serverConfig.Gj6());
                            clientConfig.EzP(serverConfig.ZW());
                            clientConfig.GUS(serverConfig.E9O());
                            clientConfig.fLX(serverConfig.UG_());
                            clientConfig.MFD(serverConfig.OI3());
                            clientConfig.setTutelaKey(serverConfig.getTutelaKey());
                            clientConfig.cJs(serverConfig.Oic());
                            clientConfig.TT(serverConfig.ne2());

                            if (serverConfig.Oic() != null) {
                                // Only a non-null Oic() value is applied again here, after the
                                // other setters in this run.
                                clientConfig.cJs(serverConfig.Oic());
                            }

                            // A non-empty Wf8() value forces Bb7 to 0, replacing the value copied
                            // earlier from xjX().
                            if (clientConfig.Wf8().isEmpty() == false) {
                                clientConfig.Bb7(0);
                            }

                            /* Permissions not handled yet although the opt-in was shown */
                            if (!CalldoradoPermissionHandler.permissionsWereHandled(context)) {
                                if (clientConfig.getOptinHasBeenShown()) {
                                    clientConfig.setOptInShown(false);
                                }
                            }

                            if (serverConfig.MFD() != null) {
                                clientConfig.HS(serverConfig.MFD());
                            }

                            // -1 = not set, 0 = false, 1 = true
                            if (serverConfig.Ans() != -1) {
                                // Tri-state value: -1 leaves the setting untouched, 0 sets false,
                                // and 1 or any other value sets true.
                                switch (serverConfig.Ans()) {
                                    case 0:
                                        clientConfig.six(false);
                                        break;
                                    case 1:
                                        clientConfig.six(true);
                                        break;
                                    default:
                                        clientConfig.six(true);
                                        break;
                                }
                            }

                            // A stored Gj6() value of 0 is replaced by setting ZqM to 1; the next
                            // lines then set ZqM again from the server value.
                            if (BannerStateHandler.getClientConfig().Gj6() == 0) {
                                BannerStateHandler.getClientConfig().ZqM(1);
                            }
                            // vO1() and QHm() are unboxed, so a null value throws
                            // NullPointerException, which leaves the method through the outer
                            // catch and stops all remaining items.
                            clientConfig.TT(serverConfig.vO1()
                                .booleanValue());
                            clientConfig.ZqM(serverConfig.QHm()
                                .booleanValue());
                            clientConfig.F(serverConfig.g4r());
                            clientConfig.GUS(serverConfig.vgq());

                            if (serverConfig.GUS() != null) {
                                clientConfig.Bb7(serverConfig.GUS());
                            }

                            if (serverConfig.AjP() != null) {
                                clientConfig.GUS(serverConfig.AjP()
                                    .booleanValue());
                            }

                            // Long.MAX_VALUE in lastResetTime marks it as unset; only then is the
                            // reset time computed from creationTime. Example: 7 reset days is 7 ×
                            // 86,400,000 = 604,800,000 ms after creation. A null getResetDays()
                            // throws when unboxed.
                            if (lastResetTime.getTime() == Long.MAX_VALUE) {
                                clientConfig.setLastResetTime(new Date(creationTime.getTime() + TimeUnit.MILLISECONDS
                                    .convert(serverConfig.getResetDays()
                                        .longValue(), TimeUnit.DAYS)));
                            }

                            clientConfig.F(serverConfig.QCd());

                            clientConfig.setServerContactListVersion(serverConfig.USk());

                            // isEnabled becomes true only once the current time, in the default
                            // time zone, is past the last reset time.
                            isEnabled = Calendar.getInstance(TimeZone.getDefault())
                                .getTime().after(clientConfig.getLastResetTime());
                            clientConfig.setConfigTime(System.currentTimeMillis());

                            DebugLog.d("timing", "end receiver "
                                + (clientConfig.getTimeApi() - clientConfig.getInitStartTime()));

                            DebugLog.d(TAG6,
                                "procesConfig()   serverConfig.getRet() = " + serverConfig.getRet()
                                    +
                                    ",        !calldoradoApplication.getClientConfig().getCfgSrvHandshake() = "
                                    + (!BannerStateHandler.getClientConfig().getCfgSrvHandshake()));
                            // Runs once: the first successful reply sets the handshake flag, marks
                            // the config initialized and reports that loading finished; later
                            // replies see the flag and skip this.
                            if (serverConfig.getRet() == 0 && !BannerStateHandler.getClientConfig()
                                .getCfgSrvHandshake()) {
                                BannerStateHandler.getClientConfig().setCfgSrvHandshake(true);
                                clientConfig.markInitialized();
                                CalldoradoEventsManager.getInstance().finishedLoadingSDK(context);
                            }

                            clientConfig.vO1(serverConfig.LH());

                            // Runs after the ad-related fields above are copied, so the ad handler
                            // reads the new values.
                            AdConfigHandler.applyConfig(context);

                            clientConfig.cJs(serverConfig.Jd());
                            clientConfig.Jd(serverConfig.jbY());
                            clientConfig.SrS(serverConfig.Bju());
                            clientConfig.oHu(serverConfig.ng());
                            clientConfig.USk(serverConfig.ka());

                            // Must be computed before setLoadType below, since the setter would
                            // make the old and new values equal.
                            boolean loadTypeChanged = clientConfig.getLoadType() != serverConfig.getLoadType();

                            clientConfig.setLoadType(serverConfig.getLoadType());

                            DebugLog.d(TAG6, "SDK loadtype=" + clientConfig.getLoadType() +
                                ", new loadtype=" + loadTypeChanged);

                            // Loading starts only when the load type changes to 4. On API 23 and
                            // newer a job is scheduled; older versions start the loading service
                            // directly. Receiving 4 again causes no restart.
                            if (loadTypeChanged && clientConfig.getLoadType() == 4) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AdLoadingJobService.scheduleAdLoadingJob(
                                        context, "INIT_SDK_INTENT");
                                } else {
                                    AdLoadingService.startInitLoading(
                                        context, "INIT_SDK_INTENT");
                                }
                            }

                            // Example: server generation 3 and local 2 means the database is
                            // cleared, after the new generation 3 is stored. Equal generations
                            // leave the database untouched.
                            onlyPreviousClearDatabase = serverConfig.getDbGeneration() ==
                                clientConfig.getDbGeneration() ? false : true;
                            clientConfig.setDbGeneration(serverConfig.getDbGeneration());
                            if (onlyPreviousClearDatabase) {
                                BannerStateHandler.getEventDao().clearDatabase(clientConfig);
                            }

                            clientConfig.setP3Enabled(serverConfig.isP3Enabled());
                            clientConfig.setP3Key(serverConfig.getP3Key());
                            DebugLog.d(TAG6, "P3 enabled state: " + serverConfig.isP3Enabled());

                            clientConfig.setMarsMediaEnabled(serverConfig.isMarsMediaEnabled());
                            clientConfig.setServerContactListVersion(serverConfig.yGa());
                            DebugLog.d(TAG6, "Mars Media enabled state: " + serverConfig.isMarsMediaEnabled());

                            clientConfig.setBlockHome(serverConfig.isBlockHome());
                            DebugLog.d(TAG6, "Block home enabled state: " + serverConfig.isBlockHome());

                            clientConfig.setBlockBack(serverConfig.isBlockBack());
                            DebugLog.d(TAG6, "Block back enabled state: " + serverConfig.isBlockBack());

                            clientConfig.setTenjinKey(serverConfig.getTenjinKey());
                            clientConfig.AjP(serverConfig.B());
                            clientConfig.setTenjinEnabled(serverConfig.isTenjinEnabled());

                            clientConfig.setTutelaEnabled(serverConfig.isTutelaEnabled());

                            clientConfig.iEZ(serverConfig.WO());

                            clientConfig.Ykc(serverConfig.vq());

                            // The third-party libraries are initialized after their enable flags
                            // and keys are stored, so each init reads this reply's values.
                            BannerStateHandler.getThirdPartyLibraries().initP3();
                            BannerStateHandler.getThirdPartyLibraries().initMarsMedia();
                            BannerStateHandler.getThirdPartyLibraries()
                                .initTutela(BannerStateHandler.getAdvertisingId());
                            BannerStateHandler.getThirdPartyLibraries().initTenjin();

                        }
                    } else if (reply instanceof Search) {
                        /* Search result received */
                        DebugLog.d(TAG6, "reply = " + alist);
                        // Search branch: the result is stored and, depending on the manual-search
                        // flag, passed to the manual search callbacks or to threads waiting on the
                        // lock.
                        Search searchObj = (Search) reply;
                        DebugLog.d(TAG6,
                            "search obj = " + searchObj.toString() +
                                " return val : " + searchObj.getReturnValue() +
                                ", isAbSearch:" + isAbSearch);

                        // Only the first phone of the first item is touched, and only when items
                        // and phones exist and that phone is non-null.
                        if (searchObj != null && searchObj.getItems() != null
                            && searchObj.getItems().size() > 0 && searchObj.getItems()
                            .get(0).getPhones() != null) {
                            if (searchObj.getItems().get(0).getPhones()
                                .size() > 0 && searchObj.getItems().get(0).getPhones().get(0) != null) {
                                String formattedNumber = searchObj.getItems().get(0).getPhones().get(0).getFormattedNumber();
                                String cleanNumber = BannerStateHandler.getSearchDataStore().getPhoneNumber();
                                DebugLog.d(TAG6, "processSearch(..)    " + "cleanNumber = "
                                    + cleanNumber
                                    + ",     formattedNumber = " + formattedNumber);

                                // The server's formatted number goes into the search data store,
                                // and the locally stored clean number is written into the phone
                                // entry.
                                BannerStateHandler.getSearchDataStore().setFormattedNumber(formattedNumber);
                                searchObj.getItems().get(0).getPhones().get(0).setCleanNumber(cleanNumber);
                            }
                        }

                        // The search counter grows once for each Search item, whatever its return
                        // value.
                        CalldoradoApplication.getInstance(context).getClientConfig().incrementSearchCounter(context);

                        ClientConfig clientConfig = CalldoradoApplication.getInstance(context)
                            .getClientConfig();
                        // Manual search does not wait on the lock. It stores the result, clears
                        // sSdkInitialized, and calls the success callback only for return value 0;
                        // any other value reports ERROR_SERVER_NO_RESULT.
                        if (clientConfig.isManualSearch()) {
                            DebugLog.d(TAG6,
                                "cfg.isManualSearch()=" + clientConfig.isManualSearch());
                            clientConfig.setServerSearch(searchObj);
                            sSdkInitialized = false;

                            if (searchObj.getReturnValue() == 0) {
                                ManualSearchHandler.create(context).onSearchSucceeded();
                            } else {
                                ManualSearchHandler.create(context).onSearchFailed("ERROR_SERVER_NO_RESULT");
                            }
                        } else {
                            // The lock is held while storing the result and notifying, so a
                            // waiting thread woken by notifyAll reads the stored search. If
                            // sSdkInitialized is false, the result is stored but nobody is woken.
                            synchronized (lock) {
                                DebugLog.d(TAG6, "Lock held by processSearch: " + lock.isHeldByCurrentThread());
                                clientConfig.setServerSearch(searchObj);
                                if (sSdkInitialized) {

                                    /* Verify scrapping number prefixes */
                                    if (searchObj.isScrape() && (searchObj
                                        .getReturnValue() != 0 ||
                                        (searchObj
                                            .getItems()
                                            .size() > 0
                                            && searchObj
                                            .getItems()
                                            .get(0)
                                            .getTypeOrEmpty()
                                            .equals("zx-phone")))) {
                                        // Scraping starts only for results flagged by isScrape() that
                                        // either failed or whose first item reports "zx-phone";
                                        // getItems() must be non-null here.
                                        DebugLog.d(TAG6,
                                            "seach = " + searchObj.isScrape());
                                        String phoneNumber =
                                            CalldoradoApplication
                                                .getInstance(context)
                                                .getSearchDataStore()
                                                .getPhoneNumber();
                                        DebugLog.d(TAG6,
                                            "Scrapping number: "
                                                + phoneNumber);
                                        Country mCountry =
                                            ViewUtils.getScrappingCountry(
                                                context,
                                                searchObj,
                                                phoneNumber);
                                        // No service starts when no country matches the number.
                                        if (mCountry != null) {
                                            DebugLog.d(TAG6,
                                                "Scrapping Country: "
                                                    + mCountry.toString());
                                            Intent intent = new Intent(
                                                context,
                                                DataUtilityService.class);
                                            intent.putExtra("country",
                                                mCountry.countryName);
                                            intent.putExtra("prefix",
                                                mCountry.countryCode);
                                            intent.putExtra("number",
                                                phoneNumber);

                                            // A failure to start the service, for example a
                                            // background start refused on newer Android versions,
                                            // is only printed and does not stop the notification
                                            // below.
                                            try {
                                                context.startService(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Called inside the synchronized block because
                                    // notifySearchReady calls lock.notifyAll.
                                    notifySearchReady();
                                }
                            }
                        }
                    } else if (reply instanceof NameList) {
                        NameList nameList = (NameList) reply;
                        // Replaces the stored name list with this one.
                        BannerStateHandler.getReplyStore().setNameList(nameList);
                    } else if (reply instanceof com.calldorado.data.IconImage) {
                        com.calldorado.data.IconImage img = (com.calldorado.data.IconImage) reply;
                        ReplyStore iconInfo = BannerStateHandler.getReplyStore();
                        iconInfo.setIconImage(img);
                        // Marks the icon for use as soon as it is stored.
                        iconInfo.setUseIconImage(Boolean.TRUE);
                    } else if (reply instanceof TempSms) {
                        TempSms tempSmsObj = (TempSms) reply;
                        BannerStateHandler.getReplyStore()
                            .setTempSms(tempSmsObj);
                    } else if (reply instanceof com.calldorado.data.TrackingItemList) {
                        com.calldorado.data.TrackingItemList trackingItemList =
                            (com.calldorado.data.TrackingItemList) reply;
                        ClientConfig clientConfig = BannerStateHandler.getClientConfig();

                        // An empty or missing item list disables tracking and leaves the stored
                        // items as they are; a non-empty list replaces them and resets the counter
                        // to 0.
                        if (trackingItemList == null || trackingItemList
                            .getItems() == null || trackingItemList.getItems().size() == 0) {
                            clientConfig.setTrackingEnabled(false);

                        } else {
                            clientConfig.setTrackingItems(trackingItemList);
                            clientConfig.setTrackingCounter(0);
                        }

                    } else if (reply instanceof SkuInfo) {
                        SkuInfo pp = (SkuInfo) reply;
                        // The SKU info is stored before the sync service starts, so the service
                        // can read it; a start failure is only printed.
                        BannerStateHandler.getClientConfig().xjX(pp);
                        Intent mIntent = new Intent(context,
                            GoogleSyncService.class);
                        try {
                            context.startService(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (reply instanceof com.calldorado.data.ReEngagementList) {
                        processReEngagements((com.calldorado.data.ReEngagementList) reply);

                    } else if (reply instanceof CalldoradoXml) {
                        CalldoradoXml hsResponse = (CalldoradoXml) reply;
                        DebugLog.d(TAG6, "return code: " + hsResponse.getReturnCode());
                        // Only return code 0 saves the style and then applies it; other codes are
                        // logged and ignored.
                        if (hsResponse.getReturnCode() == 0) {
                            XMLAttributes manager =
                                XMLAttributes
                                    .getInstance(context);
                            manager.saveStyle(hsResponse);
                            manager.applyStyle(hsResponse);
                        }
                    } else if (reply instanceof PackageGroup) {
                        processPackageInfo((PackageGroup) reply);
                    } else if (reply instanceof com.calldorado.data.ScreenPriority) {
                        processScreenPriorities((com.calldorado.data.ScreenPriority) reply);
                    } else if (reply instanceof ServerSettingsItem) {
                        ServerSettingsItem serverSettings =
                            (ServerSettingsItem) reply;
                        ClientConfig clientConfig = BannerStateHandler.getClientConfig();
                        clientConfig.setServerSettings(serverSettings);
                    } else if (reply instanceof AcList) {
                        AcList c = (AcList) reply;
                        ClientConfig clientConfig = BannerStateHandler.getClientConfig();
                        DebugLog.d(TAG6,
                            "acList=" + AcList.getAcList(c).toString());
                        // Replaces the stored list; the preceding log line requires
                        // AcList.getAcList(c) to be non-null.
                        clientConfig.setAcList(c);
                    } else if (reply instanceof String) {
                        String s = (String) reply;
                        // Both markers are checked ignoring case. "referral" marks a referral.
                        // Each "kill-staging" flips the staging flag, so two such strings in one
                        // reply cancel out.
                        if ("referral".equalsIgnoreCase(s)) {
                            BannerStateHandler.getClientConfig()
                                .markReferral();
                        }
                        if ("kill-staging".equalsIgnoreCase(s)) {
                            BannerStateHandler.getClientConfig()
                                .setStaging(!BannerStateHandler.getClientConfig().isStaging());
                        }
                    }
                }

                ClientConfig cfg = CalldoradoApplication.getInstance(context)
                    .getClientConfig();
                // Runs once after all items, only when opt-in is accepted and no debug config is
                // set, so settings from this reply are checked as a whole.
                if (cfg.isOptinAccepted() && !cfg.isDebugConfigSet()) {
                    new TriggerSender();
                    TriggerSender.checkForChanges(context, TAG6);
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows the original throwable unchanged, without wrapping it in another exception.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Stores newer screen priorities and applies the entry matching this package.
     *
     * @param screenPriority the object provided by the server containing all the current settings
     */
    private void processScreenPriorities(com.calldorado.data.ScreenPriority screenPriority) {
        // A newer date is required: when the stored priorities have a date equal to or later than
        // the new one, nothing is stored or applied. Example: stored Monday, new Monday, so the
        // new set is skipped. The same reflective call as in processReply2 runs for every entry.
        try {
            CalldoradoApplication calldoradoApplication = CalldoradoApplication.getInstance(context);
            ScreenPrioStore screenPrioStore = calldoradoApplication.getScreenPrioStore();

            if (screenPrioStore.getScreenPrio() == null ||
                screenPriority.getDate().after(screenPrioStore.getScreenPrio().getDate())) {
                //either there are no previous saved settings, or the new settings are more up to date

                if (screenPrioStore.getScreenPrio() != null && screenPrioStore.getScreenPrio().getEntries() != null) {
                    for (com.calldorado.data.ScreenPriorityEntry s : screenPrioStore.getScreenPrio().getEntries()) {
                        DebugLog.d(TAG6, "localScreenPriority getPackageName: " + s.getPackageName());
                    }
                }

                // The new set replaces the stored one before matching, so it is kept even if no
                // entry matches.
                calldoradoApplication.getScreenPrioStore()
                    .setScreenPrio(screenPriority);

                // A null entry list throws here after the new set is already stored. The
                // reflective value is compared case-insensitively with each entry's package name;
                // when several entries match, the last one sets the priority.
                for (com.calldorado.data.ScreenPriorityEntry prio : screenPriority.getEntries()) {
                    String packageName;
                    try {
                        byte classOffset = (byte) (stringData[5] - 1);
                        byte classIndex = classOffset;
                        Class<?> targetClass = Class.forName(decodeString(classOffset, classIndex, classIndex));
                        byte methodOffset = stringData[38];
                        byte methodIndex = methodOffset;
                        packageName = (String) targetClass.getMethod(
                            decodeString(methodOffset, methodIndex, methodIndex), null).invoke(context, null);

                    } catch (Throwable throwable) {
                        // Unwraps the cause of an invocation failure so the underlying throwable
                        // reaches the outer catch.
                        Throwable throwable1 = throwable.getCause();
                        if (throwable1 == null) {
                            throw throwable;
                        } else {
                            throw throwable1;
                        }
                    }

                    if (packageName.equalsIgnoreCase(prio.getPackageName())) {
                        calldoradoApplication.getClientConfig().setScreenPriority(prio.getPriority());
                        DebugLog.d(TAG6, "Found prio " + prio.getPriority());
                    }
                }

                // Constructed only when a newer set was stored; nothing else is done with the
                // instance here.
                new PaceMakerBroadcaster(context, TAG6);

            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Wakes the threads waiting for the search result.
     */
    private static void notifySearchReady() {
        // Acts only if sSdkInitialized is still set: it logs the threads in resultCache, clears
        // the flag and wakes every thread waiting on lock. The caller must hold lock's monitor. If
        // the flag is already clear, only an error is logged.
        if (sSdkInitialized) {
            DebugLog.d("ReceiverThread", "Search ready. Notifying threads.");
            for (Thread t : resultCache) {
                DebugLog.d("ReceiverThread", "Notifying " + t.getName());
            }

            sSdkInitialized = false;
            lock.notifyAll();
        } else {
            DebugLog.e("ReceiverThread", "searchActive was already false when the reply arrived...");
        }

    }

    /**
     * Replaces all stored re-engagements with the reply's list. An empty list just removes them. A
     * return code other than "0" then removes everything, including entries inserted a moment
     * earlier. A null list or return code throws NullPointerException.
     */
    private void processReEngagements(com.calldorado.data.ReEngagementList reply) {
        List<ReEngagement> reEngagements = reply.getReEngagements();
        DebugLog.d(TAG6,
            "reEngagements.size(): " + reEngagements.size());

        EventDao eventDao =
            EventDao.getInstance(context);


        // Old entries are removed before the new ones are inserted, so the table holds only this
        // reply's entries.
        if (!reEngagements.isEmpty()) {

            // Remove old re-engagements
            DebugLog.d(TAG6, "Nr of re-engagements removed: "
                + eventDao.removeAllReEngagements());

            for (ReEngagement r : reEngagements) {
                DebugLog.d(TAG6,
                    "Inserting re-engagement : " + r.toString());
                eventDao.insertReEngagement(r);
            }
        } else {
            eventDao.removeAllReEngagements();
        }
        if (!reply.getReturnCode().equals("0")) {
            eventDao.removeAllReEngagements();
        }
    }

    /**
     * Process package info
     * @param pg package group
     */
    private void processPackageInfo(com.calldorado.data.PackageGroup pg) {
        // The group is stored first, then each entry is logged, then ConfigSync.sync receives the
        // same group. A null package list throws before the sync.
        BannerStateHandler.getClientConfig().setPackageGroup(pg);
        DebugLog.d(TAG6,
            "processPackageInfo" + pg.getPackageId());
        for (PackageEntry packag : pg.getPackages()) {
            DebugLog.d(TAG6,
                "processPackageInfo packag.getId(): " +
                    packag.getName());
            DebugLog.d(TAG6,
                "processPackageInfo  packag.getClid(): " +
                    packag.getClientId());
            DebugLog.d(TAG6,
                "processPackageInfo packag.getApid():" +
                    packag.getAppId());
        }

        new ConfigSync();
        ConfigSync.sync(context,
            pg);
    }

    /**
     * Decodes a string from the encoded table, starting at the given position.
     */
    private static String decodeString(byte seed, byte index, short length) {
        // Builds size bytes. The first byte is value, and each next byte is the previous one minus
        // the next table byte minus 8. Example arguments seed 2, index 1, length 2 give value 91,
        // size 32 and a start at table offset 4.
        int value = 103 - seed * 6;
        byte[] data = stringData;
        int size = length * 9 + 14;
        int position = 26 - index * 22;
        byte[] result = new byte[size];
        int current = size - 1;
        decode:
        {
            int delta;
            int next;
            int last;
            // With a null table, the first step uses position as its delta; any later step reads
            // the table again.
            if (data == null) {
                delta = position;
                next = 0;
                last = current;
            } else {
                last = current;
                current = value;
                int written = 0;
                result[written] = (byte) current;
                next = written + 1;
                if (written == last) {
                    // A one-byte result stops here, right after writing value.
                    break decode;
                }
                delta = data[position];
            }
            while (true) {
                // Reads the table one position further each step and stops after the byte at index
                // size - 1 is written.
                current = current + -delta - 8;
                position++;
                int written = next;
                result[written] = (byte) current;
                next = written + 1;
                if (written == last) {
                    break;
                }
                delta = data[position];
            }
        }
        // The String(byte[], int) constructor makes one character per byte with the high byte set
        // to 0, so each result is plain 8-bit text.
        return new String(result, 0);
    }

    private static void initStringData() {
        // Fixed encoded table; dispatch and processScreenPriorities read slots 5 and 38, and
        // decodeString reads onward from its computed start.
        stringData = new byte[]{116, -40, 53, 99, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52,
            -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        decodeSeed = 166;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
