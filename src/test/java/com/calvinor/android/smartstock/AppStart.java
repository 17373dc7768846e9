package com.calvinor.android.smartstock;

import android.app.Activity;
import android.widget.Button;

import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app from its launcher activity against the stand-in
 * server, accepts the terms on the first run, and saves a screenshot of each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        Activity activity = host.launch();
        host.screenshot(activity.getClass().getSimpleName());
        for (int i = 0; i < 4 && (activity = host.follow()) != null; i++) {
            host.screenshot(activity.getClass().getSimpleName());
            Button accept = (Button) activity.findViewById(R.id.button1);
            if (accept != null && accept.getVisibility() == android.view.View.VISIBLE) {
                accept.performClick();
                host.settle(500);
                host.screenshot(activity.getClass().getSimpleName() + "-accepted");
                ((Button) activity.findViewById(R.id.button2)).performClick();
            }
            host.settle(3000);
        }
        host.screenshot(host.current.get().getClass().getSimpleName());
    }
}
