package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.bramerel.artboard.ApplicationStart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File, download and gallery helpers shared by the catalog, the styles and the screens.
 */
public final class FileHelper {

    public interface DateCallback {
        void onDate(Date date);
    }

    private FileHelper() {
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            copyStream(in, out);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static void writeText(String text, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file can't be read or holds no JSON array.
     */
    public static JSONArray readJsonArray(File file) {
        try {
            return new JSONArray(readText(file));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static JSONObject readJsonObject(File file) {
        try {
            return new JSONObject(readText(file));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static void writeJsonArray(JSONArray array, File file) {
        writeText(array.toString(), file);
    }

    public static void writeJsonObject(JSONObject object, File file) {
        writeText(object.toString(), file);
    }

    /**
     * Returns the body of a 200 answer, or null on any failure.
     */
    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONArray downloadJsonArray(String url) {
        byte[] body = download(url);
        try {
            return body == null ? null : new JSONArray(new String(body, "UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static JSONObject downloadJsonObject(String url) {
        byte[] body = download(url);
        try {
            return body == null ? null : new JSONObject(new String(body, "UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Writes the file only when the whole download succeeded.
     */
    public static boolean downloadFile(String url, File file) {
        byte[] body = download(url);
        if (body == null) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    public static void writeStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copyStream(in, out);
        } finally {
            out.close();
        }
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static File getTempDirectory() {
        File directory = new File(ApplicationStart.cacheDir, "temp");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static File createTempImageFile() {
        try {
            return File.createTempFile("image_", ".jpg", getTempDirectory());
        } catch (IOException e) {
            return new File(getTempDirectory(), "image_" + System.nanoTime() + ".jpg");
        }
    }

    public static void deleteTempFiles() {
        File[] files = getTempDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into the shared pictures folder, lets the media scanner know,
     * and returns the file's path.
     */
    public static String saveToGallery(Context context, Bitmap bitmap) throws IOException {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(com.bramerel.artboard.R.string.app_name));
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, "artboard_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("Cannot encode " + file);
            }
        } finally {
            out.close();
        }
        context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getPath();
    }

    /**
     * Adds the bitmap to the media store and returns its content Uri as a string.
     */
    public static String insertToMediaStore(Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "artboard_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = ApplicationStart.appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Media store refused the image");
        }
        OutputStream out = ApplicationStart.appContext.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        return uri.toString();
    }
}
