package com.alsarel.tulip.help;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;

/** The rows a list shows, after a layout pass of its own (the screen's frames don't run in a test). */
final class Rows {

    private Rows() {
    }

    static View row(RecyclerView list, int position) {
        // Measured and laid out at 1080x5000, because no frames run to bind rows. A position that
        // does not fit in that height has no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_name)).getText().toString();
    }
}
