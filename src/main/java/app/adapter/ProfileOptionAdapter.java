/*
 * Shows a list of option strings as clickable rows and reports a tapped row's position to a
 * listener. The constructor and setOptions both replace a null list with an empty one, so
 * getItemCount always has a list to measure. Each row's click goes through OptionViewHolder to the
 * listener, which receives a position and not the option string.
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

public class ProfileOptionAdapter extends RecyclerView.Adapter<ProfileOptionAdapter.OptionViewHolder> {

    private List<String> options;
    private final OnOptionSelectedListener listener;

    public ProfileOptionAdapter(OnOptionSelectedListener listener, List<String> options) {
        this.listener = listener;
        // A null list becomes an empty list, so the adapter shows no rows instead of failing.
        this.options = options != null ? options : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        holder.bindText(options.get(position));
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_profile_option_selected, parent, false);
        return new OptionViewHolder(view);
    }

    public void setOptions(List<String> options) {
        this.options = options != null ? options : new ArrayList<>();
        // Replaces the whole list and redraws every row, without item animations.
        notifyDataSetChanged();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        public OptionViewHolder(final View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.item_name);

            view.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
            // so the listener should check the position before using it. When no listener is set,
            // clicks do nothing.
            if (listener != null) listener.onOptionSelected(getAdapterPosition());
        }

        public void bindText(String text) {
            nameView.setText(text);
        }
    }

    /**
     * The position passed to this listener indexes the list that the adapter held when the row was
     * clicked.
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(int position);
    }
}
