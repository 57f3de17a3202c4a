/*
 * Shows a single exit emoji as one page. The image URL comes from the "image_url" argument,
 * TulipUtils.resolveImageUrl resolves it, and Glide loads it into the image view.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.TulipUtils;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;

public class ExitEmojiImageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_room_exit_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires arguments that hold an "image_url" entry.
        Bundle args = getArguments();
        ImageView emojiImageView = (ImageView) view.findViewById(R.id.exit_emoji_image);
        String image_url = TulipUtils.resolveImageUrl(args.getString("image_url"));
        // Glide.with(activity) ties the load to that activity's lifecycle.
        Glide.with(getActivity())
                .load(image_url)
                .into(emojiImageView);
    }
}
