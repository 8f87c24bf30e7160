/*
 * Represents one style and its image items, kept in three lists: items shown to the user,
 * deletedItems and localItems, with findItem searching all three so that no id is added twice.
 * loadItems reads the per-style style.json and saveItems writes it back through toJsonArray, whose
 * choice between deletedItems and localItems follows the gallery-download setting. LoadStyleTask
 * merges the server's item list into these lists and saves it, and ImageDownloadTask then fetches
 * missing original and render files and builds thumbnails, reporting each item to a listener.
 * Methods that touch the lists lock on the Style instance, while favorite changes lock on the
 * shared catalog.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.bramerel.artboard.ApplicationStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Styles sort by descending weight through compareTo; because Comparable is used without a type
 * argument, compareTo casts its argument and throws ClassCastException for anything that is not a
 * Style.
 */
public final class Style implements Comparable {
    public final int styleId;
    public final int categoryId;
    public boolean isNew;
    public boolean favorite;

    /**
     * Sort key read only by compareTo.
     */
    private int weight;
    /**
     * Localized display names, indexed by the application's locale code in getName.
     */
    private List<String> names;
    /**
     * Items shown for this style, re-sorted by StylizedImage's own ordering after each add; these
     * are the only items ImageDownloadTask fetches files for.
     */
    public ArrayList<StylizedImage> items = new ArrayList<StylizedImage>();
    /**
     * Server items marked deleted in style.json; kept so findItem still recognises their ids and a
     * later server merge does not add them again, and written back with deleted=true only when
     * gallery downloading is on.
     */
    public ArrayList<StylizedImage> deletedItems = new ArrayList<>();
    /**
     * Server items set aside while gallery downloading is off; in that mode toJsonArray saves them
     * in place of deletedItems.
     */
    private ArrayList<StylizedImage> localItems = new ArrayList<>();
    /**
     * Set once by the constructor; StyleRepository passes 70 when styles.json has no value for the
     * style.
     */
    final int defaultIntensity;

    int sharpenId;

    public Style(int id, int weight, int sharpenId, String[] names, boolean isNew, boolean isFavorite, int category, int defaultIntensity) {
        this.styleId = id;
        // A weight of -1 means use the id: a style with id 42 and weight -1 sorts as if its weight
        // were 42.
        this.weight = weight==-1?styleId:weight;
        this.sharpenId = sharpenId;
        // Arrays.asList wraps the array as a fixed-size list, so names cannot be added or removed
        // later.
        this.names = Arrays.asList(names);
        this.isNew = isNew;
        this.favorite = isFavorite;
        this.categoryId = category;
        this.defaultIntensity = defaultIntensity;
    }

    /**
     * Checks items, then deletedItems, then localItems, and returns the first item with a matching
     * id, or null; the loaders call it to skip ids already held in any list.
     */
    private synchronized StylizedImage findItem(int id) {
        for (StylizedImage item : items) {
            if (item.itemId == id) return item;
        }

        for (StylizedImage item : deletedItems) {
            if (item.itemId == id) return item;
        }

        for (StylizedImage item : localItems) {
            if (item.itemId == id) return item;
        }

        return null;
    }

    /**
     * Drops the bitmap and result references of each item before reset discards the lists, so an
     * item still referenced elsewhere no longer keeps those images reachable.
     */
    private static void clearItems(ArrayList<StylizedImage> arrayList) {
        for (StylizedImage item: arrayList) {
            item.thumbnail = null;
            item.squareThumbnail = null;
            item.cachedResult = null;
            item.blendedResult = null;
        }
    }

    public synchronized void reset() {
        clearItems(items);
        clearItems(deletedItems);
        clearItems(localItems);
        // Fresh lists replace the old ones instead of clearing them, so code still holding an old
        // list keeps its contents.
        items = new ArrayList<StylizedImage>();
        deletedItems = new ArrayList<>();
        localItems = new ArrayList<>();
    }

