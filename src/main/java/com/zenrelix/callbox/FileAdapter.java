/*
 * Feeds a ListView with call recordings for one tab, mixing three kinds of rows: day headers, call
 * rows and native ad rows. Rows are copied from FileListData for the tab index given at
 * construction. dataLoaded, setSearch and stopSearch each clear the adapter and refill it from
 * that source, and on tab 0 addAds inserts placeholder entries that adsLoaded later binds to
 * loaded ads through meMap. getItemViewType maps each entry to one of six view types so getView
 * can recycle views by kind. Row selection lives in the shared MultiSelectList, keyed by the same
 * tab index, and missing contact details come from CallDataManager's cache or a background
 * FileDataFetch.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adincube.sdk.AdChoicesView;
import com.adincube.sdk.AdinCube;
import com.adincube.sdk.NativeAdIconView;
import com.adincube.sdk.NativeAdMediaView;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FileAdapter extends ArrayAdapter<RecFileData> implements IPendingTask {
    Resources r = null;
    boolean searchActive = false;
    LayoutInflater mInflater;
    public int popedPosition = -1;
    /**
     * Duration in milliseconds of the bounce-in played on a row's check mark when it is selected.
     */
    private static int ANIM_DELAY = 400;
    private Context m_ctx;
    private RecListFragment m_parent;
    /**
     * Tab index passed to both FileListData.getInstance and MultiSelectList.getList; only index 0
     * gets ads, and index 1 is refreshed without them.
     */
    int mIndex;
    /**
     * Pixel sizes computed in the constructor from 84dp and 58dp; on a screen with density 2.0
     * they come to 168 and 116.
     */
    int rowSize;
    int headerSize;
    String mSearchString;
    Pattern p;
    private static final String TAG = "FileAdapter";

    private int backColor;
    private Drawable backDrawable;

    private int color_green;
    private int color_red;
    /**
     * Receives the delayed selection animations posted by selectItem.
     */
    private Handler mHandler = new NotificationHandler(this);

    /**
     * Loaded once in the constructor and reused for every call row instead of fetching the
     * drawable on each bind.
     */
    Drawable incomingCall;
    Drawable outgoingCall;
    Drawable emptyCloud;
    Drawable fullCloud;

    private FinishBroadcastReceiver receiver = null;
    /**
     * Guards addAds against inserting a second set of placeholders; dataLoaded resets it after
     * rebuilding the list.
     */
    boolean adsAdded = false;

    /**
     * Distance between consecutive ads in adapter positions, counting the ad itself, so 10 leaves
     * nine other rows between two ads.
     */
    private int adFrequency = 10;

    boolean dataLoaded = false;

    /**
     * Adapter position of the first ad placeholder; with the default 3, three rows come before it.
     */
    public static int adStartFromPosition = 3;

    /**
     * View types returned by getItemViewType; together with the ad types below they span 0 to 5,
     * matching the count of six in getViewTypeCount.
     */
    private int VIEW_TYPE_CALL_ROW = 0;
    private int VIEW_TYPE_HEADER = 1;
    private int VIEW_TYPE_AD_UNKNOWN = 2;

    /**
     * Values written into RecFileData.isAd once a placeholder is bound to an ad; 0 marks a normal
     * row and 1 a placeholder with no ad yet.
     */
    public static final int AD_TYPE_1 = 2;
    public static final int AD_TYPE_2 = 3;
    public static final int AD_TYPE_3 = 4;
    public static final int AD_TYPE_UNKNOWN = 1;

    private int VIEW_TYPE_AD_1 = 3;
    private int VIEW_TYPE_AD_2 = 4;
    private int VIEW_TYPE_AD_3 = 5;
    /**
     * Maps an adapter position to the index of the ad bound there by adsLoaded, and
     * setNativeAdRecycle reads it to pick the ad. The keys are positions at the moment of binding,
     * so they match rows only while the adapter contents stay unchanged; it is cleared whenever
     * ads are placed again.
     */
    ConcurrentHashMap<Integer, Integer> meMap = new ConcurrentHashMap<>();

    public FileAdapter(Context ctx, int index, RecListFragment parent) {
        // Resource id 0 is passed because getView inflates its own layouts rather than using
        // ArrayAdapter's default row view.
        super(ctx, 0);

        try {
            r = ctx.getResources();

            mInflater = LayoutInflater.from(ctx);
            m_ctx = ctx;
            m_parent = parent;

            color_green = m_ctx.getResources().getColor(R.color.list_green);
            color_red = m_ctx.getResources().getColor(R.color.main_red);

            mIndex = index;
            headerSize = (int) dipToPixels(ctx, 58f);
            rowSize = (int) dipToPixels(ctx, 84f);
            incomingCall = r.getDrawable(R.drawable.ic_incoming_call);
            outgoingCall = r.getDrawable(R.drawable.ic_outgoing_call);
            emptyCloud = r.getDrawable(R.drawable.ic_cloud_empty);
            fullCloud = r.getDrawable(R.drawable.ic_cloud);

            dataLoaded = false;
            // Fills the adapter right away from the tab's source list, so it has content as soon
            // as it is constructed.
            dataLoaded();
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    /**
     * Builds the deferred step of a selection: show the row's check frame, bounce it in over
     * ANIM_DELAY ms and paint the selected background. It captures the list entry, so it acts on
     * whatever views that entry holds at the moment it runs.
     */
    private Runnable createRunnable(final ListItemRecFileData lfd){
        Runnable r = new Runnable() {
            public void run() {
                lfd.checkFrameHolder.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.BounceIn)
                        .duration(ANIM_DELAY)
                        .interpolate(new AccelerateInterpolator())
                        .playOn(lfd.checkFrameHolder);
                lfd.viewHolder.setBackgroundColor(CallRecorderApp.getInstance().getResources().getColor(R.color.selected_row_background));
            }
        };
        return r;
    }

    /**
     * Toggles selection for the row at pos. If pos is already selected, unselectItem clears it and
     * false is returned. Otherwise lfd is added to the tab's selection list, and the first entry
     * for pos that has a check frame gets its animation posted 100 ms later. True means an
     * animation was scheduled; false also covers an entry without a check frame, or any exception.
     */
    public boolean selectItem(int pos, ListItemRecFileData lfd) {
        if(unselectItem(pos, lfd)){ // this means we have unselected item
            return false;
        }
        try {
            MultiSelectList.getinstance().getList(mIndex).add(lfd);
            int lenght = MultiSelectList.getinstance().getList(mIndex).size();
            for (int i = 0; i < lenght; i++) {
                ListItemRecFileData listData = MultiSelectList.getinstance().getList(mIndex).get(i);
                if (listData.position == pos && listData.checkFrameHolder != null) {
                    Runnable r = createRunnable(listData);
                    // Only the first matching entry is animated, because the loop ends here.
                    mHandler.postDelayed(r, 100);
                    return true;
                }
            }
        } catch (Exception ex){ex.printStackTrace();}
        return false;
    }

    /**
     * Finds pos in the tab's selection list by linear scan. On a match it hides lfd's check frame,
     * restores the ripple background on lfd's row and removes only that first entry. Returns true
     * only when an entry was removed, which is how selectItem tells a toggle-off apart.
     */
    public boolean unselectItem(int pos, ListItemRecFileData lfd) {
        try {

            int lenght = MultiSelectList.getinstance().getList(mIndex).size();
            for (int i = 0; i < lenght; i++) {
                ListItemRecFileData listData = MultiSelectList.getinstance().getList(mIndex).get(i);
                if (listData.position == pos) {
                    lfd.checkFrameHolder.setVisibility(View.GONE);
                    lfd.viewHolder.setBackgroundDrawable(CallRecorderApp.getInstance().getResources().getDrawable(R.drawable.ripple_list_item));
                    MultiSelectList.getinstance().getList(mIndex).remove(i);
                    return true;
                }
            }
        } catch (Exception ex){ex.printStackTrace();}
        return false;
    }

    /**
     * Clears every selection on this tab, redraws the rows and asks the parent fragment to
     * refresh.
     */
    public void deselectAll() {
        MultiSelectList.getinstance().getList(mIndex).clear();
        notifyDataSetChanged();
        m_parent.refresh();
    }

    /**
     * Linear scan of the tab's selection list, so each call costs time in proportion to the number
     * of selected rows; getView calls it for every call row it binds.
     */
    public boolean isSelected(int pos) {
        int lenght = MultiSelectList.getinstance().getList(mIndex).size();
        for (int i = 0; i < lenght; i++) {
            ListItemRecFileData listData = MultiSelectList.getinstance().getList(mIndex).get(i);
            if (listData.position == pos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the adapter from the tab's source list, which drops any ad placeholders, then
     * applies per-tab rules. Tab 1 only notifies, other non-zero tabs return without notifying,
     * and tab 0 adds ads when the user is not premium and the list-ad setting is 1. The dataLoaded
     * flag is set only on the tab 0 path.
     */
    public void dataLoaded() {
        //empty list
        this.clear();
        // Reset so addAds can insert placeholders again into the freshly rebuilt list.
        adsAdded = false;
        //loop to add

        int lenght = FileListData.getInstance(mIndex).size();
        for(int i=0; i<lenght; i++) {
            this.add(FileListData.getInstance(mIndex).get(i));
        }

        //add ads
        if(mIndex == 1)
        {
            notifyDataSetChanged();
            return ;
        }

        if(mIndex != 0)
        {
            return;
        }

        if (!MainAppData.getInstance().isPremium()) {
            if (MainAppData.getInstance().getUseListAd() == 1) {
                addAds(mIndex);
            }
        }
        notifyDataSetChanged();
        dataLoaded = true;
    }

    /**
     * Inserts ad placeholders (isAd 1) into the adapter only, never into FileListData, then binds
     * them if ads are already loaded. Worked example with adStartFromPosition 3 and adFrequency 10
     * on 20 rows: curNum counts every position visited, inserted ones included, so placeholders
     * land at 3 and 13 with nine call rows between them. The index parameter picks the source list
     * whose size starts the loop.
     */
    public void addAds(int index)
    {

        boolean should_load_ads = InterstitialController.shouldLoadAds(m_ctx);
        if(!should_load_ads)
        {
            return;
        }
        try {

            meMap.clear();
            int lenght = this.getCount();
            // An empty adapter gets no ads and leaves adsAdded false, so a later call can still
            // insert them.
            if (lenght==0) return;
            // meMap was cleared above even when placeholders already exist, so only the adsLoaded
            // call below fills it again.
            if(!adsAdded) {
                adsAdded = true;
                lenght = FileListData.getInstance(index).size();
                int ad_from = adStartFromPosition;
                int curNum = 0;
                for (int i = 0; i < lenght; i++) {

                    int num = curNum - ad_from;


                    if(curNum == ad_from) {
                        RecFileData data = new RecFileData();
                        data.isAd = 1;



                        this.insert(data, i);
                        // The loop bound grows with each insert so the shifted tail is still
                        // visited; the placeholder now sits at i, and the row it displaced is
                        // reached at i+1.
                        lenght += 1;
                    } else if (num > 0) {
                        // num counts positions past the first ad, so a new placeholder goes in
                        // every adFrequency positions.
                        if( num%adFrequency == 0) {
                            RecFileData data = new RecFileData();
                            data.isAd = 1;


                            this.insert(data, i);
                            lenght += 1;
                        }
                    }
                    curNum++;
                }

            }
            // When no ad is loaded yet, the placeholders keep isAd 1 and render as dummy views
            // until adsLoaded runs.
            if(AdincubeNativeListAd.getInstance().isAdLoaded()) {
                adsLoaded();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }

    }

    /**
     * Walks the adapter and gives each ad entry the next ad from the shared list-ad source,
     * turning ad index 0, 1 or 2 into AD_TYPE_1, AD_TYPE_2 or AD_TYPE_3 and recording position to
     * index in meMap. When getNextAd returns null the entry keeps its isAd value and no mapping is
     * stored, so setNativeAdRecycle shows a dummy view at that position.
     */
    public void adsLoaded()
    {
        android.util.Log.d(TAG, "adsLoaded()**********************");
        meMap.clear();

        int lenght = this.getCount();
        for (int i = 0; i < lenght; i++) {
            RecFileData d = this.getItem(i);
            // Any positive isAd counts, so entries that are already bound are bound again, each
            // one taking another ad.
            if(d.isAd > 0) {
                AdincubeNativeAd ad = AdincubeNativeListAd.getInstance().getNextAd();
                if(ad!=null) {

                    if (ad.index == 0) {
                        d.isAd = AD_TYPE_1;
                    } else if (ad.index == 1) {
                        d.isAd = AD_TYPE_2;
                    } else if (ad.index == 2) {
                        d.isAd = AD_TYPE_3;
                    }
                    meMap.put(i, ad.index);
                }
            }
        }


    }
    /**
     * Runs the contact lookup on entries of the tab's source list and marks the entry returned by
     * getAdditionalContactData as loaded; it skips only entries that are both already loaded and
     * headers.
     */
    public void prepareSearchData() {
        int lenght = FileListData.getInstance(mIndex).size();
        for (int i = 0; i < lenght; i++) {

            RecFileData data = FileListData.getInstance(mIndex).get(i);
            if (!(data.contactDataLoaded && data.isheader))
            {
                CallDataManager.getInstance().getAdditionalContactData(data).contactDataLoaded = true;
            }
        }
    }

    /**
     * Scrolls lv to the first call row whose timestamp falls on the same day as day.timestamp,
     * skipping headers and ads. The selection goes to the position just before the match, so that
     * row sits at the top with the match right below it. Any exception, such as a timestamp that
     * does not parse, ends the search without scrolling.
     */
    public void gotoDate(ListView lv, SummarizedCallGraphData day) {

        int lenght = FileListData.getInstance(mIndex).size();
        for(int l=0;l<lenght;l++) {
            try {

                RecFileData data = getItem(l);
                if (!data.isheader && data.isAd == 0) {

                    long from = day.timestamp;
                    long to = Long.parseLong(data.timestamp);

                    if (LoadFilesTaskFragment.isSameDay(from, to)) {
                        lv.setSelection(l - 1);
                        return;
                    }
                }

            }catch (Exception ex)
            {
                ex.printStackTrace();
                return;
            }
        }
    }


    /**
     * Replaces the adapter contents with entries from the full source list whose name, Phone or
     * note contains ss, ignoring case. Pattern.quote makes ss literal, so a query like "+1"
     * matches the plus sign instead of acting as a regex quantifier. The fields are tried in that
     * order, and each entry is added at most once. Ad placeholders exist only in the adapter, so
     * the results hold none.
     */
    public void setSearch(String ss) {
        try {
            mSearchString = ss;
            searchActive = true;
            this.clear();
            int lenght = FileListData.getInstance(mIndex).size();
            for (int i = 0; i < lenght; i++) {
                RecFileData data = FileListData.getInstance(mIndex).get(i);
                if (data.name != null
                        && Pattern.compile(Pattern.quote(ss), Pattern.CASE_INSENSITIVE).matcher(data.name).find()) {
                    this.add(data);
                } else if (data.Phone != null
                        && Pattern.compile(Pattern.quote(ss), Pattern.CASE_INSENSITIVE).matcher(data.Phone).find()) {
                    this.add(data);
                } else if (data.note != null
                        && Pattern.compile(Pattern.quote(ss), Pattern.CASE_INSENSITIVE).matcher(data.note).find()) {
                    this.add(data);
                }
            }
            notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Restores the full source list after a search, and the searchActive check makes repeated
     * calls do nothing. Like setSearch, it does not put ad placeholders back.
     */
    public void stopSearch() {

        //If Search is already stopped do not rerun
        if(!searchActive)return;

        this.clear();
        searchActive = false;
        int lenght = FileListData.getInstance(mIndex).size();
        for(int i=0; i<lenght; i++) {
            this.add(FileListData.getInstance(mIndex).get(i));
        }
        notifyDataSetChanged();
    }



    /**
     * Builds a state-list background: the pressed state uses drawable b, and the default state
     * uses b1_selected tinted with the CTA color from FirebaseHelper.
     */
    private void setSelector(View v){
        StateListDrawable selector = new StateListDrawable();
        GradientDrawable defaultBackground = (GradientDrawable)m_ctx.getResources().getDrawable(R.drawable.b1_selected);
        defaultBackground.setColor(FirebaseHelper.getCtaButtonColor());
        selector.addState(new int[] {android.R.attr.state_pressed}, m_ctx.getResources().getDrawable(R.drawable.b));
        selector.addState(new int[] { }, defaultBackground);

        // View.setBackground exists only from API 16, so on older devices the view keeps its
        // existing background.
        if(Build.VERSION.SDK_INT >= 16){
            v.setBackground(selector);
        }
    }

    /**
     * Shows the divider under position only when a next entry exists and is not a header, so the
     * last row of each day and of the list has none. Errors are logged and reported, and the
     * visibility is left as it was.
     */
    private void setDelimiter(FrameLayout holder, int position) {
        try {
            int lenght = this.getCount();

            int toselect = position + 1;
            if (toselect < lenght) {


                RecFileData data = this.getItem(toselect);

                if (data != null && !data.isheader) {


                    holder.setVisibility(View.VISIBLE);

                } else {

                    holder.setVisibility(View.GONE);
                }

            } else
            {
                holder.setVisibility(View.GONE);
            }
        }catch (Exception ex ){
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns the view for an ad row. An unbound placeholder, a position missing from meMap or an
     * ad that cannot be fetched each get a fresh dummy view with a null tag, so it is never taken
     * for a reusable ad view. A convertView tagged with AdItemViewHolder is reused with only its
     * divider refreshed, since each ad index has its own view type and ListView hands back views
     * of the same type. Otherwise a new list_ad_media view is inflated and filled from the ad.
     */
    private View setNativeAdRecycle(View ret, final int position, int type , ViewGroup parent) {
        if(type == VIEW_TYPE_AD_UNKNOWN) {
            Log.e(TAG, "DUMMY AD VIEW AT POSITION:"+position);
            ret = mInflater.inflate(R.layout.dummy_new, null, false);
            ret.setTag(null);
            return ret;
        } else {
            if(meMap.containsKey(position)) {

                int index = meMap.get(position);


                AdincubeNativeAd brandNewnativeAd = AdincubeNativeListAd.getInstance().getAdAtPosition(index);
                Log.d(TAG, "FOUND ADD AT POSITION:"+position+", index:"+index);
                // The log records the adapter size, the position and the meMap size alongside the
                // non-fatal exception.
                if(brandNewnativeAd==null) {
                    RuntimeException nx = new RuntimeException("setNativeAdRecycle");
                    Crashlytics.log("brandNewnativeAd == null, size:"+getCount()+", position:"+position+"memap size:"+meMap.size());
                    Crashlytics.logException(nx);
                    ret = mInflater.inflate(R.layout.dummy_new, null, false);
                    ret.setTag(null);
                    return ret;
                }
                boolean createNew = true;
                if (ret != null) {
                    Object tag = null;
                    tag = ret.getTag();
                    if (tag != null) {
                        if (tag instanceof AdItemViewHolder) {
                            createNew = false;
                        }
                    }
                }
                if (createNew) {
                    ret = mInflater.inflate(R.layout.list_ad_media, parent, false);
                    AdItemViewHolder holder = new AdItemViewHolder();

                    holder.adHolder = (RelativeLayout) ret.findViewById(R.id.ad_row_holder);
                    holder.adIcon = (NativeAdIconView) ret.findViewById(R.id.ad_icon);
                    holder.adChoicesView = (AdChoicesView) ret.findViewById(R.id.adchoice);
                    holder.myAdCoverMediaView = (NativeAdMediaView) ret.findViewById(R.id.cover);
                    holder.adTitle = (TextView) ret.findViewById(R.id.ad_title);
                    holder.adDelimiter = (FrameLayout) ret.findViewById(R.id.delimiter);
                    holder.adCtaText = (TextView) ret.findViewById(R.id.txt_cta);

                    ret.setTag(holder);
                    android.util.Log.d(TAG, "Creating new AD view----------------------!, Type:" + type);
                    holder.position = position;

                    holder.adCtaText.setText(brandNewnativeAd.nativeAd.getCallToAction());
                    String str = brandNewnativeAd.nativeAd.getTitle();
                    holder.adTitle.setText(str);
                    holder.adIcon.setNativeAd(brandNewnativeAd.nativeAd);



                    holder.adChoicesView.setNativeAd(brandNewnativeAd.nativeAd);
                    holder.myAdCoverMediaView.setNativeAd(brandNewnativeAd.nativeAd);
                    holder.myAdCoverMediaView.setStartsMuted(true);

                    android.util.Log.d("robotNativeAds", "Create Ad"+brandNewnativeAd.nativeAd.getTitle());

                    setDelimiter(holder.adDelimiter, position);

                } else {
                    android.util.Log.d(TAG, "RECYCLING AD view----------------------!, Type:"+type);
                    // reuse the convertView, only the delimiter has to be refreshed
                    int index1 = position;
                    setDelimiter(((AdItemViewHolder) ret.getTag()).adDelimiter, index1);
                    return ret;
                }
                // Ties the row holder view to this native ad; only freshly inflated views reach
                // this step, because recycled ones return early.
                AdinCube.Native.link(ret.findViewById(R.id.ad_row_holder), brandNewnativeAd.nativeAd);
                AdItemViewHolder p = (AdItemViewHolder)ret.getTag();
                p.myAdCoverMediaView.setStartsMuted(true);

                android.util.Log.d("robotNativeAds", "Link"+ret.findViewById(R.id.ad_row_holder));
            } else {
                Log.e(TAG, "NOT FOUND ADD AT POSITION:"+position);
                RuntimeException nx = new RuntimeException("setNativeAdRecycle");
                Crashlytics.log("NOT FOUND ADD AT POSITION, size:"+getCount()+", position:"+position+"memap size:"+meMap.size());
                Crashlytics.logException(nx);
                ret = mInflater.inflate(R.layout.dummy_new, null, false);
                ret.setTag(null);
                return ret;
            }
        }

        return ret;
    }

    /**
     * Six types: call row, header, unbound ad, and one for each ad index from 0 to 2.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Worked mapping: isAd 0 gives a call row or header, 1 gives VIEW_TYPE_AD_UNKNOWN (2), and
     * AD_TYPE_1 to AD_TYPE_3 (2, 3, 4) give view types 3, 4 and 5. The ad checks run before the
     * header check, so an ad entry never counts as a header, and a null item falls back to the
     * call row type.
     */
    @Override
    public int getItemViewType(int position) {
        RecFileData data = this.getItem(position);
        if (data == null)  {

            return VIEW_TYPE_CALL_ROW;
        }
        if(data.isAd==1)return VIEW_TYPE_AD_UNKNOWN;
        if(data.isAd==AD_TYPE_1)return VIEW_TYPE_AD_1;
        if(data.isAd==AD_TYPE_2)return VIEW_TYPE_AD_2;
        if(data.isAd==AD_TYPE_3)return VIEW_TYPE_AD_3;

        if(data.isheader) {

            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_CALL_ROW;
    }

    /**
     * Binds one row. Ads go to setNativeAdRecycle, and headers reuse a view tagged with
     * RecItemViewHolder and set only the title. Call rows reuse or inflate call_row, then fill
     * contact details, date, divider, playing and selection marks, note icon, call direction, sync
     * state and duration.
     */
    @Override
    public View getView(final int position, View ret, ViewGroup parent) {

        RecFileData data = null;

        data = this.getItem(position);
        if(data == null) {
            Crashlytics.log("getView is null, returning dummy");
            // A null item gets a throwaway dummy view instead of a bound row.
            return mInflater.inflate(R.layout.dummy, null, false);
        }
        int mytype = getItemViewType(position);

        if(mytype == VIEW_TYPE_AD_UNKNOWN ||
                mytype == VIEW_TYPE_AD_1 ||
                mytype == VIEW_TYPE_AD_2 ||
                mytype == VIEW_TYPE_AD_3) {

            ret = setNativeAdRecycle(ret, position, mytype, parent);
            if(ret!=null) {
                ret.setClickable(true);
            }
            return ret;
        }

        if (mytype == VIEW_TYPE_HEADER) {
            RecItemViewHolder holder;
            boolean createNew = true;
            if (ret != null) {
                Object tag = null;
                tag = ret.getTag();
                if (tag != null) {
                    if (tag instanceof RecItemViewHolder) {
                        createNew = false;
                    }
                }
            }
            if (createNew) {

                android.util.Log.d(TAG, "Creating new HEADER view!**********************");
                ret = mInflater.inflate(R.layout.call_day_row_header, parent, false);
                holder = new RecItemViewHolder();
                holder.dayHeadeTitle = ((TextView) ret.findViewById(R.id.date));
                ret.setTag(holder);
            } else {
                holder = (RecItemViewHolder) ret.getTag();
            }
            holder.dayHeadeTitle.setText(data.headertitle);

            return ret;
        }

        RecItemViewHolder holder;
        boolean createNew = true;
        if(ret!=null) {
            Object tag =null;
            tag = ret.getTag();
            if(tag !=null)
            {
                if(tag instanceof RecItemViewHolder)
                {
                    createNew = false;
                }
            }
        }
        if ( createNew ) {
            try{
                ret = mInflater.inflate(R.layout.call_row, parent, false);
            }catch (Exception ex)
            {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                // If inflation fails, the convertView, which may be null, is returned as it is
                // after the error is reported.
                return ret;
            }
            android.util.Log.d(TAG, "Creating new view!**********************");
            holder = new RecItemViewHolder();
            holder.callRowHolder = (RelativeLayout)ret.findViewById(R.id.call_row_holder);
            holder.dayHeadeTitle = ((TextView) ret.findViewById(R.id.date));
            holder.AvatarImage = ((ImageView) ret.findViewById(R.id.avatar_image));
            holder.call_date = ((TextView) ret.findViewById(R.id.call_date));
            holder.call_duration = ((TextView) ret.findViewById(R.id.call_duration));
            holder.call_type = ((ImageView) ret.findViewById(R.id.call_type));
            holder.phone_number = ((TextView) ret.findViewById(R.id.phone_number));
            holder.user_name =((TextView) ret.findViewById(R.id.user_name));
            holder.cloud = ((ImageView) ret.findViewById(R.id.cloud));
            holder.noteImageView = ((ImageView) ret.findViewById(R.id.small_note));
            holder.joke_row_back = ((RelativeLayout) ret.findViewById(R.id.joke_row_header));
            holder.checkHolder = ((RelativeLayout)ret.findViewById(R.id.check_holder));
            holder.firstLetter = ((TextView) ret.findViewById(R.id.first_letter));
            holder.secondLetter = ((TextView) ret.findViewById(R.id.second_letter));
            holder.playSpeaker = ((ImageView) ret .findViewById(R.id.play_anim_image));

            holder.delimiter = ((FrameLayout) ret.findViewById(R.id.delimiter));
            holder.dotsButton = ((ImageButton) ret.findViewById(R.id.dots_menu));
            // The dots button carries the holder as its tag, so a click listener on it can reach
            // the row's holder.
            holder.dotsButton.setTag(holder);
            ret.setTag(holder);
        } else {
            holder = (RecItemViewHolder) ret.getTag();
        }

        // Stored on the holder, which FileDataFetch also receives below together with position.
        holder.position = position;

        // Contact details are taken from the entry itself, then from CallDataManager's cache, and
        // failing both a background FileDataFetch is started. On a cache hit the cached object
        // replaces data for the rest of this bind. On a miss this bind shows only the phone
        // number, with blank initials, name and avatar.
        if(!data.contactDataLoaded) {
            RecFileData cachedData = CallDataManager.getInstance().getCacheData(data);
            if(cachedData == null) {
                try {
                    new FileDataFetch(holder, position, data, m_ctx).execute();
                }catch (Exception e )
                {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                cachedData.contactDataLoaded = true;
                data = cachedData;
            }

        }
        if(data.contactDataLoaded){
            fillRowData(data, holder, m_ctx);
        } else {
            holder.firstLetter.setText("");
            holder.secondLetter.setText("");
            holder.user_name.setText("");
            holder.phone_number.setText(data.Phone);
            holder.AvatarImage.setImageDrawable(null);
        }
        holder.dotsButton.setOnClickListener(m_parent.dotsSelect);

        // Relative date with minute resolution; timestamps older than a week switch to an absolute
        // date and time.
        holder.call_date.setText(
                DateUtils.getRelativeDateTimeString(m_ctx, Long.parseLong(data.timestamp), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

        // The divider shows when the next entry is not a header. When the next entry is an ad, it
        // shows if ads are loaded; if they are not, the entry after the ad decides.
        try {
            int lenght = this.getCount();
            int toselect = position + 1;
            if (toselect < lenght) {

                RecFileData nextData = this.getItem(toselect);

                if (nextData !=null && !nextData.isheader) {
                    holder.delimiter.setVisibility(View.VISIBLE);
                } else {
                    holder.delimiter.setVisibility(View.GONE);
                }



                    if(nextData.isAd>0) {
                        if(AdincubeNativeListAd.getInstance().isAdLoaded()) {
                            holder.delimiter.setVisibility(View.VISIBLE);
                        } else {
                            if(toselect + 1 < lenght){
                                nextData = this.getItem(toselect+1);
                                if (nextData !=null && !nextData.isheader) {
                                    holder.delimiter.setVisibility(View.VISIBLE);
                                } else {
                                    holder.delimiter.setVisibility(View.GONE);
                                }
                            }
                        }
                    }


            } else
            {
                holder.delimiter.setVisibility(View.GONE);
            }
        }catch (Exception ex )
        {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }


        if(data.isPlaying) {
            holder.playSpeaker.setVisibility(View.VISIBLE);
        } else {
            holder.playSpeaker.setVisibility(View.GONE);
        }

        // Selection is looked up by position, so the selected look follows the list position
        // rather than the recycled view.
        if (isSelected(position)) {
            holder.joke_row_back.setBackgroundColor(r.getColor(R.color.selected_row_background));
            holder.checkHolder.setVisibility(View.VISIBLE);
        } else {
            holder.joke_row_back.setBackgroundDrawable(r.getDrawable(R.drawable.ripple_list_item));
            holder.checkHolder.setVisibility(View.GONE);

        }

        String note = data.note;
        if(note != null && note.length() > 0)
        {
                if(holder.noteImageView !=null)holder.noteImageView.setVisibility(View.VISIBLE);
        }
        else {
                if(holder.noteImageView != null)holder.noteImageView.setVisibility(View.GONE);
        }

        // Only the exact type "inc" counts as incoming; null or any other value gets the outgoing
        // icon.
        if(data.type != null && data.type.contentEquals("inc")) {
            holder.call_type.setImageDrawable(incomingCall);
        }
        else {
            holder.call_type.setImageDrawable(outgoingCall);
        }

        // Sync state 0 shows an empty cloud, 1 starts the frame animation of the uploading
        // drawable, and 2 shows the filled cloud.
        if (data.sync_status == 0) {
            holder.cloud.setImageDrawable(emptyCloud);
        }
        else if (data.sync_status == 1)  {
            holder.cloud.setImageResource(R.drawable.cloud_uploading_animation);
            AnimationDrawable  anim  = (AnimationDrawable ) holder.cloud.getDrawable();
            anim.start();
        }
        else  if (data.sync_status == 2) {
            holder.cloud.setImageResource(R.drawable.ic_cloud);
        }

        // A missing duration is written back on the entry as "0"; if parsing fails, durationstring
        // keeps its previous value.
        try {
            if(data.duration == null || data.duration.length()==0)
            {
                data.duration="0";
            }
            data.durationstring = getDurationString(Integer.parseInt(data.duration));
        } catch (Exception ex){
            ex.printStackTrace();
        }

        holder.call_duration.setText(data.durationstring);

        return ret;
    }

    /**
     * Formats seconds as mm:ss, or as hh:mm:ss from one hour up. Example: 3725 gives hours 1,
     * minutes 125/60 = 2 and seconds 5, so "01:02:05"; 125 gives "02:05".
     */
    private String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return hours > 0  ? (twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds)): (twoDigitString(minutes) + ":" + twoDigitString(seconds));
    }

    /**
     * Pads one-digit values with a leading zero: 7 gives "07", 0 gives "00" and 42 stays "42";
     * values of 100 or more are returned in full.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Static, so it can fill a holder without an adapter instance. It shows the name with the
     * number below it, or, when there is no name, the number in the name slot with the
     * ignore_contacts text below. Initials come from the first letter of the first two
     * whitespace-separated words.
     */
    public static void fillRowData(RecFileData data, RecItemViewHolder holder, Context m_ctx)
    {

                holder.AvatarImage.setImageDrawable(null); // remove picture from reused view

                // user_id is passed as the image URI, and ImageLoader loads it into the avatar
                // asynchronously.
                ImageLoader.getInstance().displayImage( data.user_id, holder.AvatarImage, CallRecorder.getimageoptions() );

                // The "Welcome" entry gets a fixed display name, which is written back onto the
                // entry.
                if(data.Phone.contentEquals("Welcome")){
                    data.name = "CallBOX";
                }
                if (data.name != null && data.name.length() != 0) {
                    holder.user_name.setText(data.name);
                    holder.phone_number.setText(data.Phone);

                } else {
                    holder.phone_number.setText(m_ctx.getResources().getString(R.string.ignore_contacts));
                    holder.user_name.setText(data.Phone);
                }

                if(data.name != null && data.name.length() != 0) {
                    holder.firstLetter.setText("");
                    holder.secondLetter.setText("");
                    // Example: "Ann Lee Smith" gives A and L. A leading space makes the first word
                    // empty, so " Ann" fills only the second letter slot, with A.
                    String[] arr = data.name.split("\\s+");
                    if(arr != null) {
                        if(arr.length>0) {
                            if (arr[0] != null) {
                                if (arr[0].length() > 0) {
                                    String first = arr[0];
                                    holder.firstLetter.setText(arr[0].substring(0, 1));
                                }
                            }
                            if (arr.length > 1) {
                                if (arr[1] != null)
                                if (arr[1].length() > 0) {
                                    String second = arr[1];
                                    holder.secondLetter.setText(arr[1].substring(0, 1));
                                }
                            }
                        }
                    }
                }else
                {
                    holder.firstLetter.setText("?");
                    holder.secondLetter.setText("");
                }
    }

    @Override
    public void onPendingTaskStatus(int id, int status, int position) {

    }

    /**
     * Converts dp to pixels using the screen density; 58dp at density 2.0 gives 116.0.
     */
    public float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

}
