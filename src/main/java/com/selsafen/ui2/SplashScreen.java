/*
 * Shows the logo layout with the action bar hidden for two seconds, then opens SignInActivity and
 * finishes itself. A Timer runs that hand-off on its own background thread.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.cellbery.dialer.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity
{
    Timer timer;

    /**
     * Back is ignored, so the splash cannot be dismissed before the timer fires.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, which otherwise throws; the bar is
        // requested only to be hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        getActionBar().hide();

        setContentView(R.layout.activity_startlogo);

        TimerTask task = new TimerTask()
        {

            @Override
            public void run()
            {
                Intent mainIntent = new Intent(SplashScreen.this,
                        SignInActivity.class);
                SplashScreen.this.startActivity(mainIntent);
                SplashScreen.this.finish();
            }
        };

        timer = new Timer();
        timer.schedule(task, 2000);
    }

    /** A splash that is gone, or made anew, opens no sign-in; the timer's thread ends. */
    @Override
    protected void onDestroy()
    {
        timer.cancel();
        super.onDestroy();
    }
}
