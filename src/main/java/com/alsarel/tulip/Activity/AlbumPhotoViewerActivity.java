/*
 * Full-screen pager over a list of album photos passed in the starting Intent. Its toolbar title
 * shows the position, and its menu button either deletes the photo (own album) or reports it
 * (someone else's). initViews reads the extras, builds the pager and keeps currentPosition in step
 * with the visible page. deletePhoto and reportPhoto both read that position to choose the photo
 * id, show the loading state and call the shared TULIP reporter. On success they close the screen;
 * on failure they show a retry toast.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.AlbumPhotoAdapter;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AlbumPhoto;

import java.util.ArrayList;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class AlbumPhotoViewerActivity extends TulipActivity  {

    TextView titleView;
    Button backButton2;
    Button menuButton2;
    /**
     * Index into photos of the page on screen. It is set from the Intent, updated by the page
     * callback, and read by deletePhoto and reportPhoto to pick the photo id.
     */
    int currentPosition = 0;
    Boolean isSelf = Boolean.FALSE;
    private ArrayList<AlbumPhoto> photos;

    /**
     * Sends a delete for the photo on the current page. On success the viewer finishes rather than
     * removing the page from the pager.
     */
    private void deletePhoto() {
        setLoading(true);
        final String albumPhotoId = String.valueOf(photos.get(currentPosition).photo_id);

        JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
            // Both onFailure overloads are overridden because the handler calls one for a non-JSON
            // body and the other for a JSON error body. Each undoes the loading state so the
            // screen is usable again.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(AlbumPhotoViewerActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseBody) {
                setLoading(false);
                TulipUtils.showToast(AlbumPhotoViewerActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);
                finish();
            }
        };

        TULIP.getReporter().deleteAlbumPhoto(albumPhotoId, apiCallback);
    }

    /**
     * Same flow as deletePhoto, but calls reportAlbumPhoto; the viewer closes after a successful
     * report.
     */
    private void reportPhoto() {
        setLoading(true);
        final String albumPhotoId = String.valueOf(photos.get(currentPosition).photo_id);

        JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(AlbumPhotoViewerActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseBody) {
                setLoading(false);
                TulipUtils.showToast(AlbumPhotoViewerActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);
                finish();
            }
        };

        TULIP.getReporter().reportAlbumPhoto(albumPhotoId, apiCallback);
    }

    @Override
    protected void initViews(){
        super.initViews();
        // Expects three extras: albumPhotoList, a serializable ArrayList of AlbumPhoto;
        // albumCurrentPosition, which defaults to 0; and albumIsSelf, which defaults to false. If
        // the list extra is absent, photos is null.
        photos = (ArrayList<AlbumPhoto>) getIntent().getSerializableExtra("albumPhotoList");
        currentPosition = getIntent().getIntExtra("albumCurrentPosition", 0);
        isSelf = getIntent().getBooleanExtra("albumIsSelf", false);

        ViewPager2 viewPager = findViewById(R.id.album_photo_viewpager);
        titleView = findViewById(R.id.toolbar_title);
        backButton2 = findViewById(R.id.toolbar_back_button);
        menuButton2 = findViewById(R.id.toolbar_menu_button);

        viewPager.setAdapter(new AlbumPhotoAdapter(photos));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // 現在の position に応じたタイトルをセットする
                currentPosition = position;
                // Passes the count first and the one-based position second. For example, page
                // index 2 of 5 photos gives the arguments 5 and 3, and the format string's
                // placeholders receive them in that order.
                titleView.setText(String.format(getString(R.string.album_current_position_format), photos.size(), currentPosition + 1));
            }
        });
        // Jumps straight to the starting photo without a scroll animation. The page callback is
        // registered before this call.
        viewPager.setCurrentItem(currentPosition, false);

        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // For someone else's album the menu button gets a bell background, marking it as the
        // report action.
        if (isSelf) {
            menuButton2.setVisibility(View.VISIBLE);
        } else {
            menuButton2.setVisibility(View.VISIBLE);
            menuButton2.setBackgroundResource(R.drawable.report_bell_white);
        }

        menuButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSelf is read at click time to pick delete or report. The request is sent from
                // the dialog's listener, not directly from the click.
                if (isSelf) {
                    TulipUtils.showConfirmDialog(
                            AlbumPhotoViewerActivity.this,
                            getString(R.string.album_confirm_delete_photo),
                            (DialogInterface dialog, int which) -> {
                                deletePhoto();
                            }

                    );
                } else {
                    TulipUtils.showConfirmDialog(
                            AlbumPhotoViewerActivity.this,
                            getString(R.string.album_confirm_report_photo),
                            (DialogInterface dialog, int which) -> {
                                reportPhoto();
                            }
                    );
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_viewer);
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
