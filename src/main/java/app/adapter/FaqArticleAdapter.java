/*
 * Shows a list of article titles in a RecyclerView and reports taps to a Listener, passing the row
 * position and the adapter's own list so the receiver can look up the tapped article by index. The
 * list can be swapped later through setArticles.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.FAQ2Article;

import java.util.ArrayList;
import java.util.List;

public class FaqArticleAdapter extends RecyclerView.Adapter<FaqArticleAdapter.ArticleHolder> {

    public interface Listener {
        void onArticleClick(int position, List<FAQ2Article> articles);
    }

    private final Listener listener;
    private List<FAQ2Article> articles;

    public void setArticles(List<FAQ2Article> articles) {
        // A null argument is replaced by an empty list, so getItemCount always has a list to size;
        // notifyDataSetChanged then rebinds every row against the new list.
        this.articles = articles == null ? new ArrayList<>() : articles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public void onBindViewHolder(ArticleHolder holder, int position) {
        FAQ2Article article = articles.get(position);
        holder.bind(article);
    }

    @Override
    public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_article, parent, false);
        return new ArticleHolder(v);
    }

    public FaqArticleAdapter(Listener listener, List<FAQ2Article> articles) {
        this.listener = listener;
        this.articles = (articles == null ? new ArrayList<>() : articles);
    }

    /**
     * Declared as an inner class so its click handler can reach the adapter's listener and its
     * current articles list.
     */
    public class ArticleHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public ArticleHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.item_name);
            v.setOnClickListener(v1 -> onItemClick(v1));
        }

        private void onItemClick(View v) {
            // The position is read when the tap happens; RecyclerView returns NO_POSITION (-1) if
            // the row is being removed, so the listener should check it before indexing.
            if (listener != null)
                listener.onArticleClick(getAdapterPosition(), articles);
        }

        public void bind(FAQ2Article article) {
            titleView.setText(article.title);
        }
    }

}
