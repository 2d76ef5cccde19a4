/*
 * Shows a floating caller overlay during a phone call. create builds one of two layout variants,
 * wraps it in a transparent RelativeLayout and adds it to the WindowManager as an overlay window
 * when drawing overlays is allowed. The status and reply setters fill that view with caller name,
 * number, address and data source, but each returns early while the phone state manager reports
 * call state 0. Hiding goes through a main-looper Handler: destroy and startWICTimer queue message
 * 1, at once or after a timeout, and its callback hides the view and container and drops both, so
 * create must run again before anything is shown. Recording start and stop reach CallRecorder only
 * when featureType is 4.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.callerid.CallSettings;

import com.calldorado.CallRecorder;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.ViewUtils;

public class WICController {
    private static final String TAG = WICController.class.getSimpleName();
    /**
     * Filled once by initData; create uses its low three bits as a sizeKey argument to
     * decodeString.
     */
    private static int decodeKey;
    private static byte[] encodedBytes;

    static {
        // Runs before any instance exists, so decodeString always has its table by the time create
        // calls it.
        initData();
    }

    private Context context;
    /**
     * Current layout. It is built lazily in create, reused if already present, and set to null by
     * the hide callback.
     */
    private WICLayoutType view = null;
    private WindowManager.LayoutParams wicLp;
    private WindowManager wicWm;
    /**
     * Set through setAnimationFlag. displayReply animates a WICLayoutA in only when this flag and
     * the layout's own isDoAnimation are both true.
     */
    private boolean animationFlag;
    private boolean searchFlag;
    /**
     * Non-null means the overlay has been built and not yet hidden; destroy and the hide callback
     * both test it first.
     */
    private RelativeLayout containerLl;
    private boolean acIsShown;
    private boolean acWasBlocked;

    /**
     * Reacts only to message what == 1. It returns true when it hid something and false otherwise,
     * so a second hide message after the container is gone does nothing.
     */
    private final class HideMessageCallback implements Handler.Callback {

        @Override
        public final boolean handleMessage(Message message) {
            boolean z;
            if (message.what == 1) {
                z = true;
            } else {
                z = false;
            }
            DebugLog.debug(TAG, "hide:" + String.valueOf(z));

            if ((z) && (containerLl != null)) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                    view = null;
                }
                containerLl.setVisibility(View.GONE);
                containerLl = null;
                DebugLog.debug(TAG, "Incoming view was shown and now is gone from callback. All the " +
                        "other handler callbacks were removed if any were present.");
                return true;
            }
            return false;
        }
    }

    /**
     * Bound to the main looper, so the hide callback and every posted runnable run on the UI
     * thread whichever thread calls in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new HideMessageCallback());
    private boolean isRecording = false;
    /**
     * Stays -1 until create sets it; only the value 4 makes the recording methods call
     * CallRecorder.
     */
    private int featureType = -1;

    /**
     * Set by setCallRecordingData and overwritten by the first non-empty phone number of a search
     * reply; passed to CallRecorder.
     */
    private String initPhoneNumber;
    /**
     * Stays "" until a search reply brings a non-empty name; blank replies keep the earlier value.
     */
    private String cdoRecordName = "";

    /**
     * The context argument is not kept. this.context is first set in create, so the other public
     * methods, which dereference it, need create to run first.
     */
    public WICController(Context context) {
        animationFlag = false;
        searchFlag = false;
        acIsShown = false;
        acWasBlocked = false;
    }

    /**
     * Resets the suggestion-screen flags and the recording flag in client config on every call,
     * even when the call state then makes it return without building anything.
     */
    public void create(final Context context, boolean isIncoming, int featureType_, boolean shouldAnimate) {
        featureType = featureType_;
        this.context = context;
        acIsShown = false;
        acWasBlocked = false;
        CalldoradoApplication.getInstance(context).getClientConfig().setIsWicRecordingCall(false);
        // Cancels pending hide messages on the main thread so that an old timer does not remove
        // the new overlay. Because this is posted, it runs after whatever is already queued there.
        handler.post(new Runnable() {

            @Override
            public final void run() {
                handler.removeMessages(1);
            }

        });
        String reflectedValue;
        try {
            byte first = encodedBytes[38];
            byte next = (byte) (first + 1);
            // Resolves a class and a no-argument method whose names decodeString builds, invokes
            // the method on context and keeps the String result only for the log line below.
            reflectedValue = (String) Class.forName(decodeString(first, next, (byte) -next))
                    .getMethod(decodeString((byte) (decodeKey & 0x7), encodedBytes[38], (byte) -encodedBytes[4]),
                            new Class[0]).invoke(context, new Object[0]);
        } catch (Throwable e) {
            // Reflection wraps failures of the invoked method, so the cause is rethrown when
            // present, unchecked through sneakyThrow, and the wrapper only otherwise.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
        DebugLog.debug(new StringBuilder("INCOMING: ").append(TAG).toString(), reflectedValue);
        if (CalldoradoApplication.getInstance(context).getPhoneStateManager().getCallState() == 0) {
            DebugLog.info(TAG, "Phone State is IDLE! Not creating the WIC!");
            return;
        }

        if (view == null) {
            // A wic type of "a" selects WICLayoutA and sends a stats event; any other value
            // selects the default WICLayout.
            switch (CalldoradoApplication.getInstance(context).getClientConfig().getWicType()) {
                case "a":
                    view = new WICLayoutA(context, isIncoming, shouldAnimate, this);
                    StatsReceiver.broadCastWicClickEvent(context, "wic_a_shown");
                    break;
                default:
                    view = new WICLayout(context, isIncoming, shouldAnimate, this);
                    break;
            }
        }

        DebugLog.debug(TAG, "WIC Type used =" + CalldoradoApplication.getInstance(context).getClientConfig().getWicType());
        // The container is built only once per lifetime. The hide callback nulls it, so the next
        // create builds a fresh one.
        if (containerLl == null) {
            containerLl = new RelativeLayout(context);

            containerLl.setBackgroundColor(Color.TRANSPARENT);
            // Color.TRANSPARENT already has zero alpha; the alpha is also set on the background
            // drawable that setBackgroundColor created.
            containerLl.getBackground().setAlpha(0);

            // Must follow the view assignment above, because the gravity choice depends on the
            // layout class.
            setContainerGravity();

            try {
                // A view can have only one parent, so it is detached from any earlier one before
                // addView; the cast expects that parent to be a LinearLayout.
                if (view != null && view.getParent() != null) {
                    ((LinearLayout) view.getParent()).removeView(view);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            containerLl.addView(view);
        }

        view.showFoundInDatasource(true);
        wicWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A fling on the overlay destroys it without animation.
        GestureDetector detector = new GestureDetector(context, new WICGestureListener(context, view, new WICGestureListener.GestureCallback() {
            @Override
            public final void onGestureFling() {
                destroy(false, "gestureFling");
            }
        }));

        // The WICLayoutA variant wraps its content and the default variant spans the screen width;
        // the height always wraps.
        int width = (view instanceof WICLayoutA ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
        wicLp = new WindowManager.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.getWindowType(), 4980776, PixelFormat.TRANSPARENT);

        try {
            // If the container is still attached from an earlier create, it is removed first so
            // that addWicToWindowManager does not add the same view twice.
            if (containerLl.getParent() != null) {
                wicWm.removeView(containerLl);
                DebugLog.verbose(TAG, "WIC wm removed");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            DebugLog.error(TAG, "Failed to get container parent", e);
        }

        DebugLog.debug(TAG, "Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + ", Build.VERSION_CODES.M: " + 23);
        // From API 23 an overlay needs the draw-over-apps permission; without it the layout is
        // built and the listeners are attached, but nothing is added to the window.
        if (android.os.Build.VERSION.SDK_INT >= 23 && !PermissionUtils.canDrawOverlays(context))
        {
            DebugLog.warning(TAG, "No permissions for drawing WIC " );
        }
        else
        {
            addWicToWindowManager();
        }

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // The listener gets the detector and window objects so it can work with the attached
        // overlay after layout.
        viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(context, detector, wicWm, wicLp, containerLl,view, this, viewTreeObserver));
        StatsReceiver.broadcastActiveUserPing(context);
    }

    /**
     * Every failure is logged and swallowed, so create carries on to attach its listener even when
     * the overlay never appears.
     */
    private void addWicToWindowManager()
    {
        try
        {

            wicWm.addView(containerLl, wicLp);
            DebugLog.verbose(TAG, "Adding wic to wicWm on M");
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            DebugLog.error(TAG, "WIC already added to wicWm", e);
        }
        catch (WindowManager.BadTokenException e)
        {
            e.printStackTrace();
            DebugLog.error(TAG, "WindowManager BadToken exception", e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            DebugLog.error(TAG, "Bugged or custom android device. Device reports that we have Overlay permission, but crashes if " +
                    "we make use of the permission", e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Only the WICLayoutA variant changes the container, to wrap content with right gravity; the
     * default variant keeps the container's defaults.
     */
    private void setContainerGravity() {
        if (view != null && view instanceof WICLayoutA) {
            containerLl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            containerLl.setGravity(Gravity.RIGHT);
            containerLl.invalidate();
        }
    }

    /**
     * Ignored while there is no view, so the flag cannot become true before create builds one.
     */
    public void setAcShown(boolean shown) {
        if (view != null) {
            acIsShown = shown;
        }
    }

    public boolean isAcShown() {
        return acIsShown;
    }

    public void setAcWasBlocked() {
        acWasBlocked = true;
    }

    public boolean acWasBlocked() {
        return acWasBlocked;
    }

    /**
     * Does nothing but log when the container or view is null. Otherwise message 1 is queued on
     * the main thread, right away or after animateOut reports its end. Delayed timer messages
     * already queued stay there, but once the container is null they have no effect.
     */
    public void destroy(boolean shouldAnimate, String from) {


        DebugLog.debug(TAG, "Destroy from " + from);
        if (containerLl != null) {
            if (view != null) {
                if (shouldAnimate) {
                    WICAnimator.animateOut(view, new WICAnimator.AnimationEndListener() {

                        @Override
                        public final void onAnimationEnd() {
                            DebugLog.debug(TAG, " trying to remove view");
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    handler.sendEmptyMessage(1);
                                }
                            });
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            handler.sendEmptyMessage(1);
                        }

                    });
                }
            }
        } else {
            DebugLog.debug(TAG, " view was already null");
        }
    }

    /**
     * Shows the container and schedules another hide timer, then puts the status in the
     * description line with a "2 " prefix and clears the name.
     */
    public void setStatus(String status) {
        DebugLog.trace(TAG, "setStatus(string): STRING=" + status);

        if (CalldoradoApplication.getInstance(context.getApplicationContext()).getPhoneStateManager().getCallState() == 0) {
            DebugLog.info(TAG, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        if (view != null) {
            setWICVisible();
            // startWICTimer does not cancel earlier timers, so after several calls the first delay
            // to expire hides the overlay.
            startWICTimer();
            DebugLog.info(TAG, "setting wic name to " + "''");
            view.setCallerName("");
            view.setCallerDescription("2 " + status);
            view.showFoundInDatasource(false);
        }
    }

    /**
     * Puts the status in the caller-name field. A phone number that is empty, null or the text
     * "null" in any case is shown as an empty number.
     */
    public void setStatus(String status, String phoneNumber) {
        DebugLog.trace(TAG, "setStatus(status,phone_number): STATUS=" + status + " PHONE=" + phoneNumber);

        if (CalldoradoApplication.getInstance(context.getApplicationContext()).getPhoneStateManager().getCallState() == 0) {
            DebugLog.info(TAG, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        if (view != null) {
            setWICVisible();

            startWICTimer();

            String newStatus = status;
            // Read only for the log line; the status replaces the name whatever it was.
            String callerFromView = view.getCallerName();
            DebugLog.debug(TAG, "callerFromView:" + callerFromView);
            view.setCallerName(String.valueOf(newStatus));

            if (TextUtils.isEmpty(phoneNumber) || phoneNumber.equalsIgnoreCase("null")) {
                view.setCallerPhoneNumber("", null);
            } else {
                view.setCallerPhoneNumber(phoneNumber, null);
            }

            view.showFoundInDatasource(false);
            DebugLog.debug(TAG, "view should now contain the caller phone_nr and status");
        } else {
            DebugLog.warning(TAG, "view was null when trying to display phone_nr and status!");
        }
    }

    /**
     * Only the first item of the result is read, and only its first phone. Name and number are
     * stored for recording only when non-empty, so a blank reply keeps the earlier values.
     */
    public void setWICReply(Search search) {
        if (CalldoradoApplication.getInstance(context.getApplicationContext()).getPhoneStateManager().getCallState() == 0) {
            DebugLog.info(TAG, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        if (search != null && search.getItems() != null && search.getItems().get(0) != null) {
            String newName = ((Item) search.getItems().get(0)).getName();
            if (newName != null && !newName.isEmpty()) {
                cdoRecordName = newName;
            }

            if (((Item) search.getItems().get(0)).getPhones() != null && !((Item) search.getItems().get(0)).getPhones().isEmpty() && ((Item) search.getItems().get(0)).getPhones().get(0) != null) {
                String newPhoneNumber = ((Phone) ((Item) search.getItems().get(0)).getPhones().get(0)).getNumber();
                if (newPhoneNumber != null && !newPhoneNumber.isEmpty()) {
                    initPhoneNumber = newPhoneNumber;
                }
            }
        }

        if (search != null) {
            DebugLog.debug(TAG, "setWICReply - search=" + search.toString());
        } else {
            DebugLog.debug(TAG, "setWICReply - search=null");
        }

        // Even after the idle check passes, the view is updated only while a layout exists.
        if (view != null && search != null) {
            displayReply(search);
        }

    }

    /**
     * isShown is false when the container or any ancestor is hidden or detached; only the
     * container's own visibility is changed here.
     */
    public void setWICVisible() {
        if (containerLl != null) {
            DebugLog.debug(TAG, "containerLl view is not null");
            if (!containerLl.isShown()) {
                DebugLog.debug(TAG, "containerLl view is not null 2222");
                containerLl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Timeouts are in seconds. A client config value of 0 falls back to the XML attribute: config
     * 0 with XML 10 sends message 1 after 10000 ms, and config 5 sends it after 5000 ms. The log
     * line above always prints the XML value.
     */
    public void startWICTimer() {
        DebugLog.debug(TAG, "Show WIC in " + XMLAttributes.getInstance(context.getApplicationContext()).getWicTimeout() + " s");
        handler.post(new Runnable() {

            @Override
            public final void run() {
                if (CalldoradoApplication.getInstance(context).getClientConfig().getWicTimeout() == 0) {
                    handler.sendEmptyMessageDelayed(1, XMLAttributes.getInstance(context.getApplicationContext()).getWicTimeout() * 1000L);
                    DebugLog.debug(TAG, "Show WIC (XML) in " + XMLAttributes.getInstance(context.getApplicationContext()).getWicTimeout() + " s");
                } else {
                    handler.sendEmptyMessageDelayed(1, CalldoradoApplication.getInstance(context).getClientConfig().getWicTimeout() * 1000L);
                    DebugLog.debug(TAG, "Show WIC (PREFERENCE) in "
                            + CalldoradoApplication.getInstance(context).getClientConfig().getWicTimeout() + " s");
                }
            }
        });
    }

    /**
     * Fills the layout from the first item. displayReply is reached only from setWICReply, which
     * has already checked search and view for null.
     */
    private void displayReply(Search search) {


        DebugLog.debug(TAG, "displayReply");

        if (CalldoradoApplication.getInstance(context.getApplicationContext()).getPhoneStateManager().getCallState() == 0) {
            DebugLog.info(TAG, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        if (search != null && search.toString() != null) {
            DebugLog.debug(TAG, "display WIC search = " + search.toString());
        }

        Item itemTemp = search.getItems().get(0);
        DebugLog.debug(TAG, "setting wic name1 item.getId() = " + itemTemp.getName());
        // With no usable name, the configured unknown-name text is shown with every Unicode
        // punctuation character removed by \p{P}.
        String name = (itemTemp == null || itemTemp.getName() == null || itemTemp.getName().isEmpty() ? CallSettings.getInstance(context).unknownName.replaceAll("\\p{P}", "") : itemTemp.getName());

        view.setCallerName(String.valueOf(name));
        view.setCallerPhoneNumber(!itemTemp.getPhones().isEmpty() && itemTemp.getPhones().get(0).getNumber() != null ? itemTemp.getPhones().get(0).getNumber()+ "" : "", search);

        view.setSearch(search);
        String address = "";
        // Builds "city, country" from the first address, and only when the item has at least one
        // phone and hasAddress is true. For example, city Lyon and country France give "Lyon,
        // France", only the country gives "France", and neither gives "".
        if (itemTemp != null && itemTemp.getPhones().size() > 0 && itemTemp.hasAddress()) {

            if (itemTemp.getAddresses().get(0).getCity() != null && !itemTemp.getAddresses().get(0).getCity().equals("")) {
                address = "";
                DebugLog.verbose(TAG, "Retrieving city from Item: " + itemTemp.getAddresses().get(0).getCity());
                address += (itemTemp.getAddresses().get(0).getCity() + "");
            }
            if (itemTemp.getAddresses().get(0).getCountry() != null && !itemTemp.getAddresses().get(0).getCountry().equals("")) {
                DebugLog.verbose(TAG, "Retrieving country from Item: " + itemTemp.getAddresses().get(0).getCountry());
                address += (!address.isEmpty() ? ", " : "") + (itemTemp.getAddresses().get(0).getCountry() + "");
            }
        }
        view.setCallerAddress(address);

        // A source of "contact" or "contacts" shows the configured contacts label instead of the
        // found-in line. Any other non-empty source is shown with its URL, and an empty source
        // hides it.
        if ("contact".equals(itemTemp.getSource()) || "contacts".equals(itemTemp.getSource())) {
            view.showFoundInDatasource(false);
            view.showDatasourceHideFoundIn(true);
            view.setDataSource(CallSettings.getInstance(context).contactsDataSource, null);
        } else if (!itemTemp.getSource().equals("")) {
            view.showFoundInDatasource(true);
            view.setDataSource(itemTemp.getSource(), itemTemp.getSourceUrl());
        } else {
            view.showFoundInDatasource(false);
        }

        // When the animation is not run, searchFlag records that a reply arrived; getSearchFlag
        // exposes it, and nothing in this class clears it.
        if (view instanceof WICLayoutA) {
            if (animationFlag && ((WICLayoutA) view).isDoAnimation()) {
                WICAnimator.animateIn();
            } else {
                searchFlag = true;
            }
        }
    }

    /**
     * Resets the recording state and the number used for it. The name from a later search reply is
     * used with it.
     */
    public void setCallRecordingData(String phoneNumber) {
        CalldoradoApplication.getInstance(context).getClientConfig().setIsWicRecordingCall(false);
        this.initPhoneNumber = phoneNumber;
        isRecording = false;
    }

    /**
     * isRecording becomes false whatever featureType is, so startRecording can be called again.
     */
    public void endRecording() {
        DebugLog.debug(TAG, "endRecording()     featureType = " + featureType);
        switch (featureType) {
            case 4:
                CallRecorder.setRecording(context, initPhoneNumber, cdoRecordName, false);
                break;
            default:
                break;
        }

        isRecording = false;
    }

    /**
     * Repeated calls do nothing while isRecording is true. The flag and the client config become
     * true after the switch even when featureType is not 4 and nothing was started, and an
     * exception resets both to false.
     */
    public void startRecording() {
        DebugLog.debug(TAG, "startRecording()       isRecording = " + isRecording);
        if (isRecording) {
            return;
        }

        DebugLog.debug(TAG, "featureType = " + featureType);
        try {
            switch (featureType) {
                case 4:
                    CallRecorder.setRecording(context, initPhoneNumber, cdoRecordName, true);
                    break;
                default:
                    break;
            }

            isRecording = true;
            CalldoradoApplication.getInstance(context).getClientConfig().setIsWicRecordingCall(true);
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception while trying to start call recording");
            isRecording = false;
            CalldoradoApplication.getInstance(context).getClientConfig().setIsWicRecordingCall(false);
        }
    }

    public void setAnimationFlag(boolean doAnim) {
        animationFlag = doAnim;
    }

    public boolean getSearchFlag() {
        return searchFlag;
    }

    // Decodes a string from encodedBytes.
    private static String decodeString(int sizeKey, byte valueKey, byte indexKey) {
        byte[] source = encodedBytes;
        int index = indexKey + 4;
        int size = 23 - sizeKey * 9;
        int current = 103 - valueKey * 6;
        byte[] decoded = new byte[size];
        int position;
        if (source == null) {
            current = size + -current - 8;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            decoded[position] = (byte) current;
            if (next == size) {
                return new String(decoded, 0);
            }
            index++;
            current = current + -source[index] - 8;
            position = next;
        }
    }

    /**
     * Sets the fixed table and key that decodeString and create read; nothing else in the class
     * writes them.
     */
    private static void initData() {
        byte[] data = new byte[]{39, 42, -85, 49, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14
                , 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        WICController.encodedBytes = data;
        WICController.decodeKey = 57;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable, even a checked one,
        // propagates unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
