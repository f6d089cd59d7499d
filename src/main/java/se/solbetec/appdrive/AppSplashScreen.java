/*
 * Acts as the entry screen. onCreate first passes the launch intent to
 * AppService.handleToggleIntent; if that handled a toggle, the activity finishes at once and moves
 * its task back. Otherwise it shows the splash layout and schedules SplashTimerTask after 500 ms.
 * A click on the background cancels that timer and opens AppMainActivity immediately.
 */
package se.solbetec.appdrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;

import se.solbetec.appdrive.optionmenu.OptionMenuActivity;
import se.solbetec.apprite.R;

public class AppSplashScreen extends OptionMenuActivity implements View.OnClickListener {

    private static final String TAG = AppSplashScreen.class.getSimpleName();
    
    private ImageView background;
    private ViewGroup container;

    Timer splashTimer;

    /**
     * finish() removes the splash from the back stack, and overridePendingTransition then sets the
     * main screen's fade-in and the splash's fade-out.
     */
    final void startMainActivity() {
        Intent myIntent = new Intent(this, AppMainActivity.class);
        this.startActivity(myIntent);
        finish();
        overridePendingTransition(R.anim.alpha_main_fade_in, R.anim.alpha_splash_fade_out);
    }

    @Override
    public void onClick(View view) {
        // Timer.cancel drops the scheduled task if it has not started yet.
        if (this.splashTimer != null) {
            this.splashTimer.cancel();
        }
        startMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        
        boolean startOver = AppService.handleToggleIntent(getApplicationContext(), intent);
        if (startOver) {
            // On the toggle path layoutId is 0 before super.onCreate, and the activity leaves at
            // once without binding any views.
            this.layoutId = 0;
            super.onCreate(savedInstanceState);
            this.finish();
            moveTaskToBack(true);
            return;
        }

        this.layoutId = R.layout.activity_splash_screen;
        this.mainActivity = null;
        super.onCreate(savedInstanceState);

        modeIcon = null;
        this.background = (ImageView) findViewById(R.id.id_background);
        if (this.background != null) {
            this.background.setClickable(true);
            this.background.setFocusable(true);
            this.background.setOnClickListener(this);
        }
        this.container = (RelativeLayout) findViewById(R.id.id_container);

        // A no-argument Handler binds to the current looper, so work the Timer thread posts
        // through it runs on the UI thread.
        Handler handler = new Handler();
        this.splashTimer = new Timer();
        this.splashTimer.schedule(new SplashTimerTask(this, handler), 500);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            intent.hasExtra("fast");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
