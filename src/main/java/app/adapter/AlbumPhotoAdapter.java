package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.AlbumPhoto;

import java.util.ArrayList;

import app.util.TulipUtils;

/**
 * Shows a list of album photos as rows, each with one image and its comment text.
 * onCreateViewHolder inflates a row and looks up its two views once, and onBindViewHolder fills
 * them for a given position. The list is kept by reference, so changes made to it by the caller
 * appear only after a notify call.
 */
public class AlbumPhotoAdapter extends RecyclerView.Adapter<AlbumPhotoAdapter.AlbumPhotoViewHolder> {

    /**
     * The caller's list, stored as passed and not copied; its size is the item count.
     */
    private ArrayList<AlbumPhoto> photos;

    public AlbumPhotoAdapter(ArrayList<AlbumPhoto> photos) {
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(AlbumPhotoViewHolder holder, int position) {
        // Glide loads the photo's large URL, after TulipUtils.resolveImageUrl has adjusted it,
        // straight into the recycled ImageView, so the request follows that view when the row is
        // reused.
        Glide
                .with(holder.imageView.getContext())
                .load(TulipUtils.resolveImageUrl(photos.get(position).large_photo_url))
                .into(holder.imageView);

        holder.commentView.setText(photos.get(position).comment);
    }

    @Override
    public AlbumPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_album_photo_view, parent, false);
        return new AlbumPhotoViewHolder(view);
    }

    public static class AlbumPhotoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView commentView;

        /**
         * Looks up the image and comment views once per row, so binding does no view searches.
         */
        public AlbumPhotoViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.album_image);
            commentView = (TextView) view.findViewById(R.id.album_comment);
        }
    }
}
