/*
 * Handles telephony broadcasts as one link in a chain of intent handlers, turning outgoing-call
 * and phone-state intents into call-start and call-end processing. dispatch filters by settings
 * and activation, compares each new state with the previous one to find IDLE, OFFHOOK and RINGING
 * transitions, and records number, direction and timings in the shared PhoneStateStore.
 * onCallStarted clears the last call's results, looks the number up in contacts or broadcasts an
 * encrypted search request, and shows the in-call widget, while a worker waits on lock for the
 * reply. onCallEnded stores the outcome, and showAfterCallForResult then decides from the result
 * and the user's settings whether launchAfterCall starts the after-call activity. Other actions,
 * and intents arriving while disabled, go on to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.callerid.CallManager;
import app.callerid.CallSettings;
import app.callerid.PhoneStateStore;
import app.callerid.StringUtils;
import callerid.WorkerThread;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.SearchDataStore;
import com.calldorado.android.ad.AdLoadingJobService;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.blocking.CallBlocker;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.wic.WICController;
import com.calldorado.data.Address;
import com.calldorado.data.Email;
import com.calldorado.data.Item;
import com.calldorado.data.NoShowNumbers;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;
import com.calldorado.data.Url;
import com.calldorado.manual_search.ManualSearchStatus;
import com.calldorado.util.CryptoUtils;
import com.calldorado.util.EncodingUtils;
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.TelephonyUtils;
import com.calldorado.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhoneStateHandler extends AbstractIntentHandler
{

    /**
     * Byte table read by decodeString; init fills it from the static initializer when the class
     * loads.
     */
    private static byte[] lookupBytes;
    /**
     * Fixed value masked into one of the decodeString arguments used for the reflective lookups.
     */
    private static int lookupSeed;

    /**
     * Last call state this instance has processed, seeded from the store so a new instance
     * continues an ongoing call; dispatch compares each PHONE_STATE with it to find transitions
     * and drop repeats.
     */
    private int previousState;
    /**
     * Name of previousState; joined with a dash to the new state's name to form the transition key
     * kept in the PhoneStateStore.
     */
    private String previousStateName;
    /**
     * Settings snapshot fetched at the start of each dispatch; onCallStarted,
     * showAfterCallForResult and startNoResultActivity read it, so they depend on dispatch having
     * set it first.
     */
    private Setting currentSetting;
    static final String logTag = PhoneStateHandler.class.getSimpleName();

    ClientConfig clientConfig;
    Context context2;
    /**
     * Set when blocking is activated while the other features are disabled or not enabled; this
     * class only ever sets it to true, so it stays true for the life of the instance.
     */
    private boolean blockingButNotActivated = false;

    /**
     * Per-call state shared with MainThreadPostRunnable and WicUpdateRunnable: number, direction,
     * timestamps, length, completion and the duplicate-intent bookkeeping.
     */
    PhoneStateStore phoneStateData;
    private SearchDataStore searchDataStore;

    /**
     * In-call widget controller; WicUpdateRunnable and the demo reply in onCallStarted drive it
     * directly.
     */
    WICController wicController;

    public PhoneStateHandler(Context context)
    {
        super(context);
        this.context2 = context;
        this.clientConfig = application.getClientConfig();
        this.wicController = application.getWicController();
        this.phoneStateData = application.getPhoneStateStore();
        // Starting from the stored state rather than a fixed idle state avoids reporting a false
        // transition when a new handler is created mid-call.
        this.previousState = phoneStateData.getPhoneState();
        this.previousStateName = TelephonyUtils.getStateName(previousState);
        searchDataStore = application.getSearchDataStore();
    }

    private void startNoResultCheck(String fromWhere)
    {
        // Only when no contact search is set, starts a worker that decides whether to show the
        // after-call screen without a usable result. The worker is added to resultCache and
        // removes itself when it finishes or is interrupted, so it is tracked with the pending
        // workers that onCallStarted and startCallerIdActivity clear.
        DebugLog.d(logTag, "fromWhere: " + fromWhere);

        if(application.getClientConfig().getContactSearch() == null)
        {


            Thread thread = new WorkerThread("NoResult", false) {
                @Override
                protected void runTask() {
                    Search serverSearch = application.getClientConfig().getServerSearch();
                    DebugLog.i(logTag, "serverSearch=" + serverSearch + " number on phonestate = " + phoneStateData.getPhoneNumber());
                    // Shows the screen when a server result exists, the phone is idle,
                    // unknown-caller screens are on and the status is not 101; for example a
                    // result with status 101 drops to the else branch, where only an invalid
                    // stored number still starts it.
                    if (serverSearch != null && phoneStateData.getPhoneState() == TelephonyManager.CALL_STATE_IDLE && currentSetting.isUnknownCaller() && serverSearch.getStatusCode() != 101)
                    {
                        startNoResultActivity();
                    }
                    else
                    {
                        if (!TelephonyUtils.isValidNumber(phoneStateData.getPhoneNumber()))
                        {
                            startNoResultActivity();
                        }
                        DebugLog.w(logTag, "startThreadNoResultActivity else  nothing...");
                    }
                    DebugLog.i(logTag, getThreadName() + " threadpool=" + resultCache.describe());
                    resultCache.remove(this);
                }

                @Override
                protected void onInterrupt() {

                    DebugLog.i(logTag, getThreadName() + " threadpool=" + resultCache.describe());
                    resultCache.remove(this);
                }
            };
            resultCache.add(thread);
            thread.start();
        }
        else
        {
            DebugLog.w(logTag, "getContactSearch() != null");
        }

    }

    /**
     * Shows the result-less after-call screen for unknown callers, unless the stored number
     * matches a no-show entry ignoring case, in which case only a no-show stat is sent. Passing
     * null as the result makes launchAfterCall fall back to the contact search or to a placeholder
     * holding just the number.
     */
    private void startNoResultActivity()
    {
        DebugLog.d(logTag, "Start No Result");
        if(currentSetting.isUnknownCaller())
        {
            NoShowNumbers ts = clientConfig.getNoShowNumbers();
            if(ts != null)
            {
                for (String number : ts.getNumbers())
                {
                    if(number.equalsIgnoreCase(phoneStateData.getPhoneNumber()))
                    {
                        DebugLog.w(logTag, "Not starting activity since the number is in the no-show list...returning");
                        StatsReceiver.broadCastNoShow(context2, "completedcalloutgoingphonebookunknownnoshow");
                        return;
                    }
                }
            }
            // callType is 2 for incoming and 3 for outgoing calls, the same mapping every
            // launchAfterCall caller in this class uses.
            launchAfterCall(null, false, phoneStateData.isIncoming() ? 2 : 3, false, "noResultCheckForNoShowList");
        }
    }

    /**
     * Sends at most one search request per call: it skips emergency numbers, calls that already
     * have a server result, and any call for which sSdkInitialized is already true. Setting
     * sSdkInitialized marks a request in flight; the widget worker in onCallStarted waits on lock
     * while it stays true, and onCallStarted resets it to false for each new call.
     */
    private void generateSearchBroadcast(final boolean isAb, final String phoneNumber)
    {
        try
        {
            if (!TelephonyUtils.isEmergencyNumber(CalldoradoApplication.getInstance(context2).getEmergencyNumbers(context2), phoneNumber)
                    && application.getClientConfig().getServerSearch() == null && !sSdkInitialized)
            {
                Intent searchIntent = new Intent();
                DebugLog.d(logTag, "Lock hasQueuedThreads generateSearchBroadcast 1: " + lock.hasQueuedThreads() + "");
                sSdkInitialized = true;
                DebugLog.d(logTag, "Lock hasQueuedThreads generateSearchBroadcast 2: " + lock.hasQueuedThreads() + "");
                // A fresh IV is generated for each request and sent in the iv extra next to the
                // encoded ciphertext, since decrypting needs both.
                byte[] ivKey = CryptoUtils.generateIv();
                byte[] encryptedPhoneNumber = CryptoUtils.encrypt(phoneNumber.getBytes(), ivKey);
                DebugLog.d(logTag, "Phone number encrypted: " + EncodingUtils.encode(encryptedPhoneNumber));

                DebugLog.d(logTag, "its connected direct send the search!");
                searchIntent.putExtra("iv", ivKey);
                searchIntent.putExtra("phone", EncodingUtils.encode(encryptedPhoneNumber));
                searchIntent.putExtra("isAb", isAb);
                searchIntent.putExtra("manualSearch", false);
                searchIntent.setAction("com.calldorado.android.intent.SEARCH");

                // Builds a class name and a no-argument method name with decodeString, invokes
                // that method reflectively on the context, and uses the String it returns as the
                // broadcast's target package.
                Class<?> clazz;
                String value1 = null;

                try {
                    clazz = Class.forName(decodeString(lookupBytes[38], (byte) (lookupBytes[38] + 1), (byte) lookupBytes[38]));
                    value1 = (String) clazz.getMethod(decodeString((byte) (lookupSeed & 5), (byte) lookupBytes[38], (byte) (lookupBytes[38] + 1))).invoke(context2);
                } catch (Throwable e) {
                    Throwable t = e.getCause();
                    if (t != null) {
                        throw t;
                    } else {
                        throw e;
                    }
                }

                // setPackage limits delivery of the search broadcast to that single package.
                searchIntent.setPackage(value1);
                try
                {
                    // A failed send is printed and not rethrown; sSdkInitialized has already been
                    // set above.
                    if(context2 != null)
                    {
                        context2.sendBroadcast(searchIntent);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Throwable e)
        {
            // Anything thrown above, including checked exceptions from reflection, leaves
            // unchanged and undeclared through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    /**
     * Finishes a call; durationInMilliSeconds is the measured length and currentState becomes the
     * stored state. It is reached from dispatch on IDLE, from the SMS trigger with 0 ms, and on
     * the main thread through MainThreadCallback once the call log has been read. After
     * bookkeeping it returns early for emergency or blocked numbers, or runs
     * showAfterCallForResult, directly when a result is already stored and on a worker thread
     * otherwise.
     */
    void onCallEnded(long durationInMilliSeconds, int currentState)
    {
        DebugLog.d(logTag, " call ended");
        phoneStateData.setTimeAtHangup(System.currentTimeMillis());
        saveInvestigationTimestamp("INVESTIGATION_KEY_LATEST_CALL_END");
        DebugLog.d(logTag, phoneStateData.toString());
        DebugLog.d(logTag, application.getClientConfig().getServerSearch() + " : " + sSdkInitialized + " : " + application.getClientConfig().getContactSearch() + "");
        // Stored in whole seconds by integer division, so 65 400 ms becomes 65.
        phoneStateData.setCallLength(durationInMilliSeconds / 1000);
        // The threshold is compared in milliseconds; with a threshold of 5, a 5000 ms call records
        // no event but 5001 ms does.
        if(durationInMilliSeconds > (clientConfig.getCallEventThreshold()*1000))
        {
            insertCallEvent(phoneStateData.getPhoneNumber());
        }

        if(!TelephonyUtils.isEmergencyNumber(CalldoradoApplication.getInstance(context2).getEmergencyNumbers(context2), phoneStateData.getPhoneNumber()))
        {
            // With no server or contact result yet and a known number, a search is requested now
            // with isAb true; generateSearchBroadcast still does nothing if this call already sent
            // one.
            if(application.getClientConfig().getServerSearch() == null && application.getClientConfig().getContactSearch() == null && phoneStateData.getPhoneNumber() != null)
            {
                DebugLog.d(logTag, "CALL_STATE_IDLE 9");

                DebugLog.d(logTag, "Create AB search for outgoing missed call...");
                DebugLog.d(logTag, "searchRequestActive: " + sSdkInitialized);
                generateSearchBroadcast(true, phoneStateData.getPhoneNumber());
            }
        }

        DebugLog.d(logTag, "blocked " + phoneStateData.isBlocked());

        // Before Lollipop, ad loading is also started at hang-up, in addition to the request made
        // when the call started in dispatch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            AdLoadingService.startAdLoading(context2, phoneStateData.isIncoming() ? 2 : 3, "END_CALL_INTENT");
        }
        StatsReceiver.broadCastIdleEnd(context2);

        // Updating previousState here covers the SMS path, which reaches this method without the
        // update at the end of dispatch's PHONE_STATE branch.
        previousState = currentState;
        phoneStateData.setPhoneState(currentState);

        DebugLog.d(logTag, "CALL_STATE_IDLE 14 previousState=" + previousState + ", state=" + currentState);
        // The widget is torn down on every hang-up, including the early returns below.
        wicController.endRecording();
        wicController.destroy(true, "CALLSTATE onCallEnded");

        String phoneNumber = phoneStateData.getPhoneNumber();

        DebugLog.d(logTag, "PhoneStateData.phoneNumber: : " + phoneNumber);
        // A hidden number is only logged; processing continues with the empty or null value.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
        {
            DebugLog.w(logTag, "phoneNumber is null - hidden number. moving on!");
        }

        // This local lookup shadows the clientConfig field for the rest of the method.
        ClientConfig clientConfig = CalldoradoApplication.getInstance(context2).getClientConfig();


        if (TelephonyUtils.isEmergencyNumber(CalldoradoApplication.getInstance(context2).getEmergencyNumbers(context2), phoneNumber))
        {
            DebugLog.w(logTag, "Emergency number detected...returning");
            StatsReceiver.broadCastNoShow(context2, "completedcallincomingphonebookunknownnoshow");
            return;
        }

        // A mute pressed during the call is undone and its flag cleared, so the state does not
        // carry into the next call.
        if (phoneStateData.isMutePressed())
        {
            phoneStateData.setMutePressed(false);
            CallManager.getInstance(context2).muteCall2(false);

        }

        // The blocked flag is consumed: it is cleared before returning, so the next call starts
        // unblocked.
        if (clientConfig.isNumberBlocked())
        {
            DebugLog.d(logTag, "Number is blocked in phoneStateData...returning");
            clientConfig.setNumberBlocked(false);
            StatsReceiver.broadCastNoShow(context2, "completedcallincomingphonebookunknownnoshow");
            return;
        }

        Search serverSearch;
        // uniSearch holds the server result and serverSearch the contact result.
        Search uniSearch = application.getClientConfig().getServerSearch();
        serverSearch = application.getClientConfig().getContactSearch();
        // With neither result, the decision runs on a worker thread kept in resultCache; with
        // either one, it runs synchronously on this thread.
        if (uniSearch == null && serverSearch == null)
        {
            DebugLog.d(logTag, "Search is null ");
            Thread thread = new WorkerThread("waitForServerResponse", true)
            {
                @Override
                protected void runTask()
                {
                    DebugLog.i(logTag, getThreadName() + " runner threadpool = " + resultCache.describe());
                    showAfterCallForResult();
                    resultCache.remove(this);

                }

                @Override
                protected void onInterrupt()
                {
                    DebugLog.i(logTag, getThreadName() + " interrupter threadpool = " + resultCache.describe());
                    resultCache.remove(this);
                }
            };

            resultCache.add(thread);
            thread.start();
        }
        else
        {

            showAfterCallForResult();
        }

        // In manual-search mode a network error is reported; a failure to send the COMM_END
        // broadcast below is reported as a server processing error instead.
        if(clientConfig.isManualSearch())
        {
            ManualSearchStatus.getInstance(context2).reportError("ERROR_NETWORK");
        }
        try
        {
            Intent acIntent = new Intent();
            acIntent.setAction("com.calldorado.android.intent.COMM_END");
            acIntent.putExtra("errorString", "communication error");
            acIntent.putExtra("senderClidInit", application.getClientConfig().getClid());

            context2.sendBroadcast(acIntent);
        }
        catch (Throwable e)
        {
            if(clientConfig.isManualSearch())
            {
                ManualSearchStatus.getInstance(context2).reportError("ERROR_SERVER_FAILED_TO_PROCESS_RESPONSE");
            }
        }


    }

    /**
     * Records the current wall-clock time under key in a private preferences file; apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private void saveInvestigationTimestamp(String key) {
        SharedPreferences.Editor prefs =
                context2.getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE).edit();
        prefs.putLong(key, System.currentTimeMillis());
        prefs.apply();
    }

    /**
     * Starts handling a new call; isOutgoingCall becomes the isAb flag of any search request and
     * isShowAdToo is passed to the widget. After clearing the previous call's state it takes one
     * of four paths: with no guid it only asks for initialization; for an invalid number it shows
     * an empty widget when contact widgets are on; for an emergency number it does nothing;
     * otherwise it searches contacts, requests a search when none matches, and shows the widget.
     */
    private void onCallStarted(final boolean isOutgoingCall, boolean isShowAdToo)
    {

        try
        {
            DebugLog.d(logTag, "Call started - Number from PhoneStateData: " + phoneStateData.getPhoneNumber());
            // Reset before anything else so results and waits from the previous call cannot leak
            // into this one; clearing sSdkInitialized lets generateSearchBroadcast send again.
            clientConfig.setSearchCounter(0);
            clientConfig.setServerSearch((Search) null);
            clientConfig.setContactSearch((Search) null);
            sSdkInitialized = false;
            saveInvestigationTimestamp("INVESTIGATION_KEY_LATEST_CALL_START");

            // Pending workers of the previous call are dropped from the pool before new ones are
            // added.
            if (!resultCache.isEmpty())
            {
                DebugLog.i(logTag, "Emptying pool containing = " + resultCache.describe());
                resultCache.removeAll(resultCache);
            }

            // A guid equal to "0" is treated as not set: an INITSDK broadcast goes to the package
            // found by reflection and no widget is shown for this call.
            if (application.getClientConfig().getGuid().compareTo("0") == 0)
            {
                DebugLog.d(logTag, " Guid is not set");
                Intent i = new Intent();
                i.setAction("com.calldorado.android.intent.INITSDK");

                Class<?> clazz;
                String value1 = null;

                try {
                    clazz = Class.forName(decodeString(lookupBytes[38], (byte) (lookupBytes[38] + 1), (byte) lookupBytes[38]));
                    value1 = (String) clazz.getMethod(decodeString((byte) (lookupSeed & 5), (byte) lookupBytes[38], (byte) (lookupBytes[38] + 1))).invoke(context2);
                } catch (Throwable e) {
                    Throwable t = e.getCause();
                    if (t != null) {
                        throw t;
                    } else {
                        throw e;
                    }
                }

                i.setPackage(value1);
                i.putExtra("from", logTag);
                context2.sendBroadcast(i);
            }
            else
            {
                // The formatted number drives the validity and emergency checks, the contact
                // lookup and the search request, while Search.fromContact and the recording data
                // use the raw stored number.
                String phoneNumber = TelephonyUtils.formatNumber(phoneStateData.getPhoneNumber());

                if (TelephonyUtils.isValidNumber(phoneNumber))
                {
                    if (!TelephonyUtils.isEmergencyNumber(CalldoradoApplication.getInstance(context2).getEmergencyNumbers(context2), phoneNumber))
                    {
                        DebugLog.d(logTag, " Phonenumber is valid");

                        // A contact match becomes a Search built from it; null means no contact,
                        // which leads to the demo reply or a server search. The stored contact
                        // search is cleared either way.
                        Contact contact = ContactApi.getApi().getContact(context2, phoneNumber);

                        Search search = Search.fromContact(context2, contact, phoneStateData.getPhoneNumber());
                        clientConfig.setContactSearch((Search) null);
                        if (search == null) {

                            // In demo mode, 1.5 s later on this thread's looper, a fixed sample
                            // business result goes to the widget and through
                            // CommReplyReceiver.processReply2 as if it were a server reply, and no
                            // real search is sent.
                            if(clientConfig.isDemoMode())
                            {
                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommReplyReceiver rec = new CommReplyReceiver(context2);
                                        Search demoSearch = new Search();
                                        demoSearch.setStatusCode(0);
                                        Item item = new Item();
                                        item.setId("0");
                                        item.setType("business");
                                        item.setSource("de-dastelefonbuch");
                                        item.setDefaults();
                                        item.setIsBusiness(true);

                                        item.setName("Demo Pizza");
                                        item.setVerified(true);
                                        ArrayList<Url> urls = new ArrayList<Url>();
                                        Url url = new Url();
                                        url.setUrl("www.demo-pizza.example");
                                        urls.add(url);
                                        item.setUrls(urls);

                                        ArrayList<String> openingHours = new ArrayList<String>();
                                        openingHours.add("Pizza");
                                        item.setCategories(openingHours);

                                        ArrayList<Address> addresses = new ArrayList<Address>();
                                        Address address = new Address();
                                        address.setCity("Berlin");
                                        address.setStreet("Beispielweg");
                                        address.setStreetNumber("1");
                                        address.setZip("10001");
                                        address.setCountry("Germany");
                                        address.setCountryCode("de");
                                        addresses.add(address);
                                        item.setAddresses(addresses);

                                        ArrayList<Phone> phones = new ArrayList<Phone>();
                                        Phone ph1 = new Phone();
                                        ph1.setNumber("1111");
                                        ph1.setType("business");
                                        phones.add(ph1);
                                        item.setPhones(phones);

                                        ArrayList<Email> emails = new ArrayList<Email>();
                                        Email email = new Email();
                                        email.setAddress("pizza@demo-pizza.example");
                                        email.setType("unknown");
                                        emails.add(email);
                                        item.setEmails(emails);

                                        ArrayList<Item> itemList = new ArrayList<Item>();
                                        itemList.add(item);
                                        demoSearch.setItems(itemList);

                                        if (wicController != null)
                                        {
                                            wicController.setWICReply(demoSearch);
                                        }

                                        List<Object> list = new ArrayList<Object>();
                                        list.add(demoSearch);
                                        rec.processReply2(null, list, null);
                                        DebugLog.d(logTag, "BROADCASTING DEMO RESPONSE");
                                    }
                                }, 1500);
                            }
                            else {
                                DebugLog.d(logTag, "Started call generate search");
                                // isOutgoingCall becomes the isAb extra of the request.
                                generateSearchBroadcast(isOutgoingCall, phoneNumber);
                            }
                        }


                        searchDataStore.setPhoneNumber(phoneNumber);
                        boolean isContact;
                        boolean isWic;

                        // isWic governs the widget for numbers not found in contacts and
                        // isWicInContacts the widget for contacts.
                        isWic = currentSetting.isWic();
                        isContact = currentSetting.isWicInContacts();
                        CallManager callManager = CallManager.getInstance(context2);
                        if (search != null) {
                            if (isContact) {
                                // Recording data reaches the widget only when
                                // isCallLoadingFeatureEnabled and
                                // isCallLoadingDisabledInHostingApp both return true.
                                if(callManager.isCallLoadingFeatureEnabled())
                                {
                                    if (callManager.isCallLoadingDisabledInHostingApp())
                                    {
                                        DebugLog.d(logTag, "Setting data for Call recording feature, 1: phone = " + phoneStateData.getPhoneNumber());
                                        wicController.setCallRecordingData(phoneStateData.getPhoneNumber());
                                    }

                                }
                                DebugLog.d(logTag, "Creating WIC contact");
                                // The widget must be created before setWICReply, setWICVisible and
                                // startWICTimer are called on it.
                                wicController.create(context2, isShowAdToo, callManager.getRecordingType(), callManager.isCallLoadingDisabledInHostingApp());
                                if(Search.hasItems(search))
                                {
                                    // An item that needs a number gets the raw stored number in
                                    // its first phone entry, which requires getPhones() to hold at
                                    // least one entry.
                                    if(search.getItems().get(0).needsPhoneNumber())
                                    {
                                        search.getItems().get(0).getPhones().get(0).setNumber(phoneStateData.getPhoneNumber());
                                    }
                                }
                                DebugLog.i(logTag, "onCallStarted search = " + search.toString());
                                wicController.setWICReply(search);
                                wicController.setWICVisible();
                                wicController.startWICTimer();

                            }
                        } else {
                            // When the widget is off for non-contacts the method returns before
                            // any waiting worker starts; a search request made above has already
                            // been sent.
                            if (isWic) {

                                if(callManager.isCallLoadingFeatureEnabled())
                                {
                                    if (callManager.isCallLoadingDisabledInHostingApp())
                                    {
                                        DebugLog.d(logTag, "Setting data for Call recording feature, 2: phone = " + phoneNumber + "");
                                        wicController.setCallRecordingData(phoneStateData.getPhoneNumber());
                                    }

                                }


                                DebugLog.d(logTag, "Creating WIC non contact");
                                wicController.create(context2, isShowAdToo, callManager.getRecordingType(), callManager.isCallLoadingDisabledInHostingApp());

                                // The searching status appears only when generateSearchBroadcast
                                // actually marked a request in flight; in demo mode
                                // sSdkInitialized stays false from the reset above.
                                if (sSdkInitialized)
                                {
                                    wicController.setStatus(CallSettings.getInstance(context2).statusSearching, phoneNumber);
                                }
                            }
                            else
                            {
                                DebugLog.w(logTag, "!!! Wic is disabled in ScreenConfig !!!");
                                return;

                            }

                            try
                            {
                                // Worker that waits for the server reply, then hands the stored
                                // result and a contact lookup to the widget on the main thread
                                // through WicUpdateRunnable.
                                final Thread innerThread = new WorkerThread("showServerSearchOnWic", true)
                                {
                                    @Override
                                    protected void runTask()
                                    {

                                        DebugLog.i(logTag, getThreadName() + " runner threadpool = " + resultCache.describe());
                                        // lock must be held to wait on it; the loop rechecks
                                        // sSdkInitialized after each wake-up, so a wake-up while
                                        // the request is still in flight just waits for the time
                                        // left.
                                        synchronized (lock)
                                        {
                                            // Waits (at most 10 s) for the reply to this call's
                                            // search; CommReplyReceiver wakes it when it arrives.
                                            long waitEnd = System.currentTimeMillis() + 10000;
                                            while (sSdkInitialized && System.currentTimeMillis() < waitEnd)
                                            {
                                                try
                                                {
                                                    // Waiting for the remaining time keeps the total
                                                    // bounded; woken after 3 s, it waits about 7 s more.
                                                    lock.wait(waitEnd - System.currentTimeMillis());
                                                } catch (InterruptedException e)
                                                {
                                                    // interrupt() sets this thread's interrupt flag
                                                    // again, and break ends the wait so whatever result
                                                    // is stored, possibly none, is still shown.
                                                    interrupt();
                                                    break;
                                                }
                                            }

                                            // Null here means no server reply was stored before
                                            // the wait ended.
                                            Search search = application.getClientConfig().getServerSearch();
                                            Contact contact = null;
                                            try
                                            {
                                                // The first form returned by cleanNumber is tried
                                                // first; a NullPointerException from either call
                                                // leaves contact null for the fallback below.
                                                String cleanNumber = ViewUtils.cleanNumber(context2, phoneStateData.getPhoneNumber())[0];
                                                DebugLog.d(logTag, "cleanNumber = " + cleanNumber);
                                                contact = ContactApi.getApi().getContact(context2, cleanNumber);
                                            } catch (NullPointerException ignored)
                                            {
                                            }

                                            // A contact without a name counts as not found and is
                                            // looked up again by the raw stored number.
                                            if (contact == null || contact.getName() == null || contact.getName().isEmpty())
                                            {
                                                contact = ContactApi.getApi().getContact(context2, phoneStateData.getPhoneNumber());
                                                if (contact != null && contact.getName() != null)
                                                {
                                                    contact.getName();
                                                }
                                            }

                                            // Widget updates must run on the main looper; post
                                            // only queues the runnable, so the lock is released
                                            // right after.
                                            new Handler(context2.getMainLooper()).post(new WicUpdateRunnable(PhoneStateHandler.this, search, contact));
                                        }
                                        resultCache.remove(this);
                                    }

                                    @Override
                                    protected void onInterrupt()
                                    {
                                        DebugLog.i(logTag, getThreadName() + " interrupter threadpool = " + resultCache.describe());
                                        resultCache.remove(this);
                                    }
                                };

                                resultCache.add(innerThread);
                                innerThread.start();

                            } catch (OutOfMemoryError e)
                            {
                                e.printStackTrace();
                                DebugLog.w(logTag, "Exception e = " + e.getMessage() + "");
                            }

                        }

                    }
                    else
                    {
                        DebugLog.d(logTag, "Emergenzy number. Number is = " + phoneNumber + "");
                    }
                }
                else
                {
                    // For an invalid number the widget is still shown when contact widgets are on,
                    // with a cleared empty Search as its reply.
                    DebugLog.d(logTag, "Not valid number. Number is = " + phoneNumber + "");
                    boolean isContact;
                    isContact = currentSetting.isWicInContacts();
                    CallManager callManager = CallManager.getInstance(context2);
                    if (isContact) {

                        if(callManager.isCallLoadingFeatureEnabled())
                        {
                            if (callManager.isCallLoadingDisabledInHostingApp())
                            {
                                DebugLog.d(logTag, "Setting data for Call recording feature, 1: phone = " + phoneStateData.getPhoneNumber());
                                wicController.setCallRecordingData(phoneStateData.getPhoneNumber());
                            }

                        }

                        DebugLog.d(logTag, "Creating WIC contact");
                        wicController.create(context2, isShowAdToo, callManager.getRecordingType(), callManager.isCallLoadingDisabledInHostingApp());
                        Search search = new Search();
                        search.clear();

                        wicController.setWICReply(search);
                        wicController.setWICVisible();
                        wicController.startWICTimer();

                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable escapes unchecked and undeclared through sneakyThrow.
            throw sneakyThrow(e);
        }
    }


    static {
        // Runs once at class load, so decodeString's table is filled before any instance can use
        // it.
        init();
    }

    /**
     * Entry point for each intent in the chain; the intent is kept in currentIntent and the
     * blocked flag is cleared first. An intent with shouldTriggerAcFromSms goes straight to
     * onCallEnded with zero length and IDLE. Otherwise NEW_OUTGOING_CALL and PHONE_STATE are
     * handled when fully enabled or in blocking-only mode, and everything else is passed to
     * nextHandler.
     */
    @Override
    public final void dispatch(Intent intent) {
        try {
            currentIntent = intent;

            if (phoneStateData != null) {
                phoneStateData.setBlocked(false);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DebugLog.d(logTag, "CanDrawOverlay=" + PermissionUtils.canDrawOverlays(context2));
            }

            if(intent.getBooleanExtra("shouldTriggerAcFromSms", false))
            {
                DebugLog.d(logTag, "processIntent()   starting Aftercall after sending a sms");
                currentSetting = application.getSettingsManager().getCurrentSetting();
                // With 0 ms and a non-negative threshold, no call event is inserted.
                onCallEnded(0, TelephonyManager.CALL_STATE_IDLE);
            }
            else
            {
                CallManager callManager = CallManager.getInstance(context2);
                callManager.handleRecordingFeature2();
                currentSetting = application.getSettingsManager().getCurrentSetting();
                DebugLog.d(logTag, "isDisabled = " + currentSetting.isAllDisabled() + ", isActivated = " + isEnabled + ", blockActivated = " + application.getClientConfig().isBlockActivated());
                boolean isSettingDisabled = currentSetting.isAllDisabled();

                //true if blocking is activated, but not CDO

                if (application.getClientConfig().isBlockActivated() && (isSettingDisabled || !isEnabled))
                {
                    blockingButNotActivated = true;
                    DebugLog.d(logTag, "blockingButNotCdoActivated = " + blockingButNotActivated + "");
                }

                // Processing happens when fully enabled or in blocking-only mode; otherwise the
                // else branch reports a no-show, pings for inactive settings and forwards the
                // intent.
                if (blockingButNotActivated || (!isSettingDisabled && isEnabled))
                {

                    if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
                    {
                        DebugLog.i(logTag, "ACTION NEW_OUTGOING_CALL");
                        DebugLog.d(logTag, "Intent extra: " + TelephonyUtils.describeIntent(intent));

                        // The outgoing number is stored only when fully enabled; in blocking-only
                        // mode the intent is forwarded and a no-show reported.
                        if (!isSettingDisabled && isEnabled)
                        {
                            String phoneNumber = null;

                            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                            DebugLog.d(logTag, "Previous saved number: " + phoneStateData.getPhoneNumber());

                            String resultData = intent.getStringExtra("resultData");

                            DebugLog.d(logTag, "Extra result data: " + resultData);
                            // When EXTRA_PHONE_NUMBER is missing, the resultData extra stands in
                            // for it.
                            if (phoneNumber == null) {
                                phoneNumber = resultData;
                            }
                            DebugLog.d(logTag, "EXTRA_PHONE_NUMBER: " + phoneNumber);



                            String trimmedPhoneNumber = TelephonyUtils.trimNumber(phoneNumber);

                            DebugLog.d(logTag, "trimmed: " + trimmedPhoneNumber);


                            // Number and outgoing direction are stored here so that a later IDLE
                            // to OFFHOOK transition and onCallStarted can use them.
                            phoneStateData.setPhoneNumber2(trimmedPhoneNumber);
                            phoneStateData.setIncoming(false);


                            Class<?> clazz;
                            String value1 = null;

                            // Same reflective package lookup as in generateSearchBroadcast; its
                            // result decides whether isCiaEnabled applies.
                            try {
                                clazz = Class.forName(decodeString(lookupBytes[38], (byte) (lookupBytes[38] + 1), (byte) lookupBytes[38]));
                                value1 = (String) clazz.getMethod(decodeString((byte) (lookupSeed & 5), (byte) lookupBytes[38], (byte) (lookupBytes[38] + 1))).invoke(context2);

                            } catch (Throwable e) {
                                Throwable t = e.getCause();
                                if (t != null) {
                                    throw t;
                                } else {
                                    throw e;
                                }
                            }

                            if (StringUtils.isCiaEnabled(value1)) {

                                DebugLog.i(logTag, "!!!!!!!!!!!!IN CIAx2!!!!!!!!!!!");
                                if (phoneStateData.isBlocked()) {
                                    phoneStateData.setBlocked(false);


                                }
                            }
                        }
                        else
                        {
                            DebugLog.d(logTag, "cdo deactivated2");
                            if(isSettingDisabled)
                            {
                                StatsReceiver.broadcastInactiveUserPing(context2);
                            }

                            if (nextHandler != null)
                            {
                                nextHandler.dispatch(intent);
                            }
                            StatsReceiver.broadCastNoShow(context2, "redialphonebookunknownnoshow");
                        }
                    }
                    else if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
                    {
                        DebugLog.i(logTag, "ACTION PHONE_STATE");
                        DebugLog.d(logTag, "Intent extra: " + TelephonyUtils.describeIntent(intent));



                        // transitionName is the previous state name, a dash, then the new one.
                        int state = TelephonyUtils.getCallState(intent);

                        String currentStateName = TelephonyUtils.getStateName(state);

                        String transitionName = previousStateName + "-" + currentStateName;


                        DebugLog.d(logTag, "currentState: " + currentStateName + ", previousState: " + previousStateName);

                        // A repeated state only records the transition, so a duplicate broadcast
                        // cannot start or end a call twice.
                        if (previousState == state)
                        {
                            DebugLog.w(logTag, "No state changes, returning...");
                            phoneStateData.setLastStateTransition(transitionName);
                            return;
                        }


                        String phoneNumber = null;
                        if(intent.getExtras() != null)
                        {
                            phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        }

                        // On 4.4 to 5.1, and after 8.1 with READ_CALL_LOG granted, the first
                        // number-less intent for a transition sets intentCounter to 1 and returns.
                        // Since previousState is left unchanged, a second copy of the same
                        // transition keeps the counter and is processed even without a number,
                        // while a new transition resets the counter to 0.
                        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) ||
                                (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && PermissionChecker.checkSelfPermission(context2, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED))
                        {
                            if(!phoneStateData.getLastStateTransition().equals(transitionName))
                            {
                                phoneStateData.setIntentCounter(0);
                            }
                            // Up to 5.1, IDLE after OFFHOOK or RINGING reuses the stored number,
                            // so hang-up intents pass the null check.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && state == TelephonyManager.CALL_STATE_IDLE && (previousState == TelephonyManager.CALL_STATE_OFFHOOK || previousState == TelephonyManager.CALL_STATE_RINGING))
                            {
                                phoneNumber = phoneStateData.getPhoneNumber();
                            }

                            // Up to 4.4, IDLE to OFFHOOK presets the counter to 1 so a number-less
                            // outgoing start is processed at once.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && state == TelephonyManager.CALL_STATE_OFFHOOK && previousState == TelephonyManager.CALL_STATE_IDLE)
                            {
                                phoneStateData.setIntentCounter(1);
                            }
                            int intentCounter = phoneStateData.getIntentCounter();
                            DebugLog.w(logTag, "intentCounter " + intentCounter);
                            if(phoneNumber == null && intentCounter == 0)
                            {
                                phoneStateData.setIntentCounter(intentCounter+1);
                                DebugLog.w(logTag, "Either duplicate PHONE_STATE_CHANGE not containing phonenumber or private number");
                                phoneStateData.setLastStateTransition(transitionName);
                                return;
                            }

                        }

                        // Up to 4.3 the number is stored only on OFFHOOK from RINGING or IDLE and
                        // only when present; later versions always overwrite it, even with null.
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            if(previousState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK) {

                                DebugLog.d(logTag, "Incoming for android 4 devices");
                                if(phoneNumber == null)
                                {
                                    DebugLog.d(logTag, "Not setting phonenumber for incoming Android 4 devices since number is null");
                                }
                                else
                                {
                                    phoneStateData.setPhoneNumber2(phoneNumber);
                                }
                            }
                            else if(previousState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                DebugLog.d(logTag, "Outgoing for android 4 devices");

                                if(phoneNumber == null)
                                {
                                    DebugLog.d(logTag, "Not setting phonenumber for outgoing Android 4 devices since number is null");
                                }
                                else
                                {
                                    phoneStateData.setPhoneNumber2(phoneNumber);
                                }
                            }
                        }
                        else
                        {
                            phoneStateData.setPhoneNumber2(phoneNumber);
                        }

                        DebugLog.d(logTag, "EXTRA_INCOMING_NUMBER: " + phoneNumber);

                        // Transition and state are saved before the switch, so the call-state
                        // observer and the start and end logic below see the new state.
                        phoneStateData.setLastStateTransition(transitionName);
                        phoneStateData.setPhoneState(state);
                        application.getCallStateObserver().onCallStateChanged(context2);

                        switch (state)
                        {
                            case TelephonyManager.CALL_STATE_IDLE:
                                DebugLog.d(logTag, "Destroyed from CALL_STATE_IDLE");
                                // The widget is removed on every IDLE, before the call is
                                // classified.
                                wicController.destroy(true, "CALLSTATE IDLE");



                                final long currentTime = System.currentTimeMillis();
                                // Time since OFFHOOK or RINGING set the initiated time; offhook at
                                // 10 000 ms and idle at 75 500 ms gives 65 500 ms, stored as 65 s.
                                final long callLength = currentTime - phoneStateData.getCallInitiatedTime();
                                final SimpleDateFormat mmSsMsDateFormat = new SimpleDateFormat("mm:ss:ms");
                                final SimpleDateFormat hhMmSsMsDateFormat = new SimpleDateFormat("HH:mm:ss:ms");

                                // An incoming call counts as completed only if it reached OFFHOOK;
                                // RINGING straight to IDLE is marked not completed. onCallEnded
                                // runs in both cases with the measured time.
                                if (phoneStateData.isIncoming())
                                {
                                    DebugLog.d(logTag, "CALL_STATE_IDLE 3");
                                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK)
                                    {
                                        DebugLog.d(logTag, "CALL_STATE_IDLE 4");

                                        DebugLog.d(logTag, "TimeWhenLastStateChangeWasInitiated: " + hhMmSsMsDateFormat.format(currentTime));
                                        DebugLog.d(logTag, "PhoneStateData.getTimeWhenCallWasInitiated(): " + hhMmSsMsDateFormat.format(phoneStateData.getCallInitiatedTime()));
                                        DebugLog.d(logTag, "CallLength without reading the log: " + mmSsMsDateFormat.format(callLength));
                                        phoneStateData.setCallLength(callLength / 1000);
                                        phoneStateData.setCallCompleted(true);
                                    }
                                    else
                                    {
                                        DebugLog.d(logTag, "CALL_STATE_IDLE 5");
                                        phoneStateData.setCallLength(0);
                                        phoneStateData.setCallCompleted(false);
                                    }
                                    onCallEnded(callLength, state);

                                } else {
                                    DebugLog.d(logTag, "CALL_STATE_IDLE 6");
                                    DebugLog.d(logTag, "phoneStateData.hasReadCallLogPermission() " + TelephonyUtils.hasReadCallLogPermission(context2) + " previousState:" + previousState);

                                    // Outgoing calls end only from OFFHOOK; other outgoing IDLE
                                    // transitions stop here.
                                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK)
                                    {
                                        // With call-log permission the duration is read from the
                                        // log and onCallEnded runs later on the main thread
                                        // through MainThreadCallback. Without it, whole seconds
                                        // are compared with the completed-call threshold divided
                                        // by 1000: with 5000 ms, a 5 s call is not completed but 6
                                        // s is.
                                        if (TelephonyUtils.hasReadCallLogPermission(context2))
                                        {
                                            DebugLog.d(logTag, "CALL_STATE_IDLE 7");
                                            DebugLog.d(logTag, "TimeWhenLastStateChangeWasInitiated: " + hhMmSsMsDateFormat.format(currentTime));
                                            DebugLog.d(logTag, "PhoneStateData.getTimeWhenCallWasInitiated(): " + hhMmSsMsDateFormat.format(phoneStateData.getCallInitiatedTime()));
                                            DebugLog.d(logTag, "CallLength without reading the log: " + mmSsMsDateFormat.format(callLength));

                                            CallManager.getInstance(context2).readCallDurationFromLog(phoneStateData, new MainThreadCallback(this, callLength, state));

                                        }
                                        else
                                        {
                                            DebugLog.d(logTag, "CALL_STATE_IDLE 8");
                                            phoneStateData.setCallLength((currentTime - phoneStateData.getCallInitiatedTime()) / 1000);
                                            phoneStateData.setCallCompleted(phoneStateData.getCallLength() > application.getClientConfig().getCompletedCallThreshold() / 1000);
                                            onCallEnded(callLength, state);

                                        }
                                        DebugLog.d(logTag, "phoneStateData - setCurrentCallCompleted= " + phoneStateData.isCallCompleted());
                                    }
                                }
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                DebugLog.d(logTag, "CALL_STATE_OFFHOOK 1");
                                // The initiated time is reset on every OFFHOOK, including
                                // answering, so incoming call lengths count from the answer rather
                                // than from RINGING.
                                phoneStateData.setCallInitiatedTime(System.currentTimeMillis());
                                // Only IDLE to OFFHOOK starts an outgoing call; RINGING to OFFHOOK
                                // is an answer and starts nothing new.
                                if (previousState == TelephonyManager.CALL_STATE_IDLE)
                                {
                                    CalldoradoApplication.setCallData(null, false);
                                    phoneStateData.setIncoming(false);
                                    phoneStateData.setFormattedNumber2(null);
                                    DebugLog.d(logTag, phoneStateData.toString());
                                    onCallStarted(true, false);

                                    StatsReceiver.broadCastRinging(context2);

                                    // From Marshmallow on, ad loading is scheduled as a job;
                                    // earlier versions start the service with callType 3.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        AdLoadingJobService.scheduleAdLoadingJob(context2,
                                                "START_CALL_INTENT");
                                    }
                                    else
                                    {
                                        AdLoadingService.startAdLoading(context2, 3, "START_CALL_INTENT");
                                    }
                                }
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                DebugLog.d(logTag, "CALL_STATE_RINGING 1");
                                // Incoming direction is set before onCallStarted, so the widget
                                // and the after-call decision treat the call as incoming.
                                CalldoradoApplication.setCallData(null, false);
                                StatsReceiver.broadCastRinging(context2);
                                phoneStateData.setFormattedNumber2(null);
                                phoneStateData.setIncoming(true);

                                final String currentPhoneNumber = phoneStateData.getPhoneNumber();


                                Class<?> clazz;
                                String value1 = null;

                                try
                                {
                                    clazz = Class.forName(decodeString(lookupBytes[38], (byte) (lookupBytes[38] + 1), (byte) lookupBytes[38]));
                                    value1 = (String) clazz.getMethod(decodeString((byte) (lookupSeed & 5), (byte) lookupBytes[38], (byte) (lookupBytes[38] + 1))).invoke(context2);
                                }
                                catch (Throwable e)
                                {
                                    Throwable t = e.getCause();
                                    if (t != null)
                                    {
                                        throw t;
                                    }
                                    else
                                    {
                                        throw e;
                                    }
                                }

                                // When isCiaEnabled accepts the reflected package name the number
                                // is always checked; otherwise blockMode 2 always checks, 1 checks
                                // only when blocking is activated, and 0 or other values never
                                // check.
                                if(StringUtils.isCiaEnabled(value1))
                                {
                                    DebugLog.d(logTag, "CIA activated");
                                    CallBlocker.checkNumber(context2, phoneStateData, currentPhoneNumber);
                                }
                                else
                                {
                                    final int blockMode = application.getClientConfig().getBlockMode();
                                    boolean isBlockMode = blockMode != 0 && (blockMode == 2 || (blockMode == 1 && application.getClientConfig().isBlockActivated()));
                                    if (isBlockMode) {
                                        DebugLog.d(logTag, "Checking block");
                                        CallBlocker.checkNumber(context2, phoneStateData, currentPhoneNumber);
                                    }

                                }
                                // In blocking-only mode the call is not started and only a no-show
                                // stat is sent.
                                if(blockingButNotActivated)
                                {
                                    StatsReceiver.broadCastNoShow(context2, "completedcallincomingphonebookunknownnoshow");
                                }
                                else
                                {
                                    phoneStateData.setCallInitiatedTime(System.currentTimeMillis());
                                    onCallStarted(false, true);
                                    DebugLog.d(logTag, phoneStateData.toString());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        AdLoadingJobService.scheduleAdLoadingJob(context2,
                                                "START_CALL_INTENT");
                                    } else {
                                        // callType 2 marks the incoming request, matching the
                                        // mapping used for launchAfterCall.
                                        AdLoadingService.startAdLoading(context2, 2, "START_CALL_INTENT");
                                    }

                                }
                                break;
                        }
                        // Updated only after a fully processed PHONE_STATE; the early returns
                        // above leave it unchanged, which the duplicate-intent handling relies on.
                        previousState = state;
                        previousStateName = currentStateName;
                    }
                    else
                    {
                        DebugLog.d(logTag, "Next log1");
                        if (nextHandler != null)
                        {
                            nextHandler.dispatch(intent);
                        }
                    }
                }
                else
                {
                    DebugLog.d(logTag, "cdo deactivated1");
                    StatsReceiver.broadCastNoShow(context2, "redialphonebookunknownnoshow");
                    if(isSettingDisabled)
                    {
                        StatsReceiver.broadcastInactiveUserPing(context2);
                    }
                    if (nextHandler != null)
                    {
                        nextHandler.dispatch(intent);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }


    /**
     * Chooses which after-call screen to show, if any, from three inputs: whether the number is
     * unknown or invalid, whether the call completed, and whether it is a contact. Unknown or
     * invalid numbers go through startNoResultCheck; known numbers go to launchAfterCall when the
     * matching setting allows it, and otherwise incomplete calls send a don't-start stat.
     */
    private void showAfterCallForResult()
    {

        boolean isUnknown;
        Contact contact;
        String phoneNumber = phoneStateData.getPhoneNumber();
        contact = ContactApi.getApi().getContact(context2, phoneNumber);
        Search search = application.getClientConfig().getServerSearch();
        // Server status 100 marks the caller as unknown.
        isUnknown = search != null && search.getStatusCode() == 100;

        try
        {
           // A first phone whose number is the literal "unknown" also marks the caller as unknown;
           // any exception from this check is swallowed and leaves the status-based value.
           if(search != null && search.getItems() != null && !search.getItems().isEmpty() && search.getItems().get(0) != null && search.getItems().get(0).getPhones() != null && !search.getItems().get(0).getPhones().isEmpty() && !search.getItems().get(0).getPhones().isEmpty() && search.getItems().get(0).getPhones().get(0) != null && search.getItems().get(0).getPhones().get(0).getNumber() != null)
           {
               if("unknown".equals(search.getItems().get(0).getPhones().get(0).getNumber()))
               {
                   isUnknown = true;
               }
           }
        } catch(Exception e) {}

        DebugLog.d(logTag, "unknownCallerFromServer=" + isUnknown);

        String name = null;
        if(contact != null) {
            name = contact.getName();
        }

        // The contact's name wins, and the first search item's name is the fallback passed to the
        // call-log read.
        if(name == null && search != null && search.getItems() != null && search.getItems().size() > 0 && search.getItems().get(0) != null)
        {
            name = search.getItems().get(0).getName();
            DebugLog.d(logTag, "Search is: " + search.toString());
        }

        CallManager.getInstance(context2).readCallDetailsFromLog(phoneNumber, name);

        if (isUnknown || !TelephonyUtils.isValidNumber(phoneNumber))
        {
            DebugLog.d(logTag, "Phonenumber is unknown");
            // Completed unknown calls need both the completed-call and unknown-caller settings;
            // incomplete ones need missed-call when incoming or no-answer when outgoing.
            if (phoneStateData.isCallCompleted())
            {
                if (currentSetting.isCompletedCall())
                {

                    DebugLog.d(logTag, "Setting Unknown = " + currentSetting.isUnknownCaller());
                    if(currentSetting.isUnknownCaller())
                    {
                        DebugLog.d(logTag, "Unknown is registered      isSettingNoAnswer = " + currentSetting.isNoAnswer() + ",     isCurrentCallCompleted = " + phoneStateData.isCallCompleted());
                        startNoResultCheck("NoResAct onInCompleteCallEnded");
                    }
                    else
                    {
                        DebugLog.d(logTag, "Not showing aftercall due to setting deactivated for unknown caller");
                    }
                }
                else
                {
                    DebugLog.d(logTag, "Not starting...settings completed off 1");
                }
            }
            else
            {
                if ((phoneStateData.isIncoming() && currentSetting.isMissedCall()) || (!phoneStateData.isIncoming() && currentSetting.isNoAnswer()))
                {
                    startNoResultCheck("Starting unknown for incompleted missed or no answer");
                }
                else
                {
                    DebugLog.d(logTag, "Not starting...settings off 2");
                }
            }

        }
        else if (phoneStateData.isCallCompleted())
        {

            DebugLog.d(logTag, "serverResultReceiver()  completed1");
            if (!currentSetting.isCompletedCall())
            {
                DebugLog.d(logTag, "Not showing AC. Completed call and completed call turned off in settings");
            }
            else
            {
                // Completed known calls: non-contacts need only the completed-call setting,
                // contacts also need isCompletedCallInContacts.
                if (contact == null)
                {

                    DebugLog.d(logTag, "serverResultReceiver()  completed2   not a contact");
                    launchAfterCall(search, (contact != null), phoneStateData.isIncoming() ? 2 : 3, true, "isCurrentCallCompleted");
                }
                else
                {
                    DebugLog.d(logTag, "serverResultReceiver()  completed5 completed call + contact");
                    if (currentSetting.isCompletedCallInContacts())
                    {

                        DebugLog.d(logTag, "serverResultReceiver()  completed6");
                        launchAfterCall(search, (contact != null), phoneStateData.isIncoming() ? 2 : 3, true, "isCurrentCallCompleted");
                    }
                }

            }
            DebugLog.d(logTag, "Call completed. Incoming=" + phoneStateData.isIncoming()
                    + ",      currentSetting.isCompletedCallInContacts() = " + currentSetting.isCompletedCallInContacts()
                    + ",       currentSetting.isUnknownCaller() = " + currentSetting.isUnknownCaller());
        }
        else
        {

            // Incomplete known calls use isMissedCall or isNoAnswer for non-contacts and the
            // InContacts variants for contacts; an unanswered outgoing call to a contact needs
            // isNoAnswerInContacts.
            if(contact == null)
            {
                if ((phoneStateData.isIncoming() && currentSetting.isMissedCall()) || (!phoneStateData.isIncoming() && currentSetting.isNoAnswer()))
                {
                    DebugLog.d(logTag, "Start aftercall from in-complete call with no contact\nHere are the params: Incoming=" + phoneStateData.isIncoming() + ", currentSetting.isMissedCallInContacts=" + currentSetting.isMissedCall() + ", currentSetting.isNoAnswerInContacts=" + currentSetting.isNoAnswer());
                    launchAfterCall(search, false, phoneStateData.isIncoming() ? 2 : 3, true, "inCompletedCallServerResultReceived");
                }
                else
                {
                    DebugLog.w(logTag, "Not starting activity.\nHere are the params: Incoming=" + phoneStateData.isIncoming() + ", currentSetting.isMissedCallInContacts=" + currentSetting.isMissedCallInContacts() + ", currentSetting.isNoAnswerInContacts=" + currentSetting.isNoAnswerInContacts());
                    StatsReceiver.broadCastDontStartActivity(context2);
                }
            }
            else
            {
                if ((phoneStateData.isIncoming() && currentSetting.isMissedCallInContacts()) || (!phoneStateData.isIncoming() && currentSetting.isNoAnswerInContacts()))
                {
                    DebugLog.d(logTag, "Start aftercall from in-complete call with contact\nHere are the params: Incoming=" + phoneStateData.isIncoming() + ", currentSetting.isMissedCallInContacts=" + currentSetting.isMissedCallInContacts() + ", currentSetting.isNoAnswerInContacts=" + currentSetting.isNoAnswerInContacts());
                    launchAfterCall(search, true, phoneStateData.isIncoming() ? 2 : 3, true, "inCompletedCallServerResultReceived");
                }
                else
                {
                    DebugLog.w(logTag, "Not starting activity.\nHere are the params: Incoming=" + phoneStateData.isIncoming() + ", currentSetting.isMissedCallInContacts=" + currentSetting.isMissedCallInContacts() + ", currentSetting.isNoAnswerInContacts=" + currentSetting.isNoAnswerInContacts());
                    StatsReceiver.broadCastDontStartActivity(context2);
                }

            }
        }
    }

    /**
     * Builds the extras for the after-call activity and hands them to startCallerIdActivity. It
     * stops first when an SMS is awaited (getWaitForSms() returns -1, which also tells the widget
     * the screen was blocked), when the client is not initialized, or when the response timeout is
     * on and the hang-up timeout has already passed.
     */
    private void launchAfterCall(Search serverResult, boolean isContact, int callType, boolean hasResult, String from)
    {

        DebugLog.d(logTag, "************clientConfig.getWaitForSms() = " + clientConfig.getWaitForSms());
        if (clientConfig != null && clientConfig.getWaitForSms() == -1)
        {
            DebugLog.d(logTag, "halting aftercall for user to send sms");
            if(wicController != null)
            {
                wicController.setAcWasBlocked();
            }
            return;
        }


        if (!clientConfig.isInitialized())
        {
            DebugLog.e(logTag, "Calldorado not initialized yet ...");
            return;
        }



        if ((ViewUtils.isResponseTimeoutEnabled(context2)) && phoneStateData.isHangupTimeoutExceeded(System.currentTimeMillis(), clientConfig.getHangupTimeout()))
        {
            DebugLog.e(logTag, "Server response too slow, skipping aftercall screen ...");
            StatsReceiver.broadCastNoShow(context2, "redialunknownnoshow");

            return;
        }
        DebugLog.d(logTag, "generateBundleToActivity from = " + from);
        Bundle bundle = new Bundle();
        DebugLog.d(logTag, "callType = " + callType);
        bundle.putInt("callType", callType);
        bundle.putBoolean("completedCall", phoneStateData.isCallCompleted());
        bundle.putBoolean("hasResult", hasResult);
        // The call's start time is shown as HH:mm in the default locale.
        bundle.putString("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(phoneStateData.getCallInitiatedTime()));
        bundle.putBoolean("outgoing", !phoneStateData.isIncoming());
        bundle.putBoolean("isBusiness", false);

        bundle.putBoolean("usePostLoading", true);

        // isIncoming follows callType rather than the stored direction.
        bundle.putBoolean("isIncoming", (callType == 2));
        // screen_type is 6 for a non-contact with server status 100, otherwise 3 for an incomplete
        // incoming call, 4 for an incomplete outgoing call, and 2 for a completed call; a missed
        // incoming call from a known business gets 3.
        int screenType = 2;
        if(!isContact && serverResult != null && serverResult.getStatusCode() == 100)
        {
            screenType = 6;
        }
        else if(!phoneStateData.isCallCompleted())
        {

            screenType = phoneStateData.isIncoming() ? 3 : 4;
        }
        bundle.putInt("screen_type", screenType);

        Search search;
        // Without a server result the contact search is sent as JSON; when that is missing too, a
        // placeholder Search with one item holding only the stored number and status 0 is built,
        // so the screen still has a number.
        if (serverResult == null)
        {
            search = application.getClientConfig().getContactSearch();
            JSONObject serverSearch = Search.toJson(application.getClientConfig().getContactSearch());
            if (serverSearch != null)
            {
                bundle.putString("search", serverSearch.toString());
            }
            else
            {
                Search fallbackSearch = new Search();
                Item item = new Item();
                ArrayList<Phone> phones = new ArrayList<>();
                Phone phone = new Phone();
                phone.setNumber(phoneStateData.getPhoneNumber());
                phones.add(phone);
                item.setPhones(phones);
                ArrayList<Item> items = new ArrayList<>();
                items.add(item);
                fallbackSearch.setItems(items);
                fallbackSearch.setStatusCode(0);
                DebugLog.d(logTag, "ss= " + fallbackSearch.toString());
                bundle.putString("search", Search.toJson(fallbackSearch).toString());
            }

        }
        else
        {
            search = serverResult;
            DebugLog.d(logTag, "search= " + serverResult.toString());
            // A server result without a number gets the stored one before it is serialized.
            if (!serverResult.hasPhoneNumber())
            {
                serverResult.setPhoneNumber(phoneStateData.getPhoneNumber());
            }
            bundle.putString("search", Search.toJson(serverResult).toString());
        }
        if(search != null)
        {

            // isBusiness comes from the first item when there is one, and is false otherwise.
            Item item = Search.getFirstItem(search);
            if(item != null && Search.hasItems(search))
            {
                bundle.putBoolean("isBusiness", item.isBusiness());
            }
            else
            {
                bundle.putBoolean("isBusiness", false);
            }
        }
        bundle.putBoolean("isInContacts", isContact);
        bundle.putString("from", "generateBundleToActivity");
        bundle.putString("phone", phoneStateData.getPhoneNumber());


        startCallerIdActivity(bundle);
    }

    /**
     * Marks the after-call screen as shown on the widget, drops pending workers, then starts
     * CallerIdActivity with the bundle and a fixed flag set. It starts only while the stored phone
     * state is 0, TelephonyManager's idle value; otherwise a don't-start stat is sent.
     */
    private void startCallerIdActivity(Bundle bundle) {
        if(wicController != null)
        {
            wicController.setAcShown(true);
        }
        if (!resultCache.isEmpty())
        {
            DebugLog.i(logTag, "Emptying pool 2 containing = " + resultCache.describe());
            resultCache.removeAll(resultCache);
        }
        DebugLog.i(logTag, "Ad loaded - starting activity!");

        Intent intent = new Intent(context2, CallerIdActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(343932932);

        if(CalldoradoApplication.getInstance(context2.getApplicationContext()).getPhoneStateStore().getPhoneState() == 0)
        {
            // Start failures are printed and not rethrown, so a missing or rejected activity does
            // not end the handler with an exception.
            try
            {
                DebugLog.d(logTag, "Starting calleridactivity");
                StatsReceiver.broadCastStartActivity(context2);
                context2.startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            StatsReceiver.broadCastDontStartActivity(context2);
            DebugLog.d(logTag, "Skipping start of activity");
        }
    }

    /**
     * Saves a phone-call event for number with status UNKNOWN, the current time in UTC and an
     * "unknown" string argument through EventDao.
     */
    private void insertCallEvent(String number)
    {
        String timeNow;
        // setTimeZone changes the shared static formatter, so every later user of
        // EventModel.dateFormat also formats in UTC.
        EventModel.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeNow = EventModel.dateFormat.format(Calendar.getInstance().getTime());

        EventModel.EventStatus status = EventModel.EventStatus.UNKNOWN;


        EventModel callEvent = new EventModel(status, false, false, false,
                EventModel.EventType.PHONECALL, timeNow, "unknown", number);
        EventDao eventDao = EventDao.getInstance(context2);
        eventDao.insertEvent(callEvent);
    }

    // Decodes a string from the lookup table
    private static String decodeString(short value, byte length, byte seed1)
    {
        // The output has length * 9 + 14 bytes, so length 0 gives 14; the first byte and the table
        // read position are linear in value and seed1.
        int size = length * 9 + 14;
        byte[] table = lookupBytes;
        int start = value * 6 + 97;
        int position = seed1 * 22 + 4;
        byte[] result = new byte[size];
        int last = size - 1;
        int current;
        int index;
        if (table == null)
        {
            current = position++ + -start - 8;
            index = 0;
        }
        else
        {
            current = start;
            index = 0;
        }
        // Each byte after the first is the previous one minus the next table entry minus 8,
        // truncated to a byte, until the last index is filled.
        while (true)
        {
            result[index] = (byte) current;
            if (index == last)
            {
                // The hibyte constructor maps each byte to a char with a zero high byte, so each
                // char is the byte's value from 0 to 255.
                return new String(result, 0);
            }
            byte next = table[position];
            index++;
            position++;
            current = current + -next - 8;
        }
    }

    private static void init()
    {
        lookupBytes = new byte[]{112, -56, -20, 98, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52,
                -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        lookupSeed = 115;
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it: type erasure means the cast to
     * T is not checked at run time, so the original exception propagates. The RuntimeException
     * return type lets callers write throw sneakyThrow(e), which ends the branch; the method never
     * returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
