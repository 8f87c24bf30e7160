/*
 * Drives the compact-mode activity under Robolectric through its horizontal style strip, photo
 * picking, hashtag text, options menu, blend bars, saving, sharing and the eraser, and checks
 * views, toasts, the clipboard and started intents. Before each test, startCompactMode opens the
 * app from the splash screen. It waits until the strip adapter holds three styles and the
 * full-screen loader is invisible, then lays the strip out by hand. selectStyle scrolls to a cell
 * and clicks it, and waitForRender polls the fragment's processor until a render is finished and
 * shown. Photos are added through AppTestSupport.pickPhoto, and every render is waited for rather
 * than assumed.
 */
package com.bramerel.artboard;

import static com.bramerel.artboard.AppTestSupport.pickPhoto;
import static com.bramerel.artboard.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.Duration;

import unnamed.Style;
import unnamed.StylizedImage;

/** Compact mode: the style strip, photo first or style first, tags, menu, blend, save and eraser. */
@RunWith(RobolectricTestRunner.class)
public class CompactModeTest {
    /**
     * These fields are set again by startCompactMode before each test. The fragment's processor
     * field holds the StylizedImage the compact screen currently shows, and most assertions read
     * it.
     */
    private ActivityCompact compact;
    private FragmentCompactStyles fragment;
    private RecyclerView strip;

    @Before
    public void startCompactMode() throws Exception {
        // The cast relies on the splash opening the compact activity when compact mode is left as
        // it is; FullModeTest turns compact mode off before making this same call.
        compact = (ActivityCompact) AppTestSupport.startFromSplash();
        fragment = (FragmentCompactStyles) compact.getFragmentManager().findFragmentById(R.id.fragment_compact);
        strip = compact.findViewById(R.id.images_grid_view);
        // Both conditions must hold before any lookup by adapter position. The strip must hold all
        // three styles and the loader must be hidden, or findViewHolderForAdapterPosition can
        // return null and the tests fail on unrelated state.
        waitUntil("the strip", () -> strip.getAdapter().getItemCount() == 3
                && compact.findViewById(R.id.fullscreen_loading).getVisibility() == View.INVISIBLE);
        layOutStrip();
    }

