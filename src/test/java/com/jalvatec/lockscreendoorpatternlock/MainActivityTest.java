/*
 * Robolectric tests drive MainActivity through its lock overlay. setUp posts a sticky battery
 * broadcast, gives each sound resource media info and records every media player shadow as it is
 * created. Each test calls start() to write preferences and launch the activity. It then taps
 * buttons inside the overlay window and moves the main looper clock with idle(). Finally it checks
 * drawables, played sounds, vibration, view visibility and whether the activity is finishing.
 */
package com.jalvatec.lockscreendoorpatternlock;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the raw resources Utils can play, so each one gets media info before any player
     * for it is created.
     */
    private static final int[] SOUNDS = {R.raw.button_pressed, R.raw.password_correct, R.raw.wrong_password, R.raw.open_door};

    private Application context;
    private MainActivity activity;
    /**
     * The create listener fills this list in creation order, and played() reads it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Because the broadcast is sticky, Utils.getBatteryLevel's null-receiver registration gets
        // it back: 21 * 100 / 50 shows as "42.0%".
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        for (int sound : SOUNDS) {
            // MediaInfo(100, 0) gives each sound's data source a 100 ms duration and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void start(boolean settingsOn, String password) {
        // The same flag sets both the sound and the vibration keys. commit() writes them
        // synchronously, so they are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_sound), settingsOn)
                .putBoolean(context.getString(R.string.key_virbration), settingsOn)
                .putString(context.getString(R.string.m_key_password), password)
                .commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This checks that MainActivity is the package's launcher entry, so the tests start from
        // the real entry point.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private View overlay() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Application.WINDOW_SERVICE);
        // The overlay is any window-manager view other than the activity's own decor view. This
        // returns null once the overlay has been removed.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (view != activity.getWindow().getDecorView())
                return view;
        }
        return null;
    }

    private void tap(int id) {
        // Ids are looked up only inside the overlay, so tap() cannot be used while the overlay is
        // off the screen.
        overlay().findViewById(id).performClick();
    }

    private void idle(long millis) {
        // Advances the paused main looper by exactly this many milliseconds and runs the tasks
        // that fall due, so the tests can check state between delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static DataSource sound(int resId) {
        // Builds the android.resource URI for the resource so it can be compared with a player's
        // data source.
        return DataSource.toDataSource("android.resource://com.jalvatec.lockscreendoorpatternlock/" + resId);
    }

    private List<DataSource> played() {
        List<DataSource> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // A player still in PREPARED was created but never started, so it is not counted. Any
            // other state counts as a played sound.
            if (player.getState() != ShadowMediaPlayer.State.PREPARED)
                played.add(player.getDataSource());
        }
        return played;
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Application.VIBRATOR_SERVICE));
    }

    private int imageOf(View overlay, int id) {
        // Reports which drawable resource the button's ImageView was last given.
        return shadowOf(((ImageView) overlay.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockScreenShowsTimeDateAndBatteryOverTheDoor() {
        start(false, "1111");

        View overlay = overlay();
        assertNotNull(activity.findViewById(R.id.m_img_dore));
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        assertTrue(((TextView) overlay.findViewById(R.id.m_txt_time)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue(((TextView) overlay.findViewById(R.id.m_txt_date)).getText().toString().matches("\\w{3}, \\w{3} \\d{1,2}, \\d{4}"));
        // Level 21 of scale 50 gives 42.0, formatted with one decimal and a percent sign.
        assertEquals("42.0%", ((TextView) overlay.findViewById(R.id.m_txt_battery)).getText().toString());
    }

    @Test
    public void tapMarksTheButtonInItsRowWithSoundAndBuzz() {
        start(true, "1111");
        View overlay = overlay();

        // Both taps are in row 2. Afterwards only btn23 shows cbtn_holo while the other row
        // buttons show cbtn_filled, so a row keeps one mark. Each tap plays one button sound and
        // buzzes for 50 ms.
        tap(R.id.btn21);
        tap(R.id.btn23);

        assertEquals(R.drawable.cbtn_filled, imageOf(overlay, R.id.btn21));
        assertEquals(R.drawable.cbtn_filled, imageOf(overlay, R.id.btn22));
        assertEquals(R.drawable.cbtn_holo, imageOf(overlay, R.id.btn23));
        assertEquals(R.drawable.cbtn_filled, imageOf(overlay, R.id.btn24));
        assertEquals(Arrays.asList(sound(R.raw.button_pressed), sound(R.raw.button_pressed)), played());
        assertEquals(50, vibrator().getMilliseconds());
    }

    @Test
    public void savedPatternAndHandleOpenTheDoorAndFinish() {
        // Each digit of "2341" picks a column for its row: row 1 column 2 (btn12), row 2 column 3,
        // row 3 column 4 and row 4 column 1.
        start(true, "2341");
        tap(R.id.btn12);
        tap(R.id.btn23);
        tap(R.id.btn34);
        tap(R.id.btn41);
        // Clears the button-press players so that played() counts only what the handle tap causes.
        players.clear();

        tap(R.id.m_img_handle);

        assertNull(overlay());
        assertEquals(Arrays.asList(sound(R.raw.password_correct)), played());
        assertEquals(500, vibrator().getMilliseconds());

        // At 299 ms the dashboard is still shown. By 1399 ms it, the handle and the buttons are
        // hidden, the door animation runs and the open_door sound has played. The activity
        // finishes within a further 500 ms.
        idle(299);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_dash_board).getVisibility());
        idle(1100);
        assertEquals(View.GONE, activity.findViewById(R.id.m_dash_board).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.m_img_handle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.m_pnl_buttons).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.m_img_dore).getBackground()).isRunning());
        assertEquals(Arrays.asList(sound(R.raw.password_correct), sound(R.raw.open_door)), played());
        assertFalse(activity.isFinishing());

        idle(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPatternBuzzesAndLaysTheLockScreenAgain() {
        start(true, "2341");
        View overlay = overlay();

        // With no buttons tapped, the pattern cannot match "2341", so this tap takes the
        // wrong-pattern path.
        tap(R.id.m_img_handle);

        assertNull(overlay());
        assertEquals(Arrays.asList(sound(R.raw.wrong_password)), played());
        assertArrayEquals(new long[]{0, 100, 100, 100}, vibrator().getPattern());
        idle(100);
        // The overlay is gone, so the handle is clicked in the activity's own layout. The checks
        // 300 ms later show the same overlay view object added back and the activity still
        // running.
        activity.findViewById(R.id.m_img_handle).performClick();

        idle(300);
        assertSame(overlay, overlay());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_dash_board).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interstitialIsAskedForAtStartAndAfterTheDoorOpensWithSettingsOff() {
        start(false, "1111");
        // The activity's interstitial field is read directly. The assertNotSame below shows that a
        // new InterstitialAd was created after the door opened.
        InterstitialAd first = activity.interstitial;
        assertNotNull(first);

        tap(R.id.btn11);
        tap(R.id.m_img_handle);
        idle(3000);

        assertNotSame(first, activity.interstitial);
        // The InterstitialAd class here always returns false from isLoaded.
        assertFalse(activity.interstitial.isLoaded());
        assertTrue(activity.isFinishing());
        // With both settings off, no media player is created and the vibrator is never run. The
        // door still opens and the activity finishes.
        assertTrue(players.isEmpty());
        assertEquals(0, vibrator().getMilliseconds());
    }
}
