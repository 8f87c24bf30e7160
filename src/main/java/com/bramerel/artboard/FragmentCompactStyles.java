/*
 * Lets the user take or pick a photo, crop it, apply a style from a horizontal list through a
 * remote render, and then tune, erase, share or save the result. Gallery and camera results go
 * through a Fresco decode, a JPEG temp file and a uCrop round trip before onActivityResult turns
 * the crop output into the current StylizedImage. The processor field is the shared state: the
 * seek bars, the eraser, sharing and the style list all act on it, and its render callbacks land
 * back in this fragment. Style catalog update and thumbnail callbacks refresh the list. A
 * persisted render counter decides, on each render, whether to show an interstitial ad or notify
 * the hosting activity.
 */
package com.bramerel.artboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yalantis.ucrop.UCrop;

import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.CompactImageAdapter;
import unnamed.FileHelper;
import unnamed.StackBlur;
import unnamed.Style;
import unnamed.StyleRepository;
import unnamed.StylizedImage;
import unnamed.zr;
import unnamed.zs;
import unnamed.zv;

/**
 * The fragment is itself the callback target for previews, render completion or failure, thumbnail
 * downloads and catalog status, so those results arrive in the methods further down.
 */
public class FragmentCompactStyles extends Fragment implements
      StylizedImage.BitmapCallback, StylizedImage.RenderListener
    , StyleRepository.OnThumbnailListener, StyleRepository.OnStatusListener{

   /**
    * The image being shown and rendered. It stays null until a crop finishes, and it is replaced
    * after each crop and when a different style is tapped.
    */
   StylizedImage processor;
   ScratchImageView scratchView;
   RelativeLayout rootLayout;

   private RelativeLayout fullscreenLoading;
   private RelativeLayout renderLoading;
   private ImageView customizeImage;
   private DiscreteSeekBar modeSeekBar;
   private DiscreteSeekBar intensitySeekBar;
   private LinearLayout seekBarMenu;
   private RelativeLayout renderBack;

   private PhotoViewAttacher photoViewAttacher;

   private RecyclerView imagesGridView;
   private CenterLayoutManager layoutManager;
   CompactImageAdapter stylesAdapter;
   /**
    * Null until a style is tapped. While it is null, a freshly cropped photo is only displayed;
    * once it is set, the photo is added to that style and rendered at once.
    */
   private Style selectedStyle;

   private FloatingActionMenu fabMenu;
   private FloatingActionButton fabLoading;
   private FloatingActionButton fabGallery;
   private FloatingActionButton fabCamera;
   private InterstitialAd interstitialAd;
   /**
    * File the camera app is asked to write into. onActivityResult reads it back because the camera
    * intent's result data carries no URI.
    */
   private Uri cameraImageUri = null;
   /**
    * Visibility of the tags view captured when eraser mode opens, so leaving the mode, by saving
    * or by going back, restores it.
    */
   private int savedTagsVisibility;


   /**
    * Builds the tracker on first use and caches it in the field below. Being synchronized, two
    * first calls made at the same time still build it only once.
    */
   private synchronized zv getTracker() {
      if (tracker == null) {
         zr analytics = zr.a(getActivity());
         zr.c().a();
         tracker = analytics.b();
         tracker.a = true;
      }
      return tracker;
   }
   private zv tracker;

   /**
    * Restores the camera file URI, so a camera result can still be loaded if the fragment was
    * recreated while the camera app was in front. With no saved state there is nothing to restore.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if(savedInstanceState == null)
         return;

      if(savedInstanceState.containsKey("cameraImageUri"))
         cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
   }

   /**
    * The counterpart of onActivityCreated. It stores the URI as a string and only when one exists.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(cameraImageUri!=null)
         outState.putString("cameraImageUri", cameraImageUri.toString());
   }

   /**
    * Decodes the chosen image with Fresco, writes it to a temporary JPEG and opens uCrop on that
    * file. The crop result comes back through onActivityResult under UCrop.REQUEST_CROP. On a
    * decode failure it clears the loading state and shows a toast.
    */
   private void loadImage(Uri sourceUri) {
      BaseDataSubscriber reqCallback = new BaseDataSubscriber<CloseableReference<CloseableBitmap>>() {
         @Override
         public void onFailureImpl(DataSource<CloseableReference<CloseableBitmap>> dataSource) {
            stopLoading();
            Toast.makeText(getActivity(), getString(R.string.cannot_load_image), Toast.LENGTH_LONG).show();
         }

         @Override
         public void onNewResultImpl(DataSource<CloseableReference<CloseableBitmap>> dataSource) {
            // Intermediate results from a progressive decode are skipped; only the final one is
            // acted on.
            if (!dataSource.isFinished()) {
               return;
            }
            CloseableReference<CloseableBitmap> closeableRef = dataSource.getResult();
            if (closeableRef != null) {
               // The clone is a separate reference to the same bitmap. The finally block closes
               // both it and the original, so the pipeline can free the image once the bitmap has
               // been compressed.
               CloseableReference<CloseableBitmap> closeableImage = closeableRef.clone();
               try {
                  final Bitmap bitmap = closeableImage.get().getUnderlyingBitmap();
                  // A missing or recycled bitmap ends the method quietly, without starting the
                  // crop and without a toast.
                  if(bitmap==null || bitmap.isRecycled()) return;

                  // The decoded bitmap is saved as JPEG at quality 70. uCrop is then handed a file
                  // URI in a temp file, not the original source URI.
                  File saveFile = FileHelper.createTempImageFile();
                  try {
                     FileOutputStream stream = new FileOutputStream(saveFile);
                     bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                     stream.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                     stopLoading();
                     Toast.makeText(getActivity(), getString(R.string.cannot_load_image), Toast.LENGTH_LONG).show();
                     return;
                  }

                  // The crop input and output are two separate temp files.
                  // FileHelper.deleteTempFiles in onActivityResult clears them after the crop.
                  Uri sourceUri = Uri.fromFile(saveFile);
                  Uri destinationUri = Uri.fromFile(FileHelper.createTempImageFile());
                  UCrop.Options cropOptions = new UCrop.Options();
                  cropOptions.setToolbarColor(getResources().getColor(R.color.material_drawer_accent));
                  cropOptions.setStatusBarColor(getResources().getColor(R.color.appColorDarkOld));
                  cropOptions.setActiveWidgetColor(getResources().getColor(R.color.material_drawer_accent));
                  // The crop frame starts at the source's own aspect ratio instead of a fixed one.
                  cropOptions.useSourceImageAspectRatio();

                  UCrop crop = UCrop.of(sourceUri, destinationUri).withOptions(cropOptions);
                  // The crop branch in onActivityResult matches this request code.
                  startActivityForResult(crop.getIntent(getActivity()), UCrop.REQUEST_CROP);
               } finally {
                  closeableRef.close();
                  closeableImage.close();
               }
            }
         }
      };

      // Both sides are set to the same long-side limit, so the decode fits inside a square of that
      // size. For example, a limit of 1024 bounds a 4000x3000 photo to about 1024x768. When the
      // limit is not positive, no resizing is requested.
      int width = ApplicationStart.longSide;
      int height = ApplicationStart.longSide;

      Activity context = getActivity();
      ImagePipeline imagePipeline = Fresco.getImagePipeline();

      ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(sourceUri);
      if(width > 0 && height > 0)
         requestBuilder.setResizeOptions(new ResizeOptions(width, height));
      DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(requestBuilder.build(), context);
      // The raw subscriber lets one typed for CloseableBitmap receive CloseableImage results.
      // Every result is then treated as a CloseableBitmap.
      dataSource.subscribe(reqCallback, CallerThreadExecutor.getInstance());
   }

   /**
    * Request code 200 sends the result to the gallery branch of onActivityResult, which loads the
    * URI from the returned intent's data.
    */
   public void pickFromGallery() {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileHelper.createTempImageFile()));
      startActivityForResult(intent, 200);

   }

   /**
    * Starts the loading indicator before launching the camera. If no app can handle the capture
    * intent, the indicator is stopped again right away.
    */
   public void takePhoto() {
      startLoading();

      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(builder.build());
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      cameraImageUri = Uri.fromFile(FileHelper.createTempImageFile());

      intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      // Request code 201 sends the result to the camera branch, which loads from cameraImageUri.
      if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
         startActivityForResult(intent, 201);
      } else {
         stopLoading();
      }
   }

   /**
    * Three request codes feed one pipeline: gallery (200) and camera (201) results go through
    * loadImage, which starts uCrop, and the crop result installs the new processor.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         // picked from gallery
         case 200:
            if(resultCode == Activity.RESULT_OK)
               loadImage(data.getData());
            break;

         // taken with the camera
         case 201:
            if(resultCode == Activity.RESULT_OK)
               loadImage(cameraImageUri);
            break;

         // returned from cropping
         case UCrop.REQUEST_CROP:
            // The tags view is cleared and made visible so that refreshRenderView will show and
            // animate the tags of the new image once it has them.
            if(resultCode == Activity.RESULT_OK) {
               TextView textView = rootLayout.findViewById(R.id.text_view_tags);
               textView.setText(null);
               textView.setVisibility(View.VISIBLE);
               // With no style chosen, the image is wrapped in a StylizedImage with id -1 and no
               // style, and it is only displayed. Nothing is rendered until a style is tapped.
               if (selectedStyle == null) {
                  processor = new StylizedImage(-1, null, UCrop.getOutput(data));
                  processor.randomizeSeed();
                  refreshRenderView();
               }
               else {
                  // With a style chosen, the cropped image becomes a new item of that style. The
                  // style is highlighted in the list and a render starts at once.
                  processor = selectedStyle.addItemFromUri(
                        UCrop.getOutput(data), true);
                  processor.randomizeSeed();
                  refreshRenderView();
                  stylesAdapter.currentItem = selectedStyle;
                  stylesAdapter.notifyDataSetChanged();
                  processRender();
               }
               // After a successful crop the temp files, the decoded JPEG and the crop output, are
               // deleted.
               stopLoading();
               FileHelper.deleteTempFiles();
            }
            break;

         // Any other request code only stops the loading indicator.
         default:
            stopLoading();
            break;
      }

      // Runs after the switch for every request code, so any cancel or failure, including a
      // cancelled crop, both stops the indicator and removes the temp files.
      if(resultCode != Activity.RESULT_OK) {
         stopLoading();
         FileHelper.deleteTempFiles();
      }
   }

   /**
    * Closes the FAB menu with animation and spins the loading FAB. stopLoading undoes only the
    * spinner.
    */
   private void startLoading() {
      fabMenu.close(true);
      fabLoading.setIndeterminate(true);
   }

   public void stopLoading() {
      fabLoading.setIndeterminate(false);
   }

   /**
    * Shows the render spinner, starts a render of processor and advances a persisted counter that
    * chooses ad behaviour. Trace, starting from the default value of 1. A count of 1 is saved as
    * 2, an ad load starts and the method returns. At 2, a loaded ad for a non-premium user is
    * shown and 3 is saved; otherwise a load starts and 2 stays stored, so the next render tries
    * again. At 8, the activity's onPeriodicRender runs and 9 is saved.
    */
   public void processRender() {
      renderLoading.setVisibility(View.VISIBLE);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      long renderCounter = prefs.getLong("PREFERENCES_RENDER_COUNT",1);

      // Odd counts are advanced here because the branches below always take the load-and-return
      // path for them: an odd value fails both the %8 and the %2 tests.
      if(renderCounter%2!=0)
      {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putLong("PREFERENCES_RENDER_COUNT", renderCounter+1);
         editor.commit();
      }

      // Logs an event for the style being rendered. It is skipped when there is no processor.
      if(processor!=null)
         getTracker().a(new zs.a().a("PROCESSING").b("COMPACT_VIEW_ACTION").c(String.valueOf(processor.style.styleId)).a().b());

      // every eighth render is handed to the activity instead of an interstitial
      if(renderCounter%8 == 0){
         // A render starts on every path when a processor exists. onAdClosed starts it again for
         // the current processor after an interstitial is dismissed.
         if(processor!=null) processor.startRender(this);
         ((ActivityBase)getActivity()).onPeriodicRender();
      }
      else{
         // An ad is shown only when one is already loaded, the count is even and the user has no
         // premium subscription.
         if(interstitialAd.isLoaded() && renderCounter%2==0 && !ApplicationStart.getPremiumSubscription()){
            if(processor!=null) processor.startRender(this);
            interstitialAd.show();
         }else{
            // This path requests a new ad and returns early, skipping the counter update at the
            // end.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            if(processor!=null) processor.startRender(this);
            return;
         }
      }
      // Reached only by the periodic path and the ad-shown path. Both move the stored counter one
      // past the value read at the start.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("PREFERENCES_RENDER_COUNT", renderCounter+1);
      editor.commit();
   }

   /**
    * Syncs every view with processor. With no processor it clears the images, disables the seek
    * bars and shows the placeholder. Otherwise it loads the saved opacity and blend mode into the
    * bars and shows the preview with a blurred copy of the render behind it. Then, if there are
    * tags, it shows them briefly.
    */
   private void refreshRenderView() {
      if(processor==null) {
         renderBack.setVisibility(View.VISIBLE);
         customizeImage.setImageBitmap(null);
         modeSeekBar.setEnabled(false);
         intensitySeekBar.setEnabled(false);
         seekBarMenu.setVisibility(View.INVISIBLE);
         ((ImageView)rootLayout.findViewById(R.id.blurred_back)).setImageBitmap(null);
         return;
      }

      // Blend mode and opacity can only be changed after a render exists, so both bars follow the
      // processor's rendered flag.
      modeSeekBar.setEnabled(processor.rendered);
      intensitySeekBar.setEnabled(processor.rendered);
      seekBarMenu.setVisibility(View.VISIBLE);
      renderBack.setVisibility(View.INVISIBLE);

      intensitySeekBar.setProgress(processor.opacity);
      modeSeekBar.setProgress(processor.blendMode);

      // The fragment is passed as the BitmapCallback, and the returned bitmap is also shown at
      // once.
      Bitmap previewBitmap = processor.getPreview(this);
      customizeImage.setImageBitmap(previewBitmap);

      // A new zoom attacher is made on every refresh. onBitmapReady later calls update on
      // whichever attacher is current.
      photoViewAttacher = new PhotoViewAttacher(customizeImage);
      photoViewAttacher.update();

      // The blurred background comes from the rendered result and is set only when one exists.
      // Otherwise the previous background stays in place.
      if (processor.rendered)
         ((ImageView)this.rootLayout.findViewById(R.id.blurred_back)).setImageBitmap(StackBlur.blur(processor.loadRendered()));

      // Tags show only when the tags view is visible. After a crop it is visible; once the tags
      // have been hidden below, it stays invisible, so later refreshes of the same image skip this
      // block.
      if(processor.getTags()==null)
         return;

      final TextView tagsView = rootLayout.findViewById(R.id.text_view_tags);
      if(tagsView.getVisibility()==View.VISIBLE) {

         tagsView.setBackgroundColor(getResources().getColor(R.color.fragment_update_loading));
         tagsView.setText(processor.getTags());

         // After 3 s the tags fade out with the hide animation, and the view is then marked
         // invisible. Any failure is swallowed, for example getActivity() returning null after the
         // fragment has been detached.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  Animation hideTagsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_tags);
                  hideTagsAnimation.reset();
                  tagsView.clearAnimation();
                  tagsView.startAnimation(hideTagsAnimation);
                  tagsView.setVisibility(View.INVISIBLE);
               } catch (Throwable ignored) {}
            }
         }, 3000L);

         // At 3.3 s, just after the tags have gone, an animated hash icon is placed in the
         // activity's menu_hash item. This needs ActivityCompact as host, because its menu field
         // is read directly.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  ImageView iv = (ImageView) inflater.inflate(R.layout.action_hash, null);

                  Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_tags);
                  iv.startAnimation(rotation);
                  MenuItemCompat.setActionView(((ActivityCompact) getActivity()).menu.findItem(R.id.menu_hash), iv);

                  // 600 ms after the icon starts animating, the options menu is invalidated so the
                  // activity rebuilds it.
                  new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        try {
                           getActivity().invalidateOptionsMenu();
                        } catch (Throwable ignored) {}
                     }
                  }, 600L);
               } catch (Throwable ignored) {}
            }
         }, 3300L);
      }
   }

   /**
    * Switches between the normal view and the eraser canvas. Entering shows the scratch view at
    * once. Leaving hides it after 100 ms, while the normal image and the FABs come back
    * immediately.
    */
   private void setEditingMode(boolean value){
      if(value)
         scratchView.setVisibility(View.VISIBLE);
      else {
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  scratchView.setVisibility(View.INVISIBLE);
               } catch (Throwable ignored) {}
            }
         }, 100L);
      }

      // The two layouts trade visibility: the stylized image is hidden while foo_layout shows, and
      // the reverse.
      rootLayout.findViewById(R.id.customize_image).setVisibility(value?View.INVISIBLE:View.VISIBLE);
      rootLayout.findViewById(R.id.foo_layout).setVisibility(value?View.VISIBLE:View.INVISIBLE);

      fabMenu.setVisibility(value?View.INVISIBLE:View.VISIBLE);
      fabLoading.setVisibility(value?View.INVISIBLE:View.VISIBLE);

      getActivity().invalidateOptionsMenu();
   }



   /**
    * Binds the views, sets up the interstitial, the seek bars, the FAB actions and the style list,
    * and starts a catalog update on a fresh start.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootLayout = (RelativeLayout) inflater.inflate(R.layout.f_compact, container, false);

      scratchView = rootLayout.findViewById(R.id.scratch_view);

      fullscreenLoading = rootLayout.findViewById(R.id.fullscreen_loading);
      renderLoading = rootLayout.findViewById(R.id.render_loading);
      seekBarMenu = rootLayout.findViewById(R.id.seek_bar_menu);
      renderBack = rootLayout.findViewById(R.id.render_back);

      // The listener reloads a new ad whenever one is closed and starts a render for the current
      // processor. It also clears the adapter's holders when the adapter exists.
      AdRequest adRequest = new AdRequest.Builder().build();
      interstitialAd = new InterstitialAd(getActivity());
      interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      interstitialAd.setAdListener(new AdListener() {
         @Override
         public void onAdClosed() {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            if(processor!=null) {
               processor.startRender(FragmentCompactStyles.this);
               if(stylesAdapter!=null)
                  stylesAdapter.clearHolders();
            }
         }

         @Override
         public void onAdLeftApplication() {
            super.onAdLeftApplication();
            FlurryAgent.logEvent("INTERSTITIAL_CLICKED");
         }
      });
      interstitialAd.loadAd(adRequest);

      customizeImage = rootLayout.findViewById(R.id.customize_image);

      modeSeekBar = rootLayout.findViewById(R.id.mode_seek_bar);
      // Each seek bar change updates the processor and asks for a new preview. The returned bitmap
      // is discarded here, so the image changes through onBitmapReady. Changes made before any
      // image exists are ignored.
      modeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.c() {
         @Override
         public void a(int value) {
            if(processor == null) return;

            processor.setBlendMode(value);
            processor.getPreview(FragmentCompactStyles.this);
         }
      });

      intensitySeekBar = rootLayout.findViewById(R.id.intensity_seek_bar);
      intensitySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.c() {
         @Override
         public void a(int value) {
            if(processor == null) return;

            processor.setOpacity(value);
            processor.getPreview(FragmentCompactStyles.this);
         }
      });

      fabMenu = rootLayout.findViewById(R.id.fab_menu);
      fabMenu.setClosedOnTouchOutside(true);
      fabLoading = rootLayout.findViewById(R.id.fab_loading);
      fabGallery = rootLayout.findViewById(R.id.fab_gallery_item);
      fabCamera = rootLayout.findViewById(R.id.fab_camera_item);
      fabGallery.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            startLoading();
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when
            // both are granted. One denial gives -1, and permissions are requested instead of
            // opening the gallery. The loading spinner has already been started at that point.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 65282);
               return;
            }
            pickFromGallery();
         }
      });
      fabCamera.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // On devices without a camera only a toast is shown. Otherwise the same sum test is
            // applied, here over three permissions.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
               if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) + ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                  ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 65283);
                  return;
               }
               takePhoto();
            }
            else
               Toast.makeText(getActivity(), getString(R.string.camera_absent), Toast.LENGTH_LONG).show();
         }
      });

      // Runs before any image exists, so the view starts in the empty state.
      refreshRenderView();

      imagesGridView = rootLayout.findViewById(R.id.images_grid_view);
      layoutManager = new CenterLayoutManager(getActivity());
      layoutManager.setOrientation(RecyclerView.HORIZONTAL);

      // The list is backed by the shared catalog's styles list itself. onStatus only calls
      // notifyDataSetChanged after an update, relying on that shared list.
      stylesAdapter = new CompactImageAdapter(getActivity(), ApplicationStart.styleCatalog.styles);
      // Tapping a style selects it, loads its items, highlights it and scrolls it toward the
      // centre. If an image is already loaded, it also switches processor to that style's version
      // of the image.
      stylesAdapter.onItemClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            selectedStyle = (Style)view.getTag();
            selectedStyle.loadItems();

            stylesAdapter.currentItem = selectedStyle;
            stylesAdapter.notifyDataSetChanged();

            int pos = stylesAdapter.items.indexOf(selectedStyle);
            layoutManager.smoothScrollToPosition(imagesGridView, new RecyclerView.State(), pos);

            if(processor!=null) {
               StylizedImage candidate = null;
               if(selectedStyle.items.size() > 0) {
                  candidate = selectedStyle.items.get(0);
                  Bitmap candidateBitmap = candidate.loadOriginal();
                  Bitmap currentBitmap = processor.loadOriginal();
                  // The style's first item is reused only if it has a non-zero seed equal to the
                  // current one and its original has the same width and height. Otherwise, for
                  // example with seed 0, the current original is added as a new item and given the
                  // current seed.
                  if (candidate.seed==0 || candidate.seed != processor.seed ||
                        candidateBitmap.getHeight()!=currentBitmap.getHeight() ||
                        candidateBitmap.getWidth()!=currentBitmap.getWidth() ) {
                     candidate = selectedStyle.addItemFromUri(Uri.parse(processor.getOriginalFile().toString()), false);
                     candidate.seed = processor.seed;
                  }
               }
               else{
                  candidate = selectedStyle.addItemFromUri(Uri.parse(processor.getOriginalFile().toString()), false);
                  candidate.seed = processor.seed;

               }
               // A new processor that has not been rendered yet is sent for rendering, with the ad
               // counter logic; one that has been rendered is just shown.
               if(candidate != null) {
                  processor = candidate;
                  if (!processor.rendered)
                     processRender();
                  else refreshRenderView();
               }
            }
         }
      };
      imagesGridView.setAdapter(stylesAdapter);
      imagesGridView.setItemViewCacheSize(10);
      imagesGridView.setLayoutManager(layoutManager);

      rootLayout.findViewById(R.id.text_view_tags).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            copyTagsToClipboard();
         }
      });

      // A read-storage check runs at startup, separately from the checks on the FAB actions.
      if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
         ActivityCompat.requestPermissions(getActivity(),
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
               65281);

      // A new catalog check runs only on a first creation. Its result arrives in onStatus, which
      // hides the full-screen overlay.
      if (savedInstanceState == null) {
         fullscreenLoading.setVisibility(View.VISIBLE);
         ApplicationStart.styleCatalog.checkForUpdates(FragmentCompactStyles.this);
      }

      return rootLayout;
   }

   /**
    * Puts the current tags on the clipboard and confirms with a toast. It needs a non-null
    * processor.
    */
   private void copyTagsToClipboard()
   {
      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(processor.getTags());

      Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
   }

   //listeners

   @Override
   public void onThumbnailReady() {
      // Clearing the holders makes the list rebind its visible rows, so newly downloaded
      // thumbnails appear.
      if(stylesAdapter!=null)
         stylesAdapter.clearHolders();
   }

   /**
    * Status 2 blocks the app with a dialog that cannot be cancelled and finishes the activity. Any
    * other status hides the loading overlay, starts the thumbnail downloads (reported through
    * onThumbnailReady), refreshes the list and shows the style count.
    */
   @Override
   public void onStatus(int status) {
      try {
         // status 2: the styles could not be loaded
         if (status == 2)
            new AlertDialog.Builder(getActivity())
                  .setTitle(R.string.error_title)
                  .setMessage(R.string.no_internet_first_start)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                     }
                  })
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setCancelable(false)
                  .show();
         else {
            getActivity().invalidateOptionsMenu();

            fullscreenLoading.setVisibility(View.INVISIBLE);
            ApplicationStart.styleCatalog.downloadThumbnails(this);
            stylesAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), getString(R.string.styles_loaded) + " " + ApplicationStart.styleCatalog.styles.size(), Toast.LENGTH_LONG).show();
         }
      }catch(Throwable ignored) {

      }
   }

   /**
    * Receives previews from the processor and resizes the zoom state to the new bitmap. Any
    * exception is swallowed.
    */
   @Override
   public void onBitmapReady(Bitmap bitmap) {
      try {
         customizeImage.setImageBitmap(bitmap);
         photoViewAttacher.update();
      }catch(Throwable ignored) {

      }
   }

   /**
    * Called when a render finishes. It hides the spinner and runs a full refresh, which enables
    * the seek bars and may show the tags.
    */
   @Override
   public void onRendered(StylizedImage image) {
      try {
         renderLoading.setVisibility(View.INVISIBLE);
         refreshRenderView();
      }catch(Throwable ignored){

      }
   }

   /**
    * Hides the spinner and shows one of two dialogs. Error code 1 gets the server-not-responding
    * message; every other code gets the no-internet message.
    */
   @Override
   public void onRenderError(StylizedImage image, int errorCode) {
      try {
         renderLoading.setVisibility(View.INVISIBLE);

         // error code 1: the server did not respond
         if(errorCode == 1) {
            new AlertDialog.Builder(getActivity())
                  .setTitle(R.string.error_title).setMessage(R.string.server_not_respond)
                  .setPositiveButton(android.R.string.yes, null)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .show();
            return;
         }
         new AlertDialog.Builder(getActivity())
               .setTitle(R.string.error_title).setMessage(R.string.no_internet)
               .setPositiveButton(android.R.string.yes, null)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .show();
      }catch(Throwable ignored){

      }

   }


   /////////////////////////////////////////////////////////////////////////////


   public void onShare(View view) {
      // Saves the rendered image to the media store, with a watermark when that setting is on,
      // then copies the tags and opens a share chooser for the saved URI. Any exception on the
      // way, including a missing processor or URI, ends in an error toast.
      try {
         String savedBitmapString = FileHelper.insertToMediaStore(
               processor.getImage(ApplicationStart.getWatermarkEnabled()));
         Uri uri = Uri.parse(savedBitmapString);
         if (uri == null)
            throw new Exception();

         copyTagsToClipboard();

         Intent share = new Intent();
         share.setAction(Intent.ACTION_SEND);
         share.putExtra(Intent.EXTRA_STREAM, uri);
         share.setType("image/jpeg");
         startActivity(Intent.createChooser(share, getResources().getText(R.string.share_to)));

      } catch (Exception e) {
         Toast.makeText(getActivity(),
               getResources().getString(R.string.file_share_error), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Saves the image, with the same watermark setting, and shows the path that FileHelper returns.
    * Any exception shows a save error instead.
    */
   public void onDownload(View view) {
      try {
         String path = FileHelper.saveToGallery(getActivity(),
               processor.getImage(ApplicationStart.getWatermarkEnabled()));
         Toast.makeText(getActivity(),
               getString(R.string.file_saved_to)+" "+path, Toast.LENGTH_LONG).show();
      } catch(Exception ignored) {
         Toast.makeText(getActivity(),
               getString(R.string.file_save_error), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The tags view is hidden and its earlier visibility kept before the render check, so the tags
    * stay hidden even when the eraser refuses to open.
    */
   public void onEraser(View view) {
      TextView textView = rootLayout.findViewById(R.id.text_view_tags);
      savedTagsVisibility = textView.getVisibility();
      textView.setVisibility(View.INVISIBLE);

      // Erasing needs a finished render. Otherwise a toast asks for processing first.
      if(processor==null || !processor.rendered) {
         Toast.makeText(getActivity(), getResources().getString(R.string.error_process_first), Toast.LENGTH_LONG).show();
         return;
      }
      setEditingMode(true);
      scratchView.setImage(processor);
   }

   /**
    * Stores the erased bitmap as the new render and requests a fresh preview. It then leaves
    * editing mode, clears the strokes for the next session and restores the tags view.
    */
   public void onEraserDone(View view){
      processor.saveRender(scratchView.getOverlayedBitmap());
      processor.getPreview(this);
      setEditingMode(false);
      scratchView.clearStrokes();
      rootLayout.findViewById(R.id.text_view_tags).setVisibility(savedTagsVisibility);
   }

   /**
    * Leaves the eraser without saving. The strokes are discarded, so the stored render is
    * unchanged.
    */
   public void onBack(View view) {
      setEditingMode(false);
      scratchView.clearStrokes();
      rootLayout.findViewById(R.id.text_view_tags).setVisibility(savedTagsVisibility);
   }

   /**
    * Removes the last stroke drawn on the scratch view.
    */
   public void onUndo(View view){
      scratchView.undoStroke();
   }
}
