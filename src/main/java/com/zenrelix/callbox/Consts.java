/*
 * Holds app-wide constants: call type codes, upload option codes for each provider, JobScheduler
 * IDs, preference key names for launch and reminder tracking, intent names, data-change and
 * notification codes, and cloud provider indexes. Most fields are public static but not final.
 * They can therefore be reassigned at runtime and cannot be used as switch case labels, unlike the
 * final job IDs and key strings.
 */
package com.zenrelix.callbox;

public class Consts {
    public static int CALL_TYPE_CALL_RECORDED = 0;
    public static int CALL_TYPE_RECORDING_DISABLED = 1;
    public static int CALL_TYPE_MISSED_CALL = 2;

    public static int DROPBOX_OPTION_MANUAL = 1;
    public static int DROPBOX_OPTION_FAVORITES = 1;
    public static int DROPBOX_OPTION_AUTO = 2;

    public static int GDRIVE_OPTION_MANUAL = 1;
    public static int GDRIVE_OPTION_FAVORITES = 1;
    public static int GDRIVE_OPTION_AUTO = 2;

    /**
     * Job IDs share one JobScheduler namespace within the app, so 1011 to 1014 must stay distinct;
     * this one identifies the periodic job managed by CloudStartJobUtil.
     */
    public static final int JOB_ID_CLOUD_START_SERVICE = 1014;

    public static final String APP_RATER_PREF = "apprater_call_box";
    public static final String UPGRADE_REMINDER_PREF = "upgrade_reminder_call_box";

    /**
     * Preference keys for launch counting and the first-launch date. The upgrade reminder keys
     * repeat them with their own prefix, so each prompt is tracked separately.
     */
    public static final String LAUNCH_COUNT = "launch_count_call_box";
    public static final String DATE_FIRST_LAUNCH = "date_firstlaunch_call_box";
    public static final String DONT_SHOW_AGAIN = "dontshowagain_call_box";
    public static final String UPGRADE_REMINDER_LAUNCH_COUNT = "upgrade_reminder_launch_count_call_box";
    public static final String UPGRADE_REMINDER_DATE_FIRST_LAUNCH = "upgrade_reminder_date_firstlaunch_call_box";
    public static final String UPGRADE_REMINDER_DONT_SHOW_AGAIN = "upgrade_reminder_dontshowagain_call_box";

    public static final String MARKET_LINK = "market://details?id=com.zenrelix.callbox";
    public static final String LAUNCH_COUNT_FORCE = "launch_count_call_box_force";
    public static int MCC_RUSSIAN_FEDERATION = 250;
    public static int MCC_UKRAINE = 255;
    public static int MCC_KAZAKHSTAN = 401;
    public static int MCC_INDIA = 404;
    public static int MCC_EGYPT = 602;
    public static int MCC_SERBIA = 220;

    public static String PURCHASE_INTENT_NAME = "PURCHASE_INTENT";
    public static String SYNC_INTENT_NAME = "SYNC_INTENT_FILE_CHANGED";

    public static String AFTER_CALL_AD_LOADED = "AFTER_CALL_AD_LOADED";
    /**
     * Data-change codes. Values 5 and 6 are taken by the NOTIFY_ codes and 8 to 10 by the ad
     * codes, so the int message codes shown here, 1 to 10, are all distinct.
     */
    public static int DATACHANGED_REFRESH_ALL = 1;
    public static int DATACHANGED_FAVORITES_MOVED = 2;
    public static int DATACHANGED_SYNC_STATUS = 3;
    public static int DATACHANGED_FILE_DELETED = 4;
    public static int DATACHANGED_FROM_SERVICE_REFRESH_ALL = 7;

    public static String CONTACTS_LOADED_INTENT = "CONTACTS_LOADED_INTENT";
    public static int NATIVE_ADS_STATUS_CHANGE = 8;
    public static int NATIVE_ADS_LOADING_ERROR = 9;
    public static String NATIVE_ADS_LIST_LOADED = "NATIVE_ADS_LIST_LOADED";
    public static int AFTER_CALL_ADD_IS_LOADED = 10;

    /**
     * Cloud provider indexes run from 0 to 3, with OneDrive added as 3 further down.
     */
    public static int CLOUD_PROVIDER_DROPBOX = 0;
    public static int CLOUD_PROVIDER_GDRIVE = 1;
    public static int CLOUD_PROVIDER_SPRECORD = 2;
    public static String FILE_PROVIDER_AUTHORITY = "com.zenrelix.callbox.attach.fileprovider";
    public static int NOTIFY_REFRESH_GUI = 5;
    public static int NOTIFY_PAYMENT_STATUS_CHANGE = 6;
    public static int SPRECORD_OPTION_FAVORITES = 1;
    public static int SPRECORD_OPTION_AUTO = 2;
    public static int CLOUD_PROVIDER_ONEDRIVE = 3;
    public static int ONEDRIVE_OPTION_FAVORITES = 1;
    public static int ONEDRIVE_OPTION_AUTO = 2;
    public static final int JOB_ID_DROPBOX_SERVICE = 1011;
    public static final int JOB_ID_GMAIL_SERVICE = 1012;
    public static final int JOB_ID_SPRECORD_SERVICE = 1013;
}
