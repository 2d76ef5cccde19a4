package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: start command). Resolves the manifest's MAIN/LAUNCHER activity as
 * Android would, starts it and each activity it starts in turn, prints each screen's view tree and saves a PNG
 * of the last one to target/start.png. It answers the first start as a user would: the runtime permissions are
 * granted, and the terms screen gets both boxes ticked and Continue pressed, its result going back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Stops here rather than going on with an intent that has no component.
        if (launcher == null) throw new IllegalStateException("the manifest declares no launcher activity");
        // An activity-alias launcher runs its target activity, as on a device.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.targetActivity != null
                ? launcher.activityInfo.targetActivity : launcher.activityInfo.name);
        Activity activity = null;
        // Follows each activity the previous one started, at most 5 in all. The chain ends when
        // nothing was started or the started intent names no component.
        for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
            System.out.println("== started " + intent.getComponent().getClassName());
            // Kept so that the terms screen's result can be delivered back to the activity that
            // opened it.
            Activity caller = activity;
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            print(activity.getWindow().getDecorView(), "");
            if (activity instanceof TermsActivity) {
                // Both boxes are ticked before Continue is pressed.
                activity.findViewById(R.id.tos_checkbox).performClick();
                activity.findViewById(R.id.legal_checkbox).performClick();
                activity.findViewById(R.id.continue_btn).performClick();
                System.out.println("== terms accepted, back to " + caller.getClass().getName());
                // Robolectric matches the result to the request through the intent that started
                // the terms screen.
                shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), null);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // The walk goes on from the caller, whose next started activity is read below.
                activity = caller;
                print(activity.getWindow().getDecorView(), "");
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // There is no real display, so the tree is measured and laid out at an exact 1080 × 1920
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 uses 4 bytes per pixel: 1080 × 1920 × 4 = 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png);
    }

    private static void print(View v, String indent) {
        // Views without an id (NO_ID is −1) are printed with no name.
        String id = v.getId() > 0 ? " id=" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        // Both INVISIBLE and GONE views are marked as hidden.
        System.out.println(indent + v.getClass().getSimpleName() + id + text + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            // Each level of children is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
