/*
 * Keeps one image of a style as two JPEG files, an original downscaled to about 1080×1080 pixels
 * of area and a server render, in the style's directory for local items or its cache directory for
 * remote ones. startRender sends the original over a socket on a background thread and stores the
 * reply as metadata plus the render file. getPreview starts a BlendTask that draws the render over
 * the original with blendMode and opacity, then refreshes thumbnails and hands the result to a
 * callback. rendered, the thumbnails and the blended bitmaps are written by these tasks and read
 * by UI-side calls. getImage on a rendered item returns cachedResult, which is set only once a
 * BlendTask has finished.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.bramerel.artboard.ApplicationStart;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.json.JSONObject;

/**
 * Instances sort by itemId through compareTo.
 */
public final class StylizedImage implements Comparable {
    /**
     * Raw metadata text from the render server, stored in RenderTask.onPostExecute after a
     * successful render; getTags parses it as JSON.
     */
    private String metadata;
    /**
     * Set by the constructor and never changed; it picks between the style directory and the cache
     * directory for both files.
     */
    private final int storageMode;
    /**
     * Maps opacity 0..100 onto paint alpha 0..255, for example 50 × 2.55 = 127.5, truncated to
     * 127.
     */
    private static float alphaScale = 255f / 100;
    Bitmap thumbnail;
    Bitmap squareThumbnail;
    /**
     * Last full-size blend handed over on the main thread in BlendTask.onPostExecute;
     * blendedResult is the same bitmap written from the background thread.
     */
    Bitmap cachedResult;
    Bitmap blendedResult;
    final public Style style;
    /**
     * Public fields can be assigned directly; only setBlendMode and setOpacity clamp them, and
     * RenderTask assigns them directly.
     */
    public int blendMode;
    public int opacity;
    final int itemId;
    /**
     * Only the newest preview task is kept so getPreview can cancel the previous one.
     */
    private BlendTask blendTask;

    private static final class StorageMode {
        static final int REMOTE = 1;
        static final int LOCAL = 2;
    }

    /**
     * True while a RenderTask runs; cleared in its onPostExecute or at once when there is no
     * network.
     */
    boolean rendering = false;
    /**
     * Filled with a random long by randomizeSeed.
     */
    public long seed = 0;
    private Random random = new Random();
    public boolean rendered;

    public StylizedImage(int itemId, Style style, int blendMode, int opacity) {
        this.itemId = itemId;
        this.style = style;
        this.storageMode = StorageMode.LOCAL;
        setBlendMode(blendMode);
        setOpacity(opacity);

        // Both the file's existence and a successful decode are required, so an unreadable render
        // file leaves rendered false.
        if (!getRenderFile().exists() || loadRendered() == null) {
            rendered = false;
        } else {
            rendered = true;
        }
    }

    /**
     * The byte argument only selects this overload and its value is ignored; the item is marked
     * rendered without checking any file.
     */
    public StylizedImage(int itemId, Style style, int blendMode, int opacity, byte isRemote) {
        this.itemId = itemId;
        this.style = style;
        this.storageMode = StorageMode.REMOTE;
        setBlendMode(blendMode);
        setOpacity(opacity);
        rendered = true;
    }

    /**
     * Creates a new local, unrendered item from a picked image: blend mode 1, opacity from the
     * style default or 100 with no style, then saves a downscaled copy as the original and builds
     * thumbnails.
     */
    public StylizedImage(int itemId, Style style, Uri imageUri) {
        this.itemId = itemId;
        this.style = style;
        this.storageMode = StorageMode.LOCAL;
        setBlendMode(1);
        setOpacity(style != null ? style.defaultIntensity : 100);
        rendered = false;

        Bitmap original = BitmapFactory.decodeFile(imageUri.getPath());

        // Ratio of the pixel count to 1080×1080; its square root scales both sides. Example:
        // 4000×3000 gives 12,000,000 / 1,166,400 ≈ 10.29, root ≈ 3.21, so about 1247×935.
        double scale = original.getWidth() * original.getHeight() / (double) (1080 * 1080);
        scale = scale > 1 ? Math.sqrt(scale) : 1;

        Bitmap resized = original;
        if (scale > 1) {
            // extractThumbnail crops to the exact size from the centre; since both sides shrink by
            // the same factor, almost nothing is cropped.
            resized = ThumbnailUtils.extractThumbnail(original,
                    (int) (original.getWidth() / scale), (int) (original.getHeight() / scale));
        }

        FileHelper.saveBitmapAsJpeg(resized, getOriginalFile());
        updateThumbnails();
    }

