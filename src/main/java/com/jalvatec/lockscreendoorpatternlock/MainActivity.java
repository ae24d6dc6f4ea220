/*
 * Shows a four-digit door-themed lock screen built from two copies of one layout: the activity's
 * own content and a second inflated copy laid over everything through WindowManager as a
 * non-focusable overlay. Taps on the overlay's 4x4 grid write one digit per row into a
 * four-character buffer, and moving the handle removes the overlay, plays the handle animation and
 * compares the buffer with the stored password. When the handle animation's timer ends, a wrong
 * code puts the overlay back, while a correct one slides the dashboard away, runs the door
 * animation and finishes the activity. Sound and vibration feedback follow two boolean preferences
 * read once in onCreate.
 */
package com.jalvatec.lockscreendoorpatternlock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity {
    private Context context;
    private ViewGroup mTopView;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager mWindowManager;
    private LinearLayout btnPanel;
    private AnimationDrawable doorAnimation;
    private AnimationDrawable handleAnimation;
    private ImageView img;
    private ImageView imgHandle;

    /**
     * Set by moveHandleStart and read later by the handle timer's onFinish, so the timer acts on
     * the result of the most recent comparison.
     */
    private boolean passwordCorrect = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds exactly four characters, index i being the digit chosen in row i; setCharAt only
     * replaces characters, so the length never changes.
     */
    private StringBuilder mPasswordBuilder;
    private String mPrefPassword;
    private boolean isSoundOn;
    private boolean isVirvrationOn;
    private TextView txtTimer, txtBattery, txtDate;

    private boolean themeBlack = true;


    /**
     * Indexed as [row][column] to match the onClick handlers: row 0 belongs to rowOneClicked, and
     * so on.
     */
    private ImageView[][] btns;
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        // Any exception from ad setup is swallowed so a failure there cannot stop the lock screen
        // from coming up.
        try {
            ads();
        } catch (Exception e) {

        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Both feedback flags default to false when the preference has never been written, and
        // they are not read again while this activity lives.
        isSoundOn = preferences.getBoolean(context.getString(R.string.key_sound), false);
        isVirvrationOn = preferences.getBoolean(context.getString(R.string.key_virbration), false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // TYPE_TOAST with FLAG_NOT_FOCUSABLE places the overlay above other windows without giving
        // it key focus.
        mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A separate inflation of the same layout, so mTopView and the activity's content view are
        // distinct view trees with the same ids.
        mTopView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.activity_main, null);

        mWindowManager.addView(mTopView, mWindowParams);

        init();


    }


    private void init() {

        btnPanel = (LinearLayout) findViewById(R.id.m_pnl_buttons);

        // With no saved password the code compared against is "1111".
        mPrefPassword = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.m_key_password), "1111");

        // Starts as "1111", so any row left untapped counts as digit 1.
        mPasswordBuilder = new StringBuilder("1111");

        // The door, handle and button panel are looked up in the activity's own content, while the
        // text views and grid below come from the overlay copy.
        img = (ImageView) findViewById(R.id.m_img_dore);
        imgHandle = (ImageView) findViewById(R.id.m_img_handle);
        imgHandle.setBackgroundResource(R.drawable.handle_animation);
        img.setBackgroundResource(R.drawable.door_animation);
        doorAnimation = (AnimationDrawable) img.getBackground();
        handleAnimation = (AnimationDrawable) imgHandle.getBackground();

        // These belong to the overlay, so updateDateTimeBattery changes what the overlay shows,
        // not the activity's copy.
        txtTimer = (TextView) mTopView.findViewById(R.id.m_txt_time);
        txtBattery = (TextView) mTopView.findViewById(R.id.m_txt_battery);
        txtDate = (TextView) mTopView.findViewById(R.id.m_txt_date);

        btns = new ImageView[4][4];
        btns[0][0] = (ImageView) mTopView.findViewById(R.id.btn11);
        btns[0][1] = (ImageView) mTopView.findViewById(R.id.btn12);
        btns[0][2] = (ImageView) mTopView.findViewById(R.id.btn13);
        btns[0][3] = (ImageView) mTopView.findViewById(R.id.btn14);

        btns[1][0] = (ImageView) mTopView.findViewById(R.id.btn21);
        btns[1][1] = (ImageView) mTopView.findViewById(R.id.btn22);
        btns[1][2] = (ImageView) mTopView.findViewById(R.id.btn23);
        btns[1][3] = (ImageView) mTopView.findViewById(R.id.btn24);


        btns[2][0] = (ImageView) mTopView.findViewById(R.id.btn31);
        btns[2][1] = (ImageView) mTopView.findViewById(R.id.btn32);
        btns[2][2] = (ImageView) mTopView.findViewById(R.id.btn33);
        btns[2][3] = (ImageView) mTopView.findViewById(R.id.btn34);

        btns[3][0] = (ImageView) mTopView.findViewById(R.id.btn41);
        btns[3][1] = (ImageView) mTopView.findViewById(R.id.btn42);
        btns[3][2] = (ImageView) mTopView.findViewById(R.id.btn43);
        btns[3][3] = (ImageView) mTopView.findViewById(R.id.btn44);


    }


    /**
     * Called with null from moveView once the slide ends; after the door starts, an interstitial
     * is shown if one is loaded and a fresh one is requested for next time.
     */
    public void openDoor(View view) {
        imgHandle.setVisibility(View.GONE);
        openDoorStart();
        try {
            displayInterstitial();
            ads();
        } catch (Exception e) {

        }

    }

    public void openDoorStart() {


        if (isSoundOn)
            Utils.playSoundOpenDoor(context);
        // Total running time assumes every frame is as long as frame 0, e.g. 12 frames of 80 ms
        // give a 960 ms timer.
        int duration = doorAnimation.getNumberOfFrames() * doorAnimation.getDuration(0);

        btnPanel.setVisibility(View.GONE);
        // Using the duration as both the total and the tick interval means onFinish fires once,
        // right after the door animation ends, and then closes the activity.
        new CountDownTimer(duration, duration) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
        doorAnimation.start();

    }


    public void moveHandle(View view) {


        moveHandleStart();
    }

    public void moveHandleStart() {
        // Checking getParent keeps removeView from running on a view that is not attached, which
        // WindowManager rejects with an exception.
        synchronized (mTopView) {
            if (mTopView.getParent() != null)
                mWindowManager.removeView(mTopView);
        }

        // Stopping first makes start replay the handle animation from frame 0 on every tap.
        handleAnimation.stop();
        handleAnimation.start();


        if (mPrefPassword.equals(mPasswordBuilder.toString())) {

            passwordCorrect = true;

            if (isSoundOn)
                Utils.playPasswordCorrectSound(context);
            if (isVirvrationOn)
                Utils.virbrateOpenDoor(context);
        } else {

            passwordCorrect = false;

            if (isSoundOn)
                Utils.playSoundWrongPassword(context);

            if (isVirvrationOn)
                Utils.virbrateWrongPassword(context);
        }


        // Must come after passwordCorrect is assigned, because the timer's onFinish reads it.
        startHandleAnimationCounter();

    }


    private void moveView(final View view) {
        // Slides the view 800 pixels to the right over one second, with no vertical movement.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 800.0f, 0.0f, 0.0f); // new TranslateAnimation(xFrom,xTo, yFrom,yTo)
        animation.setDuration(1000);  // animation duration
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view once the slide ends and then starts the door opening with a null
                // view.
                view.setVisibility(View.GONE);
                openDoor(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);  // start animation
    }


    public void rowOneClicked(View view) {

        if (isVirvrationOn)
            Utils.virbrateButtonPressed(context);

        if (isSoundOn)
            Utils.playSoundButtonPressed(context);

        // Every button in the row is reset to the filled image first, so at most one button per
        // row shows the selected image.
        for (int i = 0; i < btns[0].length; i++) {
            btns[0][i].setImageDrawable(getResources().getDrawable(R.drawable.cbtn_filled));

        }

        // A null view only resets the row and leaves the password buffer unchanged.
        if (view == null)
            return;
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.cbtn_holo));

        // Only the first character of the tag is stored, so a tag of "7" puts '7' at index 0.
        mPasswordBuilder.setCharAt(0, view.getTag().toString().charAt(0));
    }

    public void rowTwoClicked(View view) {
        if (isVirvrationOn)
            Utils.virbrateButtonPressed(context);

        if (isSoundOn)
            Utils.playSoundButtonPressed(context);
        for (int i = 0; i < btns[1].length; i++) {
            btns[1][i].setImageDrawable(getResources().getDrawable(R.drawable.cbtn_filled));

        }
        if (view == null)
            return;
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.cbtn_holo));
        // Same scheme as row one, writing buffer index 1.
        mPasswordBuilder.setCharAt(1, view.getTag().toString().charAt(0));

    }

    public void rowThreeClicked(View view) {
        if (isVirvrationOn)
            Utils.virbrateButtonPressed(context);

        if (isSoundOn)
            Utils.playSoundButtonPressed(context);

        for (int i = 0; i < btns[2].length; i++) {
            btns[2][i].setImageDrawable(getResources().getDrawable(R.drawable.cbtn_filled));

        }
        if (view == null)
            return;
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.cbtn_holo));

        // Writes buffer index 2.
        mPasswordBuilder.setCharAt(2, view.getTag().toString().charAt(0));
    }

    public void rowFourClicked(View view) {
        if (isVirvrationOn)
            Utils.virbrateButtonPressed(context);

        if (isSoundOn)
            Utils.playSoundButtonPressed(context);

        for (int i = 0; i < btns[3].length; i++) {
            btns[3][i].setImageDrawable(getResources().getDrawable(R.drawable.cbtn_filled));

        }
        if (view == null)
            return;
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.cbtn_holo));

        // Writes buffer index 3, the last digit.
        mPasswordBuilder.setCharAt(3, view.getTag().toString().charAt(0));
    }


    @Override
    protected void onResume() {
        // Refreshes the overlay's clock, date and battery on each resume; they are not updated
        // again while the activity stays in front.
        updateDateTimeBattery();
        super.onResume();
    }

    private void startHandleAnimationCounter() {
        // Like the door timer, this assumes uniform frames and fires onFinish once when the handle
        // animation would end.
        long duration = handleAnimation.getNumberOfFrames() * handleAnimation.getDuration(0);
        new CountDownTimer(duration, duration) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!passwordCorrect) {

                    synchronized (mTopView) {
                        // Re-adds the overlay only if it is detached, since adding an attached
                        // view to WindowManager throws.
                        if (mTopView.getParent() == null)
                            mWindowManager.addView(mTopView, mWindowParams);
                    }

                } else if (passwordCorrect) {
                    // The overlay was removed in moveHandleStart, so the dashboard slid here is
                    // the activity's own copy, now uncovered.
                    moveView(findViewById(R.id.m_dash_board));
                }
            }
        }.start();
    }


    private void updateDateTimeBattery() {
        Calendar calendar = Calendar.getInstance();
        // The pattern gives a short weekday, short month, day and four-digit year; the time uses a
        // 12-hour clock with an AM/PM marker.
        String date = new SimpleDateFormat("E, MMM d, yyyy").format(calendar.getTime());
        String timer = new SimpleDateFormat("hh:mm aaa").format(calendar.getTime());
        float level = Utils.getBatteryLevel(this);
        txtTimer.setText(timer);
        txtDate.setText(date);
        // The float is concatenated as it is, so 85 shows as "85.0%".
        txtBattery.setText(level + "%");
    }

    InterstitialAd interstitial;

    /**
     * Relies on ads() having assigned interstitial first; if the ad has not finished loading,
     * nothing is shown.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public void ads() {
        // Each call builds a new InterstitialAd and starts loading it, replacing the previous
        // instance.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }


}
