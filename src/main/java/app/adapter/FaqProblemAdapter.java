/*
 * Lists problem titles in a RecyclerView, inflating the tag-style row layout, and forwards taps to
 * a Listener with the row position and the adapter's current list. A null list given to the
 * constructor is stored as an empty list, so getItemCount returns zero instead of failing.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.FAQ2Problem;

import java.util.ArrayList;
import java.util.List;

public class FaqProblemAdapter extends RecyclerView.Adapter<FaqProblemAdapter.ProblemHolder> {

    public interface Listener {
        void onProblemClick(int position, List<FAQ2Problem> problems);
    }

    private final Listener listener;
    private List<FAQ2Problem> problems;

    @Override
    public int getItemCount() {
        return problems.size();
    }

    @Override
    public void onBindViewHolder(ProblemHolder holder, int position) {
        FAQ2Problem problem = problems.get(position);
        holder.bind(problem);
    }

    @Override
    public ProblemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_tag, parent, false);
        return new ProblemHolder(v);
    }

    public FaqProblemAdapter(Listener listener, List<FAQ2Problem> problems) {
        this.listener = listener;
        this.problems = (problems == null ? new ArrayList<>() : problems);
    }

    /**
     * Non-static, so the click handler reads the adapter's listener and problems fields as they
     * are at tap time, not as they were when the holder was created.
     */
    public class ProblemHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public ProblemHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.item_name);
            // The click listener is bound once per holder; getAdapterPosition() gives the row position when the tap
            // happens.
            v.setOnClickListener(v1 -> onItemClick(v1));
        }

        private void onItemClick(View v) {
            // With a null listener a tap does nothing.
            if (listener != null)
                listener.onProblemClick(getAdapterPosition(), problems);
        }

        public void bind(FAQ2Problem problem) {
            titleView.setText(problem.title);
        }
    }

}
