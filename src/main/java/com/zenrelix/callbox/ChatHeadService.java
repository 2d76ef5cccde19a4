/*
 * Shows a floating record button drawn over other apps, which starts or stops recording through
 * the MyPhoneListener returned by CallBroadcastReceiver.createMyPhoneListener. onCreate inflates
 * the layout and sets the button icon from the listener's rec_started flag. It then places the
 * view at the position saved in MainAppData and adds it to the WindowManager. Dragging moves the
 * view, and the new position is saved when the finger lifts. onDestroy removes the view, and
 * onBind returns null, so the service runs only when started.
 */
package com.zenrelix.callbox;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;

public class ChatHeadService extends Service {
    /**
     * Root of the overlay: it receives the drag gestures and is the view added to and removed from
     * the window manager.
     */
    RelativeLayout llBack;

    private WindowManager windowManager;
    private ImageButton widgetButton;
    /**
     * Last position reached by a drag; it is saved on ACTION_UP and then reset, so 0,0 means there
     * is no unsaved move.
     */
    private int lastX = 0;
    private int lastY = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            llBack = (RelativeLayout) View.inflate(ChatHeadService.this, R.layout.rec_widget, null);
            widgetButton = (ImageButton) llBack.findViewById(R.id.widgetbutton);
            widgetButton.setOnClickListener(mButtonClicked);
            MyPhoneListener listener = CallBroadcastReceiver.createMyPhoneListener(this);
            // The icon shows stop while a recording runs and the record icon otherwise, matching
            // what a click will do next.
            if (listener.rec_started) {
                widgetButton.setImageResource(R.drawable.stop);
            } else {
                widgetButton.setImageResource(R.drawable.rec_button);
            }

            // From API 26, apps place overlays with TYPE_APPLICATION_OVERLAY, and older versions
            // use TYPE_TOAST. FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            int widgetX = MainAppData.getInstance().getWidgetX();
            int widgetY = MainAppData.getInstance().getWidgetY();
            // A saved X of 0 counts as no saved position, so the widget falls back to 200,400 even
            // if a Y was saved; a widget dragged to x = 0 reappears at the default next time.
            if (widgetX != 0) {
                params.gravity = Gravity.NO_GRAVITY;
                params.x = widgetX;
                params.y = widgetY;
            } else {
                params.gravity = Gravity.NO_GRAVITY;
                params.x = 200;
                params.y = 400;
            }

            llBack.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Records where the view and the finger started; returning true keeps the
                        // following MOVE and UP events coming to this listener.
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Saves the position only if the widget moved since the last save.
                            if(lastX != 0 || lastY != 0) {
                                MainAppData.getInstance().setWidgetX(lastX);
                                MainAppData.getInstance().setWidgetY(lastY);
                                lastX = 0;
                                lastY = 0;
                            }

                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The new position is the start position plus the finger's travel in
                            // raw screen pixels; for example, start x 200 with a touch at 500 that
                            // moves to 560 gives x 260.
                            params.x = initialX
                                    + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY
                                    + (int) (event.getRawY() - initialTouchY);
                            // updateViewLayout can throw if the view is no longer attached; the
                            // error is printed and the drag continues.
                            try {
                                windowManager.updateViewLayout(llBack, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            lastX = params.x;
                            lastY = params.y;
                            return true;
                    }
                    return false;
                }
            });

            windowManager.addView(llBack, params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeView may throw, for example when onCreate failed before addView; the exception is
        // ignored.
        if (llBack != null)
            try {
                windowManager.removeView(llBack);
            } catch (Exception e) {
            }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    View.OnClickListener mButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int dv_id = v.getId();
            try {
                MyPhoneListener listener =  CallBroadcastReceiver.createMyPhoneListener(ChatHeadService.this);
                // Stops a running recording, otherwise starts one; the icon is switched before the
                // listener is called.
                if (listener.rec_started == true) {
                    widgetButton.setImageResource(R.drawable.rec_button);
                    CallBroadcastReceiver.createMyPhoneListener(ChatHeadService.this).stopRecording();
                } else {
                    widgetButton.setImageResource(R.drawable.stop);
                    CallBroadcastReceiver.createMyPhoneListener(ChatHeadService.this).startRecording();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
