package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the main screen, passing on the extras it was started with (the
 * after-call "play now" extras go to CallRecorder's instant player).
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startHomeActivity(this, getIntent().getExtras());
        // Finishing right away leaves no launcher screen on the back stack.
        finish();
    }

    public static void startHomeActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, CallRecorder.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A CallRecorder already in the task is reused and the screens above it are closed, rather
        // than a second one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
