/*
 * Lists store products and highlights one as selected, starting at position 0. setItems stores the
 * products and moves the selection to the product whose id matches, while a tap logs an analytics
 * event and moves the selection to the tapped row. Each selection change calls
 * notifyDataSetChanged, which rebinds every row, so the old row loses its selected border and the
 * new one gains it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.StoreItem;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.TextSpanner;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.StoreHolder> {
    /**
     * Unset until setItems runs, so setItems has to be called before getItemCount or binding is
     * reached.
     */
    List<StoreItem> items;
    private int selectedPosition = 0;
    private Context context;

    public StoreItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(StoreHolder holder, int position) {
        StoreItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public StoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_store_item, parent, false);
        return new StoreHolder(v);
    }

    public class StoreHolder extends RecyclerView.ViewHolder {
        private final TextView quantityText;
        private final TextView detailText;
        private final TextView highlightText;
        private final TextView priceText;
        private final View background;

        public StoreHolder(View v) {
            super(v);

            quantityText = v.findViewById(R.id.quantity_text);
            detailText = v.findViewById(R.id.detail_text);
            highlightText = v.findViewById(R.id.highlight_text);
            priceText = v.findViewById(R.id.price_text);
            background = v.findViewById(R.id.store_item_bg);
        }

        private void onItemClick(int position, View v) {
            TulipAmpli.track("store: product clicked", new HashMap<String, Object>() {{
                put("product id", items.get(position).product);
            }});
            setSelectedPosition(position);
        }

        public void bind(StoreItem item) {
            // The position at bind time is used both for the comparison with selectedPosition and
            // in the click handler below.
            int position = getAdapterPosition();

            quantityText.setText(String.valueOf(item.quantity));
            detailText.setText(item.detail);
            highlightText.setText(item.highlight);
            priceText.setText(item.getFormattedPrice());

            // The detail text is passed through TextSpanner with the gift drawable registered for
            // the store_item_gift string and baseline alignment.
            TextSpanner.create(context, detailText, item.detail)
                    .addImage(context.getString(R.string.store_item_gift), R.drawable.gift_baseline, 11, TextSpanner.ImageAlignment.BASELINE)
                    .display();

            if (selectedPosition == position)
                background.setBackgroundResource(R.drawable.drawable_rounded_border_store_item_selected);
            else
                background.setBackgroundResource(R.drawable.drawable_rounded_border_store_item);

            itemView.setOnClickListener(v -> onItemClick(position, v));
        }
    }
    
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Selects the first product whose id equals the argument; if none matches, the selection index
     * and the drawn rows are left as they were.
     */
    public void selectProduct(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).product)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    public void setItems(List<StoreItem> items, String selectedId) {
        this.items = (items == null ? new ArrayList<>() : items);
        // For example, products p1, p2 and p3 with selectedId p2 select position 1, while an id
        // that is not in the list keeps the previous position (0 on a new adapter).
        selectProduct(selectedId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