    /**
     * Creates a user item whose id is below every current item id, inserts it in sort order and
     * saves style.json at once; when selectItem is true, the new item also becomes the catalog's
     * selected item.
     */
    public synchronized StylizedImage addItemFromUri(Uri uri, boolean selectItem) {
        StylizedImage item = new StylizedImage(nextItemId(), this, uri);
        items.add(item);
        Collections.sort(items);
        saveItems();
        if (selectItem) {
            ApplicationStart.styleCatalog.selectedItem = item;
        }
        return item;
    }

    /**
     * Adds an item restored from storage or the server without saving; callers that need it on
     * disk call saveItems afterwards, as LoadStyleTask does after its loop.
     */
    public final synchronized void addStoredItem(int itemId, int blendMode, int opacity) {
        StylizedImage image = new StylizedImage(itemId, this, blendMode, opacity, (byte) 0);
        items.add(image);
        Collections.sort(items);
    }

    /**
     * Builds the style.json content: every entry of items with deleted=false, then deletedItems
     * with deleted=true when gallery downloading is on, or localItems with deleted=false when it
     * is off. An entry that fails to serialise is skipped.
     */
    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        JSONObject object;
        StylizedImage item;
        for (int i=0; i<items.size(); ++i) {
            try {
                item = items.get(i);
                object = new JSONObject();
                object.put("id", item.itemId);
                object.put("mode", item.blendMode);
                object.put("intensity", item.opacity);
                object.put("deleted", false);
                array.put(object);
            } catch (JSONException e) {
            }
        }
        if (ApplicationStart.getGalleryDownload()) {
            for (int i=0; i<deletedItems.size(); ++i) {
                try {
                    item = deletedItems.get(i);
                    object = new JSONObject();
                    object.put("id", item.itemId);
                    object.put("mode", item.blendMode);
                    object.put("intensity", item.opacity);
                    object.put("deleted", true);
                    array.put(object);
                } catch (JSONException e) {
                }
            }
        } else {
            for (int i = 0; i < localItems.size(); ++i) {
                try {
                    item = localItems.get(i);
                    object = new JSONObject();
                    object.put("id", item.itemId);
                    object.put("mode", item.blendMode);
                    object.put("intensity", item.opacity);
                    object.put("deleted", false);
                    array.put(object);
                } catch (JSONException e) {
                }
            }
        }
        return array;
    }

    /**
     * Does nothing when the flag is unchanged; otherwise rewrites favorites.json with the id and
     * flag of every style in the catalog, not just this one, in the form StyleRepository.reload
     * reads back.
     */
    public final void setFavorite(boolean isFavorite) {
        StyleRepository catalog;
        if (favorite != isFavorite) {
            favorite = isFavorite;
            catalog = ApplicationStart.styleCatalog;
            JSONArray array = new JSONArray();
            // Locks the catalog while iterating its styles, which is the same lock its
            // synchronized methods hold.
            synchronized (catalog) {
                for (Style style: catalog.styles) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", style.styleId);
                        obj.put("isFavorite", style.favorite);
                        array.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The file is written after the catalog lock has been released.
            FileHelper.writeJsonArray(array, new File(ApplicationStart.filesDir, "favorites.json"));
        }
    }

    /**
     * Merges entries from this style's style.json into the lists and skips ids already present in
     * any list, so repeated calls add nothing. Ids below 5000 become user items in items. Other
     * ids go to items or deletedItems by their deleted flag when gallery downloading is on, or to
     * localItems when it is off. A missing or unreadable file leaves the lists unchanged.
     */
    public final synchronized void loadItems() {
        File dataFile = new File(getDirectory(), "style.json");
        if (dataFile.exists()) {
            JSONArray array = FileHelper.readJsonArray(dataFile);
            if (array == null) {
                return;
            }

            JSONObject object;

            for (int i=0; i<array.length(); ++i) {
                try {
                    object = array.getJSONObject(i);

                    int itemId = object.getInt("id");
                    int blendMode = object.getInt("mode");
                    int opacity = object.getInt("intensity");
                    // An entry without a deleted key counts as not deleted.
                    boolean deleted = false;
                    try {
                        deleted = object.getBoolean("deleted");
                    } catch (JSONException jsonException) {

                    }
                    StylizedImage existingItem = findItem(itemId);
                    if (existingItem == null) {
                        if (itemId < 5000) {
                            StylizedImage image = new StylizedImage(itemId, this, blendMode, opacity);
                            items.add(image);
                            Collections.sort(items);
                        } else {
                            if (ApplicationStart.getGalleryDownload()) {
                                if (!deleted)
                                    addStoredItem(itemId, blendMode, opacity);
                                else {
                                    this.deletedItems.add(new StylizedImage(itemId, this, blendMode, opacity, (byte) 0));
                                }
                            } else {
                                this.localItems.add(new StylizedImage(itemId, this, blendMode, opacity, (byte) 0));
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A malformed entry is printed and skipped, and the entries after it still
                    // load.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes toJsonArray's output to style.json in the style directory; getDirectory creates that
     * directory if it is missing.
     */
    public final synchronized void saveItems() {
        JSONArray array = toJsonArray();
        FileHelper.writeJsonArray(array, new File(getDirectory(), "style.json"));
    }

    /**
     * Returns one less than the smallest id in items, with 5000 as the starting bound: ids 5003
     * and 4999 give 4998, and an empty list gives 4999. New user ids therefore stay below 5000,
     * the line loadItems uses to tell them apart.
     */
    private int nextItemId() {
        int id = 5000;
        for (StylizedImage image : items) {
            id = Math.min(id, image.itemId);
        }
        id -= 1;
        return id;
    }

    // Ordering
    @Override
    public final int compareTo(Object object) {
        // Subtracts this weight from the other's weight, which gives descending order: weights 3
        // and 7 put the 7 first.
        return (((Style)object).weight) - this.weight;
    }

    // Files and resources

    public final String getName() {
        // Indexes the names list by the application's locale code; a code outside the list's range
        // makes get throw IndexOutOfBoundsException.
        return (names.get(ApplicationStart.localeCode));
    }

    public final File getImageFile() {
        // Cover image path for the style: StyleRepository's thumbnail task downloads into this
        // file and StyleAdapter loads from it.
        return new File(ApplicationStart.filesDir, "style_"+styleId+".jpg");
    }

    public final File getDirectory() {
        File directory = new File(ApplicationStart.filesDir, "style_"+styleId);
        // Created on first use so callers can write into it directly; the result of mkdirs is not
        // checked.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public final File getCacheDirectory() {
        File directory = new File(ApplicationStart.cacheDir, "style_"+styleId);
        // Created on demand in the same way as getDirectory, but under the app's cache directory.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * True only when there is an active network that reports itself connected; LoadStyleTask
     * returns early otherwise.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ApplicationStart.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public final String getBaseUrl() {
        StyleRepository catalog = ApplicationStart.styleCatalog;
        // Prefix for this style's server files, built on the catalog's shared baseUrl, which
        // ServerUpdateTask sets.
        return catalog.baseUrl+"style_"+styleId+"/";
    }

    /**
     * Background task that makes sure each entry of items has its original and render files and
     * its thumbnails, and passes every item whose thumbnails it built to the listener on the UI
     * thread.
     */
    public final class ImageDownloadTask extends AsyncTask<Void, StylizedImage, Void> {
        OnItemProcessedListener listener;

        public ImageDownloadTask(OnItemProcessedListener listener) {
            super();
            this.listener = listener;
        }

        private Void downloadImages(){
            try{
                StylizedImage item;
                File originalFile, renderFile;
                boolean itemReady;
                // Only fetching the element holds the Style lock, so downloads and thumbnail work
                // do not block the other synchronized Style methods.
                for(int i=0; i<items.size(); ++i){
                    synchronized (Style.this) {
                        item = items.get(i);
                    }
                    originalFile = item.getOriginalFile();
                    // A file is downloaded only when it is absent and only for items whose
                    // isRemote() is true; user items depend on files already on disk.
                    if(!originalFile.exists() && item.isRemote()) {
                        FileHelper.downloadFile(getBaseUrl() + "style_" + item.itemId + "_original.jpg", originalFile);
                    }
                    renderFile = item.getRenderFile();
                    if(!renderFile.exists() && item.isRemote()) {
                        FileHelper.downloadFile(getBaseUrl() + "style_" + item.itemId + "_render.jpg", renderFile);
                    }

                    // An item that already has both thumbnails is neither rebuilt nor reported.
                    itemReady = (item.thumbnail != null && item.squareThumbnail != null);
                    if(!itemReady) {
                        item.updateThumbnails();
                        publishProgress(item);
                    }
                }
            }catch(Throwable e){
                // Any failure ends the whole pass, and the items after it are not processed.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            return downloadImages();
        }

        protected final void onPreExecute() {
            super.onPreExecute();
        }

        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * publishProgress is always called with a single item, so values[0] is that item.
         */
        protected final void onProgressUpdate(StylizedImage[] values) {
            super.onProgressUpdate(values);
            listener.onItemProcessed(values[0]);
        }
    }


    public interface OnItemProcessedListener {
        public void onItemProcessed(StylizedImage item);
    }

    public interface OnDoneListener {
        public void onDone();
    }

    /**
     * Background task that merges the server's item list for this style into the local lists,
     * saves style.json and records the catalog version in the style directory; the done listener
     * then runs on the UI thread.
     */
    public final class LoadStyleTask extends AsyncTask<Void, Void, Void> {
        OnDoneListener listener;

        public LoadStyleTask(OnDoneListener listener) {
            super();
            this.listener = listener;
        }

        private Void loadStyles() {
            // With no network nothing is downloaded, but onPostExecute still calls the listener.
            if (!isNetworkAvailable())
                return null;
            StyleRepository repo = ApplicationStart.styleCatalog;
            // The version is read before the download, so the recorded version is the one the
            // catalog held when the task started.
            int version = repo.getVersion();
            String name = getName();

            String baseUrl = ApplicationStart.styleCatalog.baseUrl + "style_"+styleId+"/";
            JSONArray array = FileHelper.downloadJsonArray(baseUrl+"style.json");
            if (array == null){
                return null;
            }

            JSONObject object;
            for (int i=0; i<array.length(); ++i) {
                try {
                    object = array.getJSONObject(i);
                    int itemId = object.getInt("id");
                    // Ids known in any list are skipped, so deleted items are not brought back and
                    // repeated loads add nothing.
                    StylizedImage existingItem = findItem(itemId);
                    if (existingItem == null) {
                        // With gallery downloading on, the item joins the visible items; otherwise
                        // it goes to localItems under the Style lock, which addStoredItem takes
                        // for itself.
                        if (ApplicationStart.getGalleryDownload()) {
                            int blendMode = object.getInt("mode");
                            int opacity = object.getInt("intensity");
                            addStoredItem(itemId, blendMode, opacity);
                        } else {
                            int blendMode = object.getInt("mode");
                            int opacity = object.getInt("intensity");
                            synchronized (Style.this) {
                                localItems.add(new StylizedImage(itemId, Style.this, blendMode, opacity, (byte) 0));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // An entry that lacks id, mode or intensity is printed and skipped.
                    e.printStackTrace();
                }
            }

            // Saves the merged lists before the version marker is written.
            saveItems();

            // Records which catalog version this style's items came from, next to its style.json.
            File versionFile = new File(getDirectory(), "version.json");
            JSONObject versionObject = new JSONObject();
            try {
                versionObject.put("version", version);
            } catch (JSONException e) { }
            FileHelper.writeJsonObject(versionObject, versionFile);

            return null;
        }

        protected Void doInBackground(Void... params) {
            return loadStyles();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Void result) {
            // Runs on the UI thread whether or not the download succeeded.
            listener.onDone();
        }
    }//LoadStyleTask
}//Style
