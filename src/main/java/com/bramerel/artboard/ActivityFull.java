/*
 * Shows the full-layout screen, whose options menu gets one submenu entry per category in the
 * shared style catalog. Picking an entry filters the catalog's styles into the styles fragment.
 * onCreateOptionsMenu gives each entry the id of a resource named category_N, and
 * onOptionsItemSelected reverses this by parsing N out of that resource's name, so both methods
 * depend on an id resource existing for every category index. After filtering, the list goes into
 * the fragment's adapter, thumbnails are requested, the count is shown in a toast and the title is
 * updated.
 */
package com.bramerel.artboard;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.LocalizedLabel;
import unnamed.Style;
import unnamed.StyleRepository;

public class ActivityFull extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_full);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_full, menu);

        // Expects the first item of menu_full to own a submenu; the categories are added under it.
        SubMenu catMenu = menu.getItem(0).getSubMenu();

        for(int n = 0; n < ApplicationStart.styleCatalog.categories.size(); n++) {
            LocalizedLabel catTitle = ApplicationStart.styleCatalog.categories.get(n);
            // The menu position n becomes the category index read back on selection; without a
            // category_n id resource getIdentifier yields 0, and selecting that entry then fails
            // inside the try below.
            catMenu.add(0, getResources().getIdentifier("category_" + n, "id", getPackageName()), 0, catTitle.getTitle());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent entry only opens the submenu, so it needs no filtering.
        if(item.getItemId() == R.id.menu_categories) {
            return true;
        }

        try {
            String idStr = getResources().getResourceName(item.getItemId());
            // Takes the digits after the last underscore, e.g. "com.bramerel.artboard:id/category_3"
            // gives 3.
            int catIndex = Integer.valueOf(idStr.substring(idStr.lastIndexOf("_") + 1));

            // The index is a position in categories, matching the n used when the menu was built.
            LocalizedLabel cat = ApplicationStart.styleCatalog.categories.get(catIndex);
            FragmentFullStyles fs = (FragmentFullStyles) getFragmentManager().findFragmentById(R.id.fragment_styles_full);

            List<Style> styles;
            StyleRepository catalog = ApplicationStart.styleCatalog;
            // 1000: all styles, 1001: new styles, 1002: favorites, otherwise a category id
            if(cat.kind == 1000) {
                styles = catalog.styles;
            }
            else if(cat.kind == 1001) {
                styles = new ArrayList<>();
                for(Style st : catalog.styles) if(st.isNew) styles.add(st);
            }
            else if(cat.kind == 1002) {
                styles = new ArrayList<>();
                for(Style st : catalog.styles) if(st.favorite) styles.add(st);
            }
            else {
                styles = new ArrayList<>();
                for(Style st : catalog.styles) if(st.categoryId == cat.kind) styles.add(st);
            }

            // The adapter data is replaced first and then notified, so the list redraws before
            // thumbnail downloads start.
            fs.styleList.styles = styles;
            fs.styleList.notifyDataSetChanged();
            ApplicationStart.styleCatalog.downloadThumbnails(fs);
            Toast.makeText(fs.getActivity(), fs.getString(R.string.styles_loaded) + " " + styles.size(), Toast.LENGTH_LONG).show();

            setTitle(getString(R.string.app_name) + " - " + cat.getTitle());
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }
}
