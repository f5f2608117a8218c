package com.syribex.lmajared7;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The caller posts task once and clears
 * running to stop it.
 */
public class BlinkController
{
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkController(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
