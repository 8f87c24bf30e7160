/*
 * Robolectric tests that drive the app's shared catalogue, held in ApplicationStart.styleCatalog,
 * through its network paths. Most tests first call checkForUpdates so the catalogue files, styles
 * and render servers are loaded before a style is opened or a picture rendered. addPhoto makes a
 * gallery item from a solid-colour photo, and RenderResult records whichever render callback
 * arrives so waitUntil can poll for it. Network loss is simulated with setNetwork(false). One test
 * replaces the render server list with its own loopback socket to control exactly how the reply
 * bytes arrive.
 */
package unnamed;

import static com.bramerel.artboard.AppTestSupport.setNetwork;
import static com.bramerel.artboard.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bramerel.artboard.ActivityCustomizeImage;
import com.bramerel.artboard.ActivityFull;
import com.bramerel.artboard.AppTestSupport;
import com.bramerel.artboard.ApplicationStart;
import com.bramerel.artboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The catalogue update, style pictures, a style's gallery, rendering and network time. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** Runs the catalogue update and returns the status it reports. */
    public static int checkForUpdates() throws Exception {
        // The status arrives through a callback, possibly on another thread, so it is collected in
        // a list and polled with waitUntil; only the first reported status is returned.
        final List<Integer> statuses = new ArrayList<>();
        ApplicationStart.styleCatalog.checkForUpdates(statuses::add);
        waitUntil("the catalogue status", () -> !statuses.isEmpty());
        return statuses.get(0);
    }

    /** Saves a picture as a photo file and adds it to a style, as a crop result is. */
    public static StylizedImage addPhoto(Style style, int color) {
        // The colour matters to the render test: the returned render is checked against what that
        // colour becomes after the style's transform.
        File file = AppTestSupport.writePhoto(FileHelper.createTempImageFile(), color);
        return style.addItemFromUri(Uri.fromFile(file), true);
    }

    @Test
    public void firstStartDownloadsTheCatalogueAndTheGridListsIt() throws Exception {
        // With compact mode off, the splash is expected to open ActivityFull, which the next
        // assertion checks.
        ApplicationStart.setCompactMode(false);
        final Activity full = AppTestSupport.startFromSplash();
        assertTrue(full instanceof ActivityFull);
        final RecyclerView grid = full.findViewById(R.id.styles_grid_view);
        // the spinner hides once the update reports its status
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 3
                && full.findViewById(R.id.fullscreen_loading).getVisibility() == View.INVISIBLE);
        // A first start with network must leave all four catalogue files in the files directory.
        for (String name : new String[] {"servers.json", "categories.json", "styles.json", "version.json"}) {
            assertTrue(name, new File(ApplicationStart.filesDir, name).exists());
        }
        // Expected values for the sample catalogue: version 3, five categories, and style 101
        // sorted to the front.
        assertEquals(3, ApplicationStart.styleCatalog.getVersion());
        assertEquals(5, ApplicationStart.styleCatalog.categories.size());
        // heaviest style first
        assertEquals(101, ApplicationStart.styleCatalog.styles.get(0).styleId);
    }

    @Test
    public void noNetworkOnFirstStartShowsTheDialogWhoseButtonCloses() throws Exception {
        setNetwork(false);
        final Activity compact = AppTestSupport.startFromSplash();
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(compact.getString(R.string.no_internet_first_start), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's queued work run before isFinishing is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(compact.isFinishing());
    }

    @Test
    public void noNetworkAfterADownloadReportsStatusOne() throws Exception {
        // A first update with network reports 0; once a download exists, losing the network
        // reports 1 rather than showing the first-start dialog.
        assertEquals(0, checkForUpdates());
        setNetwork(false);
        assertEquals(1, checkForUpdates());
    }

    @Test
    public void missingStylePicturesAreDownloadedAndEachNotifies() throws Exception {
        checkForUpdates();
        final AtomicInteger notices = new AtomicInteger();
        ApplicationStart.styleCatalog.downloadThumbnails(notices::incrementAndGet);
        // Each downloaded picture fires one notice, so three notices means every style in the
        // sample catalogue got its picture.
        waitUntil("three pictures", () -> notices.get() == 3);
        for (Style style : ApplicationStart.styleCatalog.styles) {
            assertNotNull(FileHelper.loadBitmap(style.getImageFile()));
        }
        // the download reloads the categories, which still hold the styles already known
        for (LocalizedLabel category : ApplicationStart.styleCatalog.categories) {
            // Only kinds below 1000 are checked; kind 1 must hold one style and the others two.
            if (category.kind < 1000) assertEquals(category.kind == 1 ? 1 : 2, category.entries.size());
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the screen starts loading
     * the style named by the "styleId" extra.
     */
    private ActivityCustomizeImage openStyle(int styleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCustomizeImage.class);
        intent.putExtra("styleId", styleId);
        return Robolectric.buildActivity(ActivityCustomizeImage.class, intent).setup().get();
    }

    @Test
    public void customizeScreenTakesTheServerExamplesIntoTheGallery() throws Exception {
        checkForUpdates();
        final ActivityCustomizeImage screen = openStyle(101);
        final RecyclerView grid = screen.findViewById(R.id.images_grid_view);
        // The adapter can still be null right after setup, so it is null-checked before its count
        // is read.
        waitUntil("the examples", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2
                && screen.findViewById(R.id.fullscreen_loading).getVisibility() == View.INVISIBLE);
        Style style = ApplicationStart.styleCatalog.findStyle(101);
        for (final StylizedImage item : style.items) {
            waitUntil("item " + item.itemId, () -> item.squareThumbnail != null);
            assertTrue(item.isRemote() && item.getOriginalFile().exists() && item.getRenderFile().exists());
        }
        // Item 5001 is expected to come first among the server's examples.
        assertEquals(5001, style.items.get(0).itemId);
    }

    @Test
    public void galleryDownloadOffKeepsTheExamplesApart() throws Exception {
        // With gallery download off, the examples are recorded in style.json by id but not added
        // as items.
        ApplicationStart.setGalleryDownload(false);
        checkForUpdates();
        final ActivityCustomizeImage screen = openStyle(101);
        waitUntil("the style", () -> screen.findViewById(R.id.fullscreen_loading).getVisibility() == View.INVISIBLE);
        Style style = ApplicationStart.styleCatalog.findStyle(101);
        assertEquals(0, style.items.size());
        String saved = FileHelper.readJsonArray(new File(style.getDirectory(), "style.json")).toString();
        assertTrue(saved, saved.contains("5001") && saved.contains("5002"));
    }

    /**
     * Exactly one of the two fields is expected to be set per render, which is what the wait
     * conditions test for.
     */
    private static final class RenderResult implements StylizedImage.RenderListener {
        StylizedImage rendered;
        Integer error;

        @Override
        public void onRendered(StylizedImage image) {
            rendered = image;
        }

        @Override
        public void onRenderError(StylizedImage image, int code) {
            error = code;
        }
    }

    @Test
    public void renderSendsThePictureAndGetsTheRenderAndTags() throws Exception {
        checkForUpdates();
        Style style = ApplicationStart.styleCatalog.findStyle(102);
        StylizedImage image = addPhoto(style, Color.rgb(0, 200, 0));
        // After the render, blendMode is expected to be 1 and opacity 70, so values from the
        // server's reply replace the 3 set here.
        image.setBlendMode(3);
        final RenderResult result = new RenderResult();
        image.startRender(result);
        waitUntil("the render", () -> result.rendered != null || result.error != null);
        assertEquals(image, result.rendered);
        assertTrue(image.getTags().contains("#style102"));
        assertTrue(image.rendered);
        assertEquals(1, image.blendMode);
        assertEquals(70, image.opacity);
        // the stand-in inverts this style: green comes back magenta
        int pixel = image.loadRendered().getPixel(60, 45);
        // Style 102 gives 102 % 3 = 0, the inverting case: (0, 200, 0) becomes (255, 55, 255), so
        // red 255 > 200 and green 55 < 80.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 80);
    }

    @Test
    public void renderReadsALengthHeaderThatArrivesInTwoParts() throws Exception {
        checkForUpdates();
        final StylizedImage image = addPhoto(ApplicationStart.styleCatalog.findStyle(103), Color.BLUE);
        // The reply's picture is the uploaded photo itself, read back as raw bytes.
        final byte[] render = java.nio.file.Files.readAllBytes(image.getOriginalFile().toPath());
        // Port 0 takes any free loopback port, and a backlog of 1 suffices for the single render
        // connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[24];
                in.readFully(header);
                // Header bytes 0 to 3 are the request type and sharpen digit, and bytes 4 to 23
                // the picture length; the extra 4 bytes are the style id that follows the picture.
                in.readFully(new byte[Integer.parseInt(new String(header, 4, 20).trim()) + 4]);
                OutputStream out = socket.getOutputStream();
                // Ten spaces are flushed, then the reader waits 200 ms, then ten more characters
                // ("        15") finish the 20-character length field. The reader must keep
                // reading a partly received header rather than parse it early.
                out.write("          ".getBytes());
                out.flush();
                Thread.sleep(200);
                // {"tags":"#two"} is exactly 15 bytes, matching the length sent.
                out.write("        15{\"tags\":\"#two\"}".getBytes());
                out.write(render);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Pointing the catalogue's server list at this socket sends the next render here instead
        // of the catalogue's render server.
        ApplicationStart.styleCatalog.parseServers(new org.json.JSONArray("[{\"server\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}]"));
        RenderResult result = new RenderResult();
        image.startRender(result);
        waitUntil("the render", () -> result.rendered != null || result.error != null);
        assertEquals(image, result.rendered);
        assertEquals("#two", image.getTags());
        server.close();
    }

    @Test
    public void renderErrorsAreOneWithTheServerDownAndZeroWithoutNetwork() throws Exception {
        checkForUpdates();
        StylizedImage image = addPhoto(ApplicationStart.styleCatalog.findStyle(103), Color.BLUE);
        // A loopback port the test expects nothing to accept on, so the connection fails and the
        // render reports code 1.
        org.json.JSONArray servers = new org.json.JSONArray("[{\"server\":\"127.0.0.1\",\"port\":1}]");
        ApplicationStart.styleCatalog.parseServers(servers);
        final RenderResult down = new RenderResult();
        image.startRender(down);
        waitUntil("the error", () -> down.error != null);
        assertEquals(1, (int) down.error);
        // A failed render must clear both flags so the image can be rendered again.
        assertTrue(!image.rendered && !image.rendering);

        setNetwork(false);
        RenderResult offline = new RenderResult();
        image.startRender(offline);
        // No wait here: without network, error 0 must be reported before startRender returns.
        assertEquals(0, (int) offline.error);
    }

    @Test
    public void networkTimeComesFromTheTimeServer() throws Exception {
        ApplicationStart app = (ApplicationStart) RuntimeEnvironment.getApplication();
        final List<Date> dates = new ArrayList<>();
        // NtpTimeTask is an inner class, so it is created through the application instance and run
        // on the thread pool.
        app.new NtpTimeTask(dates::add).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil("the time", () -> !dates.isEmpty());
        assertNotNull(dates.get(0));
        // Accepts any network time within 60 seconds of the local clock.
        assertTrue(Math.abs(dates.get(0).getTime() - System.currentTimeMillis()) < 60000);
    }
}
