/*
 * Drives the SyvaTia plugin through RunningApp and checks the overlay chat head that
 * ChatHeadService puts up. Robolectric only records a started service, so startedService builds
 * ChatHeadService from the recorded start intent. Work the plugin does on Cordova's thread pool is
 * awaited by polling, and work posted to the main thread by idling its looper. Overlay permission
 * begins granted in launch and is withdrawn inside single tests; stopService destroys any service
 * a test built, removing its head window.
 */
package com.syvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norrafen.app.R;
import com.norrafen.app.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** SyvaTia's actions as the app's JavaScript calls them, and the chat head they drive. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-xhdpi") // 1080 px wide; the 60dp head is 120 px
public class SyvaTiaTest {

    private RunningApp app;
    private ShadowApplication shadowApp;
    private ServiceController<ChatHeadService> service;

    @Before
    public void launch() throws Exception {
        // Set before the app starts so the plugin sees overlay permission from the outset.
        ShadowSettings.setCanDrawOverlays(true);
        app = new RunningApp();
        shadowApp = shadowOf(app.activity.getApplication());
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Waits for work that Cordova's thread pool finishes after execute returned. */
    private static <T> T await(Callable<T> recorded) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds; a result counts only when it is
        // non-null and not Boolean.FALSE, so Intent lookups and boolean conditions both work.
        for (int i = 0; i < 500; i++) {
            T value = recorded.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("the pool's work did not happen");
    }

    /** Creates ChatHeadService from the recorded start, as Android would. */
    private void startedService() throws Exception {
        // Consumes the recorded start, so a later lookup sees only newer starts.
        Intent started = await(shadowApp::getNextStartedService);
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        // Only create() runs, not onStartCommand; the 100 ms idle lets work it posted to the main
        // looper run.
        service = Robolectric.buildService(ChatHeadService.class, started).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View head() {
        return service.get().mChatHeadView;
    }

    /** The views that the app's windows hold. */
    private List<View> windowViews() {
        WindowManager windowManager = (WindowManager) app.activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private WindowManager.LayoutParams headParams() {
        return (WindowManager.LayoutParams) head().getLayoutParams();
    }

    private void touch(int action, float rawX, float rawY) {
        View image = head().findViewById(R.id.chat_head_profile_iv);
        // With no offset applied, x and y double as the raw coordinates; down and event times are
        // both 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        // Fails unless the profile image consumes the event.
        assertTrue(image.dispatchTouchEvent(event));
        event.recycle();
    }

    @Test
    public void initStartsServiceThatAddsHiddenHead() throws Exception {
        // The message is JSON, so a string answer arrives with its quotes included.
        assertEquals("\"SERVICE STARTED\"", app.exec("SyvaTia", "init", "[]").message());
        startedService();

        assertTrue(ChatHeadService.SERVICE_STARTED);
        assertTrue(windowViews().contains(head()));
        // The head is added at once but hidden until show, pinned top-left at x 0 and y 100.
        assertEquals(View.INVISIBLE, head().getVisibility());
        WindowManager.LayoutParams params = headParams();
        assertEquals(2038, params.type);
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
        assertEquals(0, params.x);
        assertEquals(100, params.y);
    }

    @Test
    public void showAndHideSwitchTheHead() throws Exception {
        app.exec("SyvaTia", "init", "[]");
        startedService();

        assertEquals("\"shown\"", app.exec("SyvaTia", "show", "[]").message());
        // Idled so any work show posted to the main thread has run before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, head().getVisibility());

        assertEquals("\"hidden\"", app.exec("SyvaTia", "hide", "[]").message());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, head().getVisibility());
    }

    @Test
    public void destroyStopsServiceThatRemovesHead() throws Exception {
        app.exec("SyvaTia", "init", "[]");
        startedService();
        View head = head();

        assertEquals("\"SERVICE DESTROYED\"", app.exec("SyvaTia", "destroy", "[]").message());
        // The stop is recorded only after the plugin's pool work runs; Robolectric does not
        // destroy the service itself, so the test does.
        Intent stopped = await(shadowApp::getNextStoppedService);
        assertEquals(ChatHeadService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Cleared so stopService in @After does not destroy it twice.
        service = null;

        assertFalse(ChatHeadService.SERVICE_STARTED);
        assertFalse(windowViews().contains(head));
        app.exec("SyvaTia", "show", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        // Once destroyed, show no longer makes the removed head visible.
        assertEquals(View.INVISIBLE, head.getVisibility());
    }

    @Test
    public void hasPermissionAnswersOneOrZero() throws Exception {
        assertEquals("1", app.exec("SyvaTia", "hasPermission", "[]").message());
        ShadowSettings.setCanDrawOverlays(false);
        // The answer is a bare number, 1 with overlay permission and 0 without.
        assertEquals("0", app.exec("SyvaTia", "hasPermission", "[]").message());
    }

    @Test
    public void requestPermissionOpensOverlaySettingsOnlyWithoutPermission() throws Exception {
        RunningApp.Call granted = app.exec("SyvaTia", "requestPermission", "[]");
        // With permission nothing is opened and 1 is answered at once.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        assertEquals("1", granted.message());

        ShadowSettings.setCanDrawOverlays(false);
        RunningApp.Call call = app.exec("SyvaTia", "requestPermission", "[]");
        // Peeked to keep the intent for receiveResult, then taken from the queue to read its
        // request code.
        Intent settings = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(5469, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.norrafen.app", settings.getDataString());
        // Without permission the answer waits for the settings screen to return.
        assertTrue(call.results.isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // The screen returns RESULT_CANCELED with no data, yet the answer is 1: the plugin
        // rechecks the permission, which the line above granted, instead of going by the result
        // code.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("1", call.message());
    }

    @Test
    public void moveTaskToBackMovesTheTask() throws Exception {
        assertEquals("true", app.exec("SyvaTia", "moveTaskToBack", "[]").message());
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void overLockScreenSetsAndClearsTheWindowSettings() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);

        assertEquals("true", app.exec("SyvaTia", "enableOverLockScreen", "[]").message());
        // The window flags change after the answer has been sent, so the test polls until both are
        // set.
        await(() -> shadowOf(app.activity).getShowWhenLocked() && shadowOf(app.activity).getTurnScreenOn());

        assertEquals("true", app.exec("SyvaTia", "disableOverLockScreen", "[]").message());
        await(() -> !shadowOf(app.activity).getShowWhenLocked() && !shadowOf(app.activity).getTurnScreenOn());
    }

    @Test
    public void bringToFrontStartsServiceAndBringToFront2TheApp() throws Exception {
        assertEquals("true", app.exec("SyvaTia", "bringToFront", "[]").message());
        startedService();

        assertEquals("true", app.exec("SyvaTia", "bringToFront2", "[]").message());
        Intent launch = shadowApp.getNextStartedActivity();
        assertEquals("com.norrafen.app.MainActivity", launch.getComponent().getClassName());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertFalse(app.exec("SyvaTia", "fly", "[]").valid);
    }

    @Test
    public void dragFollowsFingerAndClampsAtRightEdge() throws Exception {
        app.exec("SyvaTia", "init", "[]");
        startedService();
        // The 60dp head is 120 px wide on this screen, so the right-most x is 1080 minus 120,
        // which is 960.
        assertEquals(120, head().getWidth());

        touch(MotionEvent.ACTION_DOWN, 30, 130);
        touch(MotionEvent.ACTION_MOVE, 230, 180);
        // The head moves by the finger's offset from the down point: x 0 + (230 − 30) = 200, y 100
        // + (180 − 130) = 150.
        assertEquals(200, headParams().x);
        assertEquals(150, headParams().y);

        touch(MotionEvent.ACTION_MOVE, 1500, 180);
        // 1500 − 30 = 1470 would pass the right edge, so x is clamped to 960.
        assertEquals(960, headParams().x);
    }

    /** Presses at one x, moves to another and releases there, then lets the snap end. */
    private void dragAndRelease(float fromX, float toX) {
        // y stays at 130, so only the horizontal snap is tested.
        touch(MotionEvent.ACTION_DOWN, fromX, 130);
        touch(MotionEvent.ACTION_MOVE, toX, 130);
        touch(MotionEvent.ACTION_UP, toX, 130);
        // 500 ms lets the snap finish before x is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void releaseSnapsToNearerSide() throws Exception {
        app.exec("SyvaTia", "init", "[]");
        startedService();

        dragAndRelease(30, 530);
        // Released at x 500, which is nearer 960 than 0, so the head snaps right.
        assertEquals(960, headParams().x);
        dragAndRelease(990, 430);
        // From 960 a drag of −560 leaves x 400, nearer 0 than 960, so it snaps left.
        assertEquals(0, headParams().x);
        // Long drags do not count as taps, so no activity starts.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void tapOpensTheApp() throws Exception {
        app.exec("SyvaTia", "init", "[]");
        startedService();

        // A 4 px movement from the top-left still counts as a tap and opens MainActivity.
        dragAndRelease(30, 34);
        Intent launch = shadowApp.getNextStartedActivity();
        assertEquals("com.norrafen.app.MainActivity", launch.getComponent().getClassName());
    }
}
