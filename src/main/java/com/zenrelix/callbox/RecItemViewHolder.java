package com.zenrelix.callbox;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one recordings-list row (or of a day header: only dayHeadeTitle).
 */
public class RecItemViewHolder {
    int position;
    RelativeLayout callRowHolder;
    RelativeLayout joke_row_back;
    RelativeLayout checkHolder;
    TextView dayHeadeTitle;
    TextView call_date;
    TextView call_duration;
    TextView phone_number;
    TextView user_name;
    TextView firstLetter;
    TextView secondLetter;
    ImageView AvatarImage;
    ImageView call_type;
    ImageView cloud;
    ImageView noteImageView;
    ImageView playSpeaker;
    FrameLayout delimiter;
    ImageButton dotsButton;
}
