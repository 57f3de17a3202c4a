/*
 * Shows a dialog over SelfieUpdateActivity that takes the activity's cropped portrait, saves it as
 * a private JPEG and guides the user through photo authentication. onCreate scales and saves the
 * image and resets the stored auth status to 0. onViewCreated binds the views and buttons, and
 * onResume sizes the window and calls updateDialogTexts. The OK button either opens the selfie
 * flow, checks the saved crop with the server, or uploads the original and cropped files.
 * authStatus and photoUploaded, read from AppPreferences and the activity, pick both the texts and
 * the button actions, and onDestroy deletes the two image files.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.alsarel.tulip.Activity.SelfiePhotoAuthActivity;
import com.alsarel.tulip.Activity.SelfieUpdateActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import com.loopj.android.http.JsonHttpResponseHandler;
import app.util.AppPreferences;
import app.util.TulipUtils;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieAlbumDialog extends TulipBaseFragment {

    TextView titleText;
    TextView subTitleText;
    Button okButton;
    Button cancelButton;

    /**
     * originalFile comes from the activity. cropFile is set only after saveCroppedPhoto writes the
     * JPEG, and stays null if that write throws.
     */
    private File originalFile;
    private File cropFile;
    private Bitmap croppedBitmap;
    /**
     * Holds 0, 1 or 2, copied from AppPreferences in updateDialogTexts. Both click listeners
     * branch on it, and any other value gets no action from OK and only a dismiss from Cancel.
     */
    private int authStatus;

    /**
     * Starts from the activity's isAuth flag. It becomes true when the stored status is 1, and
     * nothing here sets it back to false.
     */
    private boolean photoUploaded;

    private void startSelfieAuth() {
        startActivity( new Intent( getActivity(), SelfiePhotoAuthActivity.class ) );
    }

    private void submitAuthPhoto() {
        // setFullscreen(true) is turned off again on each failure path and on success, so a failed
        // upload leaves the dialog usable.
        setFullscreen( true );

        JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
            @Override
            public void onFailure( int statusCode, Header[] headers, final String responseString, final Throwable throwable ) {
                setFullscreen( false );
                TulipUtils.showToast( activity, getString( R.string.network_error_retry ) );
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject error ) {
                setFullscreen( false );
                TulipUtils.showToast( activity, getString( R.string.network_error_retry ) );
            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                try {
                    // If a key is missing, the JSONException stops the remaining preference
                    // writes, but RESULT_OK and the success dialog still follow.
                    AppPreferences.setUserVerified( response.getInt( "verified" ) );
                    AppPreferences.setPhotoStatus( response.getInt( "photoStatus" ) );
                    AppPreferences.setEssayStatus( response.getInt( "essayStatus" ) );
                    AppPreferences.setInfoStatus( response.getInt( "infoStatus" ) );
                    AppPreferences.setProfilePhotoUrl( response.getString( "smallPhoto1" ) );

                } catch ( JSONException e ) {
                    e.printStackTrace();
                }

                setFullscreen( false );
                activity.setResult( Activity.RESULT_OK );
                // Dismissing the success dialog through this callback closes the host activity,
                // not just this dialog.
                TulipUtils.showOkDialog( activity, getString( R.string.photo_success ), ( dialog, which ) -> {
                    onConfirm( dialog, which );
                });
            }

            private void onConfirm( DialogInterface dialog, int which ) {
                closeActivity();
            }
        };

        // Sends both the original and the cropped file, so saveCroppedPhoto must already have run.
        TULIP.getReporter().putProfilePhoto( originalFile, cropFile, false, apiCallback );
    }

    private void checkAuthStatus() {
        setFullscreen( true );

        // Sends only the cropped file for a check before any upload, and the reply decides whether
        // the upload happens.
        TULIP.getReporter().checkAuthPhoto( cropFile, new JsonHttpResponseHandler() {
            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                setFullscreen( false );
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject error ) {
                setFullscreen( false );
            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                setFullscreen( false );
                try {
                    // Status 0 goes straight to the upload. Status 1 stores 2 and redraws the
                    // texts so the retry wording and actions apply. Other values only clear the
                    // fullscreen state.
                    if( response.getInt( "status") == 0 ) {
                        submitAuthPhoto();
                    } else if ( response.getInt( "status" ) == 1 ) {
                        AppPreferences.setPhotoAuthStatus( 2 );
                        updateDialogTexts();
                    }
                } catch ( JSONException ignore ) {}
            }
        });
    }

    public static SelfieAlbumDialog newInstance() {
        SelfieAlbumDialog fragment = new SelfieAlbumDialog();
        return fragment;
    }

    private void cancelAuthPhotoUpload() {
        JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                // do nothing.
            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                // do nothing.
            }
        };

        // Both callbacks ignore the reply, so the Cancel click carries on the same way whether the
        // reset succeeds or not.
        TULIP.getReporter().resetAuthPhoto( apiCallback );
    }

    private void saveCroppedPhoto() {
        try {
            FileOutputStream outputStream = activity.openFileOutput( "acme_crop_origin.jpg", Context.MODE_PRIVATE );
            croppedBitmap.compress( Bitmap.CompressFormat.JPEG, 80, outputStream );
            outputStream.close();

            cropFile = new File( activity.getFilesDir(), "acme_crop_origin.jpg" );
        } catch ( Exception e ) {
            // A failed write closes the whole activity rather than showing the dialog without a
            // preview.
            closeActivity();
        }
    }

    private void updateDialogTexts() {
        // update dialog texts with current AppPreferences.

        authStatus = AppPreferences.getPhotoAuthStatus();

        // A stored 1 marks the photo as uploaded, and the else branch then shows the upload
        // confirmation texts.
        if( authStatus == 1 ) {
            photoUploaded = true;
        }

        if( authStatus == 2 ) {
            titleText.setText( getString( R.string.selfie_select_album_dialog_auth_fail_title ) );
            subTitleText.setText( getString( R.string.selfie_select_album_dialog_auth_fail_sub_title ) );

            okButton.setText( getString( R.string.selfie_select_album_dialog_auth_fail_confirm ) );


        } else {
            if ( photoUploaded ) {
                titleText.setText( getString( R.string.selfie_select_album_dialog_title ) );
                subTitleText.setText( getString( R.string.selfie_select_album_dialog_sub_title ) );

                okButton.setText( getString( R.string.selfie_select_album_dialog_confirm ) );
            } else {
                titleText.setText( getString( R.string.selfie_select_album_dialog_need_auth_title ) );
                subTitleText.setText( getString( R.string.selfie_select_album_dialog_need_auth_sub_title ) );

                okButton.setText( getString( R.string.selfie_select_album_dialog_need_auth_confirm ) );
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        return inflater.inflate( R.layout.fragment_selfie_select_album_dialog, container, false );
    }

    @Override
    public void onDestroy() {
        if( originalFile != null ) {
            originalFile.delete();
            originalFile = null;
        }

        if( cropFile != null ) {
            cropFile.delete();
            cropFile = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // getDialog() must not be null here, which holds while the fragment is shown as a dialog.
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize( size );

        int width = size.x;

        // Sets the width to 80% of the display width, for example 1080 px gives 864. The height
        // wraps the content.
        window.setLayout( (int) ( width * 0.80 ) , WindowManager.LayoutParams.WRAP_CONTENT );
        window.setGravity( Gravity.CENTER );
        window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

        super.onResume();

        // Runs after the window setup and after onViewCreated has bound the text views, which this
        // call needs.
        updateDialogTexts();
    }

    @Override
    public void onViewCreated( View v, Bundle savedInstanceState ) {
        super.onViewCreated( v, savedInstanceState );

        ImageView croppedPreview = v.findViewById( R.id.cropped_preview );

        titleText = v.findViewById( R.id.title_text );
        subTitleText = v.findViewById( R.id.sub_title_text );

        okButton = v.findViewById( R.id.ok_button );
        cancelButton = v.findViewById( R.id.cancel_button );

        // The signature uses the current time, so Glide's cache key changes on each load and a
        // stale cached image is never reused for the same file path.
        Glide.with(activity)
                .load( cropFile )
                .centerCrop()
                .signature( new ObjectKey( String.valueOf( System.currentTimeMillis() ) ) )
                .into(croppedPreview);


        // Every branch ends in dismiss(). Only status 1 also asks the server to reset the uploaded
        // auth photo.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                if( authStatus == 0 ) {
                    if( photoUploaded ) {
                        TulipAmpli.track("settings: auth photo upload canceled");
                    } else {
                        TulipAmpli.track("settings: self authentication canceled");
                        app.getReporter().checkUserStatus( 32 );
                    }
                } else if( authStatus == 1 ) {
                    TulipAmpli.track("settings: auth photo upload canceled");
                    cancelAuthPhotoUpload();

                    app.getReporter().checkUserStatus( 44 );
                }  else if( authStatus == 2 ) {
                    TulipAmpli.track("settings: self authentication retry canceled");

                    app.getReporter().checkUserStatus( 42 );
                }
                dismiss();
            }
        });

        // Unlike Cancel, OK never dismisses the dialog itself. The upload paths end with the
        // success dialog, which closes the activity.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                if( authStatus == 0 ) {
                    if( photoUploaded ) {
                        TulipAmpli.track("settings: auth photo upload accepted");
                        // Checks the crop first. The upload happens only if checkAuthStatus gets
                        // status 0 back.
                        checkAuthStatus();
                    } else {
                        TulipAmpli.track("settings: self authentication accepted");

                        app.getReporter().checkUserStatus( 33 );
                        startSelfieAuth();
                    }
                } else if( authStatus == 1 ) {
                    TulipAmpli.track("settings: auth photo upload accepted");

                    app.getReporter().checkUserStatus( 45 );
                    submitAuthPhoto();
                } else if( authStatus == 2 ) {
                    TulipAmpli.track("settings: self authentication retry accepted");

                    app.getReporter().checkUserStatus( 43 );
                    startSelfieAuth();
                }

            }
        });

        // Stops the dialog from closing on an outside touch. Back-button cancellation is not
        // changed here.
        getDialog().setCanceledOnTouchOutside( false );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The cast assumes the host is SelfieUpdateActivity and that portraitBitmap is not null,
        // since it is used right away.
        SelfieUpdateActivity activity = (SelfieUpdateActivity) getActivity();

        originalFile = activity.originalFile;
        croppedBitmap = activity.portraitBitmap;

        photoUploaded = activity.isAuth;

        // Wider images are cut down to 512 px wide with the aspect ratio kept, for example
        // 1024×1536 becomes 512×768 at a ratio of 0.5. Images 512 px wide or less are saved as
        // they are.
        if ( croppedBitmap.getWidth() > 512 ) {
            double sizeRatio = (double) 512 / (double) croppedBitmap.getWidth();

            croppedBitmap = Bitmap.createScaledBitmap(
                    croppedBitmap,
                    512,
                    (int) ( croppedBitmap.getHeight() * sizeRatio ),
                    false
            );
        }
        saveCroppedPhoto();

        // Each new dialog starts at status 0, so a status from an earlier attempt does not carry
        // over.
        AppPreferences.setPhotoAuthStatus( 0 );
    }
}
