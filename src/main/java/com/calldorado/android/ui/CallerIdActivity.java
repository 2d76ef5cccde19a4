package com.calldorado.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.ui.CardList.BannerCardViewSimple;
import com.calldorado.android.ui.CardList.CardListItem;
import com.calldorado.android.ui.CardList.CardRecyclerAdapter;
import com.calldorado.android.ui.CardViews.CardCallLog;
import com.calldorado.android.ui.CardViews.CardCallerInfo;
import com.calldorado.android.ui.CardViews.CardNews;
import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.calldorado.data.Item;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.Search;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The after-call screen (started by PhoneStateHandler.launchAfterCall with the call's bundle) and
 * the result screen of a manual search (bundle key manualSearch). It shows a list of cards: the
 * caller (360), the call log with the number (410), the host app's custom view (480), a rating of
 * the caller (450), news (490), re-engagements (330) and ad banners (500) when an ad has fill.
 */
public class CallerIdActivity extends Activity implements CardListItem.CardListItemListener {

    private static final String TAG = "CallerIdActivity";

    private final ArrayList<CardListItem> cards = new ArrayList<>();
    private CardRecyclerAdapter adapter;
    private CalldoradoCustomView customView;
    private String phone;
    private String name;
    private boolean isInContacts;
    /** The user's star rating per search item; 0 means not rated. */
    private int[] ratings = new int[1];

    /**
     * Registered at the end of onCreate, after the adapter exists, and unregistered first in
     * onDestroy. Ads arriving outside that window never add a card.
     */
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdBufferItem ad = (AdBufferItem) intent.getSerializableExtra("AD_BROADCAST_EXTRA");
            DebugLog.d(TAG, "Ad received, fill = " + (ad != null && ad.hasFill()));
            if (ad != null && ad.hasFill()) {
                // The banner card holds the ad network's view; an ad without fill gets no card.
                CardListItem card = new CardListItem(null, null, 500);
                card.setContentView(new BannerCardViewSimple(CallerIdActivity.this));
                cards.add(card);
                // The banner is appended, so it is inserted at the last index and always sits
                // below the cards built in onCreate.
                adapter.notifyItemInserted(cards.size() - 1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras, an empty bundle stands in, so every lookup below returns its default
        // instead of throwing.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        DebugLog.d(TAG, "onCreate from " + bundle.getString("from"));
        boolean manualSearch = bundle.getBoolean("manualSearch", false);

        Search search = null;
        try {
            // A missing search parses "{}". A failed parse leaves search null, and the screen is
            // still built from the phone and contact alone.
            search = Search.fromJson(new JSONObject(bundle.getString("search", "{}")));
        } catch (Exception e) {
            DebugLog.w(TAG, "No search in the bundle: " + e.getMessage());
        }
        Item item = search != null ? Search.getFirstItem(search) : null;
        phone = bundle.getString("phone");
        // Without a phone in the bundle, the number falls back to the first phone of the first
        // search item.
        if (TextUtils.isEmpty(phone) && item != null && item.getPhones() != null && !item.getPhones().isEmpty()) {
            phone = item.getPhones().get(0).getNumber();
        }
        Contact contact = TextUtils.isEmpty(phone) ? null : ContactApi.getApi().getContactByPhone(this, phone);
        // An explicit isInContacts extra wins. Otherwise it is true exactly when the contact
        // lookup found the number.
        isInContacts = bundle.getBoolean("isInContacts", contact != null);
        // The device contact's name takes precedence over the name the search returned.
        name = contact != null ? contact.getName() : (item != null ? item.getName() : null);
        // With one item or none, ratings keeps its single slot. With more, there is one slot per
        // item, all starting at 0 (not rated).
        if (search != null && search.getItems() != null && search.getItems().size() > 1) {
            ratings = new int[search.getItems().size()];
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setBackgroundColor(Color.parseColor("#f2f3f4"));
        adapter = new CardRecyclerAdapter(this, cards);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        // Add order is display order: caller, call log, custom view, rating, then re-engagements.
        // News and ads are appended later as they arrive.
        addCallerCard(bundle, item, search, manualSearch);
        if (!manualSearch) {
            addCallLogCard();
            addCustomViewCard();
        }
        addRatingCard();
        addReEngagementCards();
        // All cards above are added synchronously, so one full refresh covers them.
        adapter.notifyDataSetChanged();

        String feedUrl = CalldoradoApplication.getInstance(this).getClientConfig().getNewsFeedUrl();
        if (!TextUtils.isEmpty(feedUrl)) {
            // CardNews reports back through addNewsCardFromDB once its item is loaded.
            new CardNews(this, feedUrl, Uri.parse(feedUrl).getHost(), manualSearch).init();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("AD_BROADCAST_ACTION"));
    }

    private void addCallerCard(Bundle bundle, Item item, Search search, boolean manualSearch) {
        String callType;
        // The default 2 means an answered call, shown as incoming or outgoing. 3 is missed and 4
        // is no answer.
        int screenType = bundle.getInt("screen_type", 2);
        if (manualSearch) {
            callType = "Search";
        } else if (screenType == 3) {
            callType = "Missed call";
        } else if (screenType == 4) {
            callType = "No answer";
        } else {
            callType = bundle.getBoolean("outgoing", false) ? "Outgoing call" : "Incoming call";
        }
        // Duration is read only for a completed call. Otherwise it is shown as 0.
        long duration = bundle.getBoolean("completedCall", false)
                ? CalldoradoApplication.getInstance(this).getPhoneStateStore().getCallLength() : 0;
        boolean isSpam = item != null && item.isSpam();

        ViewGroup layout = (ViewGroup) View.inflate(this, R.layout.cdo_card_caller_info, null);
        new CardCallerInfo(layout, this, callType, name, phone, bundle.getBoolean("isBusiness", false), duration,
                manualSearch, isSpam, manualSearch, search, isInContacts, new CardCallerInfo.AcContentViewListener() {
            @Override
            public void onPhoneClick() {
                callNumber(phone);
            }

            @Override
            public void onContactClick() {
                saveContact();
            }
        });
        layout.findViewById(R.id.ll_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContact();
            }
        });
        CardListItem card = new CardListItem(name, null, 360);
        card.setContentView(layout);
        cards.add(card);
    }

    private void addCallLogCard() {
        CardCallLog callLog = new CardCallLog(this, phone, name, new CardCallLog.AcContentViewListener() {
            @Override
            public void onCallLogClick(String number) {
                callNumber(number);
            }
        });
        // The card is added only when CardCallLog has entries to show.
        if (callLog.getCreateLog()) {
            CardListItem card = new CardListItem(null, null, 410);
            card.setContentView(callLog);
            cards.add(card);
        }
    }

    /** The host app's view set through Calldorado.setAftercallCustomView. */
    private void addCustomViewCard() {
        customView = Calldorado.getAftercallCustomView();
        if (customView == null) {
            return;
        }
        customView.setCalldoradoContext(this);
        View view = customView.getRootView();
        // The same custom view object can come back on every screen. A view still attached to an
        // old parent would make addView throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        CardListItem card = new CardListItem(null, null, 480);
        card.setContentView(view);
        cards.add(card);
    }

    private void addRatingCard() {
        // Reviews are stored per phone number, so there is nothing to rate without one.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        CardListItem card = new CardListItem("Rate this caller", "How was the call with " + (TextUtils.isEmpty(name) ? phone : name) + "?", 450);
        card.applyTypeIcon(this);
        card.setListener(this, CardListItem.ItemKind.ONE);
        cards.add(card);
    }

    /** The server's re-engagement messages that are running now. */
    private void addReEngagementCards() {
        long now = System.currentTimeMillis();
        for (final ReEngagement reEngagement : EventDao.getInstance(this).getReEngagements()) {
            // A start date of 0 means the message always runs. Otherwise it runs only from start
            // to end, both inclusive.
            if (reEngagement.getStartDate() != 0 && (now < reEngagement.getStartDate() || now > reEngagement.getEndDate())) {
                continue;
            }
            CardListItem card = new CardListItem(reEngagement.getName(), reEngagement.getMessage(), 330);
            card.setReengagementIcon(this, 0);
            card.setListener(new CardListItem.CardListItemListener() {
                @Override
                public void onItemClick(CardListItem clickedItem) {
                    // A re-engagement without a URL shows its card but does nothing on tap.
                    if (!TextUtils.isEmpty(reEngagement.getUrl())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reEngagement.getUrl())));
                    }
                }

                @Override
                public void onActionClick(CardListItem item) {
                }
            }, CardListItem.ItemKind.ONE);
            cards.add(card);
        }
    }

    /** Called by CardNews once its news item is loaded. */
    public void addNewsCardFromDB(CardNews cardNews) {
        CardListItem card = new CardListItem(null, null, 490);
        card.setContentView(cardNews);
        cards.add(card);
        // Appended after the cards from onCreate, so it is inserted at the last index.
        adapter.notifyItemInserted(cards.size() - 1);
    }

    /** The star rating (1 to 5) the user gave the search item at index, 0 when not rated. */
    public int getRating(int index) {
        // An index past the array, e.g. 3 with a single slot, reads as not rated instead of
        // throwing.
        return index < ratings.length ? ratings[index] : 0;
    }

    /** The rating card asks for stars and sends them to the server as a review. */
    @Override
    public void onItemClick(CardListItem clickedItem) {
        // Only the rating card (450) opens the dialog; other cards routed here are ignored.
        if (clickedItem.getType() != 450) {
            return;
        }
        final RatingBar ratingBar = new RatingBar(this);
        ratingBar.setNumStars(5);
        // Whole stars only, so the int cast on OK loses nothing.
        ratingBar.setStepSize(1);
        ratingBar.setRating(getRating(0));
        new AlertDialog.Builder(this)
                .setTitle(clickedItem.getTitle())
                .setView(ratingBar)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first item's slot is written, and that value is what setReview
                        // stores for the number.
                        ratings[0] = (int) ratingBar.getRating();
                        CalldoradoApplication.getInstance(CallerIdActivity.this).getClientConfig().setReview(phone, ratings[0]);
                        Intent intent = new Intent("com.calldorado.android.intent.SEND_RATING_REQ");
                        // Setting the package keeps the broadcast inside this app.
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onActionClick(CardListItem item) {
        onItemClick(item);
    }

    private void callNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // ACTION_DIAL only fills in the dialer and places no call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }

    private void saveContact() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (customView != null) {
            customView.executeOnStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customView != null) {
            customView.executeOnResume();
        }
    }

    @Override
    protected void onPause() {
        // The host's view hears of pause and stop before the activity does, mirroring start and
        // resume where it hears after.
        if (customView != null) {
            customView.executeOnPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (customView != null) {
            customView.executeOnStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        if (customView != null) {
            customView.executeOnDestroy();
        }
        super.onDestroy();
    }
}
