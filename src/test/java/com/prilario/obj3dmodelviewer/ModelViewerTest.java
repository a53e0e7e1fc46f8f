/*
 * Robolectric tests of the model viewer, opened through the main screen's Example button. They
 * cover the interstitial ad, the camera set up for the example model, touch gestures and the two
 * ways back. pressExample checks that the click starts exactly one ModelViewerActivity flagged
 * isExample, and openExample builds that activity from the intent. The ad stub's show() reports
 * the ad as shown and dismissed at once, so tests read the private ad field through
 * ReflectionHelpers before and after to see it used up. Touch events are built with touch and
 * pointer, then sent through the surface view or straight to processTouchEvent.
 */
package com.prilario.obj3dmodelviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prilario.common.helpers.ObjDataHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class ModelViewerTest extends AppTest {

    /** Presses Example on the main screen and returns the one viewer start it leads to. */
    private static Intent pressExample(MainActivity main) {
        main.findViewById(R.id.example_button).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getExtras().getBoolean("isExample"));
        assertNull(shadowOf(main).getNextStartedActivity());
        return viewer;
    }

    private static ModelViewerActivity openExample() throws Exception {
        return Robolectric.buildActivity(ModelViewerActivity.class, pressExample(startApp())).setup().get();
    }

    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come as x,y pairs, one pair per pointer. For example, touch(ACTION_MOVE, 50,
        // 100, 250, 100) builds two pointers at (50,100) and (250,100).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Each pointer id equals its index, so a finger keeps the same id as long as it keeps
            // its position in the argument list.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Arguments after the coords: metaState and buttonState 0, x and y precision 1, then
        // deviceId, edgeFlags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int pointer(int action, int index) {
        // Puts the pointer index into the action's index bits. For example,
        // pointer(ACTION_POINTER_DOWN, 1) is 5 | 1 << 8 = 261, and getActionIndex reads back 1.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void exampleShowsTheAdThenDrawsTheExampleModelFullScreen() throws Exception {
        MainActivity main = startApp();
        // The main screen already holds a loaded interstitial before Example is pressed, and
        // showing it on the press clears the field.
        assertNotNull(ReflectionHelpers.getField(main, "mModelViewerInterstitialAd"));
        ModelViewerActivity viewer = Robolectric.buildActivity(ModelViewerActivity.class, pressExample(main)).setup().get();
        assertNull(ReflectionHelpers.getField(main, "mModelViewerInterstitialAd"));

        // The renderer callbacks are called by hand, with null arguments, in the order a surface
        // would call them.
        viewer.onSurfaceCreated(null, null);
        // The example cube spans -1..1: the camera stands back twice that, the far plane four times.
        assertEquals(0f, viewer.mTranslationX, 0f);
        assertEquals(-2f, viewer.mTranslationZ, 1e-6f);
        assertEquals(4f, (float) ReflectionHelpers.getField(viewer, "mFrustumFar"), 1e-6f);
        Object model = ReflectionHelpers.getField(viewer, "mVirtualObject");
        // The example model loads as a single object renderer.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(model, "objectRenderers")).size());
        viewer.onSurfaceChanged(null, 1080, 1920);
        viewer.onDrawFrame(null);

        // Regaining focus must hide the status and navigation bars. Only those two flags are
        // masked, so other flags the activity sets don't affect the check.
        viewer.onWindowFocusChanged(true);
        int flags = viewer.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    public void upgradedExampleOpensWithoutAnAd() throws Exception {
        preferences().edit().putBoolean("HAS_UPGRADE", true).apply();
        MainActivity main = startApp();
        assertNull(ReflectionHelpers.getField(main, "mModelViewerInterstitialAd"));
        pressExample(main);
    }

    @Test
    public void dragsRotateAndTwoFingersZoomAndPan() throws Exception {
        ModelViewerActivity viewer = openExample();
        View surface = viewer.findViewById(R.id.surfaceviewviewer);

        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 132, 164));
        // The drag moved 32 px right and 64 px down. Each axis turns 45 degrees per 320 px,
        // negated, so mAngleX = -4.5 and mAngleY = -9.
        assertEquals(-32 * 45f / 320, viewer.mAngleX, 1e-5f);
        assertEquals(-64 * 45f / 320, viewer.mAngleY, 1e-5f);

        // A second finger goes down at index 1, with the two fingers 100 px apart.
        surface.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        // Spreading to 200 px apart zooms by 100 × 0.005 = 0.5. Closing back to 100 px returns
        // mTranslationZ to 0.
        assertEquals(100 * 0.005f, viewer.mTranslationZ, 1e-5f);
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        assertEquals(0f, viewer.mTranslationZ, 1e-5f);
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 80, 230, 80));
        // Both fingers move 30 px right and 20 px up, keeping their distance. This pans by 0.15 in
        // x and 0.1 in y, and an upward move gives a positive mTranslationY.
        assertEquals(30 * 0.005f, viewer.mTranslationX, 1e-5f);
        assertEquals(20 * 0.005f, viewer.mTranslationY, 1e-5f);
    }

    @Test
    public void liftingTheActiveFingerOfThreeIgnoresTheGestureUntilAllAreUp() throws Exception {
        ModelViewerActivity viewer = openExample();
        viewer.processTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        viewer.processTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100));
        viewer.processTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 100, 100, 200, 100, 300, 100));
        // Lifts index 0, the first finger down, while two other fingers remain.
        viewer.processTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 100, 100, 200, 100, 300, 100));
        // These moves would normally zoom (fingers 400 px apart) and rotate (a single pointer
        // moving). Both must be ignored until every finger is up.
        viewer.processTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 400, 100));
        viewer.processTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 150));
        assertEquals(0f, viewer.mTranslationZ, 0f);
        assertEquals(0f, viewer.mAngleX, 0f);

        // ACTION_UP ends the ignored gesture. A fresh down and a 32 px drag then rotate by -32 ×
        // 45 / 320 = -4.5 again.
        viewer.processTouchEvent(touch(MotionEvent.ACTION_UP, 250, 150));
        viewer.processTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        viewer.processTouchEvent(touch(MotionEvent.ACTION_MOVE, 132, 100));
        assertEquals(-32 * 45f / 320, viewer.mAngleX, 1e-5f);
    }

    @Test
    public void backButtonCountsTheModelAndLeavesAfterTheAd() throws Exception {
        ModelViewerActivity viewer = openExample();
        // Puts a material name into the shared ObjDataHolder so the test can see leaving clear it.
        ObjDataHolder.getInstance().getMaterialNames().add("part");
        assertNotNull(ReflectionHelpers.getField(viewer, "mModelViewerInterstitialAd"));
        // The back click shows the ad, and the stub dismisses it at once, so counting, clearing
        // and finishing are all done by the next line.
        viewer.findViewById(R.id.viewingBackButton).performClick();
        assertNull(ReflectionHelpers.getField(viewer, "mModelViewerInterstitialAd"));
        assertTrue(ObjDataHolder.getInstance().getMaterialNames().isEmpty());
        assertEquals(1, preferences().getInt("AD_COUNTER", 0));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void upgradedSystemBackLeavesWithoutCounting() throws Exception {
        preferences().edit().putBoolean("HAS_UPGRADE", true).apply();
        ModelViewerActivity viewer = openExample();
        assertNull(ReflectionHelpers.getField(viewer, "mModelViewerInterstitialAd"));
        // System back arrives as a down then up key pair. With HAS_UPGRADE set no ad was loaded,
        // so AD_COUNTER stays at 0.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, preferences().getInt("AD_COUNTER", 0));
        assertTrue(viewer.isFinishing());
    }
}
