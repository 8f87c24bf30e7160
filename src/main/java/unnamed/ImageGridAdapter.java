package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.artboard.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of a style's images on the customize screen. Each cell shows the image's square thumbnail,
 * a spinner while it renders, and a retry button when it is neither rendered nor rendering.
 */
public final class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {
    private final Activity activity;
    private final List<StylizedImage> images;
    private final Map<StylizedImage, ImageViewHolder> holders = new HashMap<>();
    public View.OnClickListener itemClickListener;
    public View.OnClickListener retryClickListener;

    public ImageGridAdapter(Activity activity, List<StylizedImage> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.v_image_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        StylizedImage image = images.get(position);
        holders.values().remove(holder);
        holders.put(image, holder);
        holder.bind(image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Shows the image's current state in its cell, if the cell is bound.
     */
    public void updateHolder(StylizedImage image) {
        ImageViewHolder holder = holders.get(image);
        if (holder != null) {
            holder.bind(image);
        }
    }

    /**
     * Forgets every bound cell and binds the visible ones again.
     */
    public void clearHolders() {
        holders.clear();
        notifyDataSetChanged();
    }

    final class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final View progressView;
        final View retryView;

        ImageViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.image_item_thumbnail);
            progressView = itemView.findViewById(R.id.image_item_progress);
            retryView = itemView.findViewById(R.id.image_item_retry);
        }

        void bind(StylizedImage image) {
            itemView.setTag(image);
            retryView.setTag(image);
            thumbnailView.setImageBitmap(image.squareThumbnail);
            progressView.setVisibility(image.rendering ? View.VISIBLE : View.GONE);
            retryView.setVisibility(!image.rendering && !image.rendered ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(itemClickListener);
            retryView.setOnClickListener(retryClickListener);
        }
    }
}
