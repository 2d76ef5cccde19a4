/*
 * Stand-in for the rating dialog library com.codemybrainsout.ratingdialog (not served by any Maven
 * repository). A dialog with icon, title and a five-star bar: a rating at or above the threshold
 * opens the store link, a lower one opens the feedback form, whose text goes to the form listener.
 * The rating listener hears every rating. The title carries the app's id my_title, the name the
 * app's layout gives it. Only the members the app calls.
 */
package com.codemybrainsout.ratingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingDialog extends AppCompatDialog {

    private final Builder builder;
    private RatingBar ratingBar;
    private LinearLayout ratingPart;
    private LinearLayout formPart;
    private EditText feedback;

    private RatingDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        build(context);
    }

    public RatingBar getRatingBarView() {
        return ratingBar;
    }

    private void build(Context c) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        ratingPart = new LinearLayout(c);
        ratingPart.setOrientation(LinearLayout.VERTICAL);
        if (builder.icon != null) {
            ImageView icon = new ImageView(c);
            icon.setImageDrawable(builder.icon);
            ratingPart.addView(icon);
        }
        TextView title = new TextView(c);
        title.setId(com.zenrelix.callbox.R.id.my_title);
        title.setText(builder.title);
        ratingPart.addView(title);
        ratingBar = new RatingBar(c);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        if (builder.ratingBarColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(c, builder.ratingBarColor)));
        }
        if (builder.ratingBarBackgroundColor != 0) {
            ratingBar.setProgressBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(c, builder.ratingBarBackgroundColor)));
        }
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ratingPart.addView(ratingBar);
        Button positive = new Button(c);
        positive.setText(builder.positiveText);
        if (builder.positiveTextColor != 0) {
            positive.setTextColor(ContextCompat.getColor(c, builder.positiveTextColor));
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ratingPart.addView(positive);
        root.addView(ratingPart);

        formPart = new LinearLayout(c);
        formPart.setOrientation(LinearLayout.VERTICAL);
        formPart.setVisibility(View.GONE);
        feedback = new EditText(c);
        if (builder.feedbackTextColor != 0) {
            feedback.setTextColor(ContextCompat.getColor(c, builder.feedbackTextColor));
        }
        formPart.addView(feedback);
        Button submit = new Button(c);
        submit.setText(android.R.string.ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = feedback.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    feedback.setError("");
                    return;
                }
                if (builder.formListener != null) {
                    builder.formListener.onFormSubmitted(text);
                }
                dismiss();
            }
        });
        formPart.addView(submit);
        Button cancel = new Button(c);
        cancel.setText(builder.formCancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        formPart.addView(cancel);
        root.addView(formPart);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                boolean cleared = rating >= builder.threshold;
                if (cleared) {
                    openPlaystore();
                    dismiss();
                } else {
                    ratingPart.setVisibility(View.GONE);
                    formPart.setVisibility(View.VISIBLE);
                }
                if (builder.ratingListener != null) {
                    builder.ratingListener.onRatingSelected(rating, cleared);
                }
            }
        });
        setContentView(root);
    }

    private void openPlaystore() {
        if (builder.playstoreUrl == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        private final Context context;
        private Drawable icon;
        private float threshold = 4;
        private String title;
        private String positiveText;
        private int positiveTextColor;
        private String formCancelText;
        private int feedbackTextColor;
        private int ratingBarColor;
        private int ratingBarBackgroundColor;
        private String playstoreUrl;
        private RatingDialogListener ratingListener;
        private RatingDialogFormListener formListener;

        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            this.positiveTextColor = colorRes;
            return this;
        }

        public Builder formCancelText(String text) {
            this.formCancelText = text;
            return this;
        }

        public Builder feedbackTextColor(int colorRes) {
            this.feedbackTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            this.ratingBarColor = colorRes;
            return this;
        }

        public Builder ratingBarBackgroundColor(int colorRes) {
            this.ratingBarBackgroundColor = colorRes;
            return this;
        }

        public Builder playstoreUrl(String url) {
            this.playstoreUrl = url;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.formListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(context, this);
        }
    }
}