    /**
     * Measures and lays out the strip at exactly 150 by 128 pixels so that view holders exist for
     * the cells in that window. Callers repeat it after data or scroll changes because holders are
     * only created during a layout pass.
     */
    private void layOutStrip() {
        // narrower than the three cells, so that the strip can scroll
        strip.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 150, 128);
    }

    /**
     * The first layout makes the strip scrollable. scrollToPosition then takes effect only on the
     * second layout, so only after that pass is a holder for a far position, such as 2 in a
     * 150-pixel window, attached and clickable.
     */
    private void selectStyle(int position) {
        layOutStrip();
        strip.scrollToPosition(position);
        layOutStrip();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The processor must exist, be marked rendered, return a non-null image and have the render
     * loader hidden. Waiting on all four keeps later assertions from seeing a render that is still
     * in progress.
     */
    private void waitForRender() throws Exception {
        waitUntil("the render", () -> fragment.processor != null && fragment.processor.rendered
                && fragment.processor.getImage(false) != null
                && compact.findViewById(R.id.render_loading).getVisibility() == View.INVISIBLE);
    }

    /**
     * The narrow 160dp-wide configuration makes the strip scroll, so centring the selected cell is
     * a visible effect.
     */
    @Test
    @Config(qualifiers = "w160dp-h480dp")
    public void theStripShowsEveryStyleAndCentresTheSelectedOne() throws Exception {
        // Cell pictures load asynchronously, so each poll rebinds the adapter and lays out again
        // until the first cell's image view has a drawable.
        waitUntil("pictures", () -> {
            strip.getAdapter().notifyDataSetChanged();
            layOutStrip();
            View cell = strip.findViewHolderForAdapterPosition(0).itemView;
            return ((android.widget.ImageView) cell.findViewById(R.id.compact_item_image)).getDrawable() != null;
        });
        View first = strip.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sepia", ((TextView) first.findViewById(R.id.compact_item_name)).getText().toString());
        // No style is selected yet, so the first cell's selection marker starts invisible.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.compact_item_selection).getVisibility());

        // Requests a fresh layout and drains the main looper before the click, so the click acts
        // on cells in their settled positions.
        strip.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs two seconds of main-looper time so the scroll that centres the clicked cell
        // finishes before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View selected = strip.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, selected.findViewById(R.id.compact_item_selection).getVisibility());
        // The cell's horizontal centre must be within 2 pixels of the strip's centre. With the
        // 150-pixel width set by layOutStrip, (left + right) / 2 must fall between 73 and 77.
        assertEquals(strip.getWidth() / 2, (selected.getLeft() + selected.getRight()) / 2, 2);
    }

    @Test
    public void aPhotoFirstIsShownThenRenderedInEachChosenStyle() throws Exception {
        pickPhoto(compact, compact.findViewById(R.id.fab_gallery_item), 0xff00c800);
        StylizedImage photo = fragment.processor;
        // With no style selected, the picked photo becomes an unstyled, unrendered processor. The
        // back-to-render control stays hidden and the mode bar stays disabled until a render
        // exists.
        assertNull(photo.style);
        assertFalse(photo.rendered);
        assertEquals(View.INVISIBLE, compact.findViewById(R.id.render_back).getVisibility());
        assertFalse(((SeekBar) compact.findViewById(R.id.mode_seek_bar)).isEnabled());
        // saved with the watermark off, the unrendered photo has none
        ApplicationStart.setWatermarkEnabled(false);
        // onDownload reports the saved path in a toast as the file_saved_to text, a space and the
        // path. The substring skips the text and that one space, which is the + 1.
        compact.onDownload(null);
        String saved = ShadowToast.getTextOfLatestToast().substring(compact.getString(R.string.file_saved_to).length() + 1);
        // The pixel at (110, 85) keeps the picked photo's green within 8 of 200. Saving with the
        // watermark off therefore leaves that spot untouched.
        assertEquals(200, android.graphics.Color.green(android.graphics.BitmapFactory.decodeFile(saved).getPixel(110, 85)), 8);

        selectStyle(1);
        waitForRender();
        StylizedImage inSecond = fragment.processor;
        assertEquals(102, inSecond.style.styleId);
        // Rendering in another style creates a new processor but keeps the photo's seed, which
        // ties the renders to the same source photo.
        assertEquals(photo.seed, inSecond.seed);

        selectStyle(2);
        waitForRender();
        assertEquals(103, fragment.processor.style.styleId);

        // back to the second style: the image made from the same photo is used again
        selectStyle(1);
        // Reselecting the second style brings back the processor made for it earlier. The style
        // still holds a single item, so returning to a style does not add the photo again.
        assertEquals(inSecond, fragment.processor);
        assertEquals(1, inSecond.style.items.size());
    }

    @Test
    public void aPhotoAddedWithAStyleSelectedIsRenderedAtOnceAndShowsItsTags() throws Exception {
        // The style is selected before the photo is picked, so the processor gets style 101 at
        // once without a second click.
        selectStyle(0);
        pickPhoto(compact, compact.findViewById(R.id.fab_gallery_item), 0xff00c800);
        assertEquals(101, fragment.processor.style.styleId);
        waitForRender();
        Style style = fragment.processor.style;
        assertEquals(1, style.items.size());

        TextView tags = compact.findViewById(R.id.text_view_tags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertTrue(tags.getText().toString().contains("#style101"));
        // the tags hide after 3 s, and 300 ms later the hash item spins
        View hash = null;
        // Runs main-looper tasks one at a time, up to 5000, until the hash menu item has an action
        // view. This lets the timed hide and the spin happen in order without idling the clock far
        // past them.
        for (int step = 0; step < 5000 && hash == null; step++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            hash = compact.menu.findItem(R.id.menu_hash).getActionView();
        }
        assertEquals(View.INVISIBLE, tags.getVisibility());
        assertNotNull(hash);
        assertNotNull(hash.getAnimation());

        // Clicking the tag text copies the processor's getTags text to the clipboard and confirms
        // it with the copied toast.
        tags.performClick();
        assertEquals(compact.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) compact.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(fragment.processor.getTags(), clipboard.getText().toString());
    }

    @Test
    public void permissionResultsReachTheFragmentForGalleryAndCamera() throws Exception {
        compact.findViewById(R.id.fab_gallery_item).performClick();
        assertEquals(65282, shadowOf(compact).getLastRequestedPermission().requestCode);
        // The result is passed straight to the activity with the request code it asked with. One
        // denied storage permission is enough to produce the permission_error toast.
        compact.onRequestPermissionsResult(65282, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(compact.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());

        // A camera must be installed first; otherwise the camera button does not get as far as
        // asking for permissions.
        AppTestSupport.installCamera();
        compact.findViewById(R.id.fab_camera_item).performClick();
        assertEquals(65283, shadowOf(compact).getLastRequestedPermission().requestCode);
        // This is called before the camera results so that the started-activity checks below
        // concern only what those results start.
        AppTestSupport.dropStartedRequests(compact);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Two permissions granted and the camera denied must start no capture; the grant array
        // follows the order of CAMERA_REQUEST.
        compact.onRequestPermissionsResult(65283, CustomizeImageTest.CAMERA_REQUEST,
                new int[] {granted, granted, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(compact).getNextStartedActivityForResult());
        compact.onRequestPermissionsResult(65283, CustomizeImageTest.CAMERA_REQUEST, new int[] {granted, granted, granted});
        // With all three permissions granted, a capture is started whose EXTRA_OUTPUT names the
        // file to fill. The test writes a photo there, returns RESULT_OK and completes the crop
        // step, which must leave a processor set.
        IntentForResult capture = shadowOf(compact).getNextStartedActivityForResult();
        assertEquals(201, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        AppTestSupport.writePhoto(new File(output.getPath()), 0xff0000ff);
        shadowOf(compact).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppTestSupport.returnCrop(compact);
        assertNotNull(fragment.processor);
        // No style was selected in this test, so the new photo is shown unrendered and the
        // back-to-render control stays hidden.
        assertEquals(View.INVISIBLE, compact.findViewById(R.id.render_back).getVisibility());
    }

    /**
     * Fills a fresh MenuBuilder through onCreateOptionsMenu. This yields items that can be passed
     * to onOptionsItemSelected and whose visibility reflects the activity's state at the moment of
     * the call, separate from the activity's own compact.menu.
     */
    private Menu rebuiltMenu() {
        Menu menu = new MenuBuilder(compact);
        compact.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuAndButtonsSaveShareBlendAndErase() throws Exception {
        selectStyle(2);
        pickPhoto(compact, compact.findViewById(R.id.fab_gallery_item), 0xff00c800);
        waitForRender();
        final StylizedImage image = fragment.processor;

        SeekBar intensity = compact.findViewById(R.id.intensity_seek_bar);
        assertTrue(intensity.isEnabled());
        final android.graphics.Bitmap before = image.getImage(false);
        // Calls the registered listener directly with fromUser true and progress 20, which starts
        // a new blend of the rendered image.
        shadowOf(intensity).getOnSeekBarChangeListener().onProgressChanged(intensity, 20, true);
        // A blend replaces the bitmap, so the test waits for getImage to return a different
        // instance rather than for a changed pixel.
        waitUntil("a new blend", () -> image.getImage(false) != before);
        assertEquals(20, image.opacity);

        Menu menu = rebuiltMenu();
        compact.onOptionsItemSelected(menu.findItem(R.id.menu_download));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(compact.getString(R.string.file_saved_to)));
        compact.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compact).getNextStartedActivity().getAction());
        ClipboardManager clipboard = (ClipboardManager) compact.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sharing also puts the image's tags on the clipboard, beside starting a chooser.
        assertEquals(image.getTags(), clipboard.getText().toString());

        // The reference is kept because entering the eraser rebuilds the activity's menu. After
        // the looper idles, compact.menu must be a different object.
        Menu shown = compact.menu;
        compact.onOptionsItemSelected(menu.findItem(R.id.menu_eraser));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, compact.menu);
        MenuItem eraserItem = rebuiltMenu().findItem(R.id.menu_eraser);
        assertFalse(eraserItem.isVisible());
        // By the inline notes below, the first three children of foo_layout act as undo, done and
        // back, and the tests click them by index.
        View foo = compact.findViewById(R.id.foo_layout);
        assertEquals(View.VISIBLE, foo.getVisibility());

        // The render file's modification time is recorded so the test can prove that back does not
        // rewrite the render.
        long saved = image.getRenderFile().lastModified();
        ((android.view.ViewGroup) foo).getChildAt(2).performClick(); // back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, compact.findViewById(R.id.scratch_view).getVisibility());
        assertTrue(compact.menu.findItem(R.id.menu_eraser).isVisible());
        assertEquals(saved, image.getRenderFile().lastModified());

        Thread.sleep(1100); // file times have one-second steps
        compact.onEraser(null);
        ((android.view.ViewGroup) foo).getChildAt(0).performClick(); // undo
        ((android.view.ViewGroup) foo).getChildAt(1).performClick(); // done
        // Done writes the render file again, so its time moves past the recorded one. The earlier
        // one-second sleep makes that change visible.
        assertTrue(image.getRenderFile().lastModified() > saved);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After done, the normal menu returns with the hash item visible again.
        assertTrue(compact.menu.findItem(R.id.menu_hash).isVisible());
    }

    @Test
    public void hashCopiesNothingBeforeTheShownImageHasTags() throws Exception {
        // The item is taken from a menu built before any photo exists. The toast count is then
        // reset, so the final check counts only toasts from these two clicks.
        MenuItem hash = rebuiltMenu().findItem(R.id.menu_hash);
        ShadowToast.reset();
        compact.onOptionsItemSelected(hash);
        pickPhoto(compact, compact.findViewById(R.id.fab_gallery_item), 0xff00c800);
        compact.onOptionsItemSelected(hash);
        // No style is selected, so neither the empty screen nor the unrendered photo has tags to
        // copy, and no copied toast appears.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