    /**
     * The result has b1's size and config; b2 is drawn at the origin, so a larger b2 is clipped
     * and a smaller one leaves b1 visible around it.
     */
    public static Bitmap blend(Bitmap b1, Bitmap b2, int blendMode, int opacity) {
        Bitmap result = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(b1, new Matrix(), null);
        canvas.drawBitmap(b2, 0, 0, createPaint(blendMode, opacity));
        return result;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private static Bitmap loadAsset(String filename) {
        Bitmap result = null;
        try (InputStream stream = ApplicationStart.appContext.getAssets().open(filename)) {
            result = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Modes 2..4 pick overlay, screen and darken. Mode 1, or any other value, keeps the default
     * source-over draw. setBlendMode keeps blendMode in 1..4.
     */
    private static Paint createPaint(int blendMode, int opacity) {
        Paint paint = new Paint();
        switch (blendMode) {
            case 2:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                break;
            case 3:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                break;
            case 4:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                break;
        }
        // Alpha applies in every mode, including mode 1, so opacity 0 hides the top layer
        // entirely.
        paint.setAlpha((int) (opacity * alphaScale));
        return paint;
    }

    /**
     * The circle's radius is half the bitmap's width, centred; on a bitmap wider than it is tall
     * the circle is cut at the top and bottom.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clearing to transparent keeps everything outside the circle transparent, because SRC_IN
        // below keeps bitmap pixels only where the circle is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Means each RGB channel over every pixel with integer division, and returns that colour with
     * alpha 187 of 255.
     */
    private static int averageColor(Bitmap bitmap) {
        //averaging colors
        int r = 0;
        int g = 0;
        int b = 0;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int n = 0;

        for (int i = 0; i < height; i ++) {
            for (int j = 0; j < width; j ++) {
                int pixel = bitmap.getPixel(j, i);
                n ++;

                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
            }
        }

        return Color.argb(187, r / n, g / n, b / n);
    }

    /**
     * Returns a copy with a block in the bottom-right corner whose height is a tenth of the
     * shorter side and whose width is three times that, filled with the image's average colour,
     * and the logo asset drawn centred on it. Example: 1080×810 gives an 81×243 block at (837,
     * 729) and a 64-pixel-high logo.
     */
    private static Bitmap addWatermark(Bitmap bitmap) {
        //getting bitmap dimensions
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        //getting watermark block dimensions, position and color
        int minSize = height > width ? width : height;
        int watermarkHeight = minSize / 10;
        int watermarkWidth = watermarkHeight * 3;

        int x = width - watermarkWidth;
        int y = height - watermarkHeight;

        //getting pixels color and creating drawables
        Bitmap image = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(image);
        Paint watermarkColor = new Paint();
        watermarkColor.setColor(averageColor(bitmap));

        //drawing block and logo
        canvas.drawRect(x, y, width, height, watermarkColor);

        Bitmap logo = loadAsset("watermark.png");
        // Starts as the logo's aspect ratio and becomes a pixel width once multiplied by
        // logoHeight.
        float logoWidth = (float) logo.getWidth() / logo.getHeight();
        // The logo is 80% of the block height, keeps its aspect ratio and is centred in the block.
        int logoHeight = (int) (watermarkHeight * 0.8);
        logoWidth *= logoHeight;

        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, (int) logoWidth, logoHeight, true);

        int logoX = x + (watermarkWidth - (int) logoWidth) / 2;
        int logoY = y + (watermarkHeight - logoHeight) / 2;

        Paint paint = new Paint();
        // The same alpha of 187 as the block colour.
        paint.setAlpha(187);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawBitmap(scaledLogo, logoX, logoY, paint);

        return image;
    }

    /**
     * For a rendered item it returns the last full blend, or the thumbnail, at once, and the
     * listener gets the new blend later. For an unrendered item it returns the original and never
     * calls the listener.
     */
    public final Bitmap getPreview(final BitmapCallback listener) {
        Bitmap result;

        if (rendered) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
            // listener receives a result.
            if (blendTask != null && !blendTask.isCancelled()) {
                blendTask.cancel(true);
            }

            blendTask = new BlendTask(listener);

            // execute() uses AsyncTask's default serial executor, so blend tasks run one after
            // another.
            blendTask.execute();
            result = cachedResult != null && !cachedResult.isRecycled() ?
                    cachedResult : thumbnail;
        } else {
            result = loadOriginal();
        }

        return result;
    }

    /**
     * With rendered set, this returns the bitmap kept by the last finished BlendTask instead of
     * reading a file.
     */
    public final Bitmap getImage(boolean withWatermark) {
        //getting bitmap
        Bitmap bitmap = (rendered ? cachedResult : loadOriginal());

        //returning image
        return (withWatermark ? addWatermark(bitmap) : bitmap);
    }

    /**
     * With no style, all instances share one file in filesDir. Otherwise the file is named by
     * itemId, in the style directory for local images or the cache directory for remote ones.
     */
    public final File getOriginalFile() {
        return style == null ? new File(ApplicationStart.filesDir, "no_style_original.jpg") :
                new File(storageMode == StorageMode.LOCAL ? style.getDirectory() : style.getCacheDirectory(),
                        "style_" + itemId + "_original.jpg");
    }

    /**
     * Clamps to 1..4: zero or negative gives 1, anything above 4 gives 4.
     */
    public final void setBlendMode(int blendMode) {
        if (blendMode <= 0) {
            this.blendMode = 1;
        } else {
            if (blendMode > 4) {
                this.blendMode = 4;
            } else {
                this.blendMode = blendMode;
            }
        }
    }

    /**
     * rendered must be set before updateThumbnails so the thumbnails are blended from the new
     * render.
     */
    public final void saveRender(Bitmap render) {
        FileHelper.saveBitmapAsJpeg(render, getRenderFile());
        rendered = true;
        updateThumbnails();
    }

    /**
     * Without an active connected network it calls onRenderError at once with code 0; failures
     * inside RenderTask report code 1. The thread-pool executor lets renders run alongside the
     * serial blend tasks.
     */
    public final void startRender(RenderListener listener) {
        ConnectivityManager connMgr = (ConnectivityManager)
                ApplicationStart.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        final boolean isConnected = networkInfo != null && networkInfo.isConnected();

        if (isConnected) {
            rendering = true;
            new RenderTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rendering = false;
            listener.onRenderError(this, 0);
        }
    }

    /**
     * Named like the original file, style_<itemId>_render.jpg, in the same directory choice.
     */
    public final File getRenderFile() {
        File file;
        if (storageMode == StorageMode.LOCAL) {
            file = new File(style.getDirectory(), "style_" + itemId + "_render.jpg");
        } else {
            file = new File(style.getCacheDirectory(), "style_" + itemId + "_render.jpg");
        }
        return file;
    }

    /**
     * Clamps to 0..100.
     */
    public final void setOpacity(int opacity) {
        if (opacity < 0) {
            this.opacity = 0;
        } else {
            if (opacity > 100) {
                this.opacity = 100;
            } else {
                this.opacity = opacity;
            }
        }
    }

    public final boolean isRemote() {
        return storageMode == StorageMode.REMOTE;
    }

    /**
     * This orders by itemId ascending.
     */
    @Override
    public final int compareTo(Object anotherStylizedImage) {
        final StylizedImage image = (StylizedImage) anotherStylizedImage;
        return this.itemId - image.itemId;
    }

    public interface RenderListener {
        public void onRendered(StylizedImage styledImage);

        public void onRenderError(StylizedImage styledImage, int error);
    }

    /**
     * Returns null when there is no metadata, when it is not valid JSON, or when it lacks a "tags"
     * string, since getString throws and the catch swallows it.
     */
    public final String getTags() {
        String tags = null;

        try {
            if (metadata != null) {
                JSONObject object = new JSONObject(metadata);
                tags = object.getString("tags");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return tags;
    }

    /**
     * Scales so the longer side equals thumbnailSize. Example: 1080×810 with a size of 256 gives
     * scale 4.21875 and a 256×192 thumbnail. Unrendered items get thumbnails of the original;
     * rendered ones get the render blended over them.
     */
    public final void updateThumbnails() {
        final Bitmap original = loadOriginal();
        if (original == null) {
            return;
        }

        final double scale = Math.max(original.getWidth(), original.getHeight()) / (double) ApplicationStart.thumbnailSize;
        final int width = (int) (original.getWidth() / scale);
        final int height = (int) (original.getHeight() / scale);

        final int thumbnailSize = ApplicationStart.thumbnailSize;

        //generate thumbnails
        final Bitmap originalThumbnail = ThumbnailUtils.extractThumbnail(original, width, height);
        final Bitmap originalSquareThumbnail = ThumbnailUtils.extractThumbnail(original, thumbnailSize, thumbnailSize);

        if (!rendered) {
            thumbnail = originalThumbnail;
            squareThumbnail = originalSquareThumbnail;
            return;
        }

        Bitmap render = loadRendered();
        // A rendered item whose render cannot be read keeps its previous thumbnails.
        if (render == null) {
            return;
        }

        //resize rendered result
        final Bitmap renderThumbnail = ThumbnailUtils.extractThumbnail(render, width, height);
        final Bitmap renderSquareThumbnail = ThumbnailUtils.extractThumbnail(render, thumbnailSize, thumbnailSize);

        Paint paint = createPaint(blendMode, opacity);

        //create bitmap image
        final Bitmap result = Bitmap.createBitmap(width, height, originalThumbnail.getConfig());

        //create canvas to draw image
        final Canvas canvas = new Canvas(result);

        //draw with canvas
        canvas.drawBitmap(originalThumbnail, new Matrix(), null);
        canvas.drawBitmap(renderThumbnail, 0, 0, paint);

        thumbnail = result;

        final Bitmap squareResult = Bitmap.createBitmap(thumbnailSize, thumbnailSize, originalSquareThumbnail.getConfig());
        final Canvas squareCanvas = new Canvas(squareResult);
        squareCanvas.drawBitmap(originalSquareThumbnail, new Matrix(), null);
        squareCanvas.drawBitmap(renderSquareThumbnail, 0, 0, paint);

        squareThumbnail = squareResult;
    }

    public final void randomizeSeed() {
        this.seed = random.nextLong();
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
     */
    public final Bitmap loadOriginal() {
        return BitmapFactory.decodeFile(getOriginalFile().getPath());
    }

    public final Bitmap loadRendered() {
        return BitmapFactory.decodeFile(getRenderFile().getPath());
    }

    public interface BitmapCallback {
        public void onBitmapReady(Bitmap result);
    }

    final class RenderTask extends AsyncTask<Void, Integer, Integer> {
        private String tags;
        private RenderListener listener;

        public RenderTask(RenderListener listener) {
            this.listener = listener;
        }

        @Override
        protected final Integer doInBackground(Void... args) {
            InputStream is = null;
            DataOutputStream dos = null;
            DataInputStream dis = null;
            int result = 0;

            try {
                is = new FileInputStream(getOriginalFile());

                ServerAddress serverAddress = ApplicationStart.styleCatalog.getRandomServer();
                Socket s = new Socket();

                // Connecting times out after 60000 ms.
                s.connect(new InetSocketAddress(serverAddress.host, serverAddress.port), 60000);

                dos = new DataOutputStream(s.getOutputStream());

                // request header fields are space-padded decimal numbers
                dos.write(String.format("%3d", 2).getBytes());
                dos.write(String.format("%1d", style.sharpenId).getBytes());
                // available() is taken from the stream just opened, before anything is read, and
                // is sent as the length of the bytes that follow.
                dos.write(String.format("%20d", is.available()).getBytes());

                FileHelper.copyStream(is, dos);

                dos.write(String.format("%4d", style.styleId).getBytes());

                dis = new DataInputStream(s.getInputStream());

                final int metadataSize = 20;

                // The header may arrive in several segments, so all 20 bytes are read before
                // parsing; a stream that ends sooner throws and is caught below as result 1.
                byte[] lengthInformation = new byte[metadataSize];

                for (int i = 0; i < metadataSize; i++) {
                    lengthInformation[i] = ' ';
                }

                dis.readFully(lengthInformation, 0, metadataSize);

                // trim drops the padding; a non-numeric header throws NumberFormatException, which
                // the catch turns into result 1.
                int metadataLength = Integer.parseInt(new String(lengthInformation).trim());
                if (metadataLength < 0) {
                    throw new IOException("Invalid metadata length: " + metadataLength);
                }

                ByteArrayOutputStream metadata = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int remaining = metadataLength;
                // Reads exactly metadataLength bytes in chunks of up to 8192; if the stream ends
                // first, the loop stops with partial metadata.
                while (remaining > 0) {
                    int count = dis.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (count < 0) {
                        break;
                    }
                    metadata.write(buffer, 0, count);
                    remaining -= count;
                }

                tags = new String(metadata.toByteArray());

                // Everything after the metadata, until the server closes the stream, becomes the
                // render JPEG.
                FileHelper.writeStreamToFile(dis, getRenderFile());

                dis.close();

                s.close();

                // These are set before updateThumbnails, so a fresh render shows with mode 1 and
                // the style's default opacity; the direct assignment skips the opacity clamp.
                rendered = true;
                blendMode = 1;
                opacity = style.defaultIntensity;

                updateThumbnails();
            } catch (Throwable e) {
                result = 1;

                e.printStackTrace();

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(final Integer result) {
            super.onPostExecute(result);

            rendering = false;

            if (result == 0) {
                StylizedImage.this.metadata = tags;

                listener.onRendered(StylizedImage.this);
            } else {
                listener.onRenderError(StylizedImage.this, 1);
            }
        }
    }

    final class BlendTask extends AsyncTask<Void, Void, Void> {
        BitmapCallback listener;

        public BlendTask(BitmapCallback l) {
            listener = l;
        }

        /**
         * Blends the full-size files, derives both thumbnails from the blend, then calls
         * style.saveItems. Any Throwable is swallowed, so onPostExecute still delivers whatever
         * blendedResult holds.
         */
        @Override
        protected final Void doInBackground(final Void... args) {
            try {
                final Bitmap original = loadOriginal();
                final Bitmap render = loadRendered();

                blendedResult = blend(original, render, blendMode, opacity);

                // The same longer-side scaling as updateThumbnails.
                final double scale = Math.max(original.getWidth(), original.getHeight()) / (double) (ApplicationStart.thumbnailSize);
                final int width = (int) (original.getWidth() / scale);
                final int height = (int) (original.getHeight() / scale);
                final int thumbnailSize = ApplicationStart.thumbnailSize;

                thumbnail = ThumbnailUtils.extractThumbnail(blendedResult, width, height);
                squareThumbnail = ThumbnailUtils.extractThumbnail(blendedResult, thumbnailSize, thumbnailSize);

                style.saveItems();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);

            // cachedResult is set on the main thread so later getPreview and getImage calls see
            // the finished blend.
            cachedResult = blendedResult;
            listener.onBitmapReady(blendedResult);
        }
    }
}
