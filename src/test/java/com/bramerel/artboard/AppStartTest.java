package com.bramerel.artboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Intent splashTarget() {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensCompactMode() {
        assertEquals(ActivityCompact.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void compactModeOffOpensFullMode() {
        ApplicationStart.setCompactMode(false);
        assertEquals(ActivityFull.class.getName(), splashTarget().getComponent().getClassName());
    }
}
