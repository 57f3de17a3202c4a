/*
 * Robolectric tests of photos taken from the system image picker. pick taps the button, checks
 * that an ACTION_PICK_IMAGES intent was started for a result, and answers it with a content Uri
 * whose bytes are a PNG of a Bitmap drawn by portrait. One test uploads an album photo with a
 * comment, opens it from the profile tab's album into the viewer, and deletes it, checking the
 * server's album each time. The other puts an auth selfie on file first, then picks a blank image
 * and a turned face, which are refused with their own messages, and a level face, which goes
 * through SelfieAlbumDialog and is uploaded.
 */
package com.alsarel.tulip.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alsarel.tulip.Activity.AlbumPhotoViewerActivity;
import com.alsarel.tulip.Activity.AlbumUploadActivity;
import com.alsarel.tulip.Activity.SelfieUpdateActivity;
import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.chat.ProfileFragment;
import app.chat.SelfieAlbumDialog;
import cz.msebera.android.httpclient.Header;
import standin.server.ProfileRoutes;
import standin.server.Store;

/** Photos picked from the device: an album upload, and the album check of a new profile selfie. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * A counter for picker Uris; each pick gets a new Uri, so one registration never replaces
     * another, and it keeps counting across the tests in the class.
     */
    private static int picks;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The picked image as the system picker hands it over: a content Uri the app reads twice. */
    private static Intent picked(Activity activity, Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://media/picker/0/" + (++picks));
        // The supplier makes a new stream on each call, so the app can open the same Uri again and
        // read the whole image.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return new Intent().setData(uri);
    }

    /** Opens the picker from the button and answers it with the image. */
    private static void pick(Activity activity, int button, Bitmap image) {
        Member.tap(activity.findViewById(button));
        // The picker is started for a result; receiveResult then answers it, as the system would.
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pickIntent.getAction());
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, picked(activity, image));
    }

    /**
     * A picture width x 800: a skin-toned oval face with two dark eyes (unless closed) and a mouth
     * in the middle of a blue-grey background, eyes and mouth moved turn pixels sideways as a head
     * turned to one side shows them; or the background alone.
     */
    static Bitmap portrait(int width, boolean withFace, boolean eyesOpen, int turn) {
        // With width 600 the middle is x = 300, and the face spans x 150 to 450 and y 180 to 580.
        // With turn 70 the eyes sit at x 310 and 430. At y 340 the face reaches about 147 px
        // either side of the middle, so the eye at 430 (out to 442) still falls on skin.
        int height = 800;
        int cx = width / 2;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = Color.rgb(90, 120, 160);
                if (withFace) {
                    // Eyes and mouth are tested after the face, so their colors overwrite skin
                    // where they overlap.
                    if (inEllipse(x, y, cx, 380, 150, 200)) {
                        color = Color.rgb(224, 172, 140);
                    }
                    if (eyesOpen && (inEllipse(x, y, cx - 60 + turn, 340, 12, 12)
                            || inEllipse(x, y, cx + 60 + turn, 340, 12, 12))) {
                        color = Color.rgb(40, 30, 30);
                    }
                    if (inEllipse(x, y, cx + turn, 490, 40, 12)) {
                        color = Color.rgb(170, 80, 80);
                    }
                }
                // Pixels are stored row by row: index y * width + x.
                pixels[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static boolean inEllipse(int x, int y, int cx, int cy, int rx, int ry) {
        // Each offset is scaled by its radius, so a point is inside when the squares sum to at
        // most 1; the edge counts as inside.
        float dx = (x - cx) / (float) rx;
        float dy = (y - cy) / (float) ry;
        return dx * dx + dy * dy <= 1f;
    }

    @Test
    public void albumPhotoIsUploadedShownAndDeleted() throws Exception {
        Store.User user = Member.logIn();
        AlbumUploadActivity upload = Robolectric.buildActivity(AlbumUploadActivity.class).setup().get();
        // A picture with no face is enough here: the album upload accepts it.
        pick(upload, R.id.album_select_photo_button, portrait(600, false, false, 0));
        Member.type(upload.findViewById(R.id.album_comment_input), "바다");
        Member.tap(upload.findViewById(R.id.toolbar_menu_button));
        Member.waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(upload::isFinishing);
        List<Integer> album = ProfileRoutes.of(StandIn.server.store).albumPhotoIds(user.id);
        // Exactly one photo is on the server after the upload is confirmed.
        assertEquals(1, album.size());

        // the profile tab's album: the photo, then the cell that adds one
        TulipActivity host = Robolectric.buildActivity(TulipActivity.class).setup().get();
        // ProfileFragment is hosted in a plain TulipActivity's content view; commitNow builds its
        // views at once, so the album list can be looked up on the next line.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ProfileFragment.newInstance()).commitNow();
        RecyclerView albumList = host.findViewById(R.id.profile_album_list);
        // The adapter is set once the profile has loaded, so the wait needs it to exist and to
        // hold its two cells.
        StandIn.waitFor(() -> albumList.getAdapter() != null && albumList.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder first = albumList.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        Member.tap(first.itemView.findViewById(R.id.album_item_image));

        Intent viewerIntent = shadowOf(host).getNextStartedActivity();
        AlbumPhotoViewerActivity viewer = Robolectric.buildActivity(AlbumPhotoViewerActivity.class, viewerIntent)
                .setup().get();
        // The title shows photo 1 of 1 through the app's format string; waiting on it means the
        // viewer has loaded.
        String position = String.format(viewer.getString(R.string.album_current_position_format), 1, 1);
        StandIn.waitFor(() -> position.contentEquals(((TextView) viewer.findViewById(R.id.toolbar_title)).getText()));
        // The ViewPager2's first child is read as a RecyclerView, so the page's comment can be
        // read through its view holder.
        RecyclerView pages = (RecyclerView) ((ViewPager2) viewer.findViewById(R.id.album_photo_viewpager)).getChildAt(0);
        TextView comment = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.album_comment);
        assertEquals("바다", comment.getText().toString());
        // The viewer's toolbar button deletes the photo once the alert is confirmed, and the
        // server's album is then empty.
        Member.tap(viewer.findViewById(R.id.toolbar_menu_button));
        Member.waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(viewer::isFinishing);
        assertTrue(ProfileRoutes.of(StandIn.server.store).albumPhotoIds(user.id).isEmpty());
    }

    @Test
    public void selfieWithALevelFacePassesTheChecksAndIsUploadedAndABlankOrTurnedOneIsRefused() throws Exception {
        Store.User user = Member.logIn();
        // The auth selfie must be on file first: the activity's isAuth is read before any pick.
        sendAuthSelfie();
        SelfieUpdateActivity activity = Robolectric.buildActivity(SelfieUpdateActivity.class).setup().get();
        StandIn.waitFor(() -> activity.isAuth);

        pick(activity, R.id.selfie_select_album_button, portrait(600, false, false, 0));
        // A picture with no face is refused with the no-face message.
        assertEquals(activity.getString(R.string.selfie_select_album_no_face), Member.message(Member.waitForAlert()));
        // The alert is dismissed so that the next waitForAlert, which needs a showing dialog,
        // can't return this old one.
        Member.waitForAlert().dismiss();

        // the eyes well right of the face's middle: a head turned to one side
        pick(activity, R.id.selfie_select_album_button, portrait(600, true, true, 70));
        assertEquals(activity.getString(R.string.selfie_select_album_face_front), Member.message(Member.waitForAlert()));
        Member.waitForAlert().dismiss();

        pick(activity, R.id.selfie_select_album_button, portrait(600, true, true, 0));
        // A level face passes both checks, and the app shows SelfieAlbumDialog to confirm it.
        StandIn.waitFor(() -> dialog(activity) != null);
        Dialog check = dialog(activity).getDialog();
        assertEquals(activity.getString(R.string.selfie_select_album_dialog_title),
                ((TextView) check.findViewById(R.id.title_text)).getText().toString());
        // Confirming uploads the photo; the server then holds it on the user and sets photoStatus
        // to 2.
        Member.tap(check.findViewById(R.id.ok_button));

        AlertDialog done = Member.waitForAlert();
        assertEquals(activity.getString(R.string.photo_success), Member.message(done));
        assertNotNull(user.photo);
        assertEquals(2, (int) user.counts.get("photoStatus"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(activity::isFinishing);
    }

    /** The auth selfie on file, as SelfiePhotoAuthActivity sends it once it has a camera picture. */
    private static void sendAuthSelfie() throws Exception {
        // The file is written in the app's files directory as a JPEG at quality 80 of a level
        // face.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "auth_small_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            portrait(600, true, true, 0).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // A one-element array lets the anonymous handler set a flag the waiting lambda can read.
        boolean[] sent = new boolean[1];
        TULIP.getInstance().uploadAuthSmallPhoto(file, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a status of 0 counts as sent; a missing status reads as -1 and fails.
                sent[0] = response.optInt("status", -1) == 0;
            }
        });
        StandIn.waitFor(() -> sent[0]);
    }

    private static DialogFragment dialog(SelfieUpdateActivity activity) {
        // Returns the SelfieAlbumDialog only once its dialog exists, and null otherwise, so the
        // wait above can keep polling.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelfieAlbumDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }
}
