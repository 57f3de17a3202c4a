package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alsarel.tulip.R;

import java.util.ArrayList;

/**
 * Contacts with a check box each, for a list dialog. Tapping a row toggles its number in a copy of
 * the given selection, so the caller's list changes only when it takes getSelectedNumbers().
 */
public class ContactPickerAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> names;
    private final ArrayList<String> numbers;
    private final ArrayList<String> selectedNumbers;

    public ContactPickerAdapter(Context context, ArrayList<String> names, ArrayList<String> numbers, ArrayList<String> selected) {
        // The base adapter counts numbers, so every number gets a row. Names may be shorter than
        // numbers.
        super(context, R.layout.adapter_contact_picker, numbers);
        this.names = names;
        this.numbers = numbers;
        this.selectedNumbers = new ArrayList<>(selected);
    }

    public ArrayList<String> getSelectedNumbers() {
        // A copy, so taps after this call do not change the list handed out.
        return new ArrayList<>(selectedNumbers);
    }

    private static class ContactViewHolder {
        TextView nameView;
        TextView numberView;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_contact_picker, parent, false);
            holder = new ContactViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.contact_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final String number = numbers.get(position);
        // A missing name for this position shows as empty, which hides the name view below.
        String name = position < names.size() ? names.get(position) : "";

        // A blocked number that is not in the contacts has an empty name; only its number shows.
        holder.nameView.setText(name);
        holder.nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        holder.numberView.setText(number);
        holder.checkBox.setChecked(selectedNumbers.contains(number));

        // The dialog is given no item listener, so the row handles its own taps.
        final CheckBox checkBox = holder.checkBox;
        // Set on every bind because a reused row must toggle the number it now shows, not the one
        // it was built for.
        convertView.setOnClickListener(v -> {
            if (selectedNumbers.contains(number)) {
                // If the given selection held a number twice, one tap removes one copy and the box
                // stays checked.
                selectedNumbers.remove(number);
            } else {
                selectedNumbers.add(number);
            }
            checkBox.setChecked(selectedNumbers.contains(number));
        });
        return convertView;
    }
}
