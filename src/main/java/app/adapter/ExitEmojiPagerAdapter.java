/*
 * Gives a ViewPager2 one page per exit emoji; each page is a new ExitEmojiImageFragment that
 * receives the emoji's image URL as its arguments.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.alsarel.tulip.Type.ExitEmoji;

import java.util.ArrayList;

import app.chat.ExitEmojiImageFragment;

public class ExitEmojiPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<ExitEmoji> emojis;

    public ExitEmojiPagerAdapter(Fragment fragment, ArrayList<ExitEmoji> emojis) {
        super(fragment);
        this.emojis = emojis;
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new ExitEmojiImageFragment();

        Bundle bundle = new Bundle();
        // The fragment must read the URL back under this same "image_url" key.
        bundle.putString("image_url", emojis.get(position).image);

        fragment.setArguments(bundle);

        return fragment;
    }
}
