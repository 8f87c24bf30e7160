/*
 * Lets the user apply one style to their own pictures: it shows the style's items in a horizontal
 * two-row grid, displays one item with blend-mode and intensity sliders, and offers save, share,
 * delete, favourite and stroke editing in a scratch view. New pictures come from the gallery
 * (request 200) or the camera (request 201). loadImage decodes and downscales them with Fresco,
 * writes a temp JPEG and hands it to the UCrop screen, and the cropped result is added to the
 * style and rendered through processRender. currentImage is the state nearly every method shares,
 * and callbacks from StylizedImage and Style redraw the main view only when their item is the one
 * on screen. Rendering is interleaved with interstitial ads and a premium screen, driven by a
 * counter kept in shared preferences.
 */
package com.bramerel.artboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.FileHelper;
import unnamed.ImageGridAdapter;
import unnamed.StackBlur;
import unnamed.Style;
import unnamed.StylizedImage;
import unnamed.zr;
import unnamed.zs;
import unnamed.zv;

public class ActivityCustomizeImage
        extends FragmentActivity
        implements StylizedImage.BitmapCallback,
                   StylizedImage.RenderListener,
                   Style.OnItemProcessedListener,
                   Style.OnDoneListener {
    /**
     * The item on screen and the target of the sliders, render, edit, delete, download and share
     * actions; null when the style has no items, and several handlers dereference it without a
     * check.
     */
    StylizedImage currentImage;
    /**
     * The Style found in onCreate by the styleId extra; its items list backs the grid,
     * refreshImage and deletion.
     */
    Style gallery;

    FloatingActionMenu fabMenu;
    private FloatingActionButton cameraFab;
    private FloatingActionButton loadingFab;
    private FloatingActionButton lastImageFab;
    private FloatingActionButton galleryFab;
    private ImageGridAdapter imageAdapter;
    private ScratchImageView scratchView;
    private RecyclerView imagesGrid;
    private InterstitialAd interstitialAd;
    private RelativeLayout fullscreenLoading;
    private ImageView imageView;
    private zv tracker;
    private DiscreteSeekBar modeSeekBar;
    private DiscreteSeekBar intensitySeekBar;
    /**
     * Set by openCamera before the camera app starts and read back for request 201; carried
     * through onSaveInstanceState so it survives recreation while the camera runs.
     */
    private Uri cameraImageUri = null;
    /**
     * Rebuilt on every showImage call; onBitmapReady only updates the one made last.
     */
    private PhotoViewAttacher photoViewAttacher;

    /**
     * Loads the picked or captured image and writes it to a temp JPEG. The crop result returns
     * with request code UCrop.REQUEST_CROP.
     */
    private void loadImage(Uri inputUri) {
        // Both bounds equal longSide, so Fresco downsamples the picture toward a square of that
        // side; with longSide 0 or less no resize is requested and full size is decoded.
        int width = ApplicationStart.longSide;
        int height = ApplicationStart.longSide;
        // CallerThreadExecutor runs the subscriber's callbacks on whichever thread delivers the
        // result, so the file write and startActivityForResult happen there.
        ImagePipeline pipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(inputUri);
        if (width > 0 && height > 0) {
            ResizeOptions resizeOptions = new ResizeOptions(width, height);
            builder.setResizeOptions(resizeOptions);
        }
        BaseDataSubscriber<CloseableReference<CloseableBitmap>> subscriber = new BaseDataSubscriber<CloseableReference<CloseableBitmap>>() {
            @Override
            public final void onNewResultImpl(DataSource<CloseableReference<CloseableBitmap>> dataSource) {
                // Intermediate results of a progressive request are skipped; only the finished
                // result is saved.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<CloseableBitmap> imageReference = dataSource.getResult();
                if (imageReference != null) {
                    // The clone keeps the bitmap alive while it is compressed; the finally block
                    // closes both the original and the clone, whether or not saving succeeds.
                    CloseableReference<CloseableBitmap> closeableReference = imageReference.clone();
                    try {
                        final CloseableBitmap closeableBitmap = closeableReference.get();
                        Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
                        // A null or recycled bitmap is skipped with no toast and no crop screen.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            File file = FileHelper.createTempImageFile();
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                // JPEG at quality 70; this temp copy is the crop source and a
                                // second temp file becomes the crop destination.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                out.close();
                                // Open the cropper on the saved copy
                                Uri destinationUri = Uri.fromFile(FileHelper.createTempImageFile());
                                UCrop.Options options = new UCrop.Options();
                                options.setToolbarColor(getResources().getColor(R.color.material_drawer_accent));
                                options.setStatusBarColor(getResources().getColor(R.color.appColorDarkOld));
                                options.setActiveWidgetColor(getResources().getColor(R.color.material_drawer_accent));
                                options.useSourceImageAspectRatio();
                                startActivityForResult(UCrop.of(Uri.fromFile(file), destinationUri).withOptions(options)
                                        .getIntent(ActivityCustomizeImage.this), UCrop.REQUEST_CROP);

                            } catch (IOException e) {
                                // A failed write stops the spinner and tells the user; the crop
                                // screen is not opened.
                                e.printStackTrace();
                                hideLoading();
                                Toast.makeText(ActivityCustomizeImage.this,
                                        getString(R.string.cannot_load_image), Toast.LENGTH_LONG).show();
                            }
                        }
                    } finally {
                        imageReference.close();
                        closeableReference.close();
                    }
                }
            }
            @Override
            public final void onFailureImpl(DataSource dataSource) {
                // Decode failure closes the data source, stops the spinner and shows the load
                // error toast.
                dataSource.close();
                hideLoading();
                Toast.makeText(ActivityCustomizeImage.this,
                        getString(R.string.cannot_load_image), Toast.LENGTH_LONG).show();
            }
        };
        // The subscriber is passed through a raw type to fit the pipeline's image type
        pipeline.fetchDecodedImage(builder.build(), this).subscribe((DataSubscriber<CloseableReference<CloseableImage>>) (DataSubscriber) subscriber, CallerThreadExecutor.getInstance());
    }

    /**
     * Switches between normal viewing and stroke editing: true shows the scratch view and the
     * eraser and foo layouts and hides the image, action layout, menu and loading button; false
     * does the reverse.
     */
    private void setEditMode(boolean enable) {
        if (enable) {
            scratchView.setVisibility(View.VISIBLE);
        } else {
            // When leaving edit mode, the scratch view is hidden 100 ms later by a Handler on the
            // calling thread's looper while the other views switch at once; a throwable in that
            // delayed call is swallowed.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        scratchView.setVisibility(View.INVISIBLE);
                    } catch (Throwable ignored) {
                    }
                }
            }, 100);
        }
        findViewById(R.id.customize_image).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.action_layout).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.eraser_layout).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.foo_layout).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        fabMenu.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        loadingFab.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Makes image current and syncs the screen to it: sliders take its blend mode and opacity and
     * are enabled only for a rendered item, the preview goes into imageView with a fresh zoom
     * attacher, and a blurred copy fills the background.
     */
    private void showImage(StylizedImage image) {
        currentImage = image;
        modeSeekBar.setEnabled(currentImage.rendered);
        modeSeekBar.setProgress(currentImage.blendMode);
        intensitySeekBar.setEnabled(currentImage.rendered);
        intensitySeekBar.setProgress(currentImage.opacity);
        // getPreview is given this activity, which implements StylizedImage.BitmapCallback.
        Bitmap preview = currentImage.getPreview(this);
        imageView.setImageBitmap(preview);
        currentImage.getPreview(this);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.update();
        // With a null preview the blurred background keeps whatever bitmap it had before.
        if (preview != null) {
            final ImageView blurredBack = findViewById(R.id.blurred_back);
            Bitmap blurredBitmap = StackBlur.blur(preview);
            blurredBack.setImageBitmap(blurredBitmap);
        }
    }

    /**
     * Shows the last-image button only when the catalog has a selected item whose original loads;
     * its icon is a centre-cropped square thumbnail turned into a circle.
     */
    private void updateLastImageThumb() {
        if ((ApplicationStart.styleCatalog.selectedItem == null
                || ApplicationStart.styleCatalog.selectedItem.loadOriginal() == null)) {
            lastImageFab.setVisibility(View.GONE);
        } else {
            lastImageFab.setVisibility(View.VISIBLE);
            StylizedImage lastImage = ApplicationStart.styleCatalog.selectedItem;
            // 54 dp in pixels: at density 2.0 this is 108, at 1.5 it is 81.
            int diameter = Math.round(
                    ApplicationStart.appContext.getResources().getDisplayMetrics().density * 54.0f);
            Bitmap originalBitmap = lastImage.loadOriginal();
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(originalBitmap, diameter, diameter);
            Bitmap circle = StylizedImage.toCircle(thumbnail);
            lastImageFab.setImageBitmap(circle);
        }
    }

    /**
     * Asks any content picker for an image under request code 200; the picked Uri comes back as
     * the result intent's data.
     */
    final void openGallery() {
        Intent pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pictureActionIntent.setType("image/*");
        pictureActionIntent.putExtra("output",
                Uri.fromFile(FileHelper.createTempImageFile()));
        startActivityForResult(pictureActionIntent, 200);
    }

    /**
     * Starts the camera app for request 201 with a fresh temp file as output; the spinner starts
     * first and is stopped again when no app handles the capture intent.
     */
    final void openCamera() {
        showLoading();
        // Resets the VM policy so a file:// Uri can be handed to the camera app
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempFile = FileHelper.createTempImageFile();
        cameraImageUri = Uri.fromFile(tempFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 201);
        } else {
            hideLoading();
        }
    }

    /**
     * Closes the action menu with animation and spins the loading button; hideLoading only stops
     * the spin.
     */
    final void showLoading() {
        fabMenu.close(true);
        loadingFab.setIndeterminate(true);
    }

    final void hideLoading() {
        loadingFab.setIndeterminate(false);
    }

    /**
     * Shows the style's first item, or, when the list is empty, clears the image, disables both
     * sliders and sets currentImage to null.
     */
    private void refreshImage() {
        if (gallery.items.size() > 0) {
            showImage(gallery.items.get(0));
        } else {
            imageView.setImageBitmap(null);
            modeSeekBar.setEnabled(false);
            intensitySeekBar.setEnabled(false);
            currentImage = null;
        }
    }

    /**
     * Builds the tracker once on first use and caches it in the field; synchronized so two first
     * calls cannot build two.
     */
    private synchronized zv getTracker() {
        if (tracker == null) {
            zr analytics = zr.a(this);
            zr.c().a();
            tracker = analytics.b();
            tracker.a = true;
        }
        return tracker;
    }

    /**
     * Puts a newly produced bitmap on screen, refreshes the zoom attacher and the current item's
     * grid cell; any throwable is swallowed and the view stays as it was.
     */
    @Override
    public final void onBitmapReady(Bitmap bitmap) {
        try {
            imageView.setImageBitmap(bitmap);
            photoViewAttacher.update();
            imageAdapter.updateHolder(currentImage);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each finished render refreshes its grid cell, but the main view is redrawn only when that
     * item is still the one on screen.
     */
    @Override
    public final void onRendered(StylizedImage item) {
        try {
            imageAdapter.updateHolder(item);
            if (currentImage == item) {
                showImage(item);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Error code 1 shows the server-not-responding dialog and any other code shows the no-internet
     * dialog; the grid cell is refreshed first either way.
     */
    @Override
    public final void onRenderError(StylizedImage item, int error) {
        try {
            imageAdapter.updateHolder(item);
            if (error == 1) {
                new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.server_not_respond)
                .setPositiveButton(android.R.string.yes, null).setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.no_internet)
                .setPositiveButton(android.R.string.yes, null).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first processed item becomes current if nothing is shown yet, so the screen fills as
     * soon as one item is ready; later items only refresh their cells unless they are current.
     */
    @Override
    public final void onItemProcessed(final StylizedImage item) {
        try {
            if (currentImage == null) {
                currentImage = item;
            }
            if (currentImage == item) {
                showImage(item);
            }
            imageAdapter.updateHolder(item);
        } catch (Throwable ignored) {
        }
    }

    // Every eighth render opens the premium offer; otherwise a loaded interstitial may be shown
    public final void processRender() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Starts at 1 when absent. With ads loaded and no premium: 1 is odd, is stored as 2, takes
        // the ad-load branch and returns; 2 shows the interstitial and stores 3; 3 acts like 1; 8
        // opens the premium screen and stores 9.
        long renderCount = settings.getLong("PREFERENCES_RENDER_COUNT", 1);
        long mod = renderCount % 2;
        // Odd counts are advanced here, before branching, because the ad-load branch below returns
        // before the final write.
        if (mod != 0) {
            SharedPreferences.Editor decrementerEditor = settings.edit();
            decrementerEditor.putLong("PREFERENCES_RENDER_COUNT", renderCount + 1);
            decrementerEditor.commit();
        }
        // Analytics event carrying the current style id; skipped when nothing is shown.
        if (currentImage != null) {
            getTracker().a(new zs.a()
                    .a("PROCESSING")
                    .b("FULL_VIEW_ACTION")
                    .c(String.valueOf(currentImage.style.styleId))
                    .a()
                    .b());
        }
        // Reachable only with an even count; the render starts and the premium screen opens on top
        // under request 10002.
        if (renderCount % 8 == 0) {
            if (currentImage != null) {
                currentImage.startRender(ActivityCustomizeImage.this);
            }
            Intent premium = new Intent(this, ActivityBuyPremium.class);
            startActivityForResult(premium, 10002);
        } else if (!interstitialAd.isLoaded()
                    || mod != 0
                    || ApplicationStart.getPremiumSubscription()) {
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
            if (currentImage != null) {
                currentImage.startRender(ActivityCustomizeImage.this);
                if (imageAdapter != null) {
                    imageAdapter.clearHolders();
                }
            }
            return;
        } else {
            if (currentImage != null) {
                currentImage.startRender(ActivityCustomizeImage.this);
            }
            interstitialAd.show();
        }
        // Reached only from the premium and interstitial branches.
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("PREFERENCES_RENDER_COUNT", renderCount + 1);
        editor.commit();
    }

    /**
     * Runs after the items are processed. It hides the full-screen loader, builds the grid, and
     * then starts ImageDownloadTask.
     */
    @Override
    public final void onDone() {
        try {
            fullscreenLoading.setVisibility(View.INVISIBLE);

            // imageAdapter is null until this point, which is why processRender and the ad
            // listener check it before clearing holders.
            imageAdapter = new ImageGridAdapter(this, gallery.items);
            imagesGrid.setAdapter(imageAdapter);

            imageAdapter.itemClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Each cell's tag holds its StylizedImage, which becomes the current image.
                    StylizedImage image = (StylizedImage) v.getTag();
                    showImage(image);
                }
            };

            imageAdapter.retryClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Retry re-renders currentImage, which may not be the cell whose retry button
                    // was pressed.
                    processRender();
                }
            };

            // Run on the shared thread pool so it is not queued behind other AsyncTasks, which
            // execute() would run one at a time.
            gallery.new ImageDownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Request codes: 200 gallery, 201 camera, UCrop.REQUEST_CROP crop, 10002 premium screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Uri fileUri;
        switch (requestCode) {
            case 200:
                // getData holds the picked content Uri.
                if (resultCode == RESULT_OK) {
                    fileUri = imageReturnedIntent.getData();
                    loadImage(fileUri);
                }
                break;
            case 201:
                if (resultCode == RESULT_OK) {
                    // The camera wrote to the file chosen in openCamera, so the Uri comes from the
                    // field rather than the result intent.
                    fileUri = cameraImageUri;
                    loadImage(fileUri);
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(imageReturnedIntent);
                    // The cropped file is added to the style and made current before
                    // processRender, so the render and its analytics event use the new item.
                    currentImage = gallery.addItemFromUri(resultUri, true);
                    updateLastImageThumb();
                    processRender();
                    hideLoading();
                    // Temp files are removed only after the crop output has been added.
                    FileHelper.deleteTempFiles();
                }
                break;
            case 10002:
                if (resultCode == RESULT_OK) {
                    // Only these two subscription types close this screen, passing the type back
                    // to the caller with RESULT_OK; any other type leaves the user here.
                    String type = imageReturnedIntent.getStringExtra("type");
                    if (type.equals("subscription_premium_2")
                            || type.equals("subscription_premium_year")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("type", type);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
                break;
            default:
                hideLoading();
        }
        // Any non-OK result, for every request code including 10002, stops the spinner and removes
        // temp files.
        if (resultCode != RESULT_OK) {
            hideLoading();
            FileHelper.deleteTempFiles();
        }
    }

    /**
     * Leaves stroke editing without saving: strokes are cleared and saveRender is not called.
     */
    public void onBack(View view) {
        setEditMode(false);
        scratchView.clearStrokes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.a_customize_image);

        scratchView = findViewById(R.id.scratch_view);
        fullscreenLoading = findViewById(R.id.fullscreen_loading);

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // After an interstitial closes, the next ad is requested and, when an image is current,
        // its render starts and grid holders are cleared, as in the no-ad branch of processRender.
        interstitialAd.setAdListener(new AdListener() {
              @Override
              public void onAdClosed() {
                  AdRequest adRequest = new AdRequest.Builder().build();
                  interstitialAd.loadAd(adRequest);
                  if (currentImage != null) {
                      currentImage.startRender(ActivityCustomizeImage.this);
                      if (imageAdapter != null) {
                          imageAdapter.clearHolders();
                      }
                  }
              }

              @Override
              public void onAdLeftApplication() {
                  super.onAdLeftApplication();
                  FlurryAgent.logEvent("INTERSTITIAL_CLICKED");
              }
        });
        interstitialAd.loadAd(adRequest);

        Intent intent = getIntent();
        // A missing extra gives style id 0; the result of findStyle is used without a null check.
        int styleId = intent.getIntExtra("styleId", 0);

        gallery = ApplicationStart.styleCatalog.findStyle(styleId);
        // The full-screen loader stays visible until onDone hides it.
        fullscreenLoading.setVisibility(View.VISIBLE);
        gallery.loadItems();
        // Runs on the thread pool and receives this activity, which implements Style's
        // item-processed and done listeners.
        gallery.new LoadStyleTask(ActivityCustomizeImage.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        imageView = findViewById(R.id.customize_image);

        modeSeekBar = findViewById(R.id.mode_seek_bar);
        // These listeners read currentImage without a null check; refreshImage and showImage
        // disable both sliders when there is no image or it is not rendered.
        modeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.c() {
            @Override
            public void a(int value) {
                currentImage.setBlendMode(value);
                currentImage.getPreview(ActivityCustomizeImage.this);
            }
        });

        intensitySeekBar = findViewById(R.id.intensity_seek_bar);
        intensitySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.c() {
            @Override
            public void a(int value) {
                currentImage.setOpacity(value);
                currentImage.getPreview(ActivityCustomizeImage.this);
            }
        });

        // Has to follow the lookups of imageView and both sliders, which it writes to.
        refreshImage();

        imagesGrid = findViewById(R.id.images_grid_view);
        // Span count 2 with horizontal orientation lays the grid out as two rows scrolling
        // sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        imagesGrid.setItemViewCacheSize(20);
        imagesGrid.setLayoutManager(layoutManager);

        int hasStorageReadPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only read permission is checked, but both storage permissions are requested.
        if (hasStorageReadPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ActivityCustomizeImage.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                  Manifest.permission.READ_EXTERNAL_STORAGE},
                    65281);
        }

        fabMenu = findViewById(R.id.fab_menu);
        fabMenu.setClosedOnTouchOutside(true);
        loadingFab = findViewById(R.id.fab_loading);
        galleryFab = findViewById(R.id.fab_gallery_item);
        cameraFab = findViewById(R.id.fab_camera_item);
        lastImageFab = findViewById(R.id.fab_last_image_item);
        lastImageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StylizedImage image = null;
                StylizedImage lastImage = ApplicationStart.styleCatalog.selectedItem;
                // The catalog's selected item is copied into this style only when it is not
                // already among its items; otherwise image stays null and nothing renders, though
                // the menu still closes.
                if (lastImage != null && !gallery.items.contains(lastImage)) {
                    image = gallery.addItemFromUri(Uri.parse(lastImage.getOriginalFile().toString()),
                            false);
                }
                if (image != null) {
                    currentImage = image;
                    processRender();
                }
                fabMenu.close(true);
            }
        });
        updateLastImageThumb();
        galleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner starts before the permission check; a denied request stops it in
                // onRequestPermissionsResult.
                showLoading();
                // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0
                // only when both are granted; one denial gives -1 and triggers request 65282.
                int permissionSum = 0;
                permissionSum += ContextCompat.checkSelfPermission(ActivityCustomizeImage.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionSum += ContextCompat.checkSelfPermission(ActivityCustomizeImage.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionSum != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityCustomizeImage.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE},
                            65282);
                } else {
                    openGallery();
                }
            }
        });
        cameraFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(ActivityCustomizeImage.this,
                            getString(R.string.camera_absent), Toast.LENGTH_LONG).show();
                } else {
                    // Same sum test over three permissions: two denials give -2, and any nonzero
                    // sum requests all three under 65283; openCamera starts the spinner itself.
                    int permissionSum = 0;
                    permissionSum += ContextCompat.checkSelfPermission(ActivityCustomizeImage.this,
                            Manifest.permission.CAMERA);
                    permissionSum += ContextCompat.checkSelfPermission(ActivityCustomizeImage.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissionSum += ContextCompat.checkSelfPermission(ActivityCustomizeImage.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionSum != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ActivityCustomizeImage.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA},
                                65283);
                    } else {
                        openCamera();
                    }
                }
            }
        });

        final ImageSwitcher favoriteImageSwitcher = findViewById(R.id.favorite_switcher);
        // The outgoing child fades out over 200 ms while the incoming one scales from 0.8 to 1.2
        // around its centre.
        Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(200);
        favoriteImageSwitcher.setOutAnimation(outAnimation);
        Animation inAnimation = new ScaleAnimation(0.8f, 1.2f, 0.8f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        inAnimation.setDuration(200);
        favoriteImageSwitcher.setInAnimation(inAnimation);

        // The switcher starts on its first child; a favourite style flips it once to the second.
        if (gallery.favorite) {
            favoriteImageSwitcher.showNext();
        }
    }

    /**
     * Asks for confirmation in a dialog that only OK or Cancel can close. On OK the current item
     * leaves the list, remote items are recorded in deletedItems, the list is re-sorted, the
     * original and render files are removed if present, the list is saved and the first remaining
     * item is shown.
     */
    public void onDelete(View view) {
        if (currentImage != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_question);
            builder.setMessage("");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Style gallery = ActivityCustomizeImage.this.gallery;
                    // currentImage is read when OK is pressed, not when the dialog opened.
                    StylizedImage image = currentImage;
                    gallery.items.remove(image);
                    if (image.isRemote()) {
                        gallery.deletedItems.add(image);
                    }
                    Collections.sort(gallery.items);
                    File originalFile = image.getOriginalFile();
                    if (originalFile.exists()) {
                        originalFile.delete();
                    }
                    File renderFile = image.getRenderFile();
                    if (renderFile.exists()) {
                        renderFile.delete();
                    }
                    gallery.saveItems();
                    refreshImage();
                    imageAdapter.clearHolders();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Saves the full image, watermarked when the app setting asks for it, and shows the returned
     * path; any Exception, including a NullPointerException when nothing is current, ends in the
     * error toast.
     */
    public void onDownload(View view) {
        try {
            Bitmap image = currentImage.getImage(ApplicationStart.getWatermarkEnabled());
            String file = FileHelper.saveToGallery(this,  image);
            Toast.makeText(this, getString(R.string.file_saved_to) + " " + file,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.file_save_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stroke editing is allowed only on a rendered item; otherwise the user is told to process
     * first.
     */
    public void onEraser(View view) {
        if (currentImage != null && currentImage.rendered) {
            setEditMode(true);
            scratchView.setImage(currentImage);
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_process_first),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Commits the edit: the scratch view's combined bitmap replaces the saved render, the preview
     * is requested again, then strokes are cleared and edit mode ends; needs a current item.
     */
    public void onEraserDone(View view) {
        currentImage.saveRender(scratchView.getOverlayedBitmap());
        currentImage.getPreview(this);
        scratchView.clearStrokes();
        setEditMode(false);
    }

    /**
     * showNext flips the switcher to its other child; both favourite handlers flip, so the icon
     * matches gallery.favorite only while each is called from the matching state.
     */
    public void onFavoriteOff(View view) {
        final ImageSwitcher favoriteImageSwitcher = findViewById(R.id.favorite_switcher);
        favoriteImageSwitcher.showNext();
        gallery.setFavorite(false);
        Toast.makeText(this, getString(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
    }

    public void onFavoriteOn(View view) {
        final ImageSwitcher favoriteImageSwitcher = findViewById(R.id.favorite_switcher);
        favoriteImageSwitcher.showNext();
        gallery.setFavorite(true);
        Toast.makeText(this, getString(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (scratchView.getVisibility() == View.VISIBLE) {
                onBack(null);
            } else {
                gallery.reset();
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The gallery request is decided by its first result, WRITE_EXTERNAL_STORAGE. The camera
     * request needs all three results granted, as the camera button checks: the sum of
     * PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1) stays 0 only then. Code 65281 from
     * onCreate has no case, so its outcome is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 65283:
                if (grantResults.length > 2 && grantResults[0] + grantResults[1] + grantResults[2]
                        == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    hideLoading();
                    Toast.makeText(this, getText(R.string.permission_error), Toast.LENGTH_LONG).show();
                }
                break;
            case 65282:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    hideLoading();
                    Toast.makeText(this, getText(R.string.permission_error), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the camera output Uri so that a result for request 201 arriving after
        // recreation still finds the photo.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.containsKey("cameraImageUri")) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageUri != null) {
            outState.putString("cameraImageUri", cameraImageUri.toString());
        }
    }

    /**
     * Inserts the image into the media store and offers it through a chooser as an image/jpeg
     * ACTION_SEND stream; any Exception shows the share error toast.
     */
    public void onShare(View view) {
        try {
            Bitmap image =  currentImage.getImage(ApplicationStart.getWatermarkEnabled());
            String imagePath = FileHelper.insertToMediaStore(image);
            Uri intentUri = Uri.parse(imagePath);
            if (intentUri == null) {
                throw new Exception();
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, intentUri);
            intent.setType("image/jpeg");
            startActivity(Intent.createChooser(intent ,getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.file_share_error),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the last stroke from the scratch view; the saved render changes only in
     * onEraserDone.
     */
    public void onUndo(View view) {
        scratchView.undoStroke();
    }
}
