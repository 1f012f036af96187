package com.solralix.spacesim;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that simply forwards events into NativeInterface.
 */
class TouchListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true consumes the event; pumpEvents handles it later.
        NativeInterface.queueEvent(event);
        return true;
    }
}
