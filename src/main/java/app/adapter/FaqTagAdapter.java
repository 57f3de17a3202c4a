/*
 * Shows plain tag strings, one per row, and tells a Listener which row was tapped, along with the
 * whole tag list. There is no setter, so the tags list reference is fixed at construction, and a
 * null list becomes an empty one.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

public class FaqTagAdapter extends RecyclerView.Adapter<FaqTagAdapter.TagHolder> {

    public interface Listener {
        void onTagClick(int position, List<String> tags);
    }

    private final Listener listener;
    private List<String> tags;

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        String tag = tags.get(position);
        holder.bind(tag);
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_tag_in_article, parent, false);
        return new TagHolder(v);
    }

    public FaqTagAdapter(Listener listener, List<String> tags) {
        this.listener = listener;
        this.tags = (tags == null ? new ArrayList<>() : tags);
    }

    public class TagHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public TagHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.item_name);
            view.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            // Passes -1 (NO_POSITION) if the row is tapped while it is being removed; a null
            // listener ignores the tap.
            if (listener != null)
                listener.onTagClick(getAdapterPosition(), tags);
        }

        public void bind(String text) {
            textView.setText(text);
        }
    }

}
