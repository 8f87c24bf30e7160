/*
 * Shows the style catalog in a two-column staggered grid and drives its first load. onCreateView
 * builds the grid over ApplicationStart.styleCatalog.styles and, on a fresh start, shows the
 * loading layout and asks the catalog to check for updates with this fragment as listener. The
 * catalog answers through onStatus, which either ends the activity after an error dialog or hides
 * the loading layout, starts thumbnail downloads and refreshes the grid. Thumbnail readiness then
 * comes back through onThumbnailReady, which refreshes the grid again.
 */
package com.bramerel.artboard;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

import unnamed.StyleAdapter;
import unnamed.StyleRepository;

public class FragmentFullStyles extends Fragment implements StyleRepository.OnThumbnailListener, StyleRepository.OnStatusListener {

    private RelativeLayout loadingLayout;
    private RecyclerView stylesGrid;

    /**
     * Inner adapter over the shared catalog list; the callbacks notify this one, not the wrappers.
     */
    StyleAdapter styleList;

    /**
     * Callback for checkForUpdates; any Throwable raised while handling it is caught and dropped.
     */
    @Override
    public final void onStatus(int status) {
        try {
            // status 2: styles could not be loaded because there is no connection
            if(status == 2){
                // Not cancelable, so the button is the only way out, and it finishes the host
                // activity.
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
                return;
            }
            getActivity().invalidateOptionsMenu();

            loadingLayout.setVisibility(View.INVISIBLE);
            ApplicationStart.styleCatalog.downloadThumbnails(this);
            styleList.notifyDataSetChanged();
            // Text is the styles_loaded string, a space and the catalog size, e.g. the string
            // followed by " 12" for 12 styles.
            Toast.makeText(getActivity(), getString(R.string.styles_loaded) + " " + ApplicationStart.styleCatalog.styles.size(), Toast.LENGTH_LONG).show();
        } catch (Throwable t){

        }
    }

    @Override
    public final void onThumbnailReady() {
        // styleList is only assigned in onCreateView, so a callback arriving before that is
        // skipped.
        if(styleList != null) {
            styleList.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout fragmentView = (RelativeLayout)inflater.inflate(R.layout.f_styles_grid, container, false);

        loadingLayout = fragmentView.findViewById(R.id.fullscreen_loading);

        stylesGrid = fragmentView.findViewById(R.id.styles_grid_view);
        stylesGrid.setHasFixedSize(true);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        stylesGrid.setLayoutManager(layoutManager);
        styleList = new StyleAdapter(getActivity(), ApplicationStart.styleCatalog.styles);
        // Fade-in wraps the real adapter and scale-in wraps the fade, so new items fade and grow,
        // each over 500 ms.
        AnimationAdapter wrapperAdapter = new AlphaInAnimationAdapter(styleList);
        wrapperAdapter.setDuration(500);
        wrapperAdapter = new ScaleInAnimationAdapter(wrapperAdapter);
        wrapperAdapter.setDuration(500);
        stylesGrid.setAdapter(wrapperAdapter);
        // The wrappers don't pass on styleList's data-changed notices, so the grid gets them here.
        final AnimationAdapter shownAdapter = wrapperAdapter;
        styleList.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shownAdapter.notifyDataSetChanged();
            }
        });

        // On restore from saved state no update check starts and the loading layout is not shown
        // here.
        if(savedInstanceState == null) {
            loadingLayout.setVisibility(View.VISIBLE);
            ApplicationStart.styleCatalog.checkForUpdates(this);
        }
        return fragmentView;
    }
}
