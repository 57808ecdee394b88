/*
 * Boots the app's playback: creating this screen asks Android to start RadioPlayerService, and it
 * also carries the stop and error toasts for stations started with source type 1.
 */
package com.normerio.radioindonesialengkap.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.normerio.radioindonesialengkap.R;
import com.normerio.radioindonesialengkap.services.RadioPlayerService;

/**
 * The launcher screen. It starts the radio service, and tells the user when the station it
 * started stops or can't be played.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RadioHarness takes this intent as the next started service and builds the service from
        // it, so without this call the harness has no service.
        startService(new Intent(this, RadioPlayerService.class));
    }

    public void onRadioStopped() {
        Toast.makeText(this, R.string.message_stopped, Toast.LENGTH_SHORT).show();
    }

    public void onRadioError() {
        Toast.makeText(this, R.string.message_radio_error, Toast.LENGTH_SHORT).show();
    }
}
