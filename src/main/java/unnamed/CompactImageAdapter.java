package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.artboard.R;

import java.io.File;
import java.util.List;

/**
 * The compact screen's strip of styles: each cell shows the style's picture and name, and the
 * selected style is marked.
 */
public final class CompactImageAdapter extends RecyclerView.Adapter<CompactImageAdapter.StyleViewHolder> {
    private final Activity activity;
    public List<Style> items;
    public Style currentItem;
    public View.OnClickListener onItemClickListener;

    public CompactImageAdapter(Activity activity, List<Style> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.v_compact_item, parent, false);
        return new StyleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        Style style = items.get(position);
        File file = style.getImageFile();
        holder.imageView.setImageBitmap(file.exists() ? FileHelper.loadBitmap(file) : null);
        holder.nameView.setText(style.getName());
        holder.selectionView.setVisibility(style == currentItem ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setTag(style);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binds every visible cell again, e.g. once new style pictures have arrived.
     */
    public void clearHolders() {
        notifyDataSetChanged();
    }

    final class StyleViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView nameView;
        final View selectionView;

        StyleViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.compact_item_image);
            nameView = itemView.findViewById(R.id.compact_item_name);
            selectionView = itemView.findViewById(R.id.compact_item_selection);
        }
    }
}
