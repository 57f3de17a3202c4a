package com.alsarel.tulip.steps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.CropActivity;
import com.alsarel.tulip.Activity.PhotoActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.Activity.ValueActivity;
import com.alsarel.tulip.InitialActivityTest;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Type.Question;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppPreferences;
import app.util.TulipUtils;
import standin.server.Store;

/** What the sign-up step tests do on the app's screens. */
final class Steps {

    /**
     * Holds only static steps.
     */
    private Steps() {
    }

    /** A user the server holds in this state, logged in through the app. */
    static Store.User user(String phone, int verified) throws Exception {
        return InitialActivityTest.logIn(phone, verified);
    }

    /** The screen the app routes the logged-in user to for the state it has stored. */
    static Intent route() {
        // The route comes from the verified state stored on the device, not from a fresh server
        // call.
        return TulipUtils.createIntentForState(AppPreferences.getUserVerified(), RuntimeEnvironment.getApplication());
    }

    /** Starts the screen an intent names, as the system would. */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // A wrong route fails here rather than starting some other screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the activity starts, once the server's answer has arrived. */
    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // Each started intent is returned once, so a second call on the same activity waits for
        // another start; the array lets the lambda hand the intent out.
        StandIn.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the screen's loading overlay is gone. */
    static void loaded(Activity activity) throws Exception {
        // The overlay sits in the decor view only while loading, so its absence is the condition.
        StandIn.waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.utils_loading_overlay) == null);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // The listener runs now; any server call it makes completes later.
        activity.findViewById(id).performClick();
    }

    static String toast() throws Exception {
        // Any toast will do, so callers reset ShadowToast first or an older toast is returned.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog shown last, once it is there. */
    static AlertDialog dialog() throws Exception {
        // The latest dialog may still be a date picker or one already dismissed; only a showing
        // AlertDialog counts.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps OK; the dialog hands the tap to its listener through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the listener has not run when the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SignupBasic: the form filled (a woman born on 15 May of the year) and sent. */
    static void basicInfo(SignupBasicActivity screen, String nickname, int birthYear, String code) throws Exception {
        // Clears any toast from an earlier screen so a later toast check sees only this form's.
        ShadowToast.reset();
        type(screen, R.id.lastname_input, "김");
        type(screen, R.id.firstname_input, "하나");
        type(screen, R.id.nickname_input, nickname);
        type(screen, R.id.promotion_code_input, code);
        click(screen, R.id.female_button);
        click(screen, R.id.birth_day_input);
        // Tapping the birth-day field opens the date picker as the latest dialog; updateDate
        // counts months from 0, so 4 is May and the confirmation shows 5.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePickerDialog) picker).updateDate(birthYear, 4, 15);
        ((DatePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking the date opens a confirmation that has to be accepted before the form can be
        // sent.
        AlertDialog confirm = dialog();
        assertEquals(String.format(string(R.string.signup_birthday_confirm_format), birthYear, 5, 15), message(confirm));
        ok(confirm);
        click(screen, R.id.finish_button);
    }

    /** ValueActivity: the questions of the group shown now (the list's rows). */
    static Adapter questions(ValueActivity screen) {
        Adapter adapter = ((ListView) screen.findViewById(R.id.value_list)).getAdapter();
        // A ListView may hand back a wrapper around the adapter; unwrapping reaches the one whose
        // items are Question objects.
        return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static int questionId(Adapter questions, int position) {
        return ((Question) questions.getItem(position)).id;
    }

    /** Taps the option (1, 2, ...) of the question at this row. */
    static void pick(ValueActivity screen, int position, int option) {
        ViewGroup parent = screen.findViewById(R.id.value_list);
        // A new row is built from the adapter with no view to reuse, so it matches the current
        // data.
        View row = questions(screen).getView(position, null, parent);
        ((ViewGroup) row.findViewById(R.id.answer_wrapper)).getChildAt(option - 1).performClick();
    }

    /** Answers each question of the group shown with its first option and goes on. */
    static void answerGroup(ValueActivity screen) throws Exception {
        loaded(screen);
        Adapter questions = questions(screen);
        for (int i = 0; i < questions.getCount(); i++) {
            pick(screen, i, 1);
        }
        int first = questionId(questions, 0);
        click(screen, R.id.next_button);
        // The last group finishes the screen instead of showing new questions, so either outcome
        // ends the wait.
        StandIn.waitFor(() -> screen.isFinishing() || questionId(questions, 0) != first);
    }

    /** A face: a skin-toned oval with dark eyes, on a blue background (300 x 300). */
    static Bitmap faceImage() {
        // dx and dy scale each pixel so the oval, centred at (150, 150), is 150 wide and 180 tall;
        // inside it dx² + dy² ≤ 1.
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                double dx = (x - 150) / 75.0;
                double dy = (y - 150) / 90.0;
                // eyes at 30 % and 70 % of the face's width, 40 % down
                boolean eye = Math.abs(y - 132) <= 6 && (Math.abs(x - 120) <= 9 || Math.abs(x - 180) <= 9);
                // Eyes are tested first, so they are painted over the oval.
                pixels[y * 300 + x] = eye ? Color.rgb(40, 30, 30)
                        : dx * dx + dy * dy <= 1 ? Color.rgb(224, 172, 140) : Color.rgb(90, 140, 220);
            }
        }
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
    }

    /** A blank image: white all over. */
    static Bitmap blankImage() {
        // Plain white, so it has no face in it at all.
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        return image;
    }

    /** PhotoActivity: the image picked from the gallery and cropped, back on the photo screen. */
    static void pickPhoto(PhotoActivity screen, Bitmap image) throws Exception {
        loaded(screen);
        // Granted before the tap so the button goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(screen, R.id.photo_select_button);
        ShadowActivity photo = shadowOf(screen);
        // The chooser's result is handed back by hand with the picked image as its data.
        Intent picker = photo.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Uri picked = PickedImages.add(image);
        photo.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // The photo screen asks for a crop, passing the picked URI as the "imageURL" extra.
        Intent cropRequest = photo.getNextStartedActivity();
        assertEquals(picked.toString(), cropRequest.getStringExtra("imageURL"));
        CropActivity crop = open(cropRequest, CropActivity.class);
        loaded(crop);
        click(crop, R.id.crop_save);
        StandIn.waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The two screens were built separately, so nothing carries the crop's result back unless
        // it is passed by hand.
        photo.receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle(); // the face check's verdict
    }

    /** A location fix the device has: GPS on, location permitted. */
    static void locationFix(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location and the GPS provider are both switched on, and the fix is stamped with the
        // current time.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
