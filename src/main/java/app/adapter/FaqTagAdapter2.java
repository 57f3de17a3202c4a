/*
 * Shows a RecyclerView list of FAQ2Tag names, one row per tag. Tapping a row passes its position
 * and the full tag list to the listener. A null list given to the constructor becomes an empty
 * list, and the list is never replaced afterwards.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.FAQ2Tag;

import java.util.ArrayList;
import java.util.List;

public class FaqTagAdapter2 extends RecyclerView.Adapter<FaqTagAdapter2.TagViewHolder> {
    private final OnTagClickListener listener;
    /**
     * Set once in the constructor; both binding and clicks read it.
     */
    private List<FAQ2Tag> tags;

    public interface OnTagClickListener {
        void onTagClick(int position, List<FAQ2Tag> tags);
    }

    public FaqTagAdapter2(OnTagClickListener listener, List<FAQ2Tag> tags) {
        this.listener = listener;
        this.tags = tags == null ? new ArrayList<>() : tags;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_tag, parent, false);
        return new TagViewHolder(view);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        public TagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_name);
            // Attached once per holder; the row position is read only when the row is clicked.
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View view) {
            if (listener != null) {
                // Passes the live position from getAdapterPosition, so a recycled holder reports
                // the row it currently shows.
                listener.onTagClick(getAdapterPosition(), tags);
            }
        }

        public void bind(FAQ2Tag tag) {
            nameView.setText(tag.name);
        }
    }
}
