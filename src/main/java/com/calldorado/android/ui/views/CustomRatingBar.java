package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars drawn from two bitmaps (on and off). The score is 0-5; with half stars off
 * it is rounded to whole stars. Unless the bar is for display only, a tap on a star sets the score.
 */
public class CustomRatingBar extends LinearLayout {

    private static final int STAR_COUNT = 5;

    private Bitmap starOn;
    private Bitmap starOff;
    private int starPadding = 0;
    private boolean onlyForDisplay = false;
    private boolean halfStars = true;
    private float score = 0f;
    private final ImageView[] stars = new ImageView[STAR_COUNT];

    public CustomRatingBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setStarPadding(int padding) {
        starPadding = padding;
    }

    public void setStarOnResource(Bitmap bitmap) {
        starOn = bitmap;
    }

    public void setStarOffResource(Bitmap bitmap) {
        starOff = bitmap;
    }

    public void setOnlyForDisplay(boolean onlyForDisplay) {
        this.onlyForDisplay = onlyForDisplay;
    }

    public void setHalfStars(boolean halfStars) {
        this.halfStars = halfStars;
    }

    /** Builds the five star views from the current bitmaps and flags. */
    public void setupStars() {
        removeAllViews();
        for (int i = 0; i < STAR_COUNT; i++) {
            final int value = i + 1;
            ImageView star = new ImageView(getContext());
            star.setPadding(starPadding, starPadding, starPadding, starPadding);
            if (!onlyForDisplay) {
                star.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setScore(value);
                    }
                });
            }
            stars[i] = star;
            addView(star);
        }
        updateStars();
    }

    public void setScore(float score) {
        this.score = Math.max(0f, Math.min(STAR_COUNT, score));
        updateStars();
    }

    public float getScore() {
        return score;
    }

    private void updateStars() {
        float shown = halfStars ? Math.round(score * 2) / 2f : Math.round(score);
        for (int i = 0; i < STAR_COUNT; i++) {
            if (stars[i] == null) {
                continue;
            }
            // A half star shows the "on" bitmap at half opacity.
            boolean on = i < shown;
            stars[i].setImageBitmap(on ? starOn : starOff);
            stars[i].setAlpha(on && shown - i < 1f ? 0.5f : 1f);
        }
    }
}
