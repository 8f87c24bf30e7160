package com.bramerel.artboard;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * Compact mode, the default start: a picture area, the photo buttons and a strip of styles, all
 * in FragmentCompactStyles. The layout's buttons, the options menu and the permission results are
 * handed on to the fragment.
 */
public class ActivityCompact extends ActivityBase {
    public Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_compact);
    }

    private FragmentCompactStyles getStylesFragment() {
        return (FragmentCompactStyles) getFragmentManager().findFragmentById(R.id.fragment_compact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compact, menu);
        this.menu = menu;
        // While erasing, the eraser's own buttons take over and the menu is emptied. Their bar
        // shows and hides at once, unlike the scratch view.
        boolean editing = findViewById(R.id.foo_layout).getVisibility() == View.VISIBLE;
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!editing);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentCompactStyles fragment = getStylesFragment();
        int id = item.getItemId();
        if (id == R.id.menu_hash) {
            // Only a shown image with tags has something to copy.
            if (fragment.processor != null && fragment.processor.getTags() != null)
                fragment.rootLayout.findViewById(R.id.text_view_tags).performClick();
        } else if (id == R.id.menu_share) {
            fragment.onShare(null);
        } else if (id == R.id.menu_download) {
            fragment.onDownload(null);
        } else if (id == R.id.menu_eraser) {
            fragment.onEraser(null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 65282 && requestCode != 65283) {
            return;
        }
        FragmentCompactStyles fragment = getStylesFragment();
        // The camera request needs all three of its results granted, as the camera button checks.
        int granted = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        if (requestCode == 65283) {
            granted = grantResults.length > 2 ? grantResults[0] + grantResults[1] + grantResults[2]
                    : PackageManager.PERMISSION_DENIED;
        }
        if (granted == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 65282) fragment.pickFromGallery();
            else fragment.takePhoto();
        } else {
            fragment.stopLoading();
            Toast.makeText(this, getText(R.string.permission_error), Toast.LENGTH_LONG).show();
        }
    }

    public void onShare(View view) {
        getStylesFragment().onShare(view);
    }

    public void onDownload(View view) {
        getStylesFragment().onDownload(view);
    }

    public void onEraser(View view) {
        getStylesFragment().onEraser(view);
    }

    public void onEraserDone(View view) {
        getStylesFragment().onEraserDone(view);
    }

    public void onBack(View view) {
        getStylesFragment().onBack(view);
    }

    public void onUndo(View view) {
        getStylesFragment().onUndo(view);
    }
}
