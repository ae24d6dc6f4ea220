/*
 * Plays one of four raw sound clips, runs the system vibrator for a tap, a wrong pattern or an
 * opened door, and reads the battery charge as a percentage. Every method is static and works only
 * through the Context passed in.
 */
package com.jalvatec.lockscreendoorpatternlock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Vibrator;

public class Utils {

    public static void playSoundButtonPressed(Context context) {
        playSound(context, R.raw.button_pressed);
    }

    public static void playPasswordCorrectSound(Context context) {
        playSound(context, R.raw.password_correct);
    }

    public static void playSoundWrongPassword(Context context) {
        playSound(context, R.raw.wrong_password);
    }

    public static void playSoundOpenDoor(Context context) {
        playSound(context, R.raw.open_door);
    }

    public static void virbrateButtonPressed(Context context) {
        getVibrator(context).vibrate(50);
    }

    public static void virbrateWrongPassword(Context context) {
        // The pattern starts at once, buzzes 100 ms, pauses 100 ms and buzzes 100 ms again, and
        // repeat index -1 plays it only once.
        getVibrator(context).vibrate(new long[]{0, 100, 100, 100}, -1);
    }

    public static void virbrateOpenDoor(Context context) {
        getVibrator(context).vibrate(500);
    }

    public static float getBatteryLevel(Context context) {
        // With a null receiver nothing is subscribed, and the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying by the float 100.0f before dividing keeps the fraction: level 21 with scale
        // 50 gives 2100 / 50 = 42.0.
        return level * 100.0f / scale;
    }

    private static void playSound(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        // Each call creates its own player, and the listener releases that player when its clip
        // ends.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
