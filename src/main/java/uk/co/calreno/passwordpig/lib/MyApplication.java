package uk.co.calreno.passwordpig.lib;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import uk.co.calreno.passwordpig.models.AppUserItem;

/**
 * Ends the login when the app goes to the background: a paused screen starts the timer, and the
 * next screen's resume stops it before it fires.
 */
public class MyApplication extends Application
{
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mActivityTransitionTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            AppUserItem.setStillLoggedIn(false);
        }
    };

    public void startActivityTransitionTimer()
    {
        mHandler.removeCallbacks(mActivityTransitionTimeout);
        mHandler.postDelayed(mActivityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer()
    {
        mHandler.removeCallbacks(mActivityTransitionTimeout);
    }
}
