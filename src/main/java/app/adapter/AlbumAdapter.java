package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.Activity.AlbumPhotoViewerActivity;
import com.alsarel.tulip.Activity.AlbumUploadActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.AlbumPhoto;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.TulipUtils;

/**
 * Horizontal strip of album photos. On a match card the blurred copies are shown and taps do
 * nothing; elsewhere a tap opens the full-screen viewer at that photo. The user's own album ends
 * with an "add" cell that opens the upload screen while the album has room left.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    private final ArrayList<AlbumPhoto> photos;
    private final boolean isBlur;
    private final boolean isSelf;

    public AlbumAdapter(ArrayList<AlbumPhoto> photos, boolean isBlur, boolean isSelf) {
        this.photos = photos;
        this.isBlur = isBlur;
        this.isSelf = isSelf;
    }

    /**
     * The add cell shows only in the user's own album, and only while it holds fewer photos than
     * AppPreferences.getAlbumMaxPhotoNum(). A full album has none.
     */
    private boolean hasAddCell() {
        return isSelf && photos.size() < AppPreferences.getAlbumMaxPhotoNum();
    }

    @Override
    public int getItemCount() {
        // Positions 0 to size-1 are photos. When the add cell exists, it is the last position,
        // equal to photos.size().
        return photos.size() + (hasAddCell() ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        final Context context = holder.imageView.getContext();

        // Checked against the list size, not the item count, because the add cell has no photo
        // behind it.
        if (position < photos.size()) {
            AlbumPhoto photo = photos.get(position);
            String url = isBlur ? photo.blur_photo_url : photo.small_photo_url;

            Glide.with(context).load(TulipUtils.resolveImageUrl(url)).centerCrop().into(holder.imageView);

            // Blurred photos stay closed: the viewer would show the large, unblurred copy.
            if (isBlur) {
                // Cleared, not left alone: a recycled holder may still carry the add cell's upload
                // listener.
                holder.imageView.setOnClickListener(null);
            } else {
                holder.imageView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, AlbumPhotoViewerActivity.class);
                    // The viewer gets the whole list and the tapped index so it can page through
                    // the album from there.
                    intent.putExtra("albumPhotoList", photos);
                    intent.putExtra("albumCurrentPosition", position);
                    intent.putExtra("albumIsSelf", isSelf);
                    context.startActivity(intent);
                });
            }
        } else {
            // The add cell reuses the same holder, so its image and listener replace the photo's.
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.album_add);
            holder.imageView.setOnClickListener(v ->
                    context.startActivity(new Intent(context, AlbumUploadActivity.class)));
        }
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album, parent, false);
        return new AlbumHolder(view);
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        public AlbumHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.album_item_image);
        }
    }
}
