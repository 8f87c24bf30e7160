package com.bramerel.artboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.yalantis.ucrop.UCrop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import unnamed.FileHelper;

/** Helpers shared by the tests: waiting on background tasks, the network switch, screens. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    private static android.net.NetworkInfo network;

    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    /** Starts the splash as the launcher does and builds the screen it opens. */
    public static Activity startFromSplash() {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        Class<? extends Activity> target = ApplicationStart.getCompactMode() ? ActivityCompact.class : ActivityFull.class;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, next);
        return controller.setup().get();
    }

    /** Drops the requests started so far, such as the permission requests made on start. */
    public static void dropStartedRequests(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // dropped
        }
    }

    /** Gives the device a camera app that answers the capture intent. */
    public static void installCamera() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
    }

    /** Writes a photo of one colour, as a gallery or camera app would hand it over. */
    public static File writePhoto(File file, int color) {
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        FileHelper.saveBitmapAsJpeg(photo, file);
        return file;
    }

    /** Taps the gallery button with storage granted, picks a photo and crops it whole. */
    public static void pickPhoto(Activity activity, View galleryButton, int color) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dropStartedRequests(activity);
        galleryButton.performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()));
        File photo = writePhoto(File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir()), color);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        returnCrop(activity);
    }

    /** Waits for the cropper opened with request 69 and hands back the whole picture. */
    public static void returnCrop(Activity activity) throws Exception {
        final IntentForResult[] crop = new IntentForResult[1];
        waitUntil("the cropper", () -> (crop[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertTrue(crop[0].requestCode == 69);
        Uri in = crop[0].intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri out = crop[0].intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (InputStream input = new FileInputStream(in.getPath()); OutputStream output = new FileOutputStream(out.getPath())) {
            FileHelper.copyStream(input, output);
        }
        shadowOf(activity).receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }
}
