package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galdador.c5video.R;

/**
 * Tells the signed-in user to connect a cloud PC to see its videos; OK closes the screen.
 */
public class ConnectDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        findViewById(R.id.connect_device_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
