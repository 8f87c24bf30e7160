/*
 * RecyclerView adapter that shows each style of the given list as a card with its name, an
 * optional new flag and its cover image, and opens the image customisation screen for that style
 * when the card is tapped. StyleViewHolder looks up the views once per holder, and every bind
 * refills them.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramerel.artboard.ActivityCustomizeImage;
import com.bramerel.artboard.ApplicationStart;
import com.bramerel.artboard.R;

import java.io.File;
import java.util.List;

public final class StyleAdapter extends RecyclerView.Adapter {
    Activity activity;
    /**
     * Shared with the caller: binding and getItemCount read it directly, so the adapter has to be
     * notified after the list changes.
     */
    public List<Style> styles;

    public StyleAdapter(Activity activity, List<Style> styles) {
        super();
        this.activity = activity;
        this.styles = styles;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the layout parameters on the XML root are not applied
        // against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v_style_item, null, false);
        return new StyleViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        StyleViewHolder styleViewHolder = (StyleViewHolder) holder;
        Style style = styles.get(position);
        // A null entry leaves the recycled holder showing whatever it displayed before.
        if (style != null) {
            // Style name
            if (style.getName() != null) {
                styleViewHolder.nameView.setVisibility(View.VISIBLE);
                styleViewHolder.nameView.setText(style.getName());
            } else {
                styleViewHolder.nameView.setVisibility(View.GONE);
            }

            // Show new flag
            if (style.isNew) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)styleViewHolder.newFlagView.getLayoutParams();
                // The flag is a square whose side is one twelfth of the screen's short side, so
                // 1080 gives 90 pixels; its layout params object is changed in place.
                int size = ApplicationStart.shortSide / 12;
                params.width = size;
                params.height = size;
                styleViewHolder.newFlagView.setVisibility(View.VISIBLE);
            } else {
                styleViewHolder.newFlagView.setVisibility(View.GONE);
            }

            // Load and display image
            Bitmap returnedBitmap = null;
            File file = styles.get(position).getImageFile();
            // The bitmap is decoded on the UI thread during binding; a missing file gives null,
            // which clears any image left over from a style bound earlier.
            returnedBitmap = file.exists()? FileHelper.loadBitmap(file): null;
            styleViewHolder.imageView.setImageBitmap(returnedBitmap);

            // Open ActivityCustomizeImage on card tap
            styleViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The style is read through the captured position when the card is tapped, and
                    // the screen is started for a result so that the hosting activity is called
                    // back when it closes.
                    Intent i = new Intent(activity, ActivityCustomizeImage.class);
                    i.putExtra("styleId", styles.get(position).styleId);
                    activity.startActivityForResult(i, 10002);
                }
            });
        }
    }

    @Override
    public final int getItemCount() {
        return styles.size();
    }

    public final class StyleViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        ImageView newFlagView;
        TextView nameView;

        public StyleViewHolder(View itemView) {
            super(itemView);
            // Looks up the card, image, new flag and name views once, so binding does not repeat
            // findViewById.
            cardView = itemView.findViewById(R.id.grid_item_card_view);
            imageView = itemView.findViewById(R.id.grid_item_image);
            newFlagView = itemView.findViewById(R.id.grid_item_new_flag);
            nameView = itemView.findViewById(R.id.grid_item_text);
        }
    }
}
