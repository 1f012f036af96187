package com.solralix.spacesim;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game with Robolectric as its host, the way Android starts it, then plays the GL
 * thread's part that Robolectric lacks and prints the log. Run as the README says; the plain test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mView"), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int frame = 0; frame < 3; frame++)
        {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Splash showing: " + activity.mSplashDialog.isShowing());
    }
}
