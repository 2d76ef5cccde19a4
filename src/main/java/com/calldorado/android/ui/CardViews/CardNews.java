/*
 * Builds a news card view and fills it with one news item, either fetched from the feed URL or
 * taken from the cached news table. init inflates the layout, then decides from the time stored in
 * ClientConfig. No time means fetch, and a time more than three hours old means clear the cache
 * and fetch. Otherwise init shows the next cached item using a rotating index also kept in
 * ClientConfig. Fetching runs in NewsFeedTask, which shows the first item and caches the list and
 * time only while the app is in the foreground. Both paths hand the card to the context cast as
 * CallerIdActivity, so the context must be one.
 */
package com.calldorado.android.ui.CardViews;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.search_dialog.SearchBadge;
import com.calldorado.android.ui.CallerIdActivity;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class CardNews extends LinearLayout {
    private static final String TAG = CardNews.class.getSimpleName();

    private Context context;
    private FrameLayout imageContainer;
    private String feedURL;
    private View container;
    /**
     * Byte table read by decodeString; it is filled in the static initializer before any static
     * method can use it.
     */
    private static byte[] scrambledBytes;
    static {
        initScrambledBytes();
    }

    private TextView txtTitle;
    private TextView txtBody;
    private TextView txtDate;
    private String source;
    private TextView txtSource;
    /**
     * Chooses which click event name the click listener reports.
     */
    private boolean manualSearch;
    /**
     * Target opened on click; while it is null, a click only reports the event.
     */
    private String link;
    private String body;
    private String title;
    /**
     * Set in init before any NewsFeedTask starts and read again in onPostExecute.
     */
    ClientConfig cfg;

    /**
     * Filled by init from the database or by the background task from the feed; holds the items
     * the card rotates through.
     */
    private List<NewsItem> mFeedModelList;

    public CardNews(Context context, String feedURL, String source, boolean manualSearch) {
        super(context);
        this.context = context;
        this.feedURL = feedURL;
        this.source = source;
        this.manualSearch = manualSearch;

    }

    /**
     * Must run once after construction: the view fields, the click listener and the task all
     * depend on what it sets up.
     */
    public void init() {
        DebugLog.log(TAG, "Init news");
        container = inflate(context, R.layout.cdo_news_layout, null);

        imageContainer = (FrameLayout) container.findViewById(R.id.image_container);
        txtTitle = (TextView) container.findViewById(R.id.header_view);
        txtBody = (TextView) container.findViewById(R.id.body);
        txtDate = (TextView) container.findViewById(R.id.dateTv);
        txtSource = (TextView) container.findViewById(R.id.source);
        txtSource.setText(source);
        txtBody.setMaxLines(3);
        txtBody.setEllipsize(TextUtils.TruncateAt.END);

        setCallLogImage();
        setCardClickListener();
        addView(container);

        cfg = CalldoradoApplication.getInstance(context).getConfig();
        DebugLog.log(TAG, "getTimeStamp = " + cfg.getTimeStamp());
        // A stored time of zero means nothing is cached yet or a refresh reset it.
        if (cfg.getTimeStamp() == 0) {

            DebugLog.log(TAG, "what what in the butt");
            new NewsFeedTask().execute();

        } else if (!checkTimeDifference(cfg.getTimeStamp(), Calendar.getInstance().getTimeInMillis())) {

            DebugLog.log(TAG, "Refresh news");

            NewsDbHelper db = NewsDbHelper.getInstance(context);
            // Zeroing the time first means a fetch that fails, or finishes while the app is in the
            // background, leaves the next init fetching again instead of reading the emptied
            // table.
            cfg.setTimeStamp(0);
            SQLiteDatabase dbn = db.getWritableDatabase();
            dbn.execSQL("delete from " + "tbl_news");
            dbn.close();

            new NewsFeedTask().execute();

        } else {
            mFeedModelList = NewsDbHelper.getInstance(context).loadNews();
            int newsIndex = cfg.getNewsIndex();
            // The rotation wraps after index 19. A stored 20 shows item 0 and leaves 1 stored; a
            // stored 5 shows item 5 and stores 6.
            if (newsIndex == 20) {
                newsIndex = 0;
                cfg.setNewsIndex(1);
            }
            // With fewer cached items than the index, for example 8 items and index 12, no card is
            // added and the index is not advanced.
            if (newsIndex >= mFeedModelList.size()) {
                return;
            }
            txtTitle.setText(mFeedModelList.get(newsIndex).title);
            txtBody.setText(mFeedModelList.get(newsIndex).description);
            txtDate.setText(mFeedModelList.get(newsIndex).date);
            link = mFeedModelList.get(newsIndex).link;

            ((CallerIdActivity) context).addNewsCardFromDB(this);
            // Advances the index so the next card shows the following item.
            cfg.setNewsIndex(newsIndex + 1);
        }
    }

    private void setCardClickListener() {
        container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The event is reported on every click, before and whether or not a link is
                // opened.
                if (manualSearch) {
                    StatsReceiver.broadCastAfterCallClickEvent(context, "search_click_news");
                } else {
                    StatsReceiver.broadCastAfterCallClickEvent(context, "aftercall_click_news");

                }
                // Opens the link with whatever handles ACTION_VIEW, then adds a search badge when
                // an Activity can be found behind the context.
                if (link != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    context.startActivity(i);

                    Activity ctx = getActivity(context);
                    if (ctx != null) {
                        SearchBadge.create(ctx);
                    }
                }
            }
        });

    }

    /**
     * Walks the chain of wrapped base contexts until it meets an Activity, and returns null if the
     * chain ends first.
     */
    private Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void setCallLogImage() {

        // Converts 50 dp to pixels and rounds up, so a density of 2.625 gives 131.25 and a
        // 132-pixel square. With no context both sides are 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics())) : 0),
                (context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics())) : 0));
        ImageView img = new ImageView(context);
        img.setImageResource(R.drawable.cdo_ic_news);
        img.setLayoutParams(lp);
        imageContainer.addView(img);
    }

    /**
     * Returns true when the top task's activity belongs to a package other than the value returned
     * by a method called through reflection on the context. Returns false when they match, when
     * there are no tasks, or when a SecurityException occurs.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        try {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the single top task is requested; a SecurityException from this call is turned
            // into false by the outer catch.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                Object invokeResult;
                try {
                    {
                        // The class and method names are produced by decodeString from seeds taken
                        // out of the byte table.
                        byte b = (byte) (scrambledBytes[8] - 1);
                        byte b1 = b;
                        byte b2 = b1;
                        Class<?> loadedClass = Class.forName(CardNews.decodeString(b, b2, b1));
                        byte b3 = (byte) scrambledBytes[38];
                        byte b4 = b3;
                        Method method = loadedClass.getMethod(decodeString(b3, b4, b4));

                        // The method is looked up with no parameters and invoked on the context.
                        invokeResult = method.invoke(context);
                    }

                } catch (Throwable exception) {
                    // Reflection wraps failures of the invoked method, so the cause is thrown when
                    // present. A SecurityException rethrown here is still caught by the outer
                    // catch.
                    Throwable wrapper = exception.getCause();
                    if (wrapper != null) {
                        throw rethrow(wrapper);
                    }

                    throw rethrow(exception);
                }
                if (!topActivity.getPackageName().equals(invokeResult)) {
                    return true;
                }
            }
        } catch (SecurityException ex) {
            DebugLog.log(TAG, "SecurityException due to missing GET_TASK permission");
        }
        return false;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable, checked or not, leaves unchanged;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * True when timeInMillis is at most 180 minutes after l. A stored time four hours old gives
     * 240 minutes and false, which makes init refresh. Integer division makes 180 min 59 s count
     * as 180, and a time before l gives negative minutes, so both are in range.
     */
    private boolean checkTimeDifference(long l, long timeInMillis) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long diff = timeInMillis - l;
        long minutes = diff / (60 * 1000);
        DebugLog.log(TAG, "checkTime min  = " + minutes);
        boolean inRange = minutes <= 3 * 60;
        DebugLog.log(TAG, "inRange = " + inRange);
        return inRange;
    }

    /**
     * Downloads and parses the feed off the main thread, then shows the first item on it.
     */
    private class NewsFeedTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            if (TextUtils.isEmpty(feedURL)) {
                return false;
            }

            if (!feedURL.startsWith("http://") && !feedURL.startsWith("https://"))
                feedURL = "http://" + feedURL;

            DebugLog.log(TAG, "doInBackground");

            NewsFeedParser feedParser = new NewsFeedParser();
            // The list goes to the outer field rather than the task result, and onPostExecute
            // reads it from there.
            mFeedModelList = feedParser.loadFeed(feedURL);
            return true;
        }


        @Override
        protected final void onPostExecute(Object result) {

            try {
                NewsDbHelper db = NewsDbHelper.getInstance(context);
                // A null or empty list leaves the card without text, and the card is not added.
                if (mFeedModelList != null && mFeedModelList.size() > 0) {
                    int newsNumber = mFeedModelList.size();

                    if (newsNumber <= 0) {
                        return;
                    }
                    DebugLog.log(TAG, "news number " + newsNumber);
                    txtBody.setText(mFeedModelList.get(0).description);
                    txtTitle.setText(mFeedModelList.get(0).title);
                    txtDate.setText(mFeedModelList.get(0).date);
                    link = mFeedModelList.get(0).link;
                    body = mFeedModelList.get(0).description;
                    title =mFeedModelList.get(0).title;
                    // The cache, the fetch time and an index of 1 are stored only in the
                    // foreground. Item 0 is already shown, so the next cached card starts at item
                    // 1.
                    if (!isApplicationSentToBackground(context)) {

                        DebugLog.log(TAG, "Adding news card");
                        DebugLog.log(TAG, "time stamp = " + Calendar.getInstance().getTimeInMillis());
                        cfg.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                        cfg.setNewsIndex(1);
                        // saveNews replaces the whole table in one transaction.
                        db.saveNews(mFeedModelList);

                    }
                    ((CallerIdActivity) context).addNewsCardFromDB(CardNews.this);

                }
            } catch (Exception ex) {

            }
        }
    }
    private static int magicSeed = 86;

    private static void initScrambledBytes() {
        scrambledBytes = new byte[]{41, (byte) 190, (byte) 130, (byte) 192, 21, (byte) 254, 22,
                5, 2, 3, (byte) 210, 61, 20, 7, 14, (byte) 249, 17, 14, (byte) 194, 29, 52, 7, 14, (byte) 249,

                27, 4, 6, 23, (byte) 228, 25, 10, 16, (byte) 254, 14, 6, (byte) 241, 27, 20, 0};
    }

    // Builds a string from the scrambled table, each char derived from the previous one
    private static String decodeString(int seedOffset, byte t, byte convert) {
        // Output is t*9+14 bytes long. Reading starts at table index 26-convert*22, and the first
        // byte is 103-seedOffset*6. new String(v, 0) sets each char's high byte to 0.
        int length = t * 9 + 14;
        int key = 26 - convert * 22;
        int seed = 103 - seedOffset * 6;
        byte old[] = scrambledBytes;
       byte[] v = new byte[length];

        int index = 0;
        int t1 = length - 1;
        if (old == null) {
            for (int i = 0, j = key++, diff = seed; ; j++, i++) {
                int old_char = old[j];
                v[i] = (byte) diff;
                if (i == t1)
                    break;
                diff = diff + old_char - 8;
            }

        } else {
                // Reads one table entry per output byte before checking the end, so the table
                // needs at least length entries from the start index.
                while (true) {
                    int old_char = old[key++];
                    v[index] = (byte) seed;
                    if (index++ == t1) {
                        return new String(v, 0);
                    }

                    seed = seed + old_char - 8;
                }
            }

        return new String(v, 0);

    }
}
