/*
 * Shows attached files as thumbnails followed by one extra "add" tile, and routes taps to
 * onFileClick or onAddClick of a Listener. Slots 0 to size-1 map to files and the slot at index
 * files.size() is the add tile, so with two files there are three slots and slot 2 is the add
 * button. Image files load their bitmap through Glide, while other files and the add tile use
 * fixed drawables.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.FAQ2File;

import java.util.ArrayList;
import java.util.List;

public class FaqFileAdapter extends RecyclerView.Adapter<FaqFileAdapter.FileHolder> {

    public interface Listener {
        void onFileClick(int position, List<FAQ2File> files);
        void onAddClick();
    }

    private final Listener listener;
    private List<FAQ2File> files;

    @Override
    public int getItemCount() {
        // append the 'add' file button
        return files.size() + 1;
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        // Holders are recycled between file slots and the add slot, so each branch sets both the
        // image and the click listener again.
        if (position < files.size()) {
            FAQ2File file = files.get(position);
            if (file.isImage())
                Glide.with(holder.imageView.getContext()).load(file.bitmap).centerCrop().into(holder.imageView);
            else
                Glide.with(holder.imageView.getContext()).load(R.drawable.album_placeholder).centerCrop().into(holder.imageView);

            // The position captured here is the one at bind time; it is passed with the whole
            // files list so the listener can index into it.
            holder.imageView.setOnClickListener(view -> dispatchFileClick(position, view));
        }
        else {
            Glide.with(holder.imageView.getContext()).load(R.drawable.cross_circle_thin).into(holder.imageView);

            holder.imageView.setOnClickListener(view -> dispatchAddClick(view));
        }
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_faq2_file, parent, false);
        return new FileHolder(v);
    }

    public FaqFileAdapter(Listener listener, List<FAQ2File> files) {
        this.listener = listener;
        this.files = files == null ? new ArrayList<>() : files;
    }

    private void dispatchFileClick(int index, View v) {
        if (listener != null) listener.onFileClick(index, files);
    }

    private void dispatchAddClick(View v) {
        listener.onAddClick();
    }

    public static class FileHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        public FileHolder(View v) {
            super(v);

            imageView = v.findViewById(R.id.item_image);
        }
    }

    public void setFiles(List<FAQ2File> files) {
        // A null list becomes an empty one, which leaves only the add tile after the redraw.
        this.files = files == null ? new ArrayList<>() : files;
        notifyDataSetChanged();
    }

}
