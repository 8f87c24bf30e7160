/*
 * Sets up process-wide state when the application is created: the image pipeline, analytics, a
 * locale code, sizes derived from the screen, storage directories and the style catalog, all kept
 * in static fields that other classes read directly. The preference accessors use a private
 * SharedPreferences file named after the package and go through appContext, so they work only
 * after onCreate has set it. A background NtpTimeTask asks a time server for the current time and
 * passes it back through onDate, which replaces lastKnownDate only when a date arrived.
 */
package com.bramerel.artboard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.flurry.android.FlurryAgent;

import org.apache.commons.net.time.TimeTCPClient;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import unnamed.AnalyticsTracker;
import unnamed.FileHelper;
import unnamed.StyleRepository;

public class ApplicationStart extends Application implements FileHelper.DateCallback {

    /**
     * 1 when the device country is RU, otherwise 0.
     */
    public static int localeCode;
    public static boolean isTablet;
    public static int shortSide;
    public static int longSide;
    /**
     * A quarter of the long screen side on tablets and an eighth elsewhere; for example, a 1920 px
     * side gives 480 or 240.
     */
    public static int thumbnailSize;
    public static File cacheDir;
    public static File filesDir;
    public static StyleRepository styleCatalog;
    public static Context appContext;

    private static int screenWidth;
    private static int screenHeight;
    /**
     * Holds the device time from class load until a non-null network date replaces it.
     */
    private static Date lastKnownDate = Calendar.getInstance().getTime();


    public static void setCompactMode(boolean value) {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("ENABLE_COMPACT_MODE", value);
        // commit writes synchronously, so the caller waits until the value is stored.
        ed.commit();
    }

    public static boolean getCompactMode() {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        // Compact mode, watermark and gallery download read as true when never stored.
        return settings.getBoolean("ENABLE_COMPACT_MODE", true);
    }

    public static void setWatermarkEnabled(boolean value) {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("ENABLE_WATERMARK", value);
        ed.commit();
    }

    public static boolean getWatermarkEnabled() {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean("ENABLE_WATERMARK", true);
    }

    public static void setGalleryDownload(boolean value) {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("ENABLE_GALLERY_DOWNLOAD", value);
        ed.commit();
    }

    public static boolean getGalleryDownload() {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean("ENABLE_GALLERY_DOWNLOAD", true);
    }

    public static void setPremiumSubscription(boolean value) {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("IS_PREMIUM_SUBSCRIPTION", value);
        ed.commit();
    }

    public static boolean getPremiumSubscription() {
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        // Premium reads as false when never stored.
        return settings.getBoolean("IS_PREMIUM_SUBSCRIPTION", false);
    }

    @Override
    public final void onDate(Date date) {
        if(date != null) lastKnownDate = date;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true)
                .experiment().setNativeCodeDisabled(true).build());

        // Must be set before the cacheDir lookup below and before any preference accessor, since
        // all of them go through appContext.
        ApplicationStart.appContext = this;

        new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");
        AnalyticsTracker.getInstance(this).getSettings().enabled = true;

        ApplicationStart.localeCode = getResources().getConfiguration().locale.getCountry().equals("RU") ? 1 : 0;

        ApplicationStart.isTablet = false;
        // The mask isolates the screen-size bits of screenLayout; the large and xlarge sizes count
        // as a tablet.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ApplicationStart.isTablet = true;

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        ApplicationStart.shortSide = Math.min(screenWidth, screenHeight);
        ApplicationStart.longSide = Math.max(screenWidth, screenHeight);

        ApplicationStart.thumbnailSize = ApplicationStart.isTablet ? ApplicationStart.longSide / 4 : ApplicationStart.longSide / 8;

        // Uses the external cache while external storage is mounted, and the internal cache
        // otherwise.
        ApplicationStart.cacheDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)? appContext.getExternalCacheDir() : appContext.getCacheDir();
        ApplicationStart.filesDir = appContext.getFilesDir();

        styleCatalog = new StyleRepository();

        // The fetch runs off the main thread, and its date reaches onDate on the main thread
        // through onPostExecute.
        new NtpTimeTask(ApplicationStart.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); // parallel
    }

    /**
     * fetchedDate stays null on any failure, so the listener then gets null, which onDate ignores.
     */
    public final class NtpTimeTask extends AsyncTask {
        private Date fetchedDate = null;
        private FileHelper.DateCallback listener;
        public NtpTimeTask(FileHelper.DateCallback listener) {
            this.listener = listener;
        }
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            // fetchTime always returns null; the date travels through the fetchedDate field
            // instead of the task result.
            return fetchTime();
        }
        @Override
        protected final void onPostExecute(Object result) {
            listener.onDate(this.fetchedDate);
        }
        private Void fetchTime() {
            try {
                TimeTCPClient tc = new TimeTCPClient();
                try {
                    // The timeout is in milliseconds, here 60 seconds.
                    tc.setDefaultTimeout(60000);
                    tc.connect("time.nist.gov");
                    long returnTime = tc.getTime();
                    // The server counts seconds from 1900; subtracting the 1900-to-1970 offset
                    // gives Unix seconds, and multiplying by 1000 gives the milliseconds that Date
                    // expects.
                    long diffTime = returnTime - TimeTCPClient.SECONDS_1900_TO_1970;
                    this.fetchedDate = new Date(diffTime * 1000L);
                }
                finally {
                    // Runs even when connect or getTime throws, so the socket is closed on every
                    // path.
                    tc.disconnect();
                }
            } catch (Throwable t) {
                // Catches network errors and failures from disconnect alike, leaving fetchedDate
                // null unless the date was already set.
                t.printStackTrace();
            }
            return null;
        }
    }
}
