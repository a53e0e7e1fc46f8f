package com.prilario.common.helpers;

import android.app.Activity;
import android.view.View;

public final class FullScreenHelper {
    public static void setFullScreenOnWindowFocusChanged(Activity activity,
                                                         boolean hasFocus) {
        if (hasFocus) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    // Hides the status bar at the top of the screen
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Hides the soft NavBar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Bars revealed by a swipe hide again automatically
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Keeps the app UI the same size, not resizing when bars go away
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Same as stable, but also for the navigation bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    // Same as stable and hide_nav with the additional effect of having the
                    // content going under the navbar area - so the content may get partially
                    // hidden under the navbar. This should not cause a problem with the layout
                    // since full screen needs a good amount of screen estate to be useful.
                    // OPTION: If you don't want part of your content to be under the bar areas,
                    // then add padding to your layout.
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }
}
