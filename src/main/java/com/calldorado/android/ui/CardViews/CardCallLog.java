/*
 * Builds a card that shows one recent call with a given phone number, taken from the device call
 * log, and keeps a local table of how often and when each number's entry was shown. All work runs
 * in the constructor: unless the number is hidden, init inflates the layout and adds an icon, then
 * createCallLogViews queries the last three days of calls and lets getCallLogToShow pick at most
 * one entry to render. getCallLogList fills the shared completedCalls list, which
 * hasNumberBeenCalledBack reads during selection, so the query has to finish before selection
 * starts. createLog ends false when nothing is shown, and callers read it through getCreateLog.
 */
package com.calldorado.android.ui.CardViews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CardCallLog extends LinearLayout {

    /**
     * The click callback gets the number field as it is when the tap happens, not as it was when
     * the listener was created.
     */
    public interface AcContentViewListener {
        void onCallLogClick(String number);
    }

    private static final String TAG = "CardCallLog";
    private Context context;
    private AcContentViewListener acListener;

    private TextView header;
    private FrameLayout imageContainer;
    private LinearLayout callLogListContainer;
    private String name;
    private String number;
    /**
     * Starts true and is only ever set to false: in the constructor for hidden numbers, in
     * createCallLogViews when the query finds no calls, and in getCallLogToShow when no entry
     * qualifies.
     */
    private boolean createLog = true;
    /**
     * Holds the incoming and outgoing entries (direction codes 1 and 2) from the latest
     * getCallLogList run, cleared at the start of each run.
     */
    private ArrayList<CallLogEntry> completedCalls = new ArrayList<>();

    public CardCallLog(Context context, String number, String name, AcContentViewListener acListener) {
        super(context);

        this.context = context;
        this.acListener = acListener;
        this.number = number;
        this.name = name;
        // For a hidden number nothing is inflated or added, so the layout stays empty and
        // createLog is false.
        if(!isHiddenPhone(number)){
            init();
        }else{
            DebugLog.info(TAG,"Private number, not creating calllogs");
            createLog = false;
        }
    }

    private void init(){
        View contentView = View.inflate(context, R.layout.cdo_call_log_view,null);
        header = contentView.findViewById(R.id.header_view);
        imageContainer = contentView.findViewById(R.id.image_container);
        callLogListContainer = contentView.findViewById(R.id.call_log_list);

        // The image and the call row go into containers of contentView before contentView is
        // attached, and the header text is set inside createCallLogViews, so the header stays
        // blank when no entry is chosen.
        setCallLogImage();
        createCallLogViews();
        // Without a listener the card is not clickable.
        if(acListener != null){
            contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    acListener.onCallLogClick(number);
                }
            });

        }

        addView(contentView);
    }

    /**
     * Turns the chosen entry into one inflated row with name, number, date, time and a phone icon,
     * and sets the header title from that entry's direction.
     */
    private void createCallLogViews() {
        ArrayList<CallLogEntry> listArray = getCallLogList();
        if(!listArray.isEmpty()) {
            // The selection step also writes the shown count and timestamps into the local table,
            // so calling it has side effects even when the returned list is empty.
            ArrayList<CallLogEntry> callLogEntries = getCallLogToShow(listArray);
            if (!callLogEntries.isEmpty()) {
                CallLogEntry callLogEntry = callLogEntries.get(0);
                if (callLogEntry != null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout callLogCardView = null;
                    // Narrow screens, width 480 or less as reported by ViewUtils, use the compact
                    // row layout.
                    if (ViewUtils.getScreenWidth(context) <= 480) {
                        callLogCardView = (RelativeLayout) vi.inflate(R.layout.cdo_call_log_list_item_small, null);
                    } else {
                        callLogCardView = (RelativeLayout) vi.inflate(R.layout.cdo_call_log_list_item, null);
                    }
                    TextView nameTv = callLogCardView.findViewById(R.id.nameTv);
                    TextView numberTv = callLogCardView.findViewById(R.id.phoneNumberTv);
                    TextView dateTv = callLogCardView.findViewById(R.id.dateTv);
                    TextView timeTv = callLogCardView.findViewById(R.id.timeOfDay);
                    RelativeLayout phoneIconContainer = callLogCardView.findViewById(R.id.phone_icon_container);

                    nameTv.setText(callLogEntry.getName());
                    // Direction code 3 covers both missed and rejected calls, so both get the
                    // missed-call title.
                    if(callLogEntry.getType() == 3){
                        header.setText(CallSettings.getInstance(context).missedCallTitle);
                    }else{
                        header.setText(CallSettings.getInstance(context).callLogTitle);
                    }
                    numberTv.setText(callLogEntry.getNumber());
                    // Stores the number of the entry being shown in the field that the click
                    // listener reports.
                    number = callLogEntry.getNumber();
                    dateTv.setText(callLogEntry.getDateText(context));
                    timeTv.setText(callLogEntry.getTimeText(context));
                    setPhoneIcon(phoneIconContainer);


                    nameTv.setTypeface(Typeface.create("sans-serif-regular",Typeface.NORMAL));
                    numberTv.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
                    dateTv.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
                    timeTv.setTypeface(Typeface.create("sans-serif-light",Typeface.ITALIC));

                    callLogListContainer.addView(callLogCardView);
                }
            }
        }else{
            // No calls with this number in the last three days, so the card reports that no log
            // was created.
            createLog = false;
        }
    }

    private void setPhoneIcon(RelativeLayout phoneIconContainer) {
        SvgFontView phoneIcon = new SvgFontView(context);
        phoneIcon.setIcon("\ue91e");
        phoneIcon.setTextColor(XMLAttributes.getInstance(context).getIconColor());
        ViewUtils.styleIcon(context,phoneIcon,true);
        phoneIconContainer.addView(phoneIcon);
    }

    /**
     * Adds a fixed 50 dp square image, converted to pixels and rounded up, for example 50 × 2.625
     * = 131.25, which becomes 132 px.
     */
    private void setCallLogImage(){
        int width;
        int height;

        if(context != null){
            width = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, context.getResources().getDisplayMetrics()));
        }else{
            width = 0;
        }

        if(context != null) {
            height = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
        } else{
            height = 0;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);

        ImageView callLogImage = new ImageView(context);

        callLogImage.setImageResource(R.drawable.cdo_ic_call_log);
        callLogImage.setLayoutParams(params);

        imageContainer.addView(callLogImage);
    }

    /**
     * Reads every call log row for the number in the last three days, newest first, into
     * CallLogEntry objects, and as a side effect rebuilds completedCalls.
     */
    private ArrayList<CallLogEntry> getCallLogList() {
        if(completedCalls != null){
            completedCalls.clear();
        }

        int cdoType, cdoDate, cdoDuration, cdoName;
        CallLogEntry callLogObj;
        ArrayList<CallLogEntry> callLogList = new ArrayList<>();

        String[] CallLogColumns = {
                CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION
        };
        String fromDate = String.valueOf(System.currentTimeMillis());
        // 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms, which fits in an int. Despite its name, toDate
        // holds the lower bound of the window and fromDate holds the upper bound (now).
        String toDate = String.valueOf((System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3)));
        DebugLog.debug(TAG, "fromDate = " +  fromDate + ", toDate = " + toDate);
        final String WHERE = "number = ? AND date BETWEEN ? AND ? ";
        // The argument order matches the placeholders: exact number, window start, window end.
        // Sorting by DATE DESC puts the newest call at index 0.
        final String[] ARGS = new String[] {number, toDate, fromDate};
        Cursor callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                CallLogColumns, WHERE, ARGS,
                CallLog.Calls.DATE + " DESC");
        if (callLogCursor != null) {
            DebugLog.debug(TAG, "Cursor count " + callLogCursor.getCount());

            cdoDate = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
            cdoName = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            cdoType = callLogCursor.getColumnIndex(CallLog.Calls.TYPE);
            cdoDuration = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);

            if (callLogCursor.moveToFirst()) {

                do {
                    int dircode;

                    // Maps provider call types to direction codes: outgoing 2, incoming 1, missed
                    // and type 5 both 3, anything else 0. Entries with code 0 stay in the list,
                    // but selection ignores them.
                    switch (callLogCursor.getInt(cdoType)) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            dircode = 2;
                            break;

                        case CallLog.Calls.INCOMING_TYPE:
                            dircode = 1;
                            break;

                        // rejected calls are treated as missed
                        case 5:
                            dircode = 3;
                            break;

                        case CallLog.Calls.MISSED_TYPE:
                            dircode = 3;
                            break;

                        default:
                            dircode = 0;
                    }

                    String name = callLogCursor.getString(cdoName);
                    // A null cached name becomes "", so later isEmpty checks on the entry name
                    // need no null guard.
                    if(name == null){
                        name = "";
                    }
                    callLogObj = new CallLogEntry(
                            name,
                            dircode,
                            number,
                            callLogCursor.getLong(cdoDate),
                            callLogCursor.getString(cdoDuration));

                    // Only completed calls are kept for the call-back check. Missed calls never
                    // count as a call back.
                    if(dircode == 2 || dircode == 1){
                        completedCalls.add(callLogObj);
                    }

                    callLogList.add(callLogObj);
                } while (callLogCursor.moveToNext());
            }
            callLogCursor.close();
        }
        DebugLog.debug(TAG, "CallLogList size = " + callLogList.size());
        return callLogList;
    }

    /**
     * Walks entries newest to oldest. An incoming call is taken only while nothing is selected
     * yet, but any qualifying missed call replaces it and ends the loop, so a missed call wins
     * over a newer incoming one. For example, with [incoming at 10:00, missed at 09:00], the
     * incoming entry is added first and is then replaced by the missed one.
     */
    private ArrayList<CallLogEntry> getCallLogToShow(ArrayList<CallLogEntry> list){
        CallLogDbHelper callLogDbHelper = CallLogDbHelper.getInstance(context);
        ArrayList<CallLogEntry> callLogEntries = new ArrayList<>();
        for(int i = 0; list.size() > i; i++){
            if(list.get(i).getType() == 1) {
                if ((list.get(i).getNumber() != null) && (!list.get(i).getNumber().isEmpty()) && callLogEntries.size() == 0) {
                    DebugLog.debug(TAG, "incoming call");
                    // An incoming call already shown 3 or more times, or followed by a later
                    // completed call, is used only if isCallLogExpired says so, and then its
                    // stored timestamp is refreshed. Otherwise it is used as is.
                    if ((callLogDbHelper.phoneNumberExists(list.get(i).getNumber()) && callLogDbHelper.getShownCount(list.get(i).getNumber()) >= 3)
                            || (hasNumberBeenCalledBack(list.get(i).getNumber(), list.get(i).getDate()))) {
                        DebugLog.debug(TAG, "Incoming call shown 3 times");
                        if (callLogDbHelper.isCallLogExpired(list.get(i).getNumber(), Calendar.getInstance().getTimeInMillis())) {
                            DebugLog.debug(TAG, "Incoming call new time stamp");
                            callLogDbHelper.updateCallLog(list.get(i).getNumber(), Calendar.getInstance().getTimeInMillis());
                            callLogEntries.add(list.get(i));
                        }
                    } else {
                        callLogEntries.add(list.get(i));
                    }
                }
            }

            if(list.get(i).getType() == 3){
                if ((list.get(i).getNumber() != null) && (!list.get(i).getNumber().isEmpty())) {
                    DebugLog.debug(TAG, "Missed call");
                    // The same suppression rule applies to missed calls. For example, a missed
                    // call at 12:00 followed by an outgoing call at 12:05 counts as called back.
                    if ((callLogDbHelper.phoneNumberExists(list.get(i).getNumber()) && callLogDbHelper.getShownCount(list.get(i).getNumber()) >= 3)
                            || (hasNumberBeenCalledBack(list.get(i).getNumber(), list.get(i).getDate()))) {
                        DebugLog.debug(TAG,"Missed call shown 3 times or been called back");
                        if (callLogDbHelper.isCallLogExpired(list.get(i).getNumber(), Calendar.getInstance().getTimeInMillis())) {
                            DebugLog.debug(TAG, "Missed call new time stamp");
                            callLogDbHelper.updateCallLog(list.get(i).getNumber(), Calendar.getInstance().getTimeInMillis());
                            callLogEntries.clear();
                            callLogEntries.add(list.get(i));
                            break;
                        }
                    } else {
                        callLogEntries.clear();
                        callLogEntries.add(list.get(i));
                        break;
                    }
                }
            }
        }
        // After selection, the chosen number either updates its existing row in tbl_call_log or
        // gets a new row inserted.
        if(!callLogEntries.isEmpty()) {
            CallLogEntry callLogEntry = callLogEntries.get(0);
            String phoneNr = callLogEntry.getNumber();
            if(callLogDbHelper.phoneNumberExists(phoneNr)) {
                String name = "";
                SQLiteDatabase readableDatabase = callLogDbHelper.getReadableDatabase();
                String queryName = "SELECT call_log_name FROM tbl_call_log WHERE phonenumber = ?";
                Cursor readableCursor = readableDatabase.rawQuery(queryName, new String[] {phoneNr});
                int columnName = readableCursor.getColumnIndex("call_log_name");
                if (readableCursor.moveToFirst()) {
                    name = readableCursor.getString(columnName);
                }
                // A stored name that is empty, or equal to the placeholder with all Unicode
                // punctuation removed (for example "[x]" becomes "x"), may be replaced by the name
                // passed to the constructor. That happens only if the passed name is non-empty and
                // is neither the unknown nor the placeholder name, ignoring case.
                if(name.isEmpty() || name.equals(CallSettings.getInstance(context).placeholderName.replaceAll("\\p{P}", ""))){
                    if(isNumbersEqual(callLogEntry.getNumber())){
                        if(!TextUtils.isEmpty(this.name)
                                && !this.name.equalsIgnoreCase(CallSettings.getInstance(context).unknownName)
                                && !this.name.equalsIgnoreCase(CallSettings.getInstance(context).placeholderName)){
                            SQLiteDatabase writableDatabase = callLogDbHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            DebugLog.debug("CallLogDbHelper", "Name = " + this.name);
                            values.put("call_log_name", this.name);
                            writableDatabase.update("tbl_call_log", values, "phonenumber = ?", new String[] {phoneNr});
                            callLogEntry.setName(this.name);
                        }
                    }
                }
                // The entry's own cached name takes priority, and the stored name fills in only
                // when the cached one is empty.
                if(callLogEntry.getName().isEmpty() && !name.isEmpty()){
                    callLogEntry.setName(name);
                }
                DebugLog.debug(TAG,"Number exists");
                long newdate = Calendar.getInstance().getTimeInMillis();
                // If no row is returned, currentdate stays 0 and inRange stays false, so the entry
                // counts as a new showing.
                long currentdate = 0;
                boolean inRange = false;
                SQLiteDatabase rDatabase = callLogDbHelper.getReadableDatabase();
                String queryDate = "SELECT shown_on_aftercall FROM tbl_call_log WHERE phonenumber = ?";
                Cursor cursor = rDatabase.rawQuery(queryDate, new String[] {phoneNr});
                if(cursor != null){
                    int dateColumn = cursor.getColumnIndex("shown_on_aftercall");
                    if(cursor.moveToFirst()){
                        currentdate = cursor.getLong(dateColumn);
                        // The difference is taken on the full millisecond values, and the stored
                        // value is read back as the long that is written.
                        long diff = newdate - currentdate;
                        DebugLog.debug("CallLogDbHelper","checkTime newdate  = " + String.valueOf(newdate));
                        DebugLog.debug("CallLogDbHelper","checkTime currentDate  = " + String.valueOf(currentdate));
                        DebugLog.debug("CallLogDbHelper","checkTime diff  = " + String.valueOf(diff));
                        // Integer division truncates: shown 29 min 59 s ago gives 29 (in range),
                        // while 31 min ago gives 31 (not in range).
                        long min = diff / (60000);
                        DebugLog.debug("CallLogDbHelper","checkTime min  = " + String.valueOf(min));
                        // shown on an aftercall within the last 30 minutes
                        if(min <= 30) inRange = true;
                        else inRange = false;
                        DebugLog.debug("CallLogDbHelper","inRange = " + String.valueOf(inRange));

                    }
                }
                // Showings within 30 minutes of the last recorded one are counted once. Otherwise
                // shown_count goes up by one, for example 2 to 3 (after which the 3-times rule
                // above applies), and shown_on_aftercall is reset to now.
                if(!inRange) {
                    int timeShown = callLogDbHelper.getShownCount(phoneNr);
                    DebugLog.debug(TAG, "timeShown = " + timeShown);
                    int newTimeShown = timeShown + 1;
                    SQLiteDatabase writableDatabase = callLogDbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    DebugLog.debug("CallLogDbHelper", "Time shown = " + newTimeShown);
                    values.put("shown_count", Integer.valueOf(newTimeShown));
                    writableDatabase.update("tbl_call_log", values, "phonenumber = ?", new String[] {phoneNr});

                    long setDate = Calendar.getInstance().getTimeInMillis();
                    SQLiteDatabase dateDatabase = callLogDbHelper.getWritableDatabase();
                    ContentValues dateValues = new ContentValues();
                    dateValues.put("shown_on_aftercall", Long.valueOf(setDate));
                    dateDatabase.update("tbl_call_log", dateValues, "phonenumber = ?", new String[] {phoneNr});
                }
            } else {
                // For a number not yet stored, an empty cached name is filled from the
                // constructor's name, or from the unknown name with punctuation removed when the
                // constructor's name is empty, unknown or the placeholder.
                DebugLog.debug(TAG,"Number doesn't exists");
                if(callLogEntry.getName().isEmpty()) {
                    if (isNumbersEqual(callLogEntry.getNumber())) {
                        if (TextUtils.isEmpty(this.name)
                                || this.name.equalsIgnoreCase(CallSettings.getInstance(context).unknownName)
                                || this.name.equalsIgnoreCase(CallSettings.getInstance(context).placeholderName)) {
                            this.name = CallSettings.getInstance(context).unknownName.replaceAll("\\p{P}", "");
                        }
                        callLogEntry.setName(this.name);
                    } else {
                        callLogEntry.setName(CallSettings.getInstance(context).unknownName.replaceAll("\\p{P}", ""));
                    }
                }
                // The new row starts with shown_count 1 and with both time_stamp and
                // shown_on_aftercall set to now.
                long date = Calendar.getInstance().getTimeInMillis();
                long dateForShown = Calendar.getInstance().getTimeInMillis();
                String name = callLogEntry.getName();
                SQLiteDatabase writableDatabase = callLogDbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("phonenumber", phoneNr);
                values.put("shown_count", Integer.valueOf(1));
                values.put("time_stamp", Long.valueOf(date));
                values.put("shown_on_aftercall", Long.valueOf(dateForShown));
                values.put("call_log_name", name);
                writableDatabase.insert("tbl_call_log", null, values);
            }
            DebugLog.debug(TAG,"number in list = " + callLogEntries.get(0).getNumber());
        } else {
            // Nothing qualified, so createCallLogViews adds no row.
            createLog = false;
        }
        return callLogEntries;
    }

    /**
     * Returns true when any completed call with exactly the same number string happened strictly
     * after the given time, and false for an empty list. Incoming calls count as completed here as
     * well as outgoing ones.
     */
    private boolean hasNumberBeenCalledBack(String numberToCheck, long timeOfIncomingCall){
        for(int i = 0; completedCalls.size() > i;i++){
            if(completedCalls.get(i).getNumber().equals(numberToCheck)){
                if(timeOfIncomingCall < completedCalls.get(i).getDate()){
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNumbersEqual(String number){
        boolean res;
        try {
            res = ViewUtils.normalizeNumber(context, number).equals(ViewUtils.normalizeNumber(context, number));
        } catch (Exception e) {
            DebugLog.error(TAG, e.getMessage());
            res = false;
        }
        return res;
    }

    /**
     * Treats null, empty and the exact strings -1, (-1), -2 and (-2) as hidden numbers. Any other
     * string, even with added spaces, counts as visible.
     */
    private static boolean isHiddenPhone(String ph) {
        boolean result = true;

        if (ph != null) {
            if (ph.length() != 0) {
                if ((ph.compareTo("-1") != 0) && (ph.compareTo("(-1)") != 0)
                        && (ph.compareTo("-2") != 0) && (ph.compareTo("(-2)") != 0)) {
                    result = false;
                    DebugLog.debug(TAG, "phone is not hidden, it's = " + ph);

                } else {
                    DebugLog.debug(TAG, "phone is hidden");
                }
            } else {
                DebugLog.debug(TAG, "phone is hidden");
            }
        } else {
            DebugLog.debug(TAG, "phone is hidden");
        }
        return result;
    }

    /**
     * Meaningful right after construction, since every path that sets this flag runs inside the
     * constructor.
     */
    public boolean getCreateLog(){
        return createLog;
    }
}
