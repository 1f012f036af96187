package com.solralix.spacesim;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: an OpenGL ES 2.0 surface whose renderer drives the native game, and whose
 * touches go to NativeInterface through TouchListener.
 */
class OpenGLES20View extends GLSurfaceView
{
    public OpenGLES20View(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new GameRenderer());
        setOnTouchListener(new TouchListener());
    }

    /**
     * Runs on the GL thread. The native calls hold nativeMutex, so they never interleave with
     * cleanUp or setOptions.
     */
    static class GameRenderer implements GLSurfaceView.Renderer
    {
        private boolean gameInitialized = false;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            synchronized (NativeInterface.nativeMutex)
            {
                NativeInterface.graphicsInit(width, height);
                if (!gameInitialized)
                {
                    NativeInterface.gameInit();
                    gameInitialized = true;
                    // The game is up, so the splash is dismissed on the UI thread.
                    EntryActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            ((EntryActivity)EntryActivity.instance).mSplashDialog.dismiss();
                        }});
                }
            }
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            synchronized (NativeInterface.nativeMutex)
            {
                NativeInterface.step();
            }
        }
    }
}
