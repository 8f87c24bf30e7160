/*
 * Picks the compact or full activity from the stored preference, which defaults to compact, starts
 * it and finishes itself so Back skips this screen.
 */
package com.bramerel.artboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActivitySplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = ApplicationStart.getCompactMode()? new Intent(this, ActivityCompact.class) : new Intent(this, ActivityFull.class);
        startActivity(intent);
        finish();
    }
}
