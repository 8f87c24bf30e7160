/*
 * Starts the app in full mode, with compact mode switched off before the splash, and checks the
 * style grid cards and the category submenu that filters them. The @Before waits until the grid
 * holds three styles and each style's picture file exists. It then lays the grid out by hand until
 * the third card is bound with a drawable. Tests read cards by adapter position and check the
 * activity that a card click starts.
 */
package com.bramerel.artboard;

import static com.bramerel.artboard.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Full mode: the style grid and the category menu. */
@RunWith(RobolectricTestRunner.class)
public class FullModeTest {
    private ActivityFull full;
    private RecyclerView grid;

    @Before
    public void startFullMode() throws Exception {
        // This must be called before startFromSplash, so that the splash opens ActivityFull and
        // the cast below holds.
        ApplicationStart.setCompactMode(false);
        full = (ActivityFull) AppTestSupport.startFromSplash();
        grid = full.findViewById(R.id.styles_grid_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 3);
        // Iterates over a copy of the catalogue's style list and waits for every style's picture
        // file to exist before binding is checked.
        for (final unnamed.Style style : new java.util.ArrayList<>(ApplicationStart.styleCatalog.styles)) {
            waitUntil("style pictures", () -> style.getImageFile().exists());
        }
        waitUntil("the grid bound", () -> {
            layOutGrid();
            // Laying the grid out inside the poll gives each check new holders. The condition
            // holds only once the last card is bound and its picture has loaded.
            return grid.findViewHolderForAdapterPosition(2) != null
                    && ((ImageView) card(2).findViewById(R.id.grid_item_image)).getDrawable() != null;
        });
    }

    /**
     * At 480 by 2000 pixels the grid is tall enough for all three cards to be laid out, so
     * positions 0 to 2 all have holders.
     */
    private void layOutGrid() {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
    }

    private View card(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void cardsShowNamePictureAndNewFlagAndOpenTheStyle() {
        // 101 Sepia (160x160), 102 Negative (new, 160x120), 103 Charcoal
        assertEquals("Sepia", ((TextView) card(0).findViewById(R.id.grid_item_text)).getText().toString());
        assertEquals(View.GONE, card(0).findViewById(R.id.grid_item_new_flag).getVisibility());
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.grid_item_new_flag).getVisibility());
        ImageView picture = card(1).findViewById(R.id.grid_item_image);
        assertNotNull(picture.getDrawable());
        // The picture keeps its source's aspect ratio: a measured width of 160 must give a height
        // of 120, within 1 pixel.
        assertEquals(picture.getMeasuredWidth() * 120 / 160, picture.getMeasuredHeight(), 1);

        // Clicking the third card's card view starts the customize activity with styleId 103.
        card(2).findViewById(R.id.grid_item_card_view).performClick();
        Intent opened = shadowOf(full).getNextStartedActivity();
        assertEquals(ActivityCustomizeImage.class.getName(), opened.getComponent().getClassName());
        assertEquals(103, opened.getIntExtra("styleId", 0));
    }

    @Test
    public void choosingACategoryFillsTheGridWithItsStyles() {
        Menu menu = new MenuBuilder(full);
        full.onCreateOptionsMenu(menu);
        SubMenu categories = menu.getItem(0).getSubMenu();
        // favourites, new, all, then Classic and Modern
        assertEquals(5, categories.size());
        MenuItem modern = categories.getItem(4);
        assertEquals("Modern", modern.getTitle().toString());

        full.onOptionsItemSelected(modern);
        layOutGrid();
        // Modern holds two styles, so two cards are laid out. The toast reports the count, and the
        // title gains the category name.
        assertEquals(2, grid.getChildCount());
        assertEquals(full.getString(R.string.styles_loaded) + " 2", ShadowToast.getTextOfLatestToast());
        assertEquals("Artboard - Modern", full.getTitle().toString());

        // Item 1, the new category, leaves one card. Item 0, favourites, leaves none, since no
        // style is marked favourite in this test.
        full.onOptionsItemSelected(categories.getItem(1));
        layOutGrid();
        assertEquals(1, grid.getChildCount());
        full.onOptionsItemSelected(categories.getItem(0));
        layOutGrid();
        assertEquals(0, grid.getChildCount());
    }
}
