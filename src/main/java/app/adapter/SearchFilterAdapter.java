/*
 * Shows a fixed row of five filter bubbles, fills the first slots with the given strings and draws
 * the rest as blank bubbles. Every slot, filled or blank, reports taps to the Listener with its
 * position and the item list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterAdapter extends RecyclerView.Adapter<SearchFilterAdapter.FilterHolder> {

    public interface Listener {
        void onFilterSelected(int position, List<String> items);
    }

    private List<String> items;
    private final Listener listener;
    private Context context;

    public SearchFilterAdapter(Listener listener, Context context, List<String> items) {
        this.listener = listener;
        this.context = context;
        this.items = (items == null ? new ArrayList<>() : items);
    }

    private void dispatchSelection(int index, View v) {
        if (listener != null) listener.onFilterSelected(index, items);
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_filter, parent, false);
        return new FilterHolder(row);
    }

    @Override
    public int getItemCount() {
        // fixed number of slots; slots without an item are shown blank
        return 5;
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        // With three items, slots 0 to 2 get text and slots 3 and 4 stay blank; items past index 4
        // are never shown.
        if (position < items.size()) {
            String item = items.get(position);
            holder.bind(item);
        }
        else
            holder.bindBlank();

        // Blank slots dispatch taps as well, so a listener can receive a position at or beyond
        // items.size() and must check it before calling items.get.
        holder.layout.setOnClickListener(v -> dispatchSelection(position, v));
    }

    public class FilterHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layout;
        private final TextView label;

        public FilterHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.item_layout);
            label = v.findViewById(R.id.item_name);
        }

        /**
         * Both bind and bindBlank set the background, because recycling can move a holder between
         * a filled slot and a blank one.
         */
        public void bind(String text) {
            layout.setBackground(context.getDrawable(R.drawable.drawable_search_filter_bubble));
            label.setText(text);
        }

        public void bindBlank() {
            layout.setBackground(context.getDrawable(R.drawable.drawable_search_filter_bubble_blank));
            label.setText("");
        }
    }

}
