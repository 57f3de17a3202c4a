/*
 * Shows a RecyclerView list of FAQ2Problem titles, one row per problem. Tapping a row passes its
 * position and the whole current list to the listener. A null list is replaced by an empty one,
 * both in the constructor and in setProblems, so getItemCount never sees null.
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

public class FaqProblemAdapter2 extends RecyclerView.Adapter<FaqProblemAdapter2.ProblemViewHolder> {
    private final OnProblemClickListener listener;
    /**
     * Replaced by setProblems; click handlers read this field at click time, so they get the
     * latest list.
     */
    private List<FAQ2Problem> problems;

    public interface OnProblemClickListener {
        void onItemClick(int position, List<FAQ2Problem> problems);
    }

    public FaqProblemAdapter2(OnProblemClickListener listener, List<FAQ2Problem> problems) {
        this.listener = listener;
        this.problems = problems == null ? new ArrayList<>() : problems;
    }

    public void setProblems(List<FAQ2Problem> problems) {
        this.problems = problems == null ? new ArrayList<>() : problems;
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return problems.size();
    }

    @Override
    public void onBindViewHolder(ProblemViewHolder holder, int position) {
        holder.bind(problems.get(position));
    }

    @Override
    public ProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_problem_step, parent, false);
        return new ProblemViewHolder(view);
    }

    public class ProblemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public ProblemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_name);
            // One listener per holder; the position is looked up when the row is tapped, not when
            // it is bound.
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View view) {
            if (listener != null) {
                // getAdapterPosition gives the row's current place in the adapter, which may be
                // RecyclerView.NO_POSITION (-1) while the row is being removed; it is passed on as
                // is.
                listener.onItemClick(getAdapterPosition(), problems);
            }
        }

        public void bind(FAQ2Problem problem) {
            titleView.setText(problem.title);
        }
    }
}
