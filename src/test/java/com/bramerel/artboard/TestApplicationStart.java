package com.bramerel.artboard;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's test application: SoLoader finds no native library folder here, so it is put in
 * test mode before ApplicationStart sets up Fresco.
 */
public class TestApplicationStart extends ApplicationStart {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
