/*
 * Splash screen that shows a cached ad image when an ad id is configured and its image file
 * exists, and otherwise shows the default view. A countdown timer then opens MainAct and finishes.
 * The state field is shared by the ad click listener, the timer's onFinish and onResume, so that
 * navigation waits until the user returns from a browser opened by the ad.
 */
package com.lorsalix.mamamia2.view;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.Settings;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class WelcomeAct extends BaseActivity {

    // idle: countdown running; clicked: ad opened in the browser; done: countdown ended while away
    private final int stateIdle = 0;
    private final int stateClicked = 1;
    private final int stateDone = 2;
    /**
     * Trace: a click at 500 ms sets clicked; if the 1000 ms timer ends while the browser is open,
     * it sets done and onResume later opens MainAct. If the user comes back at 800 ms, the state
     * returns to idle and onFinish navigates as usual.
     */
    private AtomicInteger state = new AtomicInteger(stateIdle);
    // Cancelled when this screen is destroyed, so a splash left early opens no main screen.
    private CountDownTimer timer;

    public WelcomeAct() {
        super(WelcomeAct.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after the countdown has ended in the browser finishes the splash here, because
        // onFinish only recorded done.
        if (state.get() == stateDone) {
            startActivity(new Intent(this, MainAct.class));
            finish();
        }
        else if (state.get() == stateClicked)
            state.set(stateIdle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_act);

        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

        final Settings settings = Settings.getInstance();
        final String adId = settings.getString("AD.Welcome.ID", "");
        final File welcomeImage = new File(AppConfig.cacheDir + "AD/welcome.png");
        long duration = 1000;

        // Both an ad id and the cached image file are needed; otherwise the default view stays
        // with a 1000 ms countdown.
        if (!adId.isEmpty() && welcomeImage.exists()) {
            try {
                duration = settings.getLong("AD.Welcome.Duration", 1000);
                findViewById(R.id.layoutBottom).setBackgroundColor(0x95000000);
                ImageView vAD = findViewById(R.id.vAD);
                vAD.setVisibility(View.VISIBLE);
                findViewById(R.id.vDefault).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutRemainTime).setVisibility(View.VISIBLE);

                Analytics.getInstance().track("AD.Welcome.Show."+adId);

                Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.cacheDir + "AD/welcome.png");

                // View.setBackground exists only from Jelly Bean, so older versions set the image
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    vAD.setImageBitmap(bitmap);
                else
                    vAD.setBackground(new BitmapDrawable(getResources(), bitmap));

                final String clickUrl = settings.getString("AD.Welcome.ClickURL", "");
                if (!TextUtils.isEmpty(clickUrl)) {
                    vAD.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // Only an idle splash handles clicks, so a second click before
                            // returning opens no second browser.
                            if (state.get() == stateIdle) {
                                Analytics.getInstance().track("AD.Welcome.Click."+adId);
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.addCategory("android.intent.category.BROWSABLE");
                                    intent.setData(Uri.parse(clickUrl));
                                    startActivity(intent);
                                    // The state changes only after startActivity succeeds, so when
                                    // no app can open the URL the splash stays idle and the timer
                                    // navigates as usual.
                                    state.set(stateClicked);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                // Any failure while showing the ad falls back to the default view with a 1500 ms
                // countdown and a bottom color from the palette style.
                duration = 1500;
                findViewById(R.id.vAD).setVisibility(View.GONE);
                findViewById(R.id.vDefault).setVisibility(View.VISIBLE);
                TypedArray ta = obtainStyledAttributes(R.styleable.palette);
                findViewById(R.id.layoutBottom).setBackgroundColor(ta.getColor(4, 0xFFFF8080));
                ta.recycle();
            }
        }

        // The timer uses a 2000 ms tick interval whatever the duration, and it is kept in a field
        // so onDestroy can cancel it.
        timer = new CountDownTimer(duration, 2000) {

            // This initializer runs when the timer is built after setContentView, so the view
            // lookup finds the layout's TextView.
            private TextView tvRemainTime = findViewById(R.id.tvRemainTime);

            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time is rounded up to whole seconds, so 1500 ms shows as "2s".
                int seconds = (int)Math.ceil(millisUntilFinished / 1000.0f);
                tvRemainTime.setText(String.format("%ds", seconds));
            }
            @Override
            public void onFinish() {
                // If the ad is open in a browser when time runs out, navigation is deferred to
                // onResume.
                if (state.get() == stateClicked)
                    state.set(stateDone);
                else {
                    Intent intent = new Intent(WelcomeAct.this, MainAct.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
