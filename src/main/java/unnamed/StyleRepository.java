/*
 * Holds the app's catalog of categories, styles, favorites and server addresses, loaded from JSON
 * files in the files directory and refreshed from the download server. reload reads categories,
 * then favorites, then styles, because loading a style looks up its category and its favorite
 * flag. ServerUpdateTask fetches the server list, the categories and, when the server version is
 * newer than the stored one, the styles, saving each file before merging it; ThumbnailDownloadTask
 * fetches missing cover images. The static baseUrl is shared with Style, and most methods lock on
 * the repository instance.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.bramerel.artboard.ApplicationStart;
import com.bramerel.artboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StyleRepository {
    /**
     * Static and assigned only in ServerUpdateTask, so it holds the value from the latest update
     * check; ThumbnailDownloadTask and Style build file URLs from it.
     */
    static String baseUrl; //base URL of downloadable files

    // Styles, categories, favorites
    public final ArrayList<Style> styles = new ArrayList<>();
    /**
     * Replaced as a whole by loadCategories, so the label objects that hold style entries change
     * each time categories are reloaded.
     */
    public ArrayList<LocalizedLabel> categories = new ArrayList<>();

    private ArrayList<ServerAddress> servers = new ArrayList<>();
    /**
     * 0 means not read yet; getVersion reads the file again on every call while the value stays 0.
     */
    private int cachedVersion = 0; //version from local storage
    /**
     * Maps a style id to its favorite flag from favorites.json; ids absent from the map load as
     * not favorite.
     */
    private HashMap<Integer, Boolean> favorites = new HashMap<>(); //favorites from local storage
    /**
     * Set by Style.addItemFromUri when it is asked to select the new item.
     */
    public StylizedImage selectedItem = null;

    public StyleRepository() {
        // Fills the catalog from disk right away, so a new repository is usable before any network
        // check.
        reload();
    }

    /**
     * Linear search by the label's kind; returns null when no category matches.
     */
    private LocalizedLabel findCategory(int id) {
        for (LocalizedLabel category: categories) {
            if (category.kind == id) {
                return category;
            }
        }
        return null;
    }

    private synchronized void reload() {
        loadCategories();
        Collections.sort(categories);

        // favorites is replaced only when the file exists; otherwise the previous map stays in
        // use.
        File file = new File(ApplicationStart.filesDir, "favorites.json");
        if (file.exists()) {
            favorites = new HashMap<>();
            JSONArray array = FileHelper.readJsonArray(file);
            if (array != null) {
                JSONObject object;
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        object = array.getJSONObject(i);
                        int id = object.getInt("id");
                        boolean isFavorite = object.getBoolean("isFavorite");
                        favorites.put(id, isFavorite);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Styles load last, once categories and favorites are in place, and are then sorted by
        // descending weight.
        loadStyles();
        Collections.sort(styles);
    }

    /**
     * Appends the styles from styles.json whose ids are new and attaches each one to its category.
     * For an id already known, only isNew can change, from true to false, and the style is
     * attached to its category again, which matters after loadCategories has replaced the category
     * objects. Missing optional fields get defaults: categoryId becomes -1, meaning no category,
     * isNew becomes false and defaultIntensity becomes 70.
     */
    private synchronized void loadStyles() {
        File file = new File(ApplicationStart.filesDir, "styles.json");
        if (!file.exists()) {
            return;
        }

        JSONArray localArray = FileHelper.readJsonArray(file);
        if (localArray == null) {
            return;
        }

        JSONObject object;
        for (int i=0; i<localArray.length(); ++i) {
            try {
                object = localArray.getJSONObject(i);
                int id = object.getInt("id");
                int categoryId;
                try {
                    categoryId = object.getInt("categoryId");
                } catch (JSONException jsonException) {
                    categoryId = -1;
                }
                int weight = object.getInt("weight");
                int sharpenId = object.getInt("sharpenId");

                JSONArray nameArray = object.getJSONArray("name");
                String[] names = new String[nameArray.length()];
                for (int j=0; j<nameArray.length(); ++j) {
                    names[j] = nameArray.getString(j);
                }

                boolean isNew;
                try {
                    isNew = object.getBoolean("isNew");
                } catch (JSONException jsonException) {
                    isNew = false;
                }

                Boolean isFavorite = favorites.get(id);
                if (isFavorite == null) isFavorite = false;

                int defaultIntensity;
                try {
                    defaultIntensity = object.getInt("defaultIntensity");
                } catch (JSONException jsonException) {
                    defaultIntensity = 70;//default
                }
                if (findStyle(id) == null) {
                    Style style = new Style(id, weight, sharpenId, names, isNew, isFavorite, categoryId, defaultIntensity);
                    styles.add(style);
                    if (categoryId != -1) {
                        LocalizedLabel category = findCategory(categoryId);
                        if (!category.entries.contains(style)) {
                            category.entries.add(style);
                        }
                    }
                } else {
                    Style existingStyle = findStyle(id);
                    if (existingStyle.isNew && isNew == false) {
                        existingStyle.isNew = false;
                    }
                    // Categories that were loaded again get the styles that are already known.
                    if (categoryId != -1 && !findCategory(categoryId).entries.contains(existingStyle)) {
                        findCategory(categoryId).entries.add(existingStyle);
                    }
                }
            } catch (Throwable e) {
                // Any error in an entry, including a missing required field, skips that entry, and
                // the loop continues.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds categories from categories.json, starting with the three built-in labels for
     * favorites, new and all, whose weights equal their ids. A missing file keeps the current
     * list, while an unreadable file leaves only the built-ins. The list is not sorted here;
     * reload sorts it.
     */
    private void loadCategories() {
        File file = new File(ApplicationStart.filesDir, "categories.json");
        if (!file.exists()) {
            return;
        }

        categories = new ArrayList<>();
        categories.add(new LocalizedLabel(1002, 1002, R.string.category_favorites));
        categories.add(new LocalizedLabel(1001, 1001, R.string.category_new));
        categories.add(new LocalizedLabel(1000, 1000, R.string.category_all));

        JSONArray array = FileHelper.readJsonArray(file);
        if (array == null) {
            return;
        }

        JSONObject object;
        for (int i=0; i<array.length(); ++i) {
            try {
                object = array.getJSONObject(i);
                int id = object.getInt("id");
                int weight = object.getInt("weight");

                JSONArray nameArray = object.getJSONArray("name");
                String[] names = new String[nameArray.length()];
                for (int j=0; j<nameArray.length(); ++j) {
                    names[j] = nameArray.getString(j);
                }
                categories.add(new LocalizedLabel(id, weight, names));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the version stored in version.json, or 0 when the file is missing, unreadable or
     * lacks the key, so in ServerUpdateTask 0 also means that nothing has been downloaded yet.
     */
    private static int readVersion() {
        File versionFile = new File(ApplicationStart.filesDir, "version.json");

        if (!versionFile.exists()) {
            return 0;
        }

        JSONObject versionObject = FileHelper.readJsonObject(versionFile);
        if (versionObject == null) {
            return 0;
        }

        try {
            return versionObject.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Server
    final synchronized void parseServers(JSONArray array) {
        // Builds a fresh list from the entries that have a server string and a port int and skips
        // malformed ones; the current servers are replaced only when at least one entry parsed, so
        // a null or bad download keeps the previous list.
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        if (array != null) {
            JSONObject object;
            for (int i=0; i<array.length(); ++i) {
                try {
                    object = array.getJSONObject(i);
                    String host = object.getString("server");
                    int port = object.getInt("port");
                    addresses.add(new ServerAddress(host, port));
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        if (addresses.size() > 0) {
            this.servers = addresses;
        }
    }

    /**
     * Falls back to a fixed endpoint when no server list has been parsed; otherwise it picks one
     * entry uniformly at random, with a new Random on each call.
     */
    public final synchronized ServerAddress getRandomServer() {
        if (servers.size() == 0) {
            return new ServerAddress("203.0.113.10", 9999);
        }

        return servers.get(new Random().nextInt(servers.size()));
    }

    // Style
    public final synchronized Style findStyle(int id) {
        // Linear search by style id under the repository lock; returns null for an unknown id.
        for (Style style: styles) {
            if (style.styleId == id) {
                return style;
            }
        }
        return null;
    }

    /**
     * Keeps the first nonzero version it reads; after that, later writes to version.json by
     * ServerUpdateTask are not seen through this method on the same instance.
     */
    public final int getVersion() {
        if (cachedVersion == 0) {
            cachedVersion = readVersion();
        }

        return cachedVersion;
    }

    public interface OnThumbnailListener {
        void onThumbnailReady();
    }

    /**
     * Downloads the cover image of every style whose image file is missing and calls the listener
     * on the UI thread after each successful download.
     */
    final class ThumbnailDownloadTask extends AsyncTask<Void, Integer, Void> {
        OnThumbnailListener listener;
        public ThumbnailDownloadTask(OnThumbnailListener listener) {
            super();
            this.listener = listener;
        }

        private Void downloadMissingImages() {
            try {
                Style style;
                for (int i=0; i<styles.size(); ++i) {
                    // Holds the repository lock only while fetching the element, so downloads do
                    // not block the synchronized catalog methods.
                    synchronized (StyleRepository.this) {
                        style = styles.get(i);
                    }
                    File file = style.getImageFile();
                    if (!file.exists()) {
                        String url = baseUrl+"style_"+style.styleId+".jpg";
                        boolean success = FileHelper.downloadFile(url, file);
                        if (success) {
                            // onProgressUpdate does not use the published index; each success
                            // simply triggers the listener once.
                            publishProgress(i);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any exception stops the pass, and the styles after it get no image until the
                // next run.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            return downloadMissingImages();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            listener.onThumbnailReady();
        }
    }

    public final void downloadThumbnails(OnThumbnailListener listener) {
        // Reads the files again first, so styles written by an update check are included, then
        // runs the download on the shared thread pool alongside other tasks.
        reload();
        ThumbnailDownloadTask task = new ThumbnailDownloadTask(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface OnStatusListener {
        void onStatus(int status);//0 - network available; 1 - no network, but data was downloaded before; 2 - no network and nothing downloaded yet.
    }

    public final synchronized void checkForUpdates(OnStatusListener listener) {
        // Starts ServerUpdateTask on the thread pool and returns at once; the result reaches the
        // listener through onStatus.
        ServerUpdateTask task = new ServerUpdateTask(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final class ServerUpdateTask extends AsyncTask<Void, Void, Void> {
        OnStatusListener listener;
        /**
         * Stays 0 whenever a connection exists, even if later downloads fail; it becomes 1 or 2
         * only when offline.
         */
        private int status = 0;//0 - success
        public ServerUpdateTask(OnStatusListener listener){
            super();
            this.listener = listener;
        }

        private Void checkServer() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) ApplicationStart.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            // Offline: reports 2 when no version was ever stored and 1 otherwise, then stops
            // without touching any file.
            if (!isConnected) {
                if (StyleRepository.this.getVersion() == 0) {//has not downloaded any files from server
                    status = 2;
                } else {
                    status = 1;
                }

                return null;
            }

            String serversFile = "https://downloads.example/apps/arti/servers.json";
            JSONArray serversArray = FileHelper.downloadJsonArray(serversFile);
            // The server list is cached to servers.json and parsed only when the download
            // succeeded.
            if (serversArray != null) {
                File serversLocalFile = new File(ApplicationStart.filesDir, "servers.json");
                FileHelper.writeJsonArray(serversArray, serversLocalFile);
                parseServers(serversArray);
            }

            // Files are first fetched from the folder of the stored version.
            int localVersion = StyleRepository.this.getVersion();
            baseUrl = "https://downloads.example/apps/arti/version_"+localVersion+"/";

            boolean categoryLoaded = false;

            // For stored versions up to 11, including 0 on a fresh install, categories are
            // refreshed from that version's folder and marked as loaded, so the newer-version
            // branch does not fetch them again.
            if (localVersion <= 11) {
                JSONArray array = FileHelper.downloadJsonArray(baseUrl+"categories.json");
                if (array != null) {
                    File file = new File(ApplicationStart.filesDir, "categories.json");
                    FileHelper.writeJsonArray(array, file);
                    loadCategories();
                    categoryLoaded = true;
                }
            }

            String versionUrl = "https://downloads.example/apps/arti/version.json";
            JSONObject versionObject = FileHelper.downloadJsonObject(versionUrl);
            if (versionObject != null) {
                try {
                    int serverVersion = versionObject.getInt("version");

                    // Example: with stored version 9 and server version 12, categories come from
                    // the version 9 folder above and styles from the version 12 folder here; with
                    // 12 on both sides nothing more is fetched.
                    if (localVersion < serverVersion) {
                        baseUrl = "https://downloads.example/apps/arti/version_"+serverVersion+"/";
                        if (!categoryLoaded) {//if categories have not been loaded
                            JSONArray categoriesArray = FileHelper.downloadJsonArray(baseUrl+"categories.json");
                            if (categoriesArray != null) {
                                File categoriesFile = new File(ApplicationStart.filesDir, "categories.json");
                                FileHelper.writeJsonArray(categoriesArray, categoriesFile);
                                loadCategories();
                            }
                        }

                        JSONArray array = FileHelper.downloadJsonArray(baseUrl+"styles.json");
                        if (array != null) {
                            File stylesFile = new File(ApplicationStart.filesDir, "styles.json");
                            FileHelper.writeJsonArray(array, stylesFile);
                            // version.json is written only after styles.json has been saved, so a
                            // failed styles download leaves the stored version unchanged and the
                            // next check tries again.
                            File localVersionFile = new File(ApplicationStart.filesDir, "version.json");
                            FileHelper.writeJsonObject(versionObject, localVersionFile);
                            // loadStyles merges into the existing list instead of replacing it.
                            loadStyles();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            return checkServer();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Void result) {
            // Runs on the UI thread with the status set in the background.
            listener.onStatus(status);
        }
    }
}
