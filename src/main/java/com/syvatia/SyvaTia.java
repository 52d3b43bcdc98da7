package com.syvatia;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that maps JavaScript actions to the overlay permission, the ChatHeadService
 * lifecycle and the lock-screen window settings.
 */
public class SyvaTia extends CordovaPlugin {

    /**
     * This holds the callback of the pending requestPermission call until onActivityResult answers
     * it. Only one is kept, so a later request replaces an earlier one.
     */
    private CallbackContext callbackContext = null;
    /**
     * Request code that lets onActivityResult recognise the return from the overlay settings
     * screen.
     */
    private static final int REQUEST_PERMISSION_CODE = 5469;

    @Override
    public void onResume(boolean multitasking) {
        Log.d("SYVATIA", "onResume");
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d("SYVATIA", "onPause");
    }

    @Override
    public void onDestroy() {
        Log.d("SYVATIA", "onDestroy");
    }

    /**
     * Fires background state broadcast for chathead service
     */
    private void broadcastBackgroundState(boolean isBackground) {
        Intent intent = new Intent(ChatHeadService.MAIN_APP_STATE_CHANGE_EVENT);
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("isBackground", isBackground);
        intent.putExtras(mBundle);
        // Receivers run before this call returns. If the service is not running, nothing is
        // registered, and the show or hide request is dropped rather than kept for later.
        LocalBroadcastManager.getInstance(this.webView.getContext()).sendBroadcastSync(intent);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context from which we were invoked.
     * @return True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Ignore touches on the webview while it is obscured by another window
        this.webView.getView().setFilterTouchesWhenObscured(true);

        // Every known action returns true, and false lets Cordova report an unknown action. All
        // results are sent at once except a permission request that opens the settings screen.
        if (action.equals("init")) {
            callbackContext.sendPluginResult(activate());
            return true;
        } else if (action.equals("show")) {
            callbackContext.sendPluginResult(show());
            return true;
        } else if (action.equals("hide")) {
            callbackContext.sendPluginResult(hide());
            return true;
        } else if (action.equals("destroy")) {
            callbackContext.sendPluginResult(destroy());
            return true;
        } else if (action.equals("hasPermission")) {
            callbackContext.success(hasPermission());
            return true;
        } else if (action.equals("requestPermission")) {
            // The callback is answered later from onActivityResult. If permission is already
            // granted, no screen is opened and requestPermission answers it at once.
            this.callbackContext = callbackContext;
            requestPermission();
            return true;
        } else if (action.equals("moveTaskToBack")) {
            callbackContext.sendPluginResult(moveTaskToBack());
            return true;
        } else if (action.equals("enableOverLockScreen")) {
            callbackContext.sendPluginResult(enableOverLockScreen());
            return true;
        } else if (action.equals("disableOverLockScreen")) {
            callbackContext.sendPluginResult(disableOverLockScreen());
            return true;
        } else if (action.equals("bringToFront")) {
            callbackContext.sendPluginResult(bringToFront());
            return true;
        } else if (action.equals("bringToFront2")) {
            callbackContext.sendPluginResult(bringToFront2());
            return true;
        }
        return false;
    }

