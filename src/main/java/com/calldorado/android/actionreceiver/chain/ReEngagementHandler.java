/*
 * Turns a re-engagement intent into a dialog. For a matching action that has extras, it reads a
 * name, url, message, image bytes or image id, and a start and end time from the bundle. It feeds
 * these to ReEngagementDialog's builder and shows the dialog with the application context. Intents
 * with another action, or with no extras, go to the next handler when one is set.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.views.reengagement.ReEngagementDialog;

import java.util.Date;

/**
 * Responsible for the re-engagement feature
 *
 */
public class ReEngagementHandler extends AbstractIntentHandler {

    private static final String logTag = "OGL";

    public ReEngagementHandler(Context context) {
        super(context);
    }

    @Override
    public final void dispatch(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT")) {
            DebugLog.d(logTag, " processing intent ...");
            this.currentIntent = intent;
            DebugLog.d(logTag, "Intent package: " + intent.getPackage());
            // A matching intent without extras is not consumed here and falls through to the next
            // handler, like a non-matching one.
            if (intent.getExtras() != null) {
                Bundle b = intent.getExtras();
                String name = b.getString("name");
                String reengagementUrl = b.getString("url");
                String msg = b.getString("message");
                int imageId = b.getInt("image_id", 0);
                long start = b.getLong("start_date");
                long end = b.getLong("end_date");
                byte[] image = b.getByteArray("image");
                ReEngagementDialog.ReEngagementBuilder reEngagementBuilder = new ReEngagementDialog.ReEngagementBuilder(name);
                // A null url or message becomes an empty string, so the builder always receives
                // both.
                if (reengagementUrl != null) {
                    reEngagementBuilder = reEngagementBuilder.setUrl(reengagementUrl);
                } else {
                    reEngagementBuilder = reEngagementBuilder.setUrl("");
                }
                if (msg != null) {
                    reEngagementBuilder = reEngagementBuilder.setMessage(msg);
                } else {
                    reEngagementBuilder = reEngagementBuilder.setMessage("");
                }
                // Image bytes and an image id can both be applied; an empty array or an id of 0
                // counts as absent.
                if (image != null && image.length > 0) {
                    reEngagementBuilder = reEngagementBuilder.setImage(image);
                }
                if (imageId != 0) {
                    reEngagementBuilder = reEngagementBuilder.setImageId(imageId);
                }
                // getLong returns 0 for a missing key, so the date range is set only when both
                // times are present. Date reads them as epoch milliseconds.
                if (start != 0 && end != 0) {
                    reEngagementBuilder = reEngagementBuilder.setDates(new Date[]{new Date(start), new Date(end)});
                }
                reEngagementBuilder.show(context.getApplicationContext());
                DebugLog.i(logTag, "Comes from " + b.getString("from"));
            } else {
                if (nextHandler != null)
                    nextHandler.dispatch(intent);
            }
        } else {

            if (nextHandler != null)
                nextHandler.dispatch(intent);

        }
    }
}
