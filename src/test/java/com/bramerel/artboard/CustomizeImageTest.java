/*
 * Exercises the customize activity for a single style, opened by style id. It covers adding photos
 * from the gallery, the camera and the last image, the blend bars, the image grid and its render
 * retry, the eraser, saving with and without a watermark, sharing, deleting and favourites. Before
 * each test, CatalogueTest's update check runs so the styles opened here can be found. open builds
 * the activity with the styleId extra and waits for its full-screen loader to hide, and
 * addRenderedPhoto picks a photo and polls until currentImage is rendered. Assertions then read
 * the activity's gallery Style, its style.json file and the image files on disk.
 */
package com.bramerel.artboard;

import static com.bramerel.artboard.AppTestSupport.pickPhoto;
import static com.bramerel.artboard.AppTestSupport.returnCrop;
import static com.bramerel.artboard.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.FileHelper;
import unnamed.Style;
import unnamed.StyleRepository;
import unnamed.StylizedImage;

/** The customize screen: adding photos, blending, the grid, eraser, save, share, delete, favourite. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeImageTest {
    /**
     * Colour of the gallery photos picked here; the erased-pixel and watermark checks test
     * channels against its strong green.
     */
    private static final int GREEN = Color.rgb(0, 200, 0);
    /**
     * The three permissions in the order used for camera permission results; CompactModeTest
     * builds its grant arrays against this same order.
     */
    static final String[] CAMERA_REQUEST = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void loadCatalogue() throws Exception {
        unnamed.CatalogueTest.checkForUpdates();
    }

    private ActivityCustomizeImage open(int styleId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCustomizeImage.class).putExtra("styleId", styleId);
        final ActivityCustomizeImage screen = Robolectric.buildActivity(ActivityCustomizeImage.class, intent).setup().get();
        // The style is loaded in the background, so callers get the screen only once its
        // full-screen loader is invisible.
        waitUntil("the style", () -> screen.findViewById(R.id.fullscreen_loading).getVisibility() == View.INVISIBLE);
        return screen;
    }

    /** Adds a photo through the gallery button and waits until it is rendered and blended. */
    private StylizedImage addRenderedPhoto(final ActivityCustomizeImage screen, int color) throws Exception {
        pickPhoto(screen, screen.findViewById(R.id.fab_gallery_item), color);
        // A photo counts as added only once currentImage exists, is marked rendered and returns a
        // bitmap. Blend and eraser tests need a finished render before they act.
        waitUntil("the render", () -> screen.currentImage != null && screen.currentImage.rendered
                && screen.currentImage.getImage(false) != null);
        return screen.currentImage;
    }

    private String styleJson(Style style) {
        // Reads the style's style.json as a JSON array and returns its text, so tests can check
        // saved fields by substring.
        return FileHelper.readJsonArray(new File(style.getDirectory(), "style.json")).toString();
    }

    /**
     * Returns the number between character index 6 and "_original" in the original file's name; a
     * name whose first six characters are followed by 4999_original gives 4999. A name without
     * that marker makes indexOf return -1, and substring then throws.
     */
    private static int id(StylizedImage image) {
        String name = image.getOriginalFile().getName();
        return Integer.parseInt(name.substring(6, name.indexOf("_original")));
    }

    @Test
    public void aGalleryPhotoIsCroppedSavedShownAndRendered() throws Exception {
        ActivityCustomizeImage screen = open(103);
        StylizedImage image = addRenderedPhoto(screen, GREEN);
        // The first photo added to style 103 gets id 4999, is recorded in the style's JSON and
        // becomes the catalogue's selected item.
        assertEquals(4999, id(image));
        assertTrue(styleJson(screen.gallery).contains("4999"));
        assertEquals(image, ApplicationStart.styleCatalog.selectedItem);
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.customize_image)).getDrawable());
    }

    @Test
    public void cameraPhotosNeedACameraAndPermissions() throws Exception {
        ActivityCustomizeImage screen = open(103);
        View cameraButton = screen.findViewById(R.id.fab_camera_item);
        cameraButton.performClick();
        // Without a camera on the device, the click only shows the camera_absent toast and asks
        // for nothing.
        assertEquals(screen.getString(R.string.camera_absent), ShadowToast.getTextOfLatestToast());

        AppTestSupport.installCamera();

        cameraButton.performClick();
        assertEquals(65283, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A result with storage denied, passed back under the same request code, yields the
        // permission_error toast.
        screen.onRequestPermissionsResult(65283, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        // storage granted but the camera denied: no capture is started
        AppTestSupport.dropStartedRequests(screen);
        // The toast history is reset so the assertion below can only match a toast shown for this
        // second result.
        ShadowToast.reset();
        screen.onRequestPermissionsResult(65283, CAMERA_REQUEST, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Once all three permissions are granted on the application, the next click starts the
        // capture directly instead of asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestSupport.dropStartedRequests(screen);
        cameraButton.performClick();
        IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(201, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        AppTestSupport.writePhoto(new File(output.getPath()), Color.BLUE);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        returnCrop(screen);
        waitUntil("the render", () -> screen.currentImage != null && screen.currentImage.rendered);
    }

    @Test
    public void theLastImageIsAddedToAnotherStyleAndRendered() throws Exception {
        ActivityCustomizeImage first = open(103);
        // Before any photo has been added, the last-image button is gone.
        assertEquals(View.GONE, first.findViewById(R.id.fab_last_image_item).getVisibility());
        addRenderedPhoto(first, GREEN);

        // A second screen for another style offers the photo just added. Clicking that button puts
        // it into this style's gallery as the only item and renders it there.
        final ActivityCustomizeImage second = open(102);
        View lastImage = second.findViewById(R.id.fab_last_image_item);
        assertTrue(lastImage.getVisibility() != View.GONE);
        lastImage.performClick();
        assertEquals(1, second.gallery.items.size());
        waitUntil("the render", () -> second.gallery.items.get(0).rendered);
    }

    @Test
    public void blendBarsWaitForTheRenderThenBlendAndAreSaved() throws Exception {
        final ActivityCustomizeImage screen = open(103);
        SeekBar mode = screen.findViewById(R.id.mode_seek_bar);
        SeekBar intensity = screen.findViewById(R.id.intensity_seek_bar);
        // Both blend bars stay disabled until a rendered image exists, because there is nothing to
        // blend yet.
        assertFalse(mode.isEnabled() || intensity.isEnabled());
        final StylizedImage image = addRenderedPhoto(screen, GREEN);
        assertTrue(mode.isEnabled() && intensity.isEnabled());

        final Bitmap before = image.getImage(false);
        // The listeners are called directly with mode 4 and intensity 100, as if the user had
        // moved the bars.
        shadowOf(mode).getOnSeekBarChangeListener().onProgressChanged(mode, 4, true);
        shadowOf(intensity).getOnSeekBarChangeListener().onProgressChanged(intensity, 100, true);
        // The test waits for both a new bitmap and the saved intensity in style.json, since
        // blending and saving finish asynchronously. Only then are mode 4 on the image and in the
        // JSON checked.
        waitUntil("a new blend", () -> image.getImage(false) != before && styleJson(screen.gallery).contains("\"intensity\":100"));
        assertEquals(4, image.blendMode);
        assertTrue(styleJson(screen.gallery).contains("\"mode\":4"));
    }

    @Test
    public void theGridShowsEachImageAndRetriesAFailedRender() throws Exception {
        final ActivityCustomizeImage screen = open(101);
        final RecyclerView grid = screen.findViewById(R.id.images_grid_view);
        // Style 101 starts with two example images in its grid.
        waitUntil("the examples", () -> grid.getAdapter().getItemCount() == 2);
        // The grid is laid out by hand at 600 by 400 pixels so that view holders exist for its
        // positions.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 400);
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        // Thumbnails load asynchronously, so the test polls until the second cell's image view has
        // a drawable before clicking it.
        waitUntil("thumbnails", () -> ((android.widget.ImageView) second.findViewById(R.id.image_item_thumbnail)).getDrawable() != null);
        second.performClick();
        assertEquals(screen.gallery.items.get(1), screen.currentImage);

        // With the network off, rendering the new photo fails and an error dialog appears; the
        // image stays unrendered.
        AppTestSupport.setNetwork(false);
        pickPhoto(screen, screen.findViewById(R.id.fab_gallery_item), GREEN);
        waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null);
        StylizedImage failed = screen.currentImage;
        assertFalse(failed.rendered);
        // The grid is laid out again so that the failed photo, now at position 0, is bound with
        // its retry control.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 400);
        View retry = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_item_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The network is restored before retry, so the repeated render can succeed and set
        // rendered.
        AppTestSupport.setNetwork(true);
        retry.performClick();
        waitUntil("the new render", () -> failed.rendered);
    }

    /**
     * Sends a down event at x1, a move to the midpoint and an up event at x2, all at height y with
     * event times 0, 10 and 20 ms, giving the scratch view one horizontal stroke.
     */
    private static void stroke(View view, float x1, float x2, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y, 0));
    }

    @Test
    public void theEraserRevealsTheOriginalWithUndoDoneAndBack() throws Exception {
        ActivityCustomizeImage screen = open(102);
        screen.onEraser(null);
        // The eraser needs a finished render; before one exists it only shows the
        // error_process_first toast.
        assertEquals(screen.getString(R.string.error_process_first), ShadowToast.getTextOfLatestToast());
        StylizedImage image = addRenderedPhoto(screen, GREEN);

        screen.onEraser(null);
        View scratch = screen.findViewById(R.id.scratch_view);
        assertEquals(View.VISIBLE, scratch.getVisibility());
        float middle = scratch.getHeight() / 2f;
        // The first stroke crosses the middle of the view and the second crosses three quarters of
        // its height. Undo removes the second stroke, so done saves only the middle band as
        // erased.
        stroke(scratch, 0, scratch.getWidth(), middle);
        stroke(scratch, 0, scratch.getWidth(), middle + scratch.getHeight() / 4f);
        screen.onUndo(null);
        screen.onEraserDone(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, scratch.getVisibility());

        Bitmap render = image.loadRendered();
        // Pixel (60, 45) lies in the erased band and must show the green original. Pixel (60, 80)
        // lies in the undone stroke's band and must keep the render, whose red channel the test
        // expects above 150.
        int erased = render.getPixel(60, 45);
        int kept = render.getPixel(60, 80);
        assertTrue("erased " + Integer.toHexString(erased), Color.green(erased) > 150 && Color.red(erased) < 100);
        assertTrue("kept " + Integer.toHexString(kept), Color.red(kept) > 150);

        // back leaves the eraser without saving, then closes the screen
        long saved = image.getRenderFile().lastModified();
        screen.onEraser(null);
        // resized, the view shows the render fitted as the photo is, not stretched over it all
        scratch.layout(0, 0, 200, 300);
        Bitmap shown = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        scratch.draw(new android.graphics.Canvas(shown));
        assertEquals(0, Color.alpha(shown.getPixel(100, 10)));
        assertEquals(255, Color.alpha(shown.getPixel(100, 150)));
        // A stroke made before back must not be saved: the render file's time stays the same. The
        // first back only closes the eraser, and the second back finishes the screen.
        stroke(scratch, 0, scratch.getWidth(), middle + scratch.getHeight() / 4f);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, scratch.getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals(saved, image.getRenderFile().lastModified());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /**
     * Saves the current image and checks that the toast starts with file_saved_to and a space. It
     * then decodes the file at the path that follows.
     */
    private Bitmap savedImage(ActivityCustomizeImage screen) {
        screen.onDownload(null);
        String toast = ShadowToast.getTextOfLatestToast();
        String prefix = screen.getString(R.string.file_saved_to) + " ";
        assertTrue(toast, toast.startsWith(prefix));
        return BitmapFactory.decodeFile(toast.substring(prefix.length()));
    }

    @Test
    public void saveWritesTheImageWatermarkedWhenTheSettingIsOn() throws Exception {
        ActivityCustomizeImage screen = open(103);
        screen.onDownload(null);
        // Before any photo exists, saving fails with the file_save_error toast.
        assertEquals(screen.getString(R.string.file_save_error), ShadowToast.getTextOfLatestToast());
        addRenderedPhoto(screen, GREEN);

        // The first save runs with the watermark setting as startup leaves it, and the second with
        // the setting turned off.
        Bitmap marked = savedImage(screen);
        ApplicationStart.setWatermarkEnabled(false);
        Bitmap plain = savedImage(screen);
        // The corner pixel at (10, 10) must be nearly the same in both saves, compared as whole
        // int colour values with a delta.
        assertEquals(plain.getPixel(10, 10), marked.getPixel(10, 10), 0x030303);
        // At (110, 85) the green channels must differ by more than 20, which places the watermark
        // over that spot in the first save.
        assertTrue(Math.abs(Color.green(plain.getPixel(110, 85)) - Color.green(marked.getPixel(110, 85))) > 20);
    }

    @Test
    public void shareHandsTheImageToAChooser() throws Exception {
        ActivityCustomizeImage screen = open(103);
        // Without an image, sharing only shows file_share_error. With one, it starts a chooser
        // that wraps a JPEG intent carrying a stream extra.
        screen.onShare(null);
        assertEquals(screen.getString(R.string.file_share_error), ShadowToast.getTextOfLatestToast());
        addRenderedPhoto(screen, GREEN);
        screen.onShare(null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheImageAndRemembersAServerExample() throws Exception {
        final ActivityCustomizeImage screen = open(101);
        // The test waits until both server examples of style 101 are loaded and the first one is
        // current.
        waitUntil("the examples", () -> screen.gallery.items.size() == 2 && screen.currentImage != null);
        StylizedImage first = screen.currentImage;
        StylizedImage next = screen.gallery.items.get(1);
        screen.onDelete(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog must be accepted; only its positive button deletes the image.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.gallery.items.size());
        assertFalse(first.getOriginalFile().exists() || first.getRenderFile().exists());
        assertEquals(next, screen.currentImage);
        // The deleted server example, id 5001, stays in style.json marked deleted with its mode
        // and intensity.
        assertTrue(styleJson(screen.gallery).contains("{\"id\":5001,\"mode\":1,\"intensity\":80,\"deleted\":true}"));
    }

    @Test
    public void favouritesAreKeptAcrossARestart() throws Exception {
        ActivityCustomizeImage screen = open(102);
        screen.onFavoriteOn(null);
        assertEquals(screen.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        // A new StyleRepository reads the stored state again, which shows that the favourite flag
        // was written, not just set in memory.
        StyleRepository restarted = new StyleRepository();
        assertTrue(restarted.findStyle(102).favorite);
        assertFalse(restarted.findStyle(101).favorite);
        screen.onFavoriteOff(null);
        assertFalse(new StyleRepository().findStyle(102).favorite);
    }
}