    /**
     * Lets the activity show over the lock screen and requests dismissing the keyguard.
     */
    private PluginResult enableOverLockScreen() {
        // Dismiss keyguard method for android 8.1 (API 27) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On 8.1 and later the work runs on the plugin thread pool, so the OK result below is
            // sent before it finishes.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().setShowWhenLocked(true);
                    cordova.getActivity().setTurnScreenOn(true);
                    KeyguardManager km = (KeyguardManager)
                            cordova.getActivity().
                                    getApplicationContext().
                                    getSystemService(Context.KEYGUARD_SERVICE);
                    km.requestDismissKeyguard(cordova.getActivity(), null);
                }
            });
        } else { // Fallback for older Android versions
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            });
        }
        // OK is reported immediately, whichever branch ran and before the queued work has
        // happened.
        return new PluginResult(PluginResult.Status.OK, true);
    }

    private PluginResult disableOverLockScreen() {
        // Lock-screen settings for android 8.1 (API 27) and above; the keyguard is left as it is
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().setShowWhenLocked(false);
                    cordova.getActivity().setTurnScreenOn(false);
                }
            });
        } else { // Fallback for older Android versions
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            });
        }
        return new PluginResult(PluginResult.Status.OK, true);
    }


    /**
     * Moves the app to background.
     *
     * @return PluginResult
     */
    private PluginResult moveTaskToBack() {
        // Passing true moves the whole task back even when this activity is not its root. false
        // means the move did not happen.
        if (cordova.getActivity().moveTaskToBack(true)) {
            return new PluginResult(PluginResult.Status.OK, true);
        } else {
            return new PluginResult(PluginResult.Status.OK, false);
        }
    }

    /**
     * Check if the app has permission to draw over other apps
     *
     * @return int
     */
    private int hasPermission() {
        // An int is returned so that success sends a number, 1 or 0, to JavaScript.
        if (Settings.canDrawOverlays(this.cordova.getContext())) return 1; // Permission Granted
        return 0; // No Permission Yet
    }

    /**
     * Request permission to draw over other apps
     */
    private void requestPermission() {
        if (!Settings.canDrawOverlays(this.cordova.getContext())) {
            // This opens the system overlay-permission page for this package.
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + cordova.getActivity().getPackageName()));
            // The plugin is registered so that the settings screen's result reaches
            // onActivityResult below.
            this.cordova.setActivityResultCallback(this);
            this.cordova.getActivity().startActivityForResult(myIntent, REQUEST_PERMISSION_CODE);
        } else {
            this.callbackContext.success(this.hasPermission());
            this.callbackContext = null;
        }
    }

    /**
     * Initializes the Chathead Service
     * ( Processes this heavy-work in background thread )
     */
    private PluginResult activate() {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.d("SYVATIA", "activate");
                // Create Service
                if (!ChatHeadService.SERVICE_STARTED) {
                    Log.d("SYVATIA", "start service");
                    Context mContext = cordova.getActivity();
                    Intent mService = new Intent(mContext, ChatHeadService.class);
                    mContext.startService(mService);
                }
            }
        });
        // This result is returned before the service has actually started.
        return new PluginResult(PluginResult.Status.OK, "SERVICE STARTED");
    }

    /**
     * Shows Chathead in #Index
     *
     * @return PluginResult
     */
    private PluginResult show() {
        // isBackground=true is the state the service treats as "show the head".
        broadcastBackgroundState(true);
        return new PluginResult(PluginResult.Status.OK, "shown");
    }

    /**
     * Hides Chathead in #Index
     *
     * @return PluginResult
     */
    private PluginResult hide() {
        broadcastBackgroundState(false);
        return new PluginResult(PluginResult.Status.OK, "hidden");
    }

    /**
     * Destroys Chathead Service
     * ( Processes this in background thread )
     */
    private PluginResult destroy() {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.d("SYVATIA", "destroy chathead");
                Context mContext = cordova.getActivity().getApplicationContext();
                Intent mService = new Intent(mContext, ChatHeadService.class);
                // Stopping runs the service's onDestroy, which removes the overlay view and clears
                // SERVICE_STARTED.
                mContext.stopService(mService);
            }
        });
        return new PluginResult(PluginResult.Status.OK, "SERVICE DESTROYED");
    }

    /**
     * Starts the Chathead Service
     */
    private PluginResult bringToFront() {
        Context mContext = cordova.getActivity().getApplicationContext();
        Intent mService = new Intent(mContext, ChatHeadService.class);
        // No SERVICE_STARTED check is made here. A service that is already running is not created
        // again.
        mContext.startService(mService);
        return new PluginResult(PluginResult.Status.OK, true);
    }

    /**
     * Brings the application to the foreground by launching it.
     */
    private PluginResult bringToFront2() {
        Context mContext = cordova.getActivity().getApplicationContext();
        mContext.startActivity(mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName()));
        return new PluginResult(PluginResult.Status.OK, true);
    }

    /**
     * Check permission result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code is ignored, and the permission itself is checked again
        // and sent as 1 or 0.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            this.callbackContext.success(this.hasPermission());
            this.callbackContext = null;
        }
    }
}
