/*
 * Collects a support request (message text, reply email and, for one support type, up to three
 * photos) and sends it through TULIP's reporter. The flow runs in this order: onCreate sets the
 * layout, loadContent reads the intent extras, and initViews binds the views. Each picked photo is
 * rotated and scaled by saveScaledImage, then uploaded on its own by uploadImage. The server's
 * file id goes into fileIds, and the file goes into files at the same index. Submitting validates
 * the input, then shows RequestConfirmDialog, and onConfirm posts the text with the collected ids.
 * On success the activity returns result code 6003 to its caller.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.FAQ2File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.FaqFileAdapter;
import app.chat.RequestConfirmDialog;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import app.util.Callback;
import app.util.TulipUtils;

public class FAQ2RequestActivity extends TulipActivity implements FaqFileAdapter.Listener, RequestConfirmDialog.ConfirmListener {
    /**
     * Filled from the intent in loadContent; supportType is 0 when the extra is absent, and 2
     * turns on the photo section.
     */
    public  String problemPath;
    public  int supportType;
    public String requestTitle;
    public  String requestSubtitle;

    /**
     * files and fileIds are parallel lists. Both are appended in the same upload callback and
     * removed at the same index, so fileIds.get(i) is the server id of files.get(i).
     */
    private ArrayList<FAQ2File> files;
    private ArrayList<Integer> fileIds;

    private TextView titleText;
    private TextView subtitleText;
    private EditText contentInput;
    private EditText emailInput;
    private Button submitButton;

    private LinearLayout emailWrapper;
    private LinearLayout fileUploadWrapper;
    private RecyclerView fileRecycler;

    private FaqFileAdapter fileAdapter;

    /**
     * Points at the single scaled-image file in app storage; onDestroy deletes it.
     */
    private File tempFile;

    private Bitmap bitmap;


    /**
     * Caps the number of photos in onAddClick, and is also the number shown in the limit alert.
     */
    private final int maxFileCount = 3;
    private final int minContentLength =10;
    /**
     * Set to true only in initViews when supportType is 2, the same case that shows the upload
     * section.
     */
    private boolean fileRequired = false;


    /**
     * Decodes the picked image, applies its EXIF rotation, scales it to 1024 px wide, and writes
     * it as JPEG (quality 80) to a fixed private file name, so each pick overwrites the last one.
     * If any step throws, the error is only printed, and the File object for that name is still
     * returned.
     */
    private File saveScaledImage(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            // The content URI is opened a second time below because ExifInterface reads its own
            // stream; reusing inputStream would leave nothing for decodeStream.
            FileOutputStream out = openFileOutput("acme_original_origin.jpg", MODE_PRIVATE);
            // EXIF
            InputStream exifStream = getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(exifStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = TulipUtils.getExifRotationDegrees(orientation);
            exifStream.close();

            Bitmap oriBitmap = BitmapFactory.decodeStream(inputStream);
            bitmap = TulipUtils.rotateBitmap(oriBitmap, degree);

            // Keeps the aspect ratio at a fixed width; for example, a 4000x3000 image gives ratio
            // 0.256 and becomes 1024x768, and a 500 px wide image is scaled up.
            double ratio = 1024.0 / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, 1024, (int)(bitmap.getHeight() * ratio), false);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            inputStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        tempFile = new File(getFilesDir(), "acme_original_origin.jpg");
        return tempFile;
    }



    private void requestStoragePermission() {
        TulipUtils.requestStoragePermission(this, 8002, new Callback() {
            @Override
            public void onComplete() {
                launchPhotoPicker();
            }
        });
    }

    /**
     * Checks the fields in the order content, email, files. It stops at the first failure, focuses
     * that field and shows its toast, so only one message appears at a time.
     */
    private boolean validateInputs() {
        String content = contentInput.getText().toString();
        String email = emailInput.getText().toString();
        int fileCount = files.size();

        if (content.isEmpty()) {
            contentInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_request_content_input_empty));
            return false;
        }
        // The length is counted in chars, so a 9-character message is rejected and a 10-character
        // one passes.
        if (content.length() < minContentLength) {
            contentInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_request_content_input_too_short));
            return false;
        }

        if (email.isEmpty()) {
            emailInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_request_email_input_empty));
            return false;
        }
        if (!isValidEmail(email)) {
            emailInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_request_email_input_invalid));
            return false;
        }

        // Only supportType 2 requires at least one uploaded photo; a photo counts only after its
        // upload has succeeded and added it to files.
        if (fileRequired && files.size() == 0) {
            TulipUtils.showToast(this, getString(R.string.faq2_request_file_count_none));
            return false;
        }

        return true;
    }

    private void focusEmailInput(View target) {
        emailInput.requestFocus();
    }

    /**
     * Bound to the submit button. The confirm dialog calls back into onConfirm, and the request is
     * sent only from there.
     */
    private void onSubmitClicked(View target) {
        if (!validateInputs())
            return;

        FragmentManager fm = getSupportFragmentManager();
        RequestConfirmDialog confirmDialog = RequestConfirmDialog.newInstance(this);
        confirmDialog.show(fm, null);
    }

    /**
     * Used below API 33 after the storage permission flow. It shares request code 9996 with the
     * API 33 picker, so onActivityResult handles both the same way.
     */
    private void launchPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)),
                9996);
    }


    /**
     * Each photo is uploaded as soon as it is picked. It becomes part of the request only when the
     * response carries a file_id.
     */
    private void uploadImage(Uri uri) {
        File imgFile = saveScaledImage(uri);
        if (imgFile == null) return;

        FAQ2File faqFile = new FAQ2File(imgFile);
        RequestParams params = new RequestParams();
        try {
            params.put("image", faqFile.file, faqFile.getContentType());
            TULIP.getReporter().postQnaFile(params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    setLoading(false);
                    TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                    setLoading(false);
                    TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    setLoading(false);
                    try {
                        // A response without an integer file_id throws here, so neither list
                        // changes and the photo is not attached.
                        int attachId = responseObject.getInt("file_id");
                        fileIds.add(attachId);
                        faqFile.attachId = attachId;
                        files.add(faqFile);
                        fileAdapter.setFiles(files);
                    } catch (JSONException e) {
                        TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
                    }
                }
            });
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    // RequestConfirmDialog.ConfirmListener
    @Override
    public void onConfirm() {
        setLoading(true);

        RequestParams params = new RequestParams();
        // Sends every successfully uploaded id, in upload order, as a JSON array.
        JSONArray fileIdsArray = new JSONArray(fileIds);
        // supportType 1 and 2 map to different type values; for any other supportType no type
        // parameter is sent.
        switch (supportType) {
            case 1:
                params.put("type", 7);
                break;
            case 2:
                params.put("type", 8);
                break;
        }

        params.put("content", contentInput.getText());
        params.put("return_email", emailInput.getText());
        params.put("problem_path", problemPath);
        params.put("file_ids_json", fileIdsArray);

        TULIP.getReporter().postQna(params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                setLoading(false);
                TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                setLoading(false);
                try {
                    // A 2xx response still counts as a failure unless its status field is 0.
                    if (responseObject.getInt("status") == 0) {
                        TulipUtils.showOkDialogWithTitle(FAQ2RequestActivity.this, getString(R.string.faq2_request_sent_title), getString(R.string.faq2_request_sent_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                // Result code 6003 is what FAQ2SolutionActivity listens for to
                                // close itself as well.
                                setResult(6003, i);
                                finish();
                            }
                        });
                    } else {
                        TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(FAQ2RequestActivity.this, getString(R.string.network_error_retry));
                }
            }
        });
    }


    // FaqFileAdapter.Listener
    @Override
    public void onFileClick(final int position, List<FAQ2File> files) {
        TulipUtils.showConfirmDialog(this, getString(R.string.faq2_request_delete_file_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes from both lists at the same index to keep them aligned. Since position
                // is an int, fileIds.remove uses remove(int index) and does not search for an
                // Integer value.
                FAQ2RequestActivity.this.files.remove(position);
                fileIds.remove(position);
                fileAdapter.setFiles(FAQ2RequestActivity.this.files);
            }
        });
    }


    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);

        titleText = (TextView) findViewById(R.id.faq2_request_title_text);
        subtitleText = (TextView) findViewById(R.id.faq2_request_subtitle_text);

        contentInput = (EditText) findViewById(R.id.faq2_request_content_input);
        emailInput = (EditText) findViewById(R.id.faq2_request_email_input);
        submitButton = (Button) findViewById(R.id.faq2_request_submit_button);

        emailWrapper = (LinearLayout) findViewById(R.id.faq2_request_email_wrapper);

        fileUploadWrapper = (LinearLayout) findViewById(R.id.faq2_file_upload_wrapper);
        fileRecycler = (RecyclerView) findViewById(R.id.faq2_request_file_upload_recycler);

        files = new ArrayList<FAQ2File>();
        fileIds = new ArrayList<Integer>();

        emailWrapper.setOnClickListener((v) -> focusEmailInput(v));
        submitButton.setOnClickListener((v) -> onSubmitClicked(v));

        if (requestTitle != null && !requestTitle.isEmpty()) {
            titleText.setText(requestTitle);
        }
        if (requestSubtitle != null && !requestSubtitle.isEmpty()) {
            subtitleText.setText(requestSubtitle);
        }

        // The adapter is created only for supportType 2; in every other case the upload section
        // stays hidden and no file callbacks can occur.
        if (supportType == 2) {
            fileRequired = true;
            fileAdapter = new FaqFileAdapter(this, files);
            fileRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            fileRecycler.setAdapter(fileAdapter);
            fileUploadWrapper.setVisibility(View.VISIBLE);
        } else {
            fileUploadWrapper.setVisibility(View.GONE);
        }
    }


    protected boolean isValidEmail(String str) {
        Pattern pattern = Pattern.compile("^(?=.{1,64}@)[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*@"
                + "[^-][A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher mat = pattern.matcher(str);
        return mat.matches();
    }


    @Override
    public void onAddClick() {
        if (files.size() < maxFileCount) {
            if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                startActivityForResult(intent, 9996);
            } else {
                requestStoragePermission();
            }
        } else {
            TulipUtils.showAlertDialog(this, String.format(getString(R.string.faq2_request_file_count_max_format), maxFileCount));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 9996 reaches uploadImage; a cancelled pick does
        // nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 9996) {
                Uri uri = data.getData();
                uploadImage(uri);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with typed text asks first and then finishes with no result set. Leaving with an
        // empty message returns 6003 right away.
        if (contentInput.getText().length() > 0) {
            TulipUtils.showConfirmDialog(this, getString(R.string.faq2_request_cancel_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            setResult(6003, new Intent());
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2_request);
        loadContent();
    }


    @Override
    protected void onDestroy() {
        // Removes the last scaled image written by saveScaledImage, if one was made.
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 8002 is the code passed in requestStoragePermission; once the permission helper calls
        // back, the picker opens.
        if (requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    launchPhotoPicker();
                }
            });
        }
    }


    @Override
    protected void loadContent() {
        Intent intent = getIntent();
        problemPath = intent.getStringExtra("problemPath");
        supportType = intent.getIntExtra("supportType", 0);
        requestTitle = intent.getStringExtra("requestTitle");
        requestSubtitle = intent.getStringExtra("requestSubtitle");
        initViews();
    }
}
