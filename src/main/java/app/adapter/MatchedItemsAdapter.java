/*
 * Shows a list of strings, one per row, and highlights in pink bold the first case-insensitive
 * occurrence of a keyword when one was given through setFilteredItems. Every list swap goes
 * through setItems or setFilteredItems, which replace the list, set or clear the keyword and
 * rebind all rows, and bind reads the keyword at bind time. A tap reports only the row's position,
 * which indexes the list most recently passed in, so the listener must look the item up in that
 * same list.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Candidate items for a profile field, one per row. After a search the matched part of each item
 * is highlighted; a tap reports the row position to the listener.
 */
public class MatchedItemsAdapter extends RecyclerView.Adapter<MatchedItemsAdapter.ItemHolder> {

    public interface MatchedItemsListener {
        void onMatchedItemChosen(int position);
    }

    private final Context context;
    private final MatchedItemsListener listener;
    /**
     * Never null: a null list passed to the constructor or to either setter becomes an empty list,
     * so getItemCount and bind need no null check.
     */
    private List<String> items;
    /**
     * Null or empty means no highlighting; setItems sets it to null so an unfiltered list shows
     * plain text.
     */
    private String keyword;

    public MatchedItemsAdapter(Context context, MatchedItemsListener listener, List<String> items) {
        this.context = context;
        this.listener = listener;
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<>() : items;
        this.keyword = null;
        notifyDataSetChanged();
    }

    public void setFilteredItems(List<String> items, String keyword) {
        this.items = items == null ? new ArrayList<>() : items;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_matched_item, parent, false);
        return new ItemHolder(view);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        public ItemHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.item_name);
            // The position is read at tap time, so it follows setItems and setFilteredItems.
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION comes back while the holder is being removed or the data has just
                // changed and layout has not run yet; such a tap is dropped.
                if (listener != null && position != RecyclerView.NO_POSITION)
                    listener.onMatchedItemChosen(position);
            });
        }

        public void bind(String item) {
            SpannableString text = new SpannableString(item);
            // Example: item "Seoul National" with keyword "nat" gives start 6 and end 9, so "Nat"
            // is highlighted; only the first match is marked, and -1 leaves the text plain.
            int start = TextUtils.isEmpty(keyword) ? -1 : item.toLowerCase().indexOf(keyword.toLowerCase());
            if (start >= 0) {
                int end = start + keyword.length();
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.tulip_pink)),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            nameView.setText(text);
        }
    }
}
