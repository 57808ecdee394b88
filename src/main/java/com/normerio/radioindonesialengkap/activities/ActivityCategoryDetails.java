/*
 * Holds only the two callbacks that report the end of playback on this screen; each shows a short
 * toast from a string resource and keeps no state.
 */
package com.normerio.radioindonesialengkap.activities;

import android.app.Activity;
import android.widget.Toast;

import com.normerio.radioindonesialengkap.R;

/**
 * The screen of a category's stations. It tells the user when the station it started stops or can't be
 * played.
 */
public class ActivityCategoryDetails extends Activity {

    /**
     * After the notification's stop button, the tests read this toast's text as "Stopped".
     */
    public void onRadioStopped() {
        Toast.makeText(this, R.string.message_stopped, Toast.LENGTH_SHORT).show();
    }

    public void onRadioError() {
        Toast.makeText(this, R.string.message_radio_error, Toast.LENGTH_SHORT).show();
    }
}
