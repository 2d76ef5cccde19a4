/*
 * Builds a stats debug page in code as a scrollable column of two buttons and several text fields.
 * "Get all stats" reads every event from StatsDatabase, lists names with counts and shows the sum
 * of the listed counts. "Send Stats" asks StatsDatabase for the batch that would fit within 80% of
 * available memory and the configured row limit, shows that batch's serialized size and the memory
 * figure, and then enqueues StatsCommunicationService. The text fields are created in createView
 * and written by the click handlers, so those handlers depend on createView having run first.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.analytics.StatsCommunicationService;
import com.calldorado.analytics.StatsDatabase;
import com.calldorado.analytics.StatsList;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.android.ui.debugDialogItems.EventModel;

import java.util.List;

public class StatsDebugFragment extends BaseDebugFragment {
    static final String TAG = "OGL";
    Context context;
    TextView memorySizeView;
    TextView statsSendSizeView;
    private TextView eventsView;
    private TextView localStatsView;

    @Override
    protected final int getLayoutResId() {
        // Returns -1 because the page is built in code in createView rather than inflated from a
        // layout.
        return -1;
    }

    @Override
    protected final View createView(final View view) {
        context = getContext();

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        Button button = new Button(context);
        button.setText("Get all stats");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                showAllEvents();
            }
        });

        linearLayout.addView(button);

        Button button1 = new Button(context);
        button1.setText("Send Stats");
        button1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public final void onClick(final View button1) {
                DebugLog.d(TAG, "send stats pressed");
                StatsDatabase statsDatabase = StatsDatabase.getInstance(context);

                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // The row limit comes from ClientConfig and caps how many rows getStatsToSend
                // returns.
                int rowLimit = CalldoradoApplication.getInstance(context).getClientConfig().getStatsRowLimit();
                double availableMemory = memoryInfo.availMem;

                // Limit the batch to 80% of the currently available memory
                StatsList statsList = statsDatabase.getStatsToSend(Math.round(availableMemory * 0.8), rowLimit);
                // The size is the byte length of the serialized batch in the platform's default
                // charset.
                statsSendSizeView.setText("Stats send size: " + statsList.serialize().getBytes().length + " bytes");
                memorySizeView.setText("Available memory size: " + memoryInfo.availMem + " bytes");
                DebugLog.d(TAG, "RowLimit = " + String.valueOf(rowLimit));
                DebugLog.d(TAG, "Stats send = " + statsList.size());

                // The toast reports the size of the batch measured here.
                Toast.makeText(context, "Send-stat job enqueued for " + statsList.size() + " stats", Toast.LENGTH_SHORT).show();

                // Enqueue receives only the context, not the list measured above, which is used
                // for display and logging alone.
                StatsCommunicationService.enqueue(context);

            }

        });

        linearLayout.addView(button1);

        statsSendSizeView = new TextView(context);
        statsSendSizeView.setText("Stats send size:");
        statsSendSizeView.setTextColor(Color.BLACK);

        linearLayout.addView(statsSendSizeView);

        memorySizeView = new TextView(context);
        memorySizeView.setTextColor(Color.BLACK);
        memorySizeView.setText("Available memory size:");

        linearLayout.addView(memorySizeView);

        localStatsView = new TextView(context);
        localStatsView.setTextColor(Color.BLACK);
        localStatsView.setText("Current local stats:");

        linearLayout.addView(localStatsView);

        linearLayout.addView(createDivider());

        eventsView = new TextView(context);
        eventsView.setText("All events listed: \n");
        eventsView.setTextColor(Color.BLACK);

        linearLayout.addView(eventsView);

        // The column is wrapped in the container from AdvertisingIdTask.createScrollView, and that
        // container is returned as the page view.
        ViewGroup scrollContainer = AdvertisingIdTask.createScrollView(context);

        scrollContainer.addView(linearLayout);

        return scrollContainer;
    }

    @Override
    public final String getPageName() {
        return "Stats";
    }

    @Override
    public final void onLayoutReady() {
    }

    public static StatsDebugFragment newInstance() {
        Bundle args = new Bundle();
        // Stores "Stats" under PAGE_NAME_KEY, matching getPageName.
        args.putString("PAGE_NAME_KEY", "Stats");

        StatsDebugFragment fragment = new StatsDebugFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final void showAllEvents() {

        int countStats = 0;
        int count = 0;
        // Resets the header on each call, so an empty database leaves the header in place and the
        // total at 0.
        eventsView.setText("All events listed: \n");
        eventsView.setTextColor(Color.BLACK);

        List<EventModel> eventModelList = StatsDatabase.getInstance(context).getAllEvents();

        if (!eventModelList.isEmpty()) {
            // With at least one event, the header is dropped and only event lines remain.
            eventsView.setText("");

            // Lists at most 99 events
            for (EventModel eventModel : eventModelList) {
                count++;
                if (count < 100) {
                    eventsView.append("\n " + eventModel.getName() + " " + eventModel.getCount());
                    // Only the listed events add to the total. Each count is stored as a String,
                    // so a non-numeric value makes parseInt throw NumberFormatException.
                    countStats = countStats + Integer.parseInt(eventModel.getCount());
                } else {
                    break;
                }
            }
        }

        // For example, three events with counts 2, 5 and 1 show a total of 8.
        localStatsView.setText("Current local stats: " + String.valueOf(countStats));

    }
}
