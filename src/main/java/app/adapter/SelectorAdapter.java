/*
 * Supplies a Spinner with string options whose last entry is a hint, and hides that entry from the
 * count. The open dropdown and the closed spinner use separate layouts, and each reuses its row
 * through a holder kept in the view's tag. The closed view draws text that matches the hint string
 * in a lighter gray.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;

import java.util.ArrayList;

public class SelectorAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<String> items;

    public SelectorAdapter(Context c, ArrayList<String> items) {
        super(c, R.layout.adapter_selector, items);

        this.context = c;
        this.items = items;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // For example, items A, B and Hint give a count of 2, so only A and B appear; an empty
        // list stays at 0 rather than -1.
        return count > 0 ? count - 1 : count; //last item is the initial value.
    }

    /**
     * Builds rows for the open dropdown list; the holder in the convertView's tag keeps the
     * TextView, so recycled rows skip findViewById.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        SelectorHolder holder;
        
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_spinner_item, parent, false);

            holder = new SelectorHolder();
            holder.text = (TextView)convertView.findViewById(R.id.selector_text);

            convertView.setTag(holder);
        } else {
            holder = (SelectorHolder)convertView.getTag();
        }

        holder.text.setText(getItem(position));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectorHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_spinner_selected_item, parent, false);

            holder = new SelectorHolder();
            holder.text = (TextView)convertView.findViewById(R.id.selector_text);

            convertView.setTag(holder);
        } else {
            holder = (SelectorHolder)convertView.getTag();
        }

        // The shown value is compared to the modify_selector_hint string, and the hint is drawn in
        // a lighter gray than a real choice.
        if (getItem(position).contentEquals(context.getString(R.string.modify_selector_hint)))
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.tulip_light_gray_text));
        else
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.tulip_gray_text));

        holder.text.setText(getItem(position));

        return convertView;
    }

    private static class SelectorHolder {
        TextView text;
    }
}
