/*
 * Hosts the call recorder's main screen: a tabbed pager of recording and contact lists, a graph
 * pager, a side drawer of settings buttons, a search bar, a floating action menu and a sliding-up
 * player panel. Startup runs through onCreate, which binds the views and then either launches
 * TermsActivity or calls checkVersionandStart. On API 23 and above, checkVersionandStart requests
 * runtime permissions before start() sets up the caller-id library, ad consent, the pager,
 * background services and the first-run greeting file. Settings screens go into main_holder, the
 * player into slidepanel_holder and the long-press menu into overlayParent, each through a
 * transaction named "firstlevel", which onBackPressed and closePlayer later unwind. Static fields
 * such as currentpage, lp_menu_active, playerActive and mLayout are shared with the fragments and
 * decide which page the search, selection and FAB actions reach. Ads reload in onStart only after
 * the activity has been stopped for longer than session_delta.
 */
package com.zenrelix.callbox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.calldorado.Calldorado;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenrelix.lib.util.KeyboardHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.List;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

/**
 * Serves as the callback target for its fragments, dialogs, pager page changes, graph point
 * clicks, async loaders and the caller-id library, so most of the interface methods below are
 * entry points invoked from other components rather than from this class.
 */
public class CallRecorder extends AppCompatActivity implements DrawerLayout.DrawerListener, IPermissionAlertDialog,
        PasswordDialogFragment.PinSetupListener, IFragmentAlertDialog, LongpressMenuFragment.OnCompleteListener,
        ViewPager.OnPageChangeListener, IPendingTask, LoadFilesTaskFragment.AsyncRequestFileLoadListener,
        Graphview.PointClickInterface, SpRecordTaskFragment.SpRecordTaskResultListener,
        Calldorado.CalldoradoBaseCallback {

    /**
     * Name for preferences file
     */
    static final String PREFS_NAME = "callrec_user_data";
    /**
     * Ad unit id given to each AdView that setUpBannerAds builds.
     */
    public static final String ADMOB_BANNER_UNIT_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
    private final String TAG = "CallRecorder";
    /**
     * Index of the selected tab in mPager, set in onStart and onPageSelected. From the casts used
     * here, pages 0 and 1 hold RecListFragment instances and page 2 holds a ContactListFragment,
     * so every search and selection action checks this value before casting.
     */
    public static int currentpage;
    /**
     * True while the long-press menu fragment is on the back stack; set in setNewSelectedItem and
     * cleared in CloseLPMenu when it pops that menu.
     */
    public static boolean lp_menu_active;
    public static boolean lp_menu_showing;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell the exit
     * dialog apart from the new-note screen.
     */
    private static int EXIT_DIALOG_CODE = 770;
    public static int NEW_NOTE_DIALOG_CODE = 771;
    /**
     * Looked up only in setUpBannerAds, right after adView is created, so runPlayer and
     * closePlayer touch it only behind an adView null check.
     */
    FrameLayout adParent;
    /**
     * Set by fabAddToFavorites after a successful copy; closePlayer then deletes fileToDeleteFab
     * and clears this flag, so the source file of a favorites move outlives the open player.
     */
    boolean deletefileToDeleteFab = false;
    /**
     * Recording shown in the player, set in runPlayer and read by the note, share, favorites and
     * delete FAB actions; it stays null until the first runPlayer call.
     */
    RecFileData currentFile;
    /**
     * Created lazily by fabAddToFavorites and replaced by delete; onDestroy drops it.
     */
    FileUtil fu;
    File fileToDeleteFab;
    String currentPlayerFolder;
    ImageView ivSideRecDot;
    ImageView ivSideShakeDot;
    TextView tvSideRecText;
    TextView tvSideShakeText;
    EditText ed_search;
    ImageButton bigButton;
    ImageButton btn_searchback;
    ImageButton btn_searcclear;
    RelativeLayout rl_toolbarholder;
    FloatingActionsMenu fabMenu;
    FrameLayout fabMenuBackground;
    FloatingActionButton actionA;
    FloatingActionButton actionB;
    SlidingPlayerFragment spf;
    /**
     * Static so that other classes can reach the sliding panel; a panel height of 0 hides the
     * player, and runPlayer raises it to visualizer_size_small dp.
     */
    public static SlidingUpPanelLayout mLayout;
    /**
     * Each handler wraps this activity; separate instances keep the delayed posts for search, ads,
     * options and reminders apart. mHandler is also passed to both broadcast receivers.
     */
    private Handler mHandler = new NotificationHandler(this);
    private Handler mSearchHandler = new NotificationHandler(this);
    private Handler mHandlerPostInterstitial = new NotificationHandler(this);
    private Handler mHandlerPost = new NotificationHandler(this);
    private Handler mHandlerPostOptions = new NotificationHandler(this);
    private Handler mHandlerUserReminder = new NotificationHandler(this);
    ViewPager mPager;
    ViewPager mGraphPager;
    FrameLayout overlayParent;
    TabOptionsFragmentAdapter mAdapter;
    GraphViewFragmentAdapter mGraphAdapter;
    SmartTabLayout tabLayout;
    LinearLayout llSideRec;
    LinearLayout llSideShake;
    /**
     * Stays true until onAsyncRequestComplete reports the first finished list load.
     */
    public static boolean newrecordings = true;
    Button m_upgrade;
    Button m_premium;
    Button m_home;
    Button m_callerid;
    Button m_memory_settings;
    Button m_record_settings;
    Button m_shake_record_settings;
    Button m_notification_settings;
    Button m_pinCodeProtection;
    Button m_hideIcon;
    Button m_share;
    Button m_rate;
    Button m_auto_email_gmail;
    Button m_dropbox_settings;
    Button m_onedrive_settings;
    Button m_gdrive_settings;
    Button m_sprecord_settings;
    BillingManager mBillingManager;
    /**
     * Bottom margins of the FAB menu in dp: panelSlide moves it from 58 at slide offset 0 to 8 at
     * offset 1.
     */
    public static int fab_bottom_margin_small = 58;
    public static int fab_bottom_margin_big = 8;
    /**
     * Shared image options built on first use by getimageoptions.
     */
    private static DisplayImageOptions options;
    /**
     * True from runPlayer until closePlayer; while it is true, the toolbar's search, drawer and
     * select-all buttons do nothing, and onBackPressed closes the player.
     */
    public static boolean playerActive;
    ImageView mPlayAnim;
    View playSpeakerHolder;
    /**
     * Kept because start(), which passes it to Calldorado.startCalldorado, may run well after
     * onCreate, once the terms screen or the permission requests have finished.
     */
    Bundle mSavedInstanceState = null;
    LocalBroadcastManager lbm = null;
    private FinishBroadcastReceiver receiver = null;
    private FinishBroadcastReceiver adReceiver = null;
    /**
     * Set by askPermissions and cleared only when every permission is granted, so onResume skips
     * its work, including the PIN check, while permissions are still pending.
     */
    boolean requestingPermissions = false;
    public AdView adView = null;
    private boolean isActive = false;
    /**
     * Time in ms of the last onStop, and 0 before the first one. onStart reloads ads when more
     * than session_delta (180000 ms, three minutes) has passed: a restart 120000 ms after a stop
     * is below that and keeps the old ads, while the first start compares against 0 and always
     * passes.
     */
    private long last_stop_timestamp = 0L;
    private int session_delta = 180000;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Recording whose isPlaying flag is currently set; runPlayer and closePlayer clear that flag
     * before dropping the reference, so only one list row shows the speaker icon.
     */
    private RecFileData lastPlaying;
    final Runnable mShowContent = new Runnable() {
        public void run() {

        }
    };

    /**
     * Posted 10000 ms after the loadData thread runs; any exception from executing the task is
     * only printed.
     */
    final Runnable loadAsyncAdParams = new Runnable() {
        public void run() {

            AdParamsAsyncTask adAsync = new AdParamsAsyncTask();
            try {
                adAsync.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the upgrade reminder only when AppRater.app_launched returns false, so the two prompts
     * do not appear in the same launch.
     */
    final Runnable loadAsyncuserReminder = new Runnable() {
        public void run() {
            if (!AppRater.getInstance().app_launched(CallRecorder.this)) {
                UpgradeReminder.app_launched(CallRecorder.this);
            }
        }
    };

    /**
     * Posted from onStart 500 ms after the old ads are cleared. It re-registers adReceiver before
     * any of the early returns, so exactly one NATIVE_ADS_LIST_LOADED receiver is active even when
     * no ads are loaded. It then stops when the controller refuses ads or the user is a linked
     * premium SpRecord user; otherwise list ads load when the flag is 1, the banner when it is
     * above 0, the exit ad when it is 1, and interstitials always.
     */
    final Runnable loadAds = new Runnable() {
        public void run() {

            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            try {
                // The previous receiver from an earlier onStart is removed first; onStop already
                // unregisters it, so a failure here is logged and ignored.
                if (adReceiver != null) {
                    broadcaster.unregisterReceiver(adReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            adReceiver = new FinishBroadcastReceiver(mHandler);
            broadcaster.registerReceiver(adReceiver, new IntentFilter(Consts.NATIVE_ADS_LIST_LOADED));

            if (!InterstitialController.shouldLoadAds(getApplicationContext())) {
                return;
            }

            if (MainAppData.getInstance().getSpRecordLinked() && MainAppData.getInstance().getSpRecordUserPremium()) {
                return;
            }

            if (MainAppData.getInstance().getUseAdsInList() == 1) {
                AdincubeNativeListAd.getInstance().loadAds(CallRecorder.this);
            }

            if (MainAppData.getInstance().getUseBannerAd() > 0) {
                setUpBannerAds(CallRecorder.this);
            }

            if (MainAppData.getInstance().getUseExitDialog() == 1) {
                AdincubeNativeExitAd.getInstance().loadAd(CallRecorder.this, false);
            }

            InterstitialController.loadAds(CallRecorder.this);
        }
    };

    /**
     * Builds the contact list in an async task; loadData posts it 1000 ms after start only while
     * contacts have not been created yet.
     */
    final Runnable loadContacts = new Runnable() {
        public void run() {
            new CreateContactListAsyncTask(CallRecorder.this).execute();
        }
    };

    /**
     * Posted 50 ms after the search bar opens; only the two recording pages support prepareSearch.
     */
    final Runnable prepareSearch = new Runnable() {
        public void run() {
            try {
                // instantiateItem is used to reach the page fragment for the current position; the
                // cast holds only for pages 0 and 1.
                if (currentpage == 0 || currentpage == 1) {
                    ((RecListFragment) mAdapter.instantiateItem(mPager, currentpage)).prepareSearch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Places ProtectedDeviceWarning in warning_holder when its shouldInstantiate check agrees.
     * Because it is added to the "firstlevel" back stack, a later switchContent(null) or
     * Finished(), which pop the whole stack, also remove it.
     */
    public void insertProtectedWarning(boolean isFirstTime) {
        try {
            if (ProtectedDeviceWarning.shouldInstantiate(this, isFirstTime)) {
                Fragment fragment = new ProtectedDeviceWarning();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.warning_holder, fragment, "blabla");
                fragmentTransaction.addToBackStack("firstlevel");
                // commitAllowingStateLoss does not throw when the activity state has already been
                // saved; the price is that this transaction is not restored with that state.
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks whether the FAB menu is open; FabUpdateListener sets and clears it.
     */
    private boolean fabMenuExpanded = false;
    /**
     * Origin codes passed to showAd, telling whether the call came from closing the long-press
     * menu or leaving the settings screens.
     */
    private int ORIGIN_CLOSE_LP_MENU = 0;
    private int ORIGIN_CLOSE_SETTINGS = 1;

    public void showAd(int from) {
    }

    /**
     * Builds the options once and returns the same instance afterwards: images are cached in
     * memory but not on disk, and shown through a RoundedBitmapDisplayer with a corner radius of
     * 300.
     */
    public static DisplayImageOptions getimageoptions() {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(300))
                    .build();

        }
        return options;
    }

    /**
     * Must run after setContentView because it looks up drawer buttons by id. Nearly every button
     * shares mButtonClicked; the upgrade button gets its listener only through setUpgradeButton,
     * and only for non-premium users.
     */
    void initSideBar() {
        m_upgrade = (Button) findViewById(R.id.button_upgrade);
        m_premium = (Button) findViewById(R.id.button_premium);
        setUpgradeButton();

        m_home = (Button) findViewById(R.id.button_home);
        m_home.setOnClickListener(mButtonClicked);

        m_callerid = (Button) findViewById(R.id.button_caller_id);
        m_callerid.setOnClickListener(mButtonClicked);

        m_record_settings = (Button) findViewById(R.id.button_settings);
        m_record_settings.setOnClickListener(mButtonClicked);

        m_hideIcon = (Button) findViewById(R.id.button_hide_app_icon);
        m_hideIcon.setOnClickListener(mButtonClicked);

        m_pinCodeProtection = (Button) findViewById(R.id.button_pin_code_protection);
        m_pinCodeProtection.setOnClickListener(mButtonClicked);

        m_shake_record_settings = (Button) findViewById(R.id.button_shake_settings);
        m_shake_record_settings.setOnClickListener(mButtonClicked);

        m_notification_settings = (Button) findViewById(R.id.button_notification_settings);
        m_notification_settings.setOnClickListener(mButtonClicked);

        m_memory_settings = (Button) findViewById(R.id.button_memory_settings);
        m_memory_settings.setOnClickListener(mButtonClicked);

        m_auto_email_gmail = (Button) findViewById(R.id.button_gmail);
        m_auto_email_gmail.setOnClickListener(mButtonClicked);

        m_dropbox_settings = (Button) findViewById(R.id.button_dropbox);
        m_dropbox_settings.setOnClickListener(mButtonClicked);

        m_onedrive_settings = (Button) findViewById(R.id.button_onedrive);
        m_onedrive_settings.setOnClickListener(mButtonClicked);

        m_gdrive_settings = (Button) findViewById(R.id.button_googledrive);
        m_gdrive_settings.setOnClickListener(mButtonClicked);

        m_sprecord_settings = (Button) findViewById(R.id.button_sprecord);
        // The SpRecord button is forced visible here, while the other cloud buttons can later be
        // hidden by toggleCloudSettings.
        m_sprecord_settings.setVisibility(View.VISIBLE);
        m_sprecord_settings.setOnClickListener(mButtonClicked);

        m_rate = (Button) findViewById(R.id.button_rate);
        m_rate.setOnClickListener(mButtonClicked);

        m_share = (Button) findViewById(R.id.button_share);
        m_share.setOnClickListener(mButtonClicked);
    }

    /**
     * Routes drawer button clicks. toggleDrawer runs first, and because the buttons live inside
     * the drawer, it is open at that moment, so the toggle closes it before the chosen screen
     * opens.
     */
    View.OnClickListener mButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i;
            int id = v.getId();
            toggleDrawer();
            switch (id) {
                case R.id.button_upgrade:
                    mDrawerLayout.closeDrawers();
                    i = new Intent(CallRecorder.this, UpgradeActivity.class);
                    startActivity(i);
                    break;
                case R.id.button_home:
                    // A null fragment makes switchContent pop the whole back stack, returning to
                    // the tab lists.
                    switchContent(null);
                    break;
                case R.id.button_settings:
                    switchContent(new SettingsFragment());
                    break;
                case R.id.button_shake_settings:
                    switchContent(new ShakeSettingsFragment());
                    break;
                case R.id.button_pin_code_protection:

                    switchContent(new PasswordDialogFragment());
                    break;
                case R.id.button_notification_settings:
                    switchContent(new NotificationSettingsFragment());
                    break;
                case R.id.button_memory_settings:
                    switchContent(new MemorySettingsFragment());
                    break;
                case R.id.button_gmail:
                    switchContent(new GmailSettingsFragment());
                    break;
                case R.id.button_dropbox:
                    switchContent(new DropboxSettingsFragment());
                    break;
                case R.id.button_googledrive:
                    switchContent(new GoogleDriveSettingsFragment());
                    break;
                case R.id.button_caller_id:
                    Calldorado.createCalldoradoSettingsActivity(CallRecorder.this);
                    // Opening the caller-id settings resets the stored overlay-permission counter
                    // to 0.
                    MainAppData.getInstance().setOverlayPermissionCounter(0);
                    break;
                case R.id.button_hide_app_icon:
                    switchContent(new HideCallboxIconFragment());
                    break;
                case R.id.button_rate:

                    // A device with no app for the market: scheme throws ActivityNotFoundException
                    // from startActivity; it is caught and reported so the drawer click does not
                    // crash the activity.
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenrelix.callbox"));
                        startActivity(rateIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                case R.id.button_share:
                    goShareApp();
                    break;
                case R.id.button_sprecord:
                    switchContent(new SpRecordSettingsFragment());
                    break;
            }
        }
    };

    /**
     * Sends a plain-text share through a chooser titled "Share"; FLAG_ACTIVITY_NEW_TASK starts the
     * chooser as a new task.
     */
    private void goShareApp() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_this_app_caption));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_recorder));
        Intent sharingIntent = Intent.createChooser(shareIntent, "Share");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sharingIntent);
    }

    /**
     * True when main_holder shows an IRecFragment, meaning a settings screen; onBackPressed then
     * gives the back key to the default handler, which pops that screen.
     */
    public boolean fragmentLoaded() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_holder);
        if (fragment instanceof IRecFragment) {
            return true;
        }
        return false;
    }

    private boolean getRandom() {
        Random rand = new Random();
        int r = rand.nextInt(2);
        r++;
        if (r != 2) {

            Log.i("CallRecorder", "Random is:" + r + " return true");
            return true;
        }
        Log.i("CallRecorder", "Random is:" + r + " return false");
        return false;
    }

    /**
     * With null, pops the entire back stack, including the player, the long-press menu and the
     * warning. Otherwise it returns early when the new IRecFragment reports a match with the one
     * on screen, so the same settings page is not stacked twice. When another IRecFragment is on
     * screen, it clears the stack first, so at most one settings level stays stacked. The Google
     * Drive and SpRecord screens get tags because onActivityResult and onSpRecordTaskComplete find
     * them by tag.
     */
    public void switchContent(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayedFragment = fragmentManager.findFragmentById(R.id.main_holder);
        if (fragment == null) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showAd(ORIGIN_CLOSE_SETTINGS);
        } else {
            if (fragment instanceof IRecFragment) {
                if (((IRecFragment) fragment).match(displayedFragment)) {
                    return;
                }

            }
            if (displayedFragment instanceof IRecFragment) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragment instanceof GoogleDriveSettingsFragment) {
                fragmentTransaction.replace(R.id.main_holder, fragment, "GoogleDriveSettingsFragment");
            } else if (fragment instanceof SpRecordSettingsFragment) {
                fragmentTransaction.replace(R.id.main_holder, fragment, "SpRecordSettingsFragment");
            } else {
                fragmentTransaction.replace(R.id.main_holder, fragment);
            }

            fragmentTransaction.addToBackStack("firstlevel");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the player for a recording. It shows the panel at visualizer_size_small dp, hides and
     * pauses the banner, and pops the whole back stack if a player fragment is already shown. It
     * then moves the speaker icon and the isPlaying flag from the previous row to the new one and
     * commits a fresh SlidingPlayerFragment with a collapsed FAB menu. checkInstantPlay passes
     * null for the icon and the list, so in that case no row is marked, but lastPlaying is still
     * set.
     */
    public void runPlayer(RecFileData currentFile, String currentPlayerFolder, ImageView mPlayAnimIn,
                          final ListView fileList) {
        // At a density of 2.0, visualizer_size_small (104 dp) gives a panel height of 208 px.
        mLayout.setPanelHeight((int) dipToPixels(this, visualizer_size_small));
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayedFragment = fragmentManager.findFragmentById(R.id.slidepanel_holder);
        if (adView != null) {
            adView.pause();
            adParent.setVisibility(View.GONE);
        }
        if (displayedFragment instanceof SlidingPlayerFragment) {

            try {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.currentFile = currentFile;
        this.currentPlayerFolder = currentPlayerFolder;
        if (mPlayAnim != null) {
            mPlayAnim.setVisibility(View.GONE);
            mPlayAnim.invalidate();
            Log.d("callxdebug", "Hiding previous Speaker Image");
            // fileList can be null for an instant-play launch, so the redraw that drops the old
            // speaker icon from the rows is guarded.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (fileList != null) {
                        fileList.invalidateViews();
                    }
                }
            });
        }
        if (lastPlaying != null) {
            lastPlaying.isPlaying = false;
            lastPlaying = null;
        }

        if (mPlayAnimIn != null) {

            mPlayAnim = mPlayAnimIn;
            mPlayAnim.setVisibility(View.VISIBLE);
            mPlayAnim.invalidate();
            currentFile.isPlaying = true;
        }

        lastPlaying = currentFile;

        // Copies each field of the recording into the fragment's arguments, so the player does not
        // depend on this RecFileData object after it is created.
        spf = SlidingPlayerFragment.newInstance(currentFile.sync_status, currentFile.fullPath, currentFile.name,
                currentFile.duration, currentFile.size, currentFile.timestamp, currentFile.user_id,
                currentFile.type, currentFile.Phone, currentPlayerFolder, currentFile.filename);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.slidepanel_holder, spf);
        fragmentTransaction.addToBackStack("firstlevel");
        playerActive = true;
        // The FAB menu starts collapsed each time a new player opens, so it never shows options
        // for the previous file.
        fabMenu.collapse();
        fabMenu.setVisibility(View.VISIBLE);
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates .nomedia markers in the root, default and favorites folders when the root marker is
     * missing; an IOException stops the remaining creations and is only printed. On the first run
     * only, it then disables the visualizer below API 19, clears the first-time flag, copies the
     * raw greeting into the default folder and registers it with CallDataManager. Clearing the
     * flag before the copy means a failed copy is not tried again.
     */
    private void checkFirstStart() {

        String rootNoMediaFileName = MainAppData.getInstance().getRootStorageLocation()
                + "/.nomedia";
        String defaultNoMediaFileName = MainAppData.getInstance().getDefaultStorageLocation()
                + "/.nomedia";
        String favoritesNoMediaFileName = MainAppData.getInstance().getFavoritesStorageLocation()
                + "/.nomedia";

        File rootNoMediaFile = new File(rootNoMediaFileName);
        File defaultNoMediaFile = new File(defaultNoMediaFileName);
        File favoritesNoMediaFile = new File(favoritesNoMediaFileName);

        if (!rootNoMediaFile.exists()) {
            try {
                rootNoMediaFile.createNewFile();
                defaultNoMediaFile.createNewFile();
                favoritesNoMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!MainAppData.getInstance().isFirstTime()) {
            return;
        }
        if (Build.VERSION.SDK_INT < 19) {
            MainAppData.getInstance().setUseVisualizer(false);
        }

        // The progress bar is shown only for the first-run copy and is hidden in the finally block
        // whether the copy succeeds or fails.
        ProgressBar progress = (ProgressBar) findViewById(R.id.firstprogress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        try {
            if (!MainAppData.getInstance().isFirstTime()) {
                return;
            }
            MainAppData.getInstance().setFirstTime(false);

            InputStream fIn = getResources().openRawResource(R.raw.greeting);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int size = 0;

            byte[] buffer = new byte[1024];

            // read returns -1 at the end of the stream, which ends the loop; each pass copies up
            // to 1024 bytes into the in-memory buffer.
            while ((size = fIn.read(buffer, 0, buffer.length)) >= 0) {
                bos.write(buffer, 0, size);
            }

            fIn.close();
            byte[] Bytes = bos.toByteArray();

            File destinationfolder = new File(MainAppData.getInstance().getDefaultStorageLocation());
            if (!destinationfolder.exists()) {
                destinationfolder.mkdirs();
            }

            File favoritesfolder = new File(MainAppData.getInstance().getFavoritesStorageLocation());
            if (!favoritesfolder.exists()) {
                favoritesfolder.mkdirs();
            }

            // Fields are joined by double dashes, and the current millisecond timestamp keeps the
            // name from clashing with an existing file.
            String fname = "CALLBOX_Welcome--inc--" + System.currentTimeMillis() + "--102--0--.mp3";
            String fpath = MainAppData.getInstance().getDefaultStorageLocation() + "/" + fname;
            FileOutputStream fos;
            fos = new FileOutputStream(fpath);
            fos.write(Bytes);
            fos.close();

            RecFileData wf = new RecFileData();

            // Metadata is filled in by hand so the greeting appears in the list without being
            // scanned: 33 seconds, shown as "0:33", with the same path the bytes were written to.
            wf.duration = "33";
            wf.durationstring = "0:33";
            wf.filename = fname;
            wf.isheader = false;
            wf.Phone = "Welcome";
            wf.type = "inc";
            wf.format = "mp3";
            wf.timestamp = (Long.valueOf(System.currentTimeMillis())).toString();
            wf.fullPath = fpath;

            CallDataManager.getInstance().setDbData(wf);
        } catch (Exception e) {
            Log.e(TAG, "ERROR Copying greeting file:", e);
        } finally {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Records the pause time with PinLockManager before onResume checks
     * PinLockManager.showPinDialog, and marks the activity inactive.
     */
    @Override
    public void onPause() {
        super.onPause();
        PinLockManager.setLastPause();

        if (adView != null) {
            adView.pause();
        }
        isActive = false;
    }

    /**
     * Syncs the toolbar recording button with the stored setting; onResume calls it so changes
     * made elsewhere show up on return.
     */
    public void updateBigButton() {
        if (MainAppData.getInstance().isRecordingEnabled()) {
            bigButton.setImageResource(R.drawable.on);
        } else {
            bigButton.setImageResource(R.drawable.off);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the drawer toggle pick up the drawer's restored open or closed state once the views
        // are restored.
        mDrawerToggle.syncState();
    }

    /**
     * Reads the framework bool config_showNavigationBar; getIdentifier returns 0 when the resource
     * does not exist, which gives false.
     */
    public boolean hasNavBar() {
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    /**
     * Most recently created instance, set in onCreate and returned by getInstance.
     */
    private static CallRecorder callRecorder;

    /**
     * Views are bound in a fixed order: layout, toolbar, drawer, window flags, drawer buttons,
     * player panel, FAB menu, image loader, pager views, search box and sync receiver. Only then
     * does it launch the terms screen or checkVersionandStart, because start() uses mPager and
     * tabLayout and needs them bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callRecorder = this;
        mSavedInstanceState = savedInstanceState;

        Log.d("callboxstartup", "1");
        setContentView(R.layout.main);

        Log.d("callboxstartup", "2");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // ARGB 0x80000000 is black at alpha 128 of 255, so the drawer dims the content by about
        // half.
        mDrawerLayout.setScrimColor(0x80000000);
        // The toggle is built with 0 for both description string ids; the drawer button in the
        // toolbar opens the drawer through toggleDrawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
        };
        mDrawerLayout.setDrawerListener(this);

        // On API 19 and above the window draws under the system bars. If a navigation bar exists
        // and measures above 0 px, the drawer gets a bottom margin of that height, so with a real
        // height of 1920 and a usable height of 1794 the margin is 126 px. A navigation bar that
        // measures 0 gets a translucent status bar instead, and without a navigation bar the
        // content simply draws without limits.
        if (Build.VERSION.SDK_INT >= 19) {
            if (hasNavBar()) {
                int navbarHeight = getSoftButtonsBarHeight();
                if (navbarHeight > 0) {
                    setMargins(mDrawerLayout, 0, 0, 0, navbarHeight);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        initSideBar();

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Height 0 hides the player panel until runPlayer sizes it.
        mLayout.setPanelHeight(0);

        Log.d("callboxstartup", "3");
        // While the panel slides, the FAB menu is moved by panelSlide and the same offset is
        // forwarded to the player fragment, if one exists.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                new ImageLoaderConfiguration.Builder(getApplicationContext());
                panelSlide(slideOffset);
                if (spf != null) {
                    spf.panelOffsetChanged(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {

            }
        });

        fabMenuBackground = (FrameLayout) findViewById(R.id.fab_menu_background);
        fabMenu = (FloatingActionsMenu) findViewById(R.id.floating_menu);
        FabUpdateListener fabUpdateListener = new FabUpdateListener();
        fabMenu.setOnFloatingActionsMenuUpdateListener(fabUpdateListener);

        actionA = (FloatingActionButton) findViewById(R.id.menu_speaker);
        actionA.setOnClickListener(speakerAction);

        actionB = (FloatingActionButton) findViewById(R.id.menu_favorites);
        actionB.setOnClickListener(favoritesAction);

        FloatingActionButton actionC = (FloatingActionButton) findViewById(R.id.menu_delete);
        actionC.setOnClickListener(deleteAction);

        FloatingActionButton actionD = (FloatingActionButton) findViewById(R.id.menu_share);
        actionD.setOnClickListener(shareAction);

        FloatingActionButton actionE = (FloatingActionButton) findViewById(R.id.menu_note);
        actionE.setOnClickListener(noteAction);

        // Tapping the dimmed background behind an open FAB menu hides it and collapses the menu.
        fabMenuBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuBackground.setVisibility(View.GONE);
                fabMenu.collapse();
            }
        });

        Log.d("callboxstartup", "4");
        // ImageLoader is a singleton that has to be initialised before any list or player fragment
        // asks it for an image; CustomImageDownloader is set as its downloader.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
        config.imageDownloader(new CustomImageDownloader(getApplicationContext()));
        ImageLoaderConfiguration loaderConfig = config.build();
        ImageLoader.getInstance().init(loaderConfig);

        mAdapter = new TabOptionsFragmentAdapter(getSupportFragmentManager(), getApplicationContext());
        mPager = (ViewPager) findViewById(R.id.pager);
        mGraphPager = (ViewPager) findViewById(R.id.graph_pager);

        tabLayout = (SmartTabLayout) findViewById(R.id.sliding_tabs);

        llSideRec = (LinearLayout) findViewById(R.id.ll_sidebar_recbutton);
        llSideRec.setOnClickListener(sideActions);

        llSideShake = (LinearLayout) findViewById(R.id.ll_sidebar_shake_button);
        llSideShake.setOnClickListener(sideActions);

        ivSideRecDot = (ImageView) findViewById(R.id.sidebar_rec_dot);
        ivSideShakeDot = (ImageView) findViewById(R.id.sidebar_shake_dot);
        tvSideRecText = (TextView) findViewById(R.id.sidebar_rec_text);
        tvSideShakeText = (TextView) findViewById(R.id.sidebar_shake_text);

        ImageButton select_button = (ImageButton) findViewById(R.id.select_all_button);
        select_button.setOnClickListener(toolbarActions);

        ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(toolbarActions);

        ImageButton drawer_button = (ImageButton) findViewById(R.id.drawer_button);
        drawer_button.setOnClickListener(toolbarActions);

        rl_toolbarholder = (RelativeLayout) findViewById(R.id.main_toolbar_holder);
        btn_searchback = (ImageButton) findViewById(R.id.button_search_back);
        btn_searchback.setOnClickListener(searchActions);

        bigButton = (ImageButton) findViewById(R.id.big_button);
        bigButton.setOnClickListener(toolbarActions);

        btn_searcclear = (ImageButton) findViewById(R.id.button_search_clear);
        btn_searcclear.setOnClickListener(searchActions);

        overlayParent = (FrameLayout) findViewById(R.id.overlayParent);
        // The adapter gets the overlay container; setNewSelectedItem later gives it a new id per
        // row to host the long-press menu.
        mAdapter.overlayParent = overlayParent;

        Log.d("callboxstartup", "5");
        ed_search = (EditText) findViewById(R.id.search_edit);
        // Every text change is sent to the fragment of the visible page: non-empty text filters it
        // and empty text ends the search. Clearing the box through the clear button or
        // toggleSearch therefore also runs stopSearch.
        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String s = ed_search.getText().toString();

                if (s.length() > 0) {
                    // Pages 0 and 1 are recording lists and page 2 the contact list; any other
                    // page ignores the text.
                    if (currentpage == 0 || currentpage == 1) {
                        ((RecListFragment) mAdapter.instantiateItem(mPager, currentpage)).setSearch(s);
                    } else if (currentpage == 2) {
                        ((ContactListFragment) mAdapter.instantiateItem(mPager, currentpage)).setSearch(s);
                    }
                } else if (s.length() == 0) {
                    if (currentpage == 0 || currentpage == 1) {
                        ((RecListFragment) mAdapter.instantiateItem(mPager, currentpage)).stopSearch();
                    } else if (currentpage == 2) {
                        ((ContactListFragment) mAdapter.instantiateItem(mPager, currentpage)).stopSearch();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Log.d("callboxstartup", "6");

        // This sync receiver lives for the whole activity and is unregistered in onDestroy; it
        // delivers through mHandler.
        receiver = new FinishBroadcastReceiver(mHandler);
        lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.registerReceiver(receiver,
                new IntentFilter(Consts.SYNC_INTENT_NAME));

        boolean termsAlreadyStarted = false;

        // Lets check if we need to show terms activity
        if (MainAppData.getInstance().isFirstTime() && !MainAppData.getInstance().getTermsAccepted()) {
            Intent intent = new Intent(this, TermsActivity.class);
            startActivityForResult(intent, TermsActivity.TERMS_ACTIVITY_EXIT_CODE);
            termsAlreadyStarted = true;
        }

        // And if its started from that activity, lets skip continuing onCreate();
        if (!termsAlreadyStarted) {
            checkVersionandStart();
        }
        Log.d("callboxstartup", "7");
    }

    /**
     * Below API 23 permissions are granted at install time, so start runs at once; above that,
     * askPermissions calls start only after all five permissions are granted.
     */
    private void checkVersionandStart() {
        if (Build.VERSION.SDK_INT >= 23) {
            askPermissions();
        } else {
            start();
        }
    }

    /**
     * Several reads of isFirstTime here must come before checkFirstStart, because checkFirstStart
     * clears that flag.
     */
    private void start() {

        insertProtectedWarning(MainAppData.getInstance().isFirstTime());

        // startCalldorado runs in both branches, but when the overlay dialog is shown it waits for
        // the user's answer and also stores whether the overlay was granted.
        if (MainAppData.getInstance().showOverlayPermissionDialog()) {
            Calldorado.requestOverlayPermission(this, new Calldorado.CalldoradoOverlayCallback() {
                @Override
                public void onPermissionFeedback(boolean overlayIsGranted) {
                    Log.d("CallRecorder", "onPermissionFeedback() overlayIsGranted = " + overlayIsGranted);
                    Calldorado.startCalldorado(CallRecorder.this, mSavedInstanceState, CallRecorder.this);

                    MainAppData.getInstance().setOverlayPermissionGranted(overlayIsGranted);
                }
            });
        } else {
            Calldorado.startCalldorado(this, mSavedInstanceState, this);
        }

        AdinCube.setAppKey(InterstitialController.ADINCUBE_KEY);
        // Consent handling: on a first run, showCookieHint decides whether consent must be asked
        // later, and if not, consent is recorded as accepted. On later runs where consent was
        // never handled, consent is recorded as accepted once. Either way the handled flag is set
        // so this runs only once.
        if (MainAppData.getInstance().isFirstTime()) {
            boolean shouldAsk = CookiePolicy.showCookieHint(getApplicationContext());
            if (shouldAsk) {
                MainAppData.getInstance().setShouldCheckGDPR(true);
            } else {
                AdinCube.UserConsent.setAccepted(getApplicationContext());
            }
            MainAppData.getInstance().setGdprHandled(true);
        } else {
            if (!MainAppData.getInstance().getGdprHandled()) {
                AdinCube.UserConsent.setAccepted(getApplicationContext());
                MainAppData.getInstance().setGdprHandled(true);
            }
        }

        // The consent dialog is shown only when ads would load and a request is pending, and the
        // request is cleared once shown. In every other case the rating prompt or the upgrade
        // reminder may appear instead.
        if (InterstitialController.shouldLoadAds(this) && MainAppData.getInstance().getShouldCheckGDPR()) {
            AdinCube.UserConsent.ask(this);
            MainAppData.getInstance().setShouldCheckGDPR(false);
        } else {
            if (!AppRater.getInstance().app_launched(this)) {
                UpgradeReminder.app_launched(this);
            }
        }

        if (MainAppData.getInstance().isPremium()) {
            MainAppData.getInstance().setShouldCheckGDPR(false);
        }

        checkFirstStart();
        // Stored in seconds so it fits an int: a value near 1.7 billion stays below
        // Integer.MAX_VALUE, 2147483647.
        int epoch = (int) (System.currentTimeMillis() / 1000);
        MainAppData.getInstance().setAppUsedTime(epoch);

        mPager.setAdapter(mAdapter);
        // An offscreen limit of 2 keeps all three tabs alive, so the instantiateItem and
        // getfratposition lookups for pages 0 to 2 find fragments that exist.
        mPager.setOffscreenPageLimit(2);
        tabLayout.setViewPager(mPager);
        mPager.setOnPageChangeListener(this);

        loadData();

        // A launch that opens the player straight away skips the reminder post, so no prompt
        // covers the player.
        if (!checkInstantPlay()) {
            mHandlerUserReminder.postDelayed(loadAsyncuserReminder, 100);
        }

        // The info screen is shown once; its flag is cleared and the notified flag set before the
        // activity starts.
        if (MainAppData.getInstance().getShowHideInfo()) {
            MainAppData.getInstance().setShowHideInfo(false);
            MainAppData.getInstance().setShowHideInfoNotified(true);
            Intent intent = new Intent(this, ShowInfoActivity.class);
            startActivity(intent);
        }

        // Cache cleanup runs on its own thread so it does not block the UI thread during startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtil.cleanCacheIfNeeded(CallRecorder.this);
            }
        }).start();
    }

    /**
     * Runs the import only once, guarded by the after-call import flag. If the app's own setting
     * had the after-call menu off, all eleven Calldorado features are switched off. The local
     * setting is then set to false in both cases.
     */
    @Override
    public void onInitDone() {
        Log.d("cddebug", "onInitDone()");
        if (!MainAppData.getInstance().getAfterCallSettingsImported()) {
            Log.d("cddebug", "onInitDone() Importing data");
            MainAppData.getInstance().setAfterCallSettingsImported(true);
            if (!MainAppData.getInstance().getShowAfterCallMenu()) {
                Log.d("cddebug", "onInitDone() Setting Calldorado to FALSE");
                Calldorado.setCustomSettingsFeatures(this,
                        false, false, false, false, false, false,
                        false, false, false, false, false);
            }
            MainAppData.getInstance().setShowAfterCallMenu(false);
        }
        Log.d("cddebug", "onInitDone() finished");
    }

    /**
     * Keeps two dimming views in step with the FAB menu: the activity's fabMenuBackground and the
     * player fragment's fabMenuSlideBackground. On expand it also refreshes the icons: the
     * favorites button shows plain on page 0 and filled on page 1, and the speaker button matches
     * the current speakerphone setting.
     */
    class FabUpdateListener implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

        @Override
        public void onMenuExpanded() {
            try {
                fabMenuExpanded = true;
                fabMenuBackground.setVisibility(View.VISIBLE);

                if (spf != null) {
                    spf.fabMenuSlideBackground.setVisibility(View.VISIBLE);
                }

                if (currentpage == 0) {
                    actionB.setIcon(R.drawable.menu_favorites);
                } else if (currentpage == 1) {
                    actionB.setIcon(R.drawable.menu_favorites_on);
                }

                if (MainAppData.getInstance().isSpeakerPhone()) {
                    actionA.setIcon(R.drawable.speakers);
                } else {
                    actionA.setIcon(R.drawable.play_ear);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMenuCollapsed() {
            fabMenuExpanded = false;
            fabMenuBackground.setVisibility(View.GONE);
            if (spf != null) {
                try {
                    spf.fabMenuSlideBackground.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts dp to px with the display density: 104 dp at a density of 3.0 gives 312 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    /**
     * The back arrow closes the search bar; the clear button empties the box, and the text watcher
     * turns that into stopSearch.
     */
    View.OnClickListener searchActions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_search_back) {
                toggleSearch(false);
            } else if (v.getId() == R.id.button_search_clear) {
                ed_search.setText("");
            }
        }
    };

    /**
     * Drawer toggles for recording and shake recording: each flips the stored setting and
     * recolours its label and dot green for on and red for off. The recording toggle also updates
     * the toolbar's big button.
     */
    View.OnClickListener sideActions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ll_sidebar_recbutton) {
                if (MainAppData.getInstance().isRecordingEnabled()) {
                    MainAppData.getInstance().setRecording(false);
                    bigButton.setImageResource(R.drawable.off);
                    tvSideRecText.setText(getResources().getString(R.string.off));
                    tvSideRecText.setTextColor(getResources().getColor(R.color.left_drawer_red));
                    ivSideRecDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
                } else {
                    MainAppData.getInstance().setRecording(true);
                    bigButton.setImageResource(R.drawable.on);
                    tvSideRecText.setText(getResources().getString(R.string.on));
                    tvSideRecText.setTextColor(getResources().getColor(R.color.left_drawer_green));
                    ivSideRecDot.setBackgroundResource(R.drawable.left_drawer_green_dot);

                }

            } else if (v.getId() == R.id.ll_sidebar_shake_button) {
                if (MainAppData.getInstance().getShakeEnabled()) {
                    MainAppData.getInstance().setShakeEnabled(false);
                    tvSideShakeText.setText(getResources().getString(R.string.off));
                    tvSideShakeText.setTextColor(getResources().getColor(R.color.left_drawer_red));
                    ivSideShakeDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
                } else {
                    MainAppData.getInstance().setShakeEnabled(true);
                    tvSideShakeText.setText(getResources().getString(R.string.on));
                    tvSideShakeText.setTextColor(getResources().getColor(R.color.left_drawer_green));
                    ivSideShakeDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
                }
            }
        }
    };

    /**
     * Player layout sizes in dp; visualizer_size_small is the panel height runPlayer uses.
     */
    public static int play_button_size = 72;
    public static int play_controls_size = 70;
    public static int play_header_size = 340;
    public static int visualizer_size_big = 160;
    public static int visualizer_size_small = 104;
    /**
     * Length in ms of the pulse animation on the big button.
     */
    private static int ANIM_DELAY = 250;

    /**
     * Toolbar buttons. Search, drawer and select-all do nothing while the player is open.
     * Select-all reaches only the recording pages, and getfratposition may return null. The big
     * button flips recording on or off with a pulse; its drawer labels are refreshed later by
     * onDrawerOpened.
     */
    View.OnClickListener toolbarActions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.search_button) {

                if (playerActive) {
                    return;
                }
                toggleSearch(true);

            } else if (view.getId() == R.id.drawer_button) {

                if (playerActive) {
                    return;
                }
                toggleDrawer();

            } else if (view.getId() == R.id.select_all_button) {

                if (playerActive) {
                    return;
                }
                if (currentpage == 0 || currentpage == 1) {
                    RecListFragment f = mAdapter.getfratposition(mPager, currentpage);
                    if (f != null) {
                        f.selectAll();
                    }
                }

            } else if (view.getId() == R.id.big_button) {

                if (MainAppData.getInstance().isRecordingEnabled()) {
                    MainAppData.getInstance().setRecording(false);
                    bigButton.setImageResource(R.drawable.off);
                    YoYo.with(Techniques.Pulse).duration(ANIM_DELAY).interpolate(new AccelerateInterpolator()).playOn(bigButton);
                } else {
                    MainAppData.getInstance().setRecording(true);
                    bigButton.setImageResource(R.drawable.on);
                    YoYo.with(Techniques.Pulse).duration(ANIM_DELAY).interpolate(new AccelerateInterpolator()).playOn(bigButton);
                }
            }
        }
    };

    private void toogleBigButton() {
    }

    /**
     * Passes the button itself so fabAddToFavorites can change its icon to match the new folder.
     */
    View.OnClickListener favoritesAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                fabAddToFavorites((FloatingActionButton) view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any failure while deleting the player's file is only printed, so the FAB menu stays usable.
     */
    View.OnClickListener deleteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the note editor for the file in the player; the result comes back under
     * NEW_NOTE_DIALOG_CODE and is handled in onActivityResult. If no file has played yet,
     * currentFile is null and the exception is only printed.
     */
    View.OnClickListener noteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent();
                intent.setClass(CallRecorder.this, NewNoteActivity.class);
                intent.putExtra("file", currentFile.fullPath);
                intent.putExtra("name", currentFile.filename);
                intent.putExtra("folder", currentPlayerFolder);
                intent.putExtra("disable", "true");
                startActivityForResult(intent, NEW_NOTE_DIALOG_CODE);
                collapseFabMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener shareAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent shareIntent = null;
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(CallRecorder.this)
                        .setText(getString(R.string.share_signature))
                        .setSubject(getString(R.string.share_email_subject))
                        .setType("audio/*");
                Uri shareUri = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File videoFile = new File(currentPlayerFolder + "/" + currentFile.filename);
                    shareUri = ContentUriProvider.getUriForFile(CallRecorder.this,
                            Consts.FILE_PROVIDER_AUTHORITY, videoFile);
                } else {
                    shareUri = Uri.parse("file://" + currentPlayerFolder + "/" + currentFile.filename);
                }
                builder.addStream(shareUri);
                shareIntent = builder.getIntent();
                shareIntent = Intent.createChooser(shareIntent, "");
                startActivityForResult(shareIntent, 12345);
                collapseFabMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Toggles the speaker in the player fragment and then reads the stored speakerphone setting to
     * pick the icon.
     */
    View.OnClickListener speakerAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (spf != null) {
                    spf.toogleSpeaker();
                }
                if (MainAppData.getInstance().isSpeakerPhone()) {
                    actionA.setIcon(R.drawable.speakers);
                } else {
                    actionA.setIcon(R.drawable.play_ear);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Collapses the menu and hides both dimming views directly, without waiting for the menu's
     * collapse callback.
     */
    private void collapseFabMenu() {
        fabMenu.collapse();
        fabMenuBackground.setVisibility(View.GONE);
        if (spf != null) {
            try {
                spf.fabMenuSlideBackground.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread. It starts the background services for each linked or enabled
     * account. A linked SpRecord account hides the other cloud buttons, and that view change is
     * sent back to the UI thread. A stored Dropbox token error shows one notification and clears
     * the flag. The thread then posts the contacts task and the ad-parameters task with delays of
     * 1000 ms and 10000 ms.
     */
    private void loadData() {
        Thread loaderThread = new Thread() {
            public void run() {
                if (MainAppData.getInstance().getDropboxLinked()) {
                    DropboxService.runThisService(CallRecorder.this);
                }
                if (MainAppData.getInstance().getUseAutoGmail()) {
                    GmailService.runThisService(CallRecorder.this);
                }
                if (MainAppData.getInstance().getGdriveLinked()) {
                    GoogleDriveService.runThisService(CallRecorder.this);
                }
                if (MainAppData.getInstance().getSpRecordLinked()) {
                    SpRecordService.runThisService(CallRecorder.this);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            toggleCloudSettings(false);
                        }
                    });
                }

                if (MainAppData.getInstance().getDropboxTokenError()) {
                    MainAppData.getInstance().setDropboxTokenError(false);
                    NotificationUtil.showNotification(4, getResources().getString(R.string.not_linked));
                }

                if (!MainAppData.getInstance().getContactsCreated()) {
                    mHandlerPostOptions.postDelayed(loadContacts, 1000);
                }
                mHandlerPostOptions.postDelayed(loadAsyncAdParams, 10000);
            }
        };
        loaderThread.start();
    }

    /**
     * Checks the launch intent's extras for "runinstantplayer". When the flag is true, it builds a
     * RecFileData from the extras, uses the current time as the timestamp, and opens the player
     * for the "allcalls" folder without a list row. A missing "size" extra reads as 0. Returns
     * whether the player was opened.
     */
    private boolean checkInstantPlay() {
        Bundle extras = getIntent().getExtras();
        boolean instantPlay = false;
        if (extras != null) {
            instantPlay = extras.getBoolean("runinstantplayer");
        }
        if (instantPlay) {
            RecFileData wf = new RecFileData();
            wf.filename = extras.getString("filename");
            wf.fullPath = extras.getString("fullpath");
            wf.Phone = extras.getString("phone");
            wf.name = extras.getString("user");
            wf.user_id = extras.getString("userid");
            wf.duration = extras.getString("duration");
            wf.type = extras.getString("ct");
            wf.size = extras.getInt("size");
            wf.format = extras.getString("format");
            wf.timestamp = "" + System.currentTimeMillis();
            runPlayer(wf, "allcalls", null, null);
            return true;
        }
        return false;
    }

    /**
     * Replaces any existing banner with a new AdView in adParent. Banner type 1 uses the standard
     * BANNER size and 2 the SMART_BANNER size, while 0 returns without a banner. The container
     * becomes visible when an ad loads and is hidden if loading fails; any exception during setup
     * is logged.
     */
    private void setUpBannerAds(Activity activity) {
        int bannerType = MainAppData.getInstance().getUseBannerAd();
        if (bannerType == 0) {
            return;
        }

        if (!InterstitialController.shouldLoadAds(getApplicationContext())) {
            return;
        }
        try {
            WebViewDatabase webDB = WebViewDatabase.getInstance(this);
            if (webDB != null) {
                if (adView != null) {
                    adParent.removeView(adView);
                    adView.destroy();
                }
                adView = new AdView(this);
                adView.setAdUnitId(ADMOB_BANNER_UNIT_ID);
                if (bannerType == 1) {
                    adView.setAdSize(AdSize.BANNER);
                } else if (bannerType == 2) {
                    adView.setAdSize(AdSize.SMART_BANNER);
                }

                adParent = (FrameLayout) findViewById(R.id.adParent);
                adParent.addView(adView);

                // Devices listed with addTestDevice receive test ads from this request.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("A43A36FA144C81C0E6E7D339A771D04E")
                        .addTestDevice("95DA924DE1CED52BD39D1BAAA0DF847F")
                        .addTestDevice("E0FA7D40CB48F09B4F372F8D6F8073C6")
                        .addTestDevice("6169CC223E082AC443D40258915CEDF0")
                        .addTestDevice("D907050C8A8C48A3DD9B0DE7D6C65429")
                        .addTestDevice("EAF6FED36612B0EA3EE3B05FFABB4748")
                        .addTestDevice("324D8CE007049CCB70836E16551C76FC")
                        .addTestDevice("EFC5A709BD514B8058941DD35AE6F4B5")
                        .addTestDevice("1E42E56799C04D841852F58B9C7DC84D")
                        .addTestDevice("81096E7925BADE20B53D971F077D9F17")
                        .addTestDevice("EAFA3F85EE8AB795FCE5222222744F4E")
                        .addTestDevice("1E42E56799C04D841852F58B9C7DC84D")
                        .build();

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adParent.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adParent.setVisibility(View.GONE);
                    }
                });

                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            Log.e(TAG, "Admob Ads init", e);
        }
    }

    /**
     * Shows the search bar when requested and it is hidden; otherwise hides it.
     * Returns true only when a visible search bar was closed.
     */
    public boolean toggleSearch(boolean show) {
        // A GONE holder means the bar is closed. When asked to show it, the method closes any
        // long-press menu, schedules prepareSearch, sizes the bar to the tab strip's height so it
        // covers the tabs, focuses the box and opens the keyboard. A call with show false on a
        // closed bar does nothing and returns false; onBackPressed and onPageSelected depend on
        // that.
        if (rl_toolbarholder.getVisibility() == View.GONE) {
            if (show) {
                if (lp_menu_active) {
                    CloseLPMenu(0, 0, 0);
                }
                mSearchHandler.postDelayed(prepareSearch, 50);
                int height = tabLayout.getHeight();
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                rl_toolbarholder.setLayoutParams(params);
                rl_toolbarholder.setVisibility(View.VISIBLE);
                ed_search.requestFocus();
                KeyboardHelper.showKeyboard(getApplicationContext(), ed_search);
            }
            return false;
        }

        // Closing stops the search on the page recorded in currentpage; onPageSelected calls this
        // before updating currentpage, so the page being left is the one cleaned up.
        if (currentpage == 0 || currentpage == 1) {
            ((RecListFragment) mAdapter.instantiateItem(mPager, currentpage)).stopSearch();
        } else if (currentpage == 2) {
            ((ContactListFragment) mAdapter.instantiateItem(mPager, currentpage)).stopSearch();
        }
        ed_search.setText("");
        rl_toolbarholder.setVisibility(View.GONE);
        KeyboardHelper.hideKeyboard(getApplicationContext(), ed_search);
        if (lp_menu_active) {
            CloseLPMenu(0, 0, 0);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Reads the visible tab, then compares the time since the last onStop with session_delta. For
     * non-premium users past that gap, it clears the list, exit and interstitial ads and posts
     * loadAds after 500 ms. Any exception, including one from super.onStart, is logged to
     * Crashlytics.
     */
    @Override
    protected void onStart() {

        try {
            Log.d("callboxstartup", "8");
            currentpage = mPager.getCurrentItem();
            long timenow = System.currentTimeMillis();
            long last_stop = timenow - last_stop_timestamp;
            Log.d("robotNativeAds", "last_stop_timestamp" + last_stop_timestamp);
            Log.d("callboxstartup", "9");
            if (last_stop > session_delta) {
                if (!MainAppData.getInstance().isPremium()) {
                    AdincubeNativeListAd.getInstance().resetAd();
                    AdincubeNativeExitAd.getInstance().resetAd();
                    InterstitialController.clearAds();
                    Log.d("robotNativeAds", "decided to load ads");
                    mHandlerPostInterstitial.postDelayed(loadAds, 500);
                }
            } else {
                Log.d("robotNativeAds", "NOT loading ads");
            }
            Log.d("callboxstartup", "10");
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Returns straight after super.onResume while permissions are pending. Otherwise it clears
     * notifications and the launcher badge, rebuilds the graph adapter at item 1000, resets the
     * new-recordings count, refreshes the big button and creates the billing manager once. It then
     * launches PinEntryDialog and finishes when a PIN is required, so isActive becomes true only
     * after that check passes.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (requestingPermissions) {
            return;
        }
        Log.d("callboxstartup", "11");
        NotificationUtil.clearNotification();

        if (adView != null) {
            adView.resume();
        }
        ShortcutBadger.applyCount(this, 0);
        try {
            mGraphAdapter = new GraphViewFragmentAdapter(getSupportFragmentManager(), getApplicationContext());
            mGraphPager.setAdapter(mGraphAdapter);
            mGraphPager.setCurrentItem(1000);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        MainAppData.getInstance().setNewRecoringsCount(0);
        Log.d("callboxstartup", "12");
        updateBigButton();

        if (mBillingManager == null) {
            mBillingManager = new BillingManager();
            mBillingManager.init(CallRecorder.this);
        }

        if (PinLockManager.showPinDialog(getApplicationContext())) {
            Intent intent = new Intent(this, PinEntryDialog.class);
            startActivity(intent);
            this.finish();
            return;
        }

        isActive = true;
        NotificationUtil.clearNotification(this);
        Log.d("callboxstartup", "13");
    }

    /**
     * Premium users see the premium label with no listener; everyone else sees the upgrade button
     * wired to mButtonClicked.
     */
    private void setUpgradeButton() {
        if (MainAppData.getInstance().isPremium()) {
            m_upgrade.setVisibility(View.GONE);
            m_premium.setVisibility(View.VISIBLE);
        } else {
            m_upgrade.setVisibility(View.VISIBLE);
            m_premium.setVisibility(View.GONE);
            m_upgrade.setOnClickListener(mButtonClicked);
        }

    }

    /**
     * After a purchase, swaps the drawer buttons, discards the loaded native ads and has page 0's
     * list adapter run dataLoaded again.
     */
    public void paymentSuccess() {
        try {
            setUpgradeButton();
            AdincubeNativeExitAd.getInstance().resetAd();
            AdincubeNativeListAd.getInstance().resetAd();
            RecListFragment recFrag = (RecListFragment) mAdapter.instantiateItem(mPager, 0);
            recFrag.m_adapter.dataLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters the ad receiver that loadAds registered and records the stop time that onStart
     * compares with session_delta.
     */
    @Override
    protected void onStop() {
        if (adReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(adReceiver);
        }
        last_stop_timestamp = System.currentTimeMillis();
        super.onStop();

    }

    /**
     * Drops the file helper and the stop time, unregisters the sync receiver from onCreate and
     * destroys the banner; exceptions are only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fu != null) {
                fu = null;
            }
            last_stop_timestamp = 0;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * mBillingManager is created in the first onResume, so this must not be called before then.
     */
    public void startPayment() {

        mBillingManager.startPayment();
    }

    /**
     * Reloads both recording pages with RefreshFolders(true, false); if either page fragment is
     * not there, the exception is logged and the refresh stops.
     */
    private void RefreshFromService(int changeType, int position) {
        try {
            // refresh all folders in both Allcalls and Favorites
            RecListFragment f_all = mAdapter.getfratposition(mPager, 0);
            RecListFragment f_fav = mAdapter.getfratposition(mPager, 1);
            f_all.RefreshFolders(true, false);
            f_fav.RefreshFolders(true, false);
            Log.i("CallRecorder", "Refresh all from Service");
        } catch (Exception e) {
            Log.e("CallRecorder", "RefreshFromService", e);
        }
    }

    /**
     * Does nothing unless a player is open. It hides the panel and the speaker icon, clears
     * lastPlaying, brings the banner back and pops one back-stack entry, which is the player's
     * transaction when the player is on top. It then resets the FAB state. The source of a pending
     * favorites move is deleted only here, after the player is gone, followed by a refresh of both
     * lists.
     */
    public void closePlayer() {
        try {
            if (playerActive) {
                mLayout.setPanelHeight(0);
                if (mPlayAnim != null) {
                    mPlayAnim.setVisibility(View.GONE);
                }
                if (lastPlaying != null) {
                    lastPlaying.isPlaying = false;
                    lastPlaying = null;
                }
                if (adView != null) {
                    adView.resume();
                    adParent.setVisibility(View.VISIBLE);
                }
                if (fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                getSupportFragmentManager().popBackStack();
                spf = null;
                playerActive = false;
                fabMenu.setVisibility(View.GONE);
                fabMenuBackground.setVisibility(View.GONE);
                if (deletefileToDeleteFab) {
                    fileToDeleteFab.delete();
                    deletefileToDeleteFab = false;
                    RefreshFromService(0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an interstitial through InterstitialController on every close. It refreshes both lists
     * when the change was a favorites move, a sync-status change or a deletion. The menu is popped
     * only when the tagged fragment exists and lp_menu_active is set; then the current page is
     * deselected and selection list listIndex is emptied. Callers that only need to close the menu
     * pass zeros, which empties list 0. Exceptions are swallowed without logging.
     */
    public void CloseLPMenu(int changeType, int position, int listIndex) {
        try {
            lp_menu_showing = true;
            InterstitialController.showInterstitial(CallRecorder.this);
            if (changeType == Consts.DATACHANGED_FAVORITES_MOVED ||
                    changeType == Consts.DATACHANGED_SYNC_STATUS ||
                    changeType == Consts.DATACHANGED_FILE_DELETED) {
                RecListFragment f_all = mAdapter.getfratposition(mPager, 0);
                RecListFragment f_fav = mAdapter.getfratposition(mPager, 1);
                f_all.RefreshFolders(false, true);
                f_fav.RefreshFolders(false, true);
            }
            RecListFragment f = mAdapter.getfratposition(mPager, currentpage);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
            if (fragment != null && fragment instanceof LongpressMenuFragment) {
                if (lp_menu_active) {
                    Log.i("LPMENU", "Closing LP Menu)");
                    getSupportFragmentManager().popBackStack();
                    lp_menu_active = false;
                    f.m_adapter.deselectAll();
                    MultiSelectList.getinstance().getList(listIndex).clear();

                } else {

                    Log.i("LPMENU", "NOT Closing LP Menu)");

                }
            }

        } catch (Exception e) {
        }
        showAd(ORIGIN_CLOSE_LP_MENU);
    }

    @Override
    public void onLongPressComplete(int changeType, int position, int listIndex) {
        // The long-press menu reports the change it made, so CloseLPMenu can decide whether both
        // lists must reload.
        CloseLPMenu(changeType, position, listIndex);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Closes the long-press menu and the search bar while currentpage still names the old page, so
     * their cleanup reaches the page being left; only then does it store the new position.
     */
    @Override
    public void onPageSelected(int position) {
        Log.i("CallRecorder", "Current page:" + position);
        if (lp_menu_active) {
            CloseLPMenu(0, 0, 0);
        }
        toggleSearch(false);
        currentpage = position;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Types 1, 3 and 4 all reload both recording lists. A native-ads status change inserts ads
     * only after page 0's data has loaded; setting the same adapter on the list again makes the
     * ListView rebuild its rows with the ad items.
     */
    @Override
    public void onPendingTaskStatus(int type, int position, int index) {
        try {
            if (type == 1) {
                RefreshFromService(Consts.DATACHANGED_FROM_SERVICE_REFRESH_ALL, 0);
            } else if (type == 3) {
                RefreshFromService(Consts.DATACHANGED_FROM_SERVICE_REFRESH_ALL, 0);
            } else if (type == 4) {
                RefreshFromService(Consts.DATACHANGED_FROM_SERVICE_REFRESH_ALL, 0);
            } else if (type == Consts.NATIVE_ADS_STATUS_CHANGE) {
                RecListFragment f_all = mAdapter.getfratposition(mPager, 0);
                Log.d("robotNativeAds", "Received Broadcast");

                if (f_all != null && f_all.m_adapter != null && f_all.m_adapter.dataLoaded) {
                    f_all.m_adapter.adsLoaded();
                    FileAdapter adapter = (FileAdapter) f_all.fileList.getAdapter();
                    f_all.fileList.setAdapter(adapter);
                    Log.d("robotNativeAds", "Native ads loaded, adapter is set, inserting ads");
                } else {
                    Log.d("robotNativeAds", "NOT Adding ads");
                }

            }
            Log.i(TAG, "Pending task broadcast received, position:" + position + "index:" + index + "status:" + type);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Refreshes the drawer's recording and shake labels on every open, since the toolbar's big
     * button changes the recording setting without updating them.
     */
    @Override
    public void onDrawerOpened(View drawerView) {

        if (MainAppData.getInstance().isRecordingEnabled()) {
            tvSideRecText.setText(getResources().getString(R.string.on));
            tvSideRecText.setTextColor(getResources().getColor(R.color.left_drawer_green));
            ivSideRecDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
        } else {
            tvSideRecText.setText(getResources().getString(R.string.off));
            tvSideRecText.setTextColor(getResources().getColor(R.color.left_drawer_red));
            ivSideRecDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
        }

        if (MainAppData.getInstance().getShakeEnabled()) {
            tvSideShakeText.setText(getResources().getString(R.string.on));
            tvSideShakeText.setTextColor(getResources().getColor(R.color.left_drawer_green));
            ivSideShakeDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
        } else {
            tvSideShakeText.setText(getResources().getString(R.string.off));
            tvSideShakeText.setTextColor(getResources().getColor(R.color.left_drawer_red));
            ivSideShakeDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * index is the pager page whose files finished loading; a missing fragment throws here,
     * because the result of getfratposition is not checked for null.
     */
    @Override
    public void onAsyncRequestComplete(boolean success, int index) {
        Log.e(TAG, "Main Activity On Async Request Complete, index:" + index);
        RecListFragment fragment = mAdapter.getfratposition(mPager, index);
        fragment.dataLoaded();
        newrecordings = false;
    }

    /**
     * Reloads the graph fragment held by the adapter; if there is none or the cast fails, the
     * exception is only printed.
     */
    public void reloadGraph() {
        try {
            GraphViewFragment gps = (GraphViewFragment) mGraphAdapter.getExistingItem();
            gps.reloadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is handled by the first match, in order: a settings screen, an open search bar, the
     * long-press menu, an expanded FAB menu, the player, the open drawer, and the exit dialog when
     * it is enabled. The default back handling runs only when none of these applies, or while a
     * settings screen is shown.
     */
    @Override
    public void onBackPressed() {
        try {
            Log.i("CallRecorder", "BACK PRESSED 1");
            if (fragmentLoaded()) {
                super.onBackPressed();
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 2");
            if (toggleSearch(false)) {
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 3");
            if (lp_menu_active) {
                CloseLPMenu(0, 0, 0);
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 4");
            if (fabMenu.isExpanded()) {
                fabMenu.collapse();
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 5");
            if (playerActive) {
                closePlayer();
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 6");
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 7");
            if (MainAppData.getInstance().getUseExitDialog() == 1) {
                Intent intent = new Intent(this, ExitDialogActivity.class);
                startActivityForResult(intent, EXIT_DIALOG_CODE);
                return;
            }
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the left drawer when it is closed and closes it when it is open; the drawer buttons
     * rely on this to close it after a click.
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the toolbar home button, toggles the drawer.
        toggleDrawer();
        return false;
    }

    public void Finished() {
        // Pops the whole back stack, the same as switchContent(null) but without its ad hook.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    /**
     * A terms result with RESULT_OK stores acceptance and resumes startup; any other result
     * relaunches the terms screen. Code 1666 with RESULT_OK is passed on to the tagged Google
     * Drive fragment. An exit-dialog OK finishes the activity. A note result closes the long-press
     * menu and refreshes both lists on OK. Any other code that returns OK, such as the share
     * chooser's 12345, refreshes the current page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == TermsActivity.TERMS_ACTIVITY_EXIT_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    MainAppData.getInstance().setTermsAccepted(true);
                    checkVersionandStart();
                } else {
                    Intent intent = new Intent(this, TermsActivity.class);
                    startActivityForResult(intent, TermsActivity.TERMS_ACTIVITY_EXIT_CODE);
                }
                return;
            } else if (requestCode == 1666 &&
                    resultCode == RESULT_OK) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("GoogleDriveSettingsFragment");
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            } else if (requestCode == EXIT_DIALOG_CODE) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                finish();
            } else if (requestCode == NEW_NOTE_DIALOG_CODE) {
                Log.i("LPMENU", "Received onActivityResult(NEW_NOTE_DIALOG_CODE)");
                CloseLPMenu(0, 0, 0);
                if (resultCode == Activity.RESULT_OK) {
                    RefreshFromService(0, 0);
                }
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                final RecListFragment f = mAdapter.getfratposition(mPager, currentpage);
                if (f != null) {
                    f.RefreshFolders(false, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Excpetion in onActivityResult", e);
        }
    }

    /**
     * Called after the caller has updated the multi-select list. With items selected, it updates
     * the count on an open menu. Once the list is empty, it closes the menu and returns. With a
     * menu already active it also returns true. On the first long press the list holds one item
     * and no menu exists yet, so it goes on to build one. Returns false only when no transaction
     * or overlay is there.
     */
    boolean setNewSelectedItem(RecFileData wf, int position, int listIndex) {

        if (MultiSelectList.getinstance().getList(listIndex).size() > 0) {
            final LongpressMenuFragment f =
                    (LongpressMenuFragment) getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
            if (f != null) {
                f.updateSelectedCount(MultiSelectList.getinstance().getList(listIndex).size());
            }
        } else if (MultiSelectList.getinstance().getList(listIndex).size() == 0) {

            CloseLPMenu(0, 0, 0);
            return true;
        }

        if (lp_menu_active) {
            return true;
        }
        Log.w(TAG, "CallLog just got an item clicked: " + wf.fullPath);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.findFragmentByTag("LongpressMenuFragment");

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentTransaction == null) {
            return false;
        }
        if (overlayParent == null) {
            return false;
        }
        // the overlay gets a per-item id so the menu fragment can be placed into it
        overlayParent.setId(100000 + position);
        // The menu title falls back to the phone number when the recording has no contact name.
        String personName = wf.name != null ? wf.name : wf.Phone;
        Date dt = null;
        try {
            // A missing timestamp is replaced with the current time; a timestamp that cannot be
            // parsed leaves the date null, and the menu then gets an empty date string.
            if (wf.timestamp == null) {
                wf.timestamp = "" + System.currentTimeMillis();
            }
            dt = new Date(Long.parseLong(wf.timestamp));

        } catch (Exception e) {
            e.printStackTrace();
        }
        Fragment fragment = LongpressMenuFragment
                .newInstance(currentpage, position, wf, wf.filename, wf.fullPath, "", "", personName,
                        dt != null ? dt.toLocaleString() : "");

        lp_menu_active = true;
        lp_menu_showing = true;
        fragmentTransaction.replace(100000 + position, fragment, "LongpressMenuFragment");
        fragmentTransaction.addToBackStack("firstlevel");
        fragmentTransaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Returns the instance stored by the last onCreate, or null if none has run.
     */
    public static CallRecorder getInstance() {
        return callRecorder;
    }

    /**
     * Requests five permissions in one batch and sets requestingPermissions so onResume waits.
     * When all are granted, it clears the flag and runs start. Otherwise it shows a dialog naming
     * the first denied permission; its retry button calls this method again, and its exit button
     * finishes the activity. The rationale callback continues the request without showing any
     * explanation. The result is always true.
     */
    private boolean askPermissions() {
        requestingPermissions = true;

        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    requestingPermissions = false;
                    start();
                } else {
                    PermissionDeniedResponse response = report.getDeniedPermissionResponses().get(0);
                    showPermissionDialog(response.getPermissionName());
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
        return true;
    }

    /**
     * Posted through mHandlerPost and committed allowing state loss, so a permission result that
     * arrives close to a state save does not throw when the dialog is added.
     */
    public void showPermissionDialog(String permname) {
        final String permissionstring = permname;
        mHandlerPost.post(new Runnable() {
            @Override
            public void run() {

                Fragment permDialogFragment = PermissionsDialogFragment.newInstance(permissionstring);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(permDialogFragment, "loading");

                try {
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void doNegativeClick() {

    }

    @Override
    public void doPositiveClick() {

    }

    @Override
    public void doRetryPermissionClick() {

        // Asks again for all five permissions, not only the one that was denied.
        askPermissions();
    }

    @Override
    public void doExitApponClick() {
        finish();
    }

    /**
     * A tap on a graph point scrolls the visible recording list to that point's date; the contact
     * page ignores it.
     */
    @Override
    public void pointClicked(SummarizedCallGraphData point) {
        if (currentpage == 0 || currentpage == 1) {
            ((RecListFragment) mAdapter.instantiateItem(mPager, currentpage)).gotoDate(point);
        }
    }

    /**
     * Passes the result to the tagged SpRecord settings fragment if it is open; on success the
     * other cloud service buttons are hidden.
     */
    @Override
    public void onSpRecordTaskComplete(SpRecordTokenResult tr, String errorMsg) {

        Fragment f = getSupportFragmentManager().findFragmentByTag("SpRecordSettingsFragment");
        if (f instanceof SpRecordSettingsFragment) {
            ((SpRecordSettingsFragment) f).onSpRecordTaskComplete(tr, errorMsg);
        }
        if (tr.getSpRecordResult() == SpRecordResult.SUCCESS) {
            toggleCloudSettings(false);
        }
    }

    /**
     * Shows or hides the Dropbox, Google Drive and OneDrive buttons; the null checks cover any
     * call made before initSideBar has bound them.
     */
    public void toggleCloudSettings(boolean show) {

        if (show) {
            if (m_dropbox_settings != null) {
                m_dropbox_settings.setVisibility(View.VISIBLE);
            }
            if (m_gdrive_settings != null) {
                m_gdrive_settings.setVisibility(View.VISIBLE);
            }
            if (m_onedrive_settings != null) {
                m_onedrive_settings.setVisibility(View.VISIBLE);
            }
        } else {
            if (m_dropbox_settings != null) {
                m_dropbox_settings.setVisibility(View.GONE);
            }
            if (m_gdrive_settings != null) {
                m_gdrive_settings.setVisibility(View.GONE);
            }
            if (m_onedrive_settings != null) {
                m_onedrive_settings.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the played file between folders. A path containing "callbox/allcalls" after its first
     * character goes to favorites, and any other path goes to the default folder. currentFile
     * points to the destination before the copy and goes back to the source if the destination is
     * missing or its length differs. After a good copy, the source is marked for deletion in
     * closePlayer, and the move is passed to CallDataManager and to the Dropbox mirror through
     * FileUtil.
     */
    private void fabAddToFavorites(FloatingActionButton actionB) {

        try {
            File sourceFile = new File(currentFile.fullPath);
            String folderName;

            if (currentFile.fullPath.indexOf("callbox/allcalls") > 0) {
                folderName = MainAppData.getInstance().getFavoritesStorageLocation();
                actionB.setIcon(R.drawable.menu_favorites_on);
                actionB.invalidate();
            } else {
                folderName = MainAppData.getInstance().getDefaultStorageLocation();
                actionB.setIcon(R.drawable.menu_favorites);
            }
            String fullname = folderName + "/" + currentFile.filename;
            File tofile = new File(fullname);

            // The player's file is pointed at the new location before the copy; the check below
            // puts the old path and name back if the copy is incomplete.
            currentFile.fullPath = tofile.getAbsolutePath();
            currentFile.filename = tofile.getName();

            fileToDeleteFab = sourceFile;
            copy(sourceFile, tofile);
            // copy reports no errors, so success is judged by comparing sizes: a 512000-byte
            // source needs a 512000-byte destination.
            if (!tofile.exists() || tofile.length() != sourceFile.length()) {
                currentFile.fullPath = sourceFile.getAbsolutePath();
                currentFile.filename = sourceFile.getName();
                return;
            }

            deletefileToDeleteFab = true;

            String sourceFileName = sourceFile.getAbsolutePath();
            String destFileName = tofile.getAbsolutePath();
            CallDataManager.getInstance().fileMoved(sourceFileName, destFileName, false, null);

            if (fu == null) {
                fu = new FileUtil(getApplicationContext());
            }
            fu.moveDropboxFile(sourceFile, tofile, currentpage, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the played file through FileUtil, closes the player and reloads both recording
     * lists.
     */
    private void delete() {
        try {

            File filetodelete = new File(currentFile.fullPath);
            fu = new FileUtil(getApplicationContext());
            fu.deleteFile(filetodelete);
            closePlayer();
            RefreshFromService(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the whole file through FileChannel.transferTo from offset 0. An IOException is
     * swallowed, so the caller has to check the destination itself; fabAddToFavorites does this by
     * comparing lengths, which also catches a transfer that wrote fewer bytes than requested.
     */
    public void copy(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
        } catch (IOException e) {

        }

    }

    /**
     * Negative offsets are ignored. The bottom margin is interpolated linearly between the small
     * and big values: an offset of 0.5 gives 58 + 0.5 * (8 - 58) = 33 dp, while the right margin
     * stays at 8 dp.
     */
    private void panelSlide(float v) {
        if (v < 0.0f) {
            return;
        }
        int fab_bottom_margin = (int) (fab_bottom_margin_small + (v * (fab_bottom_margin_big - fab_bottom_margin_small)));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fabMenu.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(0, 0, (int) Util.dipToPixels(8.0f, getApplicationContext()), (int) Util.dipToPixels(fab_bottom_margin, getApplicationContext()));
        fabMenu.setLayoutParams(params);
    }

    /**
     * The navigation bar height is the real screen height minus the usable height: 1920 px real
     * and 1794 px usable give 126 px. Before API 17 it always returns 0.
     */
    private int getSoftButtonsBarHeight() {
        int navigationBarHeight = 0;
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                navigationBarHeight = realHeight - usableHeight;
            else
                navigationBarHeight = 0;
        }
        return navigationBarHeight;
    }

    /**
     * Divides by the display density: 300 px at a density of 2.0 gives 150 dp.
     */
    private float pxToDp(final float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * Changes the margins only when the view's layout params support them; any other view is left
     * unchanged.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

}
