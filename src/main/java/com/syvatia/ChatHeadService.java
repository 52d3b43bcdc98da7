/*
 * Runs a floating overlay "chat head" that sits above other apps and shows or hides as the app's
 * state changes. onCreate inflates the layout hidden, adds it to the WindowManager at top-start
 * with y=100, and attaches a touch listener. Dragging moves the window. A release with less than 5
 * px of travel launches the app, and every release animates the head to the nearer screen edge.
 * The drag, snap and animation code all read and write one shared params object. Local broadcasts
 * carrying an "isBackground" extra toggle visibility, and the static SERVICE_STARTED flag is true
 * from the end of onCreate until onDestroy.
 */
package com.syvatia;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrafen.app.R;

public class ChatHeadService extends Service {

    // Broadcast action for app state changes
    public static final String MAIN_APP_STATE_CHANGE_EVENT = "state.event";
    // Tracking Service Started
    public static boolean SERVICE_STARTED = false;

    public View mChatHeadView;
    private WindowManager mWindowManager;
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before the view exists, but its handler posts to the main
        // looper, so it runs only after onCreate returns and mChatHeadView is set.
        listenBroadcasts();

        // Inflate our chat head view layout. 
        final LayoutParams params;

        mChatHeadView = LayoutInflater.from(this).inflate(R.layout.layout_chat_head, null);
        // The view stays hidden until a broadcast arrives with isBackground set to true.
        mChatHeadView.setVisibility(View.INVISIBLE);

        int windowType;

        // Overlay window type depends on the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlay windows;
            // TYPE_PHONE is used on older versions.
            windowType = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE sends key input to the window underneath, so the overlay does not
        // take keyboard focus.
        params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                windowType,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Initially our chat head is set to be constrained to top-start direction and be present on y=100px level
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        // Get WindowManager
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mChatHeadView, params);

        // Touch interactions such as drag and drop
        ImageView chatHeadImg = mChatHeadView.findViewById(R.id.chat_head_profile_iv);
        chatHeadImg.setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw touch point are saved on ACTION_DOWN, and each move is
            // measured from them, so rounding errors do not build up across events.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Get boundaries
                int chatHeadWidth = mChatHeadView.getWidth();
                // Width is read on every event, so a rotation is picked up on the next touch.
                final int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Handle clicks
                        if (Math.abs(initialTouchX - event.getRawX()) < 5 &&
                                Math.abs(initialTouchY - event.getRawY()) < 5) {
                            // Open app
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                            startActivity(launchIntent);
                        }

                        // Snap chat head to closest side
                        // The head snaps to the side its center is closer to. For example, with a
                        // 1080 px screen and a 120 px view the threshold is 480, so x=500 goes to
                        // 960 and x=400 goes to 0.
                        params.x = params.x >= ((widthPixels / 2) - (chatHeadWidth / 2)) ? widthPixels - chatHeadWidth : 0;

                        // The animation starts where the finger centred the head, not at the old
                        // params.x. For example, a release at raw x 500 with a 120 px view starts
                        // at 440 and runs to the snapped target over 400 ms.
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(event.getRawX() - (chatHeadWidth / 2), params.x);
                        valueAnimator.setDuration(400);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                // Each frame writes the rounded value back into the shared params.
                                // updateViewLayout throws if the view is no longer attached, for
                                // example after onDestroy removes it during an animation, so the
                                // error is caught and logged.
                                params.x = Math.round((float) valueAnimator.getAnimatedValue());
                                try {
                                    mWindowManager.updateViewLayout(mChatHeadView, params);
                                } catch (Exception ex) {
                                    Log.d("SyvaTia", ex.toString());
                                }
                            }
                        });
                        valueAnimator.start();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: if ACTION_DOWN came at params.x 0 and raw x 50, a move to raw x
                        // 250 gives newX 200.
                        int newX = initialX + (int) (event.getRawX() - initialTouchX);
                        int newY = initialY + (int) (event.getRawY() - initialTouchY);

                        params.x = newX;
                        params.y = newY;

                        // Check if new position is within bounds
                        if (params.x > widthPixels - chatHeadWidth) {
                            params.x = widthPixels - chatHeadWidth;
                        }

                        mWindowManager.updateViewLayout(mChatHeadView, params);
                        return true;
                    default:
                        // Unhandled actions such as ACTION_CANCEL are not consumed and do not snap
                        // the head.
                        return false;
                }

            }
        });

        SERVICE_STARTED = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatHeadView != null) mWindowManager.removeView(mChatHeadView);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        SERVICE_STARTED = false;
    }

    /**
     * Broadcast Receiver that Listens for Cordova Plugin States
     */
    private void listenBroadcasts() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean isBackground = intent.getBooleanExtra("isBackground", false);
                // sendBroadcastSync runs this receiver on the sender's thread, which may not be
                // the UI thread, so the visibility change is posted to the main looper.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        Log.d("SYVATIA", "handleMessage" + isBackground);

                        if (isBackground) {
                            mChatHeadView.setVisibility(View.VISIBLE);
                        } else {
                            mChatHeadView.setVisibility(View.INVISIBLE);
                        }
                    }
                }.sendEmptyMessage(1);

                Log.d("SYVATIA", "isBackground EVENT: " + isBackground);
            }
        };

        // Local broadcasts reach only receivers inside this process. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(MAIN_APP_STATE_CHANGE_EVENT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
