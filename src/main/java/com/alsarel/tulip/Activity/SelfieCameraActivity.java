package com.alsarel.tulip.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import app.landmark.Face;
import com.google.mlkit.vision.face.FaceDetection;
import app.landmark.FaceDetector;
import app.landmark.FaceDetectorOptions;
import app.landmark.FaceLandmark;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.SelfieParameters;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import app.chat.SelfieHelpDialog;
import app.chat.SelfieResultDialog;

import app.util.AppPreferences;
import app.util.BrightnessEstimator;
import app.util.ImageConverter;
import app.util.ResultCallback;

/**
 This activity captures a selfie after face quality and liveness checks.
 */
public class SelfieCameraActivity extends TulipActivity {
    // photos
    public Bitmap photoBitmap;
    public Bitmap videoBitmap;
    public Bitmap portraitBitmap;

    // face detector
    private FaceDetector faceDetector;
    private PoseDetector poseDetector;
    private ImageLabeler imageLabeler;


    // <editor-fold desc="Activity Initialization">
    private enum CropMode { PORTRAIT, MOUTH, EYE_TO_MOUTH }

    // camera
    private CameraSelector cameraSelector;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;

    // GUI
    private Preview preview;
    private PreviewView previewView;
    private LinearLayout guideView;
    private TextView guideTextView;
    private Button shutterButton;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private OrientationEventListener orientationListener;

    /*
    Instantiate camera provider to provide CameraX functionalities.
    Then set up GUI components.
    */
    @Override
    protected void initViews() {
        super.initViews();

        if(AppPreferences.isSmallPreview()) {
            // enable small preview
            previewView = findViewById(com.alsarel.tulip.R.id.smallPreviewView);
            findViewById(com.alsarel.tulip.R.id.previewContainer).setVisibility(View.GONE);
        } else {
            // enable regular preview
            previewView = findViewById(com.alsarel.tulip.R.id.previewView);
            findViewById(com.alsarel.tulip.R.id.smallPreviewContainer).setVisibility(View.GONE);
            findViewById(com.alsarel.tulip.R.id.smallPreviewGuideText).setVisibility(View.GONE);
        }

        guideView = findViewById(com.alsarel.tulip.R.id.guideView);
        guideTextView = findViewById(com.alsarel.tulip.R.id.guideViewText);

        shutterButton = findViewById(com.alsarel.tulip.R.id.shutterButton);
        shutterButton.setOnClickListener(view -> onShutterClick(view));

        // The provider listener runs on the main executor, so binding happens on the UI thread
        // after the provider is ready.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                            bindCamera(cameraProvider);

                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, ContextCompat.getMainExecutor(this));

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Monitors orientation values to determine the target device orientation.
                deviceOrientation = orientation;
            }
        };

        // The listener updates deviceOrientation, which analyzeFrame() reads on each analysed
        // frame.
        orientationListener.enable();

        // hide guide text view and set transparent to shutter
        guideView.setAlpha(0);
        shutterButton.setAlpha(0.1f);
        // The shutter starts locked until the liveness sequence enables it.
        shutterEnabled = false;

        // back and menu buttons
        backButton = findViewById(com.alsarel.tulip.R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        menuButton = findViewById(com.alsarel.tulip.R.id.toolbar_menu_button);
        menuButton.setBackgroundResource(com.alsarel.tulip.R.drawable.question_circle_black);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        initFaceDetector();
        initImageLabeler();

        initPoseDetector();
    }
    // </editor-fold>

    // <editor-fold desc="Toolbar features">
    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();

        // Unless the user opted out, help is shown on every resume.
        if(!AppPreferences.isStopShowSelfieHelp()) {
            showHelp();
        }
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        super.onPause();
    }

    // </editor-fold>

    // <editor-fold desc="Load activity content">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.alsarel.tulip.R.layout.activity_selfie_camera);

        loadContent();
    }

    /*
    Load content on the activity: fetch remote parameters and layout views.
    */
    @Override
    protected void loadContent() {
        // The parameters arrive asynchronously. Until then, and after a failure, the default
        // thresholds below apply. initViews() runs without waiting for them.
        TULIP.getReporter().getSelfieParameters(new ResultCallback() {
            @Override
            public void onFail(TulipType result) { }

            @Override
            public void onSuccess(TulipType result) {
                if(SelfieParameters.class == result.getClass()) {
                    SelfieParameters selfieParameters = (SelfieParameters)result;
                    captureInterval = selfieParameters.frameInterval;
                    cropRadiusToEyeDistanceRatio = selfieParameters.cropRadiusToEyeDistanceRatio;
                    minFaceDistanceRadiusRatio = selfieParameters.minFaceDistanceRadiusRatio;
                    safeMarginFaceDistanceRadiusRatio = selfieParameters.safeMarginFaceDistanceRadiusRatio;
                    minFaceCenterMarginRadiusRatio = selfieParameters.minFaceCenterMarginRadiusRatio;
                    centerPointVerticalAdjustment = selfieParameters.centerPointVerticalAdjustment;
                    poseDetectConfidenceLevel = selfieParameters.poseDetectConfidenceLevel;
                    mouthDetectConfidenceLevel = selfieParameters.mouthDetectConfidenceLevel;
                    handDetectConfidenceLevel = selfieParameters.handDetectConfidenceLevel;
                    hatDetectConfidenceLevel = selfieParameters.hatDetectConfidenceLevel;
                    sunglassesDetectConfidenceLevel = selfieParameters.sunglassesDetectConfidenceLevel;
                    maxHeadUpAngleX = selfieParameters.maxHeadUpAngleX;
                    maxHeadDownAngleX = selfieParameters.maxHeadDownAngleX;
                    maxHeadAngleY = selfieParameters.maxHeadAngleY;
                    maxHeadAngleZ = selfieParameters.maxHeadAngleZ;
                    darknessThresholdLuminance = selfieParameters.darknessThresholdLuminance;
                    isVideoCapture = selfieParameters.isVideoCapture;
                    isFlipOutput = selfieParameters.isFlipOutput;
                    isFastAuth = selfieParameters.isFastAuth;
                    turnFaceAngle = selfieParameters.turnFaceAngle;
                }
            }
        });

        initViews();
    }
    // </editor-fold>

    // <editor-fold desc="Camera Functions">
    /*
    Bind the analysis, capture and preview use cases to the activity lifecycle.
    */
    private void bindCamera(ProcessCameraProvider cameraProvider) {
        // build camera for capture and processing
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetAspectRatio(0)
                .setBackpressureStrategy(0)
                .build();
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this),
                new ImageAnalysis.Analyzer() {
                    @Override
                    public void analyze(ImageProxy image) {
                        // This conversion runs on every frame, before throttling, so videoBitmap
                        // always holds the newest frame for takePicture() in video-capture mode.
                        if(isVideoCapture) videoBitmap = toVideoBitmap(image); // keep the latest frame
                        // captureInterval must be positive, because it is used as a modulus. With
                        // the default of 3, the counter runs 1, 2, 0, 1, 2, 0, so only every third
                        // frame reaches analyzeFrame().
                        captureFrameCounter = (captureFrameCounter + 1) % captureInterval;
                        if(captureFrameCounter == 0 ) {
                            analyzeFrame(image);
                        } else {
                            // Frames that skip analysis are closed here. CameraX ImageAnalysis
                            // delivers no new frame until the current ImageProxy is closed, so
                            // every path must close the image exactly once.
                            image.close();
                        }
                    }
                });

        imageCapture = new ImageCapture.Builder().setTargetAspectRatio(0).setCaptureMode(1).build();

        preview = new Preview.Builder()
                .setTargetAspectRatio(0)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

        cameraProvider.bindToLifecycle(this, cameraSelector,
                imageCapture, imageAnalysis, preview);
    }

    // when user clicks on shutter
    private void onShutterClick(View view) {
        takePicture();
    }

    /*
    If the shutter button is enabled, take a photo (or use the latest analysed frame
    for video capture) and check it with processPhoto(). Otherwise only log the attempt.
    */
    private void takePicture() {
        TulipAmpli.track("settings: tulip camera taken");

        // A click is honoured only after the liveness checks set shutterEnabled. The button is
        // disabled at once, so the photo is processed only once.
        if(shutterEnabled) {
            TULIP.getReporter().checkUserStatus(19);
            disableShutterButton();
            // Video-capture mode reuses the newest preview frame instead of a still capture.
            if(isVideoCapture) {
                photoBitmap = videoBitmap;
                processPhoto(photoBitmap);
            } else {
                imageCapture.takePicture(ContextCompat.getMainExecutor(this),
                        new ImageCapture.OnImageCapturedCallback() {
                            @Override
                            public void onCaptureSuccess(ImageProxy image) {
                                photoBitmap = toPhotoBitmap(image);
                                image.close();

                                processPhoto(photoBitmap);
                            }

                            @Override
                            public void onError(ImageCaptureException exception) {

                            }
                        });
            }
        } else {
            TULIP.getReporter().checkUserStatus(18);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Face Detector">
    private void initFaceDetector() {
        FaceDetectorOptions performanceFaceDetectorOptions =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(1)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setMinFaceSize(0.3f)
                        .enableTracking()
                        .build();

        faceDetector = FaceDetection.getClient(performanceFaceDetectorOptions);
    }
    // </editor-fold>

    // <editor-fold desc="Throttle camera frames">
    int captureFrameCounter = 0;
    int captureInterval = 3; // frame interval to run detection

    int darknessFrameCounter = 0;
    int darknessCheckInterval = 10; // frame interval to check darkness

    boolean persistentGuideShown = false;
    int blinkFrameCounter = 0;
    int blinkCheckInterval = 10;// frame interval to check blink
    /**
     * States advance 0 to 1 to 2 to 3 to 4, or 0 to 1 to 4 when isFastAuth is set. Losing or
     * changing the face, or rotating the device, returns to 0.
     */
    int blinkState = 0; // 0: wait for open eyes ; 1: wait for closed eyes ; 2: turn left ; 3: turn right ; 4: face front

    int deviceOrientation = 0; // degrees reported by the orientation listener
    // </editor-fold>

    // <editor-fold desc="Utils for processing camera frames">
    private Face referenceFace;

    int maxImageWidth = 960;

    /*
    Determine whether the shutter button is enabled.
    */
    boolean shutterEnabled = false;
    boolean darkPhoto = false;
    boolean mouthNotVisible = false;
    boolean handCovering = false;
    boolean hatOn = false;
    boolean sunglassesOn = false;
    boolean faceBlocked = false;

    boolean headStillTurned = false;

    /*
     Detections to perform to face image.
     When counter is zero, all face detectors were executed.
     */
    int pendingDetections = 3;

    /*
    Remote parameters to control thresholds of sensors for image validation.
    */
    float cropRadiusToEyeDistanceRatio = 2.35f;
    float minFaceDistanceRadiusRatio = 1.0f;
    float safeMarginFaceDistanceRadiusRatio = 1.1f;
    float minFaceCenterMarginRadiusRatio = 0.15f;
    float centerPointVerticalAdjustment = 1.05f;

    float poseDetectConfidenceLevel = 0.7f;
    float mouthDetectConfidenceLevel = 0.5f;
    float handDetectConfidenceLevel = 0.1f;
    float hatDetectConfidenceLevel = 0.9f;
    float sunglassesDetectConfidenceLevel = 0.9f;

    int maxHeadUpAngleX = 15;
    int maxHeadDownAngleX = 10;
    int maxHeadAngleY = 18;
    int maxHeadAngleZ = 25;

    float darknessThresholdLuminance = 0.3f;
    boolean isVideoCapture = false;
    public boolean isFlipOutput = true;
    boolean isFastAuth = true;
    int turnFaceAngle = 20;

    /*
    Crop a face region of the bitmap for the given mode.
    PORTRAIT crops a square of the estimated face radius around the face center (centroid of eyes
    and nose base); if it does not fit, a full-width band around the center is used.
    MOUTH crops around the bottom of the mouth; EYE_TO_MOUTH spans both eyes and the mouth bottom.
    Returns null when a landmark is missing or the region is empty.
    */
    private Bitmap cropFaceRegion(Bitmap fullBitmap, Face face, CropMode cropMode) {
        // get face landmarks
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);
        FaceLandmark mouthBottom = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);

        // check if all required landmarks are detected
        if(rightEye == null || leftEye == null || nose == null || mouthBottom == null) {
            return null;
        }

        PointF faceCenter;
        int unitRectLeft, unitRectTop, unitRectRight, unitRectBottom;
        float faceRadius;
        float rectSide;

        switch (cropMode) {
            case PORTRAIT:
                faceCenter = getFaceCenter(face);
                faceRadius = getFaceRadius(face);

                unitRectLeft = (int)(faceCenter.x - faceRadius);
                unitRectRight = (int)(faceCenter.x + faceRadius);
                // The vertical adjustment scales the y coordinate, shifting the square down.
                // Example: center y 400, factor 1.05, radius 100 gives top 320 and bottom 520.
                unitRectTop = (int)(centerPointVerticalAdjustment * faceCenter.y - faceRadius);
                unitRectBottom = (int)(centerPointVerticalAdjustment * faceCenter.y + faceRadius);

                // When the square crosses any bitmap edge, a full-width band is used instead. Its
                // height equals the width and it is centred on the adjusted y.
                if (unitRectLeft < 0 || unitRectTop < 0 || unitRectRight > fullBitmap.getWidth() || unitRectBottom > fullBitmap.getHeight()) {

                    // take whatever fits in the screen
                    unitRectLeft = 0;
                    unitRectRight = fullBitmap.getWidth();

                    // Example: width 960 and adjusted y 525 give 45..1005, which the clamping
                    // below cuts to the bitmap height.
                    unitRectTop = (int) (centerPointVerticalAdjustment * faceCenter.y - fullBitmap.getWidth() / 2);
                    unitRectBottom = (int) (centerPointVerticalAdjustment * faceCenter.y + fullBitmap.getWidth() / 2);
                }

                break;
            case MOUTH:
                float xDiff = Math.abs(leftEye.getPosition().x - rightEye.getPosition().x);
                float yDiff = mouthBottom.getPosition().y - nose.getPosition().y;
                // Example: eyes 100 px apart give an 80 px wide box. If the mouth bottom is 60 px
                // below the nose base, the box reaches 30 px above the mouth bottom and 6 px below
                // it.
                rectSide = xDiff * 0.8f;// adjusting the mouth face region
                unitRectLeft = (int)(mouthBottom.getPosition().x - rectSide / 2);
                unitRectRight = (int)(mouthBottom.getPosition().x + rectSide / 2);
                unitRectTop = (int)(mouthBottom.getPosition().y - yDiff * 0.5f);
                unitRectBottom = (int)(mouthBottom.getPosition().y + yDiff * 0.1f);
                break;
            case EYE_TO_MOUTH:
                // This is the bounding box of both eyes and the mouth bottom, used as a skin
                // sample for brightness.
                unitRectLeft = (int)Math.min(Math.min(leftEye.getPosition().x, rightEye.getPosition().x), mouthBottom.getPosition().x);
                unitRectRight = (int)Math.max(Math.max(leftEye.getPosition().x, rightEye.getPosition().x), mouthBottom.getPosition().x);
                unitRectTop = (int)Math.min(Math.min(leftEye.getPosition().y, rightEye.getPosition().y), mouthBottom.getPosition().y);
                unitRectBottom = (int)Math.max(Math.max(leftEye.getPosition().y, rightEye.getPosition().y), mouthBottom.getPosition().y);
                break;
            default:
                return null; // error - unknown crop mode
        }

        // adjust boundaries to avoid negative values or out of bounds
        if (unitRectLeft < 0) unitRectLeft = 0;
        if (unitRectTop < 0) unitRectTop = 0;
        if (unitRectRight > fullBitmap.getWidth()) unitRectRight = fullBitmap.getWidth();
        if (unitRectBottom > fullBitmap.getHeight()) unitRectBottom = fullBitmap.getHeight();

        Rect unitRect = new Rect(unitRectLeft, unitRectTop, unitRectRight, unitRectBottom);

        // an empty region cannot be cropped
        if (unitRect.width() <= 0 || unitRect.height() <= 0) {
            return null; // error - very small face bounds size
        }

        return cropBitmapToRect(fullBitmap, unitRect);
    }
    // </editor-fold>

    // <editor-fold desc="Bitmap Processing">
    private Bitmap cropBitmapToRect(Bitmap bitmap, Rect rect) {
        return Bitmap.createBitmap(
                bitmap,
                rect.left,
                rect.top,
                rect.width(),
                rect.height()
        );
    }
    // </editor-fold>

    // <editor-fold desc="Face Blocking Detectors">
    /*
    Scan the labels of the mouth region: the mouth counts as visible when a mouth,
    skin or flesh label exceeds the confidence level.
    */
    private void checkMouthLabels(List<ImageLabel> labels) {
        // The mouth starts as not visible, so an empty label list marks the mouth as hidden. Any
        // single matching label above the level clears the flag.
        mouthNotVisible = true;
        for (ImageLabel label : labels) {
            String labelText = label.getText().toLowerCase();
            float confidence = label.getConfidence();

            // This is a substring match, so any label text containing these words counts.
            if(labelText.contains("mouth") || labelText.contains("skin") || labelText.contains("flesh")) {
                if(confidence > mouthDetectConfidenceLevel) {
                    // mouth detected
                    mouthNotVisible = false;
                }
            }
        }
    }

    /*
    List to scan for relevant content and evaluate confidence required for proceeding.
    Relevant labels here are hand, hat or sunglasses.
    */
    private void checkCoveringLabels(List<ImageLabel> labels) {
        // All three flags are recomputed on each run, so earlier photos do not leak in. Labels at
        // or below their level are ignored because the comparisons are strict.
        handCovering = false;
        hatOn = false;
        sunglassesOn = false;

        for (ImageLabel label : labels) {
            String labelText = label.getText().toLowerCase();
            float confidence = label.getConfidence();

            if (labelText.equals("hand") && confidence > handDetectConfidenceLevel) {
                // hand detected in the portrait

                handCovering = true;
            }

            if (labelText.equals("hat") && confidence > hatDetectConfidenceLevel) {
                hatOn = true;
            }

            if (labelText.equals("sunglasses") && confidence > sunglassesDetectConfidenceLevel) {
                sunglassesOn = true;
            }
        }
    }

    /*
    Hands are required to be positioned below shoulder level, otherwise potential hand sign.
    This is achieved by comparing the y coordinate of thumbs, index fingers and pinkies with the shoulders.
    The state is left unchanged when a landmark is missing.
    */
    private void checkPoseBlocked(Pose pose) {
        PoseLandmark leftShoulder = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
        PoseLandmark rightShoulder = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
        PoseLandmark leftThumb = pose.getPoseLandmark(PoseLandmark.LEFT_THUMB);
        PoseLandmark leftIndex = pose.getPoseLandmark(PoseLandmark.LEFT_INDEX);
        PoseLandmark leftPinky = pose.getPoseLandmark(PoseLandmark.LEFT_PINKY);
        PoseLandmark rightThumb = pose.getPoseLandmark(PoseLandmark.RIGHT_THUMB);
        PoseLandmark rightIndex = pose.getPoseLandmark(PoseLandmark.RIGHT_INDEX);
        PoseLandmark rightPinky = pose.getPoseLandmark(PoseLandmark.RIGHT_PINKY);

        // When any landmark is missing, faceBlocked keeps its previous value instead of being
        // cleared.
        if(leftShoulder == null || rightShoulder == null || leftThumb == null || leftIndex == null
                || leftPinky == null || rightThumb == null || rightIndex == null || rightPinky == null) {
            return;
        }

        // thumb above shoulder
        if(leftThumb.getPosition().y < leftShoulder.getPosition().y && leftThumb.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // index finger above shoulder
        if(leftIndex.getPosition().y < leftShoulder.getPosition().y && leftIndex.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // pinky above shoulder
        if(leftPinky.getPosition().y < leftShoulder.getPosition().y && leftPinky.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // thumb above shoulder
        if(rightThumb.getPosition().y < rightShoulder.getPosition().y && rightThumb.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // index finger above shoulder
        if(rightIndex.getPosition().y < rightShoulder.getPosition().y && rightIndex.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // pinky above shoulder
        if(rightPinky.getPosition().y < rightShoulder.getPosition().y && rightPinky.getInFrameLikelihood() > poseDetectConfidenceLevel) {
            faceBlocked = true;
            return;
        }

        // faceBlocked is cleared only when all six points are present and none is above its
        // shoulder.
        faceBlocked = false;
    }
    // </editor-fold>

    // <editor-fold desc="Main Frame Processing">
    /*
    Utility method to grey out the shutter button.
    */
    private void dimShutterButton() {
        // This only fades the button and clears the flag. Clicks are gated by shutterEnabled in
        // takePicture().
        shutterButton.animate().setDuration(100).alpha(0.1f);
        shutterEnabled = false;
    }

    /*
    Perform advanced face verification tests by invoking concurrent processing.
    A counter makes sure the result is evaluated once all three detections have finished.
    The whole bitmap is checked for pose, the mouth crop for mouth labels and the portrait
    for hand, hat and sunglasses labels.
     */
    private void runDetectors(Bitmap bitmap, Face face) {
        // for pose detection on the whole image
        final InputImage wholeBitmapImage = InputImage.fromBitmap(bitmap, 0);

        // for mouth labelling
        final Bitmap mouthBitmap = cropFaceRegion(bitmap, face, CropMode.MOUTH);
        final InputImage mouthBitmapImage = InputImage.fromBitmap(mouthBitmap, 0);

        // for hand, hat and sunglasses labelling
        final InputImage portraitInputImage = InputImage.fromBitmap(portraitBitmap, 0);

        // The counter is reset for each photo, and each of the three detections decrements it
        // once. proceedIfReady() therefore runs only after the last one reports back. The Task
        // listeners run on the main thread, so the decrements do not interleave.
        pendingDetections = 3;

        Task<Pose> poseAnalysis = poseDetector.process(wholeBitmapImage);

        poseAnalysis
                .addOnSuccessListener(
                        new OnSuccessListener<Pose>() {
                            @Override
                            public void onSuccess(Pose pose) {
                                // A null pose leaves faceBlocked unchanged from earlier frames.
                                if(pose != null) checkPoseBlocked(pose);
                                if(--pendingDetections == 0) proceedIfReady();
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed detection still reports back, so the result is evaluated.
                        if(--pendingDetections == 0) proceedIfReady();
                    }
                });

        Task<List<ImageLabel>> mouthLabeling = imageLabeler.process(mouthBitmapImage);
        mouthLabeling
                .addOnSuccessListener(
                        new OnSuccessListener<List<ImageLabel>>() {
                            @Override
                            public void onSuccess(List<ImageLabel> labels) {
                                checkMouthLabels(labels);
                                if(--pendingDetections == 0) proceedIfReady();
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // If feature fails, avoid blocking
                        TULIP.getReporter().checkUserStatus(25);
                        // A failed mouth labelling does not block the photo; the mouth is treated
                        // as visible.
                        mouthNotVisible = false;
                        if(--pendingDetections == 0) proceedIfReady();
                    }
                });

        Task<List<ImageLabel>> faceCoveringLabeling = imageLabeler.process(portraitInputImage);
        faceCoveringLabeling
                .addOnSuccessListener(
                        new OnSuccessListener<List<ImageLabel>>() {
                            @Override
                            public void onSuccess(List<ImageLabel> labels) {
                                checkCoveringLabels(labels);
                                if(--pendingDetections == 0) proceedIfReady();
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(--pendingDetections == 0) proceedIfReady();
                    }
                });
    }
    // </editor-fold>

    // <editor-fold desc="Face Geometrical Properties">
    private PointF getFaceCenter(Face face) {
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);

        // This is the centroid of the eyes and nose base. Example: eyes at (100, 200) and (200,
        // 200) and nose at (150, 260) give (150, 220).
        float x = (leftEye.getPosition().x + rightEye.getPosition().x + nose.getPosition().x) / 3.0f;
        float y = (leftEye.getPosition().y + rightEye.getPosition().y + nose.getPosition().y) / 3.0f;

        return new PointF(x,y);
    }

    /*
    Estimates the face radius from the distance between the eyes.
     */
    private float getFaceRadius(Face face) {
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);

        float dx = leftEye.getPosition().x - rightEye.getPosition().x;
        float dy = leftEye.getPosition().y - rightEye.getPosition().y;

        float distSquared = (float) Math.pow(dx,2) + (float) Math.pow(dy,2);
        float distance = (float) Math.sqrt(distSquared);

        // Example: eyes 100 px apart with the default ratio of 2.35 give a radius of 235 px.
        return distance * cropRadiusToEyeDistanceRatio;
    }

    /*
    This function checks whether the face is too close to the camera.
    Quantities for setting the radius and center values are remotely configurable.
    */
    private boolean isFaceTooClose(int width, int height, Face face) {
        float radius = getFaceRadius(face);
        // The face is too close when its scaled diameter exceeds either side. Example: radius 235
        // gives 470, which fits in 480 x 640.
        float faceSize = radius * minFaceDistanceRadiusRatio * 2;

        return faceSize > width || faceSize > height;
    }

    /*
    Determine whether face is centered in the screen.
    The face center must lie within the margin around the screen center;
    then, if the width exceeds the face size with tolerance, the face must be within the screen bounds.
    */
    private boolean isFaceNotCentered(int width, int height, Face face) {
        /*
        search for bounds:
        - cx, cy, r defining left, right, top, bottom
        - compare with margin that adjusts left-right-top-bottom
        */
        final float cx = width / 2.0f;
        final float cy = height/ 2.0f;
        // The same margin, based on the width, is applied to both axes. Example: width 480 and
        // 0.15 give ±72 px around the screen center.
        final float maxCenterMargin = minFaceCenterMarginRadiusRatio * width;

        PointF center = getFaceCenter(face);
        float radius = getFaceRadius(face);
        float minTileSize = safeMarginFaceDistanceRadiusRatio * radius * 2; // add tolerance to avoid failures by few points

        int leftFace = (int)(center.x - radius);
        int rightFace = (int)(center.x + radius);
        int topFace = (int)(center.y * centerPointVerticalAdjustment - radius);
        int bottomFace = (int)(center.y * centerPointVerticalAdjustment + radius);

        // check if center close to reference
        boolean centeredWidth = center.x > (cx - maxCenterMargin) && center.x < (cx + maxCenterMargin);
        // The centering test uses the raw center y, while the bounds below use the adjusted y.
        boolean centeredHeight = center.y > (cy - maxCenterMargin) && center.y < (cy + maxCenterMargin);

        // centered then check bounds
        if(centeredWidth && centeredHeight) {
            // When the face with its safety margin is wider than the frame, the bounds test is
            // skipped and a centred face counts as centred.
            if(width > minTileSize) {
                // if inside screen bounds --> ok ; else --> not centered
                return leftFace < 0
                        || topFace < 0
                        || rightFace > width
                        || bottomFace > height;
            } else {
                return false;
            }
        }

        return true;
    }

    /*
    Check image validity by considering darkness, pose angles, face position and size.
    The pose angles of the face are compared with the thresholds.
    Pitch, yaw and roll shall be bounded by the threshold level.
    The guide message changes according to the detected violation.
    */
    private boolean checkFaceReady(int width, int height, Face face, boolean checkBlink) {
        // drop frame if too dark
        if (darkPhoto) {
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_dark_photo));
            return false;
        }

        if (faceBlocked) {// hands raised in front of the body
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_block_face));

            return false;
        }

        // Pitch has separate up and down limits (15 and 10 by default). Yaw and roll use symmetric
        // limits.
        if (face.getHeadEulerAngleX() > maxHeadUpAngleX || face.getHeadEulerAngleX() < -maxHeadDownAngleX) { // face is not in front of image
            // detect pitch
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_face_front));

            return false;
        }

        if (face.getHeadEulerAngleY() > maxHeadAngleY || face.getHeadEulerAngleY() < -maxHeadAngleY) { // face is not in front of image
            // detect yaw
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_face_front));

            return false;
        }

        if (face.getHeadEulerAngleZ() > maxHeadAngleZ || face.getHeadEulerAngleZ() < -maxHeadAngleZ) { // face is not in front of image
            // detect roll
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_tilt_head));

            return false;
        }

        // remove faces that are too close
        if (isFaceTooClose(width, height, face)) {
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_face_too_close));

            return false;
        }

        // close-up if face not centered
        if (isFaceNotCentered(width, height, face)) {
            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_face_not_center));

            return false;
        }

        if(checkBlink) {
            // eyes must be open on the photo
            if (face.getLeftEyeOpenProbability() < 0.5 || face.getRightEyeOpenProbability() < 0.5) {
                showPersistentGuide(200, getString(com.alsarel.tulip.R.string.selfie_close_eyes));
                return false;
            }
        }

        return true;
    }
    // </editor-fold>

    // <editor-fold desc="Camera Post-processing Images">
    private void processPhoto(Bitmap fullBitmap) {
        final InputImage inputImage = InputImage.fromBitmap(fullBitmap, 0);

        faceDetector.process(inputImage)
                .addOnSuccessListener(
                        new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(List<Face> faces) {
                                // Exactly one face is required. Zero or several faces re-enable
                                // the shutter so the user can try again.
                                if (faces.size() == 1) {
                                    Face face = faces.get(0);

                                    // The darkness check runs before checkFaceReady() because
                                    // darkPhoto is the first condition tested there.
                                    checkDarkness(cropFaceRegion(fullBitmap, face, CropMode.EYE_TO_MOUTH));

                                    // Passing true adds the open-eyes test, which the live preview
                                    // skips.
                                    if (checkFaceReady(fullBitmap.getWidth(), fullBitmap.getHeight(), face, true)) {// includes open eyes check

                                        // The portrait crop must be stored before runDetectors(),
                                        // which labels it for hand, hat and sunglasses.
                                        portraitBitmap = cropFaceRegion(fullBitmap, face, CropMode.PORTRAIT);

                                        // pass to concurrent processing
                                        runDetectors(fullBitmap, face);
                                    }
                                } else {
                                    // no single face found, enable the shutter again
                                    TULIP.getReporter().checkUserStatus(27);

                                    enableShutterButton();
                                }

                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                TULIP.getReporter().checkUserStatus(26);
                            }
                        });
    }

    private void proceedIfReady() {
        // A hand, a raised hand or a hidden mouth is reported first. Sunglasses come before a hat,
        // and only a photo with none of these enables the shutter and shows the result.
        if(!handCovering && !faceBlocked && !mouthNotVisible) {
            if(sunglassesOn) {
                showPersistentGuide(400, getString(com.alsarel.tulip.R.string.selfie_wear_sunglasses));

            } else if(hatOn) {
                showPersistentGuide(400, getString(com.alsarel.tulip.R.string.selfie_wear_hat));

            } else {
                enableShutterButton();

                FragmentManager fm = getSupportFragmentManager();
                SelfieResultDialog dialog = SelfieResultDialog.newInstance();
                dialog.show(fm, null);
            }
        }
        else {
            showPersistentGuide(400, getString(com.alsarel.tulip.R.string.selfie_block_face));
        }
    }

    private void checkDarkness(Bitmap bitmap) {
        float brightness = BrightnessEstimator.averageBrightness(bitmap);
        // A brightness equal to the threshold counts as dark. Because of the negation, a NaN
        // brightness also counts as dark.
        darkPhoto = !(brightness > darknessThresholdLuminance);
    }
    // </editor-fold>

    // <editor-fold desc="Asynchronous check of camera frames">
    /*
    Perform ML tasks on camera frames to determine image quality and blink-liveness status.
    This method is executed every captureInterval frames.
    The frame is closed once all checks for it are done.
     */

    @SuppressLint("UnsafeOptInUsageError")
    private void analyzeFrame(ImageProxy image) {
        Image mediaImage = image.getImage();
        final InputImage inputImage = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());

        // OrientationEventListener reports degrees from upright portrait. Anything beyond 30
        // degrees either way (for example 45 or 300) counts as rotated. The value -1 for a flat
        // device fails the test and passes through to face detection.
        if(deviceOrientation > 30 && deviceOrientation < 330) {
            showGuide(400, getString(com.alsarel.tulip.R.string.selfie_stop_rotation));

            // A rotated device restarts the liveness sequence from the open-eyes step.
            blinkState = 0; // reset blink state
            image.close();
        } else {
            faceDetector.process(inputImage)
                    .addOnSuccessListener(
                            new OnSuccessListener<List<Face>>() {
                                @Override
                                public void onSuccess(List<Face> faces) {
                                    if (faces.size() == 1) {
                                        Face face = faces.get(0);

                                        // clear persistent guide
                                        if(persistentGuideShown) {
                                            // The warning counter only advances on frames with
                                            // exactly one face while a warning is shown. With the
                                            // default of 10, the warning clears on the tenth such
                                            // frame.
                                            blinkFrameCounter = (blinkFrameCounter + 1) % blinkCheckInterval;
                                            if(blinkFrameCounter == 0) {
                                                clearPersistentGuide();
                                            }
                                        }

                                        // check darkness condition
                                        darknessFrameCounter = (darknessFrameCounter + 1) % darknessCheckInterval;
                                        if (darknessFrameCounter == 0) {
                                            Bitmap eyeMouthBitmap = cropFaceRegion(toVideoBitmap(image), face, CropMode.EYE_TO_MOUTH);
                                            // When a landmark is missing the crop is null. The
                                            // frame is closed and dropped without the pose check,
                                            // and darkPhoto stays as it was.
                                            if (eyeMouthBitmap == null) {
                                                image.close();
                                                return;
                                            }

                                            checkDarkness(eyeMouthBitmap);
                                        }
                                        // While darkPhoto is set, the liveness machine does not
                                        // advance and the shutter stays dimmed by showGuide().
                                        if (darkPhoto) {
                                            // if it's too dark, guide user to lighten the place
                                            showGuide(200, getString(com.alsarel.tulip.R.string.selfie_dark_photo));
                                            image.close();
                                        }
                                        else {
                                            if(blinkState == 0) { // wait for open eyes
                                                // The open threshold of 0.9 and the closed threshold
                                                // of 0.6 leave a gap, so one half-open reading
                                                // cannot count as both open and closed. Null
                                                // probabilities never advance the state.
                                                if(face.getRightEyeOpenProbability() != null
                                                    && face.getLeftEyeOpenProbability() != null
                                                    && face.getRightEyeOpenProbability() > 0.9
                                                    && face.getLeftEyeOpenProbability() > 0.9) {
                                                    blinkState = 1; // eyes open, wait for closing
                                                    referenceFace = face;
                                                    dimShutterButton();

                                                    // tip about when to close eyes
                                                    guideView.animate()
                                                            .alpha(0)
                                                            .setDuration(100)
                                                            .withEndAction(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showGuide(400,
                                                                            getString(com.alsarel.tulip.R.string.selfie_blink_eyes));
                                                                }
                                                            })
                                                            .start();

                                                    TULIP.getReporter().checkUserStatus(13); // close eyes tip
                                                }

                                            } else if (Objects.equals(referenceFace.getTrackingId(), face.getTrackingId())) {// check only the same face object

                                                if (blinkState == 1) { // detect eyes closed
                                                    if (face.getRightEyeOpenProbability() != null
                                                            && face.getLeftEyeOpenProbability() != null
                                                            && face.getRightEyeOpenProbability() < 0.6
                                                            && face.getLeftEyeOpenProbability() < 0.6) {

                                                        // In fast mode the head-turn steps 2 and 3 are
                                                        // skipped, and the shutter unlocks right after the
                                                        // blink.
                                                        if(isFastAuth) {
                                                            blinkState = 4;
                                                            // persistentGuideShown keeps the shutter locked until
                                                            // the warning has expired after blinkCheckInterval
                                                            // analysed frames.
                                                            if(!shutterEnabled && !persistentGuideShown) {
                                                                shutterEnabled = true;
                                                                shutterButton.setEnabled(true);

                                                                guideView.animate()
                                                                        .setDuration(400)
                                                                        .alpha(0);

                                                                shutterButton.animate()
                                                                        .setDuration(400)
                                                                        .alpha(1);
                                                            }

                                                            // logging check event
                                                            TULIP.getReporter().checkUserStatus(17); // eyes check
                                                        } else {
                                                            blinkState = 2;

                                                            // fade out-in procedure animation
                                                            guideTextView.animate()
                                                                    .setDuration(200)
                                                                    .alpha(0)
                                                                    .withEndAction(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            guideTextView.setText(com.alsarel.tulip.R.string.selfie_turn_left);
                                                                            guideTextView.animate().setDuration(200).alpha(1);
                                                                        }
                                                                    })
                                                                    .start();

                                                            // logging check event
                                                            TULIP.getReporter().checkUserStatus(14); // turn left check
                                                        }
                                                    }
                                                } else if (blinkState == 2) { // detect first head turn
                                                    // The first turn may go to either side. With
                                                    // turnFaceAngle 20, a yaw of 25 or -25 advances to
                                                    // state 3 and sets headStillTurned, which blocks
                                                    // state 3 until the head comes back to the front.
                                                    if (face.getHeadEulerAngleY() > turnFaceAngle || face.getHeadEulerAngleY() < -turnFaceAngle) {// head turned beyond the angle
                                                        blinkState = 3;
                                                        headStillTurned = true;

                                                        guideTextView.animate()
                                                                .setDuration(200)
                                                                .alpha(0)
                                                                .withEndAction(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        guideTextView.setText(com.alsarel.tulip.R.string.selfie_turn_right);
                                                                        guideTextView.animate().setDuration(200).alpha(1);
                                                                    }
                                                                })
                                                                .start();

                                                        // logging check event
                                                        TULIP.getReporter().checkUserStatus(15); // turn right check
                                                    }
                                                } else if (blinkState == 3) { // detect second head turn after returning to front
                                                    // State 3 needs the head to return inside the angle
                                                    // first, which clears headStillTurned in the else
                                                    // branch. Only a later turn beyond the angle reaches
                                                    // state 4. Example: yaw 25, then 5 (flag cleared),
                                                    // then -25 advances.
                                                    if (face.getHeadEulerAngleY() < -turnFaceAngle || face.getHeadEulerAngleY() > turnFaceAngle) {// head turned beyond the angle
                                                        if(!headStillTurned) {
                                                            blinkState = 4;

                                                            guideTextView.animate()
                                                                    .setDuration(200)
                                                                    .alpha(0)
                                                                    .withEndAction(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            guideTextView.setText(com.alsarel.tulip.R.string.selfie_face_front);
                                                                            guideTextView.animate().setDuration(200).alpha(1);
                                                                        }
                                                                    })
                                                                    .start();

                                                            // logging check event
                                                            TULIP.getReporter().checkUserStatus(16); // look front check
                                                        }
                                                    } else headStillTurned = false;
                                                } else if (blinkState == 4) { // eyes open : check pose
                                                    // wait until head view is back to front-end position
                                                    if (checkFaceReady(mediaImage.getHeight(), mediaImage.getWidth(), face, false)) { // compensate rotation
                                                        if (!shutterEnabled && !persistentGuideShown) {
                                                            shutterEnabled = true;
                                                            shutterButton.setEnabled(true);

                                                            guideView.animate()
                                                                    .setDuration(1000)
                                                                    .alpha(0);

                                                            shutterButton.animate()
                                                                    .setDuration(1000)
                                                                    .alpha(1);

                                                        }
                                                    }
                                                }
                                            } else {
                                                blinkState = 0; // face was lost
                                            }

                                            // Pose runs on every analysed frame that is bright
                                            // enough. Its callbacks close the image, so the frame
                                            // stays open until pose detection finishes.
                                            Task<Pose> poseAnalysis = poseDetector.process(inputImage);

                                            poseAnalysis
                                                    .addOnSuccessListener(
                                                            new OnSuccessListener<Pose>() {
                                                                @Override
                                                                public void onSuccess(Pose pose) {
                                                                    if(pose != null) checkPoseBlocked(pose);
                                                                    image.close();
                                                                }
                                                            })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            image.close();
                                                        }
                                                    });
                                        }

                                    } else if (faces.size() > 1) {
                                        // reset state
                                        blinkState = 0;
                                        showGuide(400, getString(com.alsarel.tulip.R.string.selfie_one_face_only));

                                        image.close();
                                    } else {

                                        // reset state
                                        blinkState = 0;
                                        showGuide(400, getString(com.alsarel.tulip.R.string.selfie_no_face));

                                        image.close();
                                    }
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    image.close();
                                }
                            });
        }
    }
    // </editor-fold>

    // <editor-fold desc="Image Labeling">
    private void initImageLabeler() {
        ImageLabelerOptions labelerOptions = new ImageLabelerOptions.Builder()
                .setConfidenceThreshold(0.1f) // minimum label confidence
                .build();

        imageLabeler = ImageLabeling.getClient(labelerOptions);
    }
    // </editor-fold>

    // <editor-fold desc="Body Pose">
    private void initPoseDetector() {
        PoseDetectorOptions baseOptions = new PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                .build();
        poseDetector = PoseDetection.getClient(baseOptions);
    }
    // </editor-fold>

    // <editor-fold desc="Images Utils">
    private Bitmap toPhotoBitmap(final ImageProxy image) {
        return ImageConverter.toBitmapFromPlane(image, true);
    }

    private Bitmap toVideoBitmap(final ImageProxy image) {
        return ImageConverter.imageToBitmap(image, true);
    }
    // </editor-fold>

    // <editor-fold desc="Guide Functions">
    private void disableShutterButton() {
        shutterButton.setEnabled(false);
        shutterButton.setAlpha(0.1f);
    }

    private void enableShutterButton() {
        shutterButton.setEnabled(true);
        shutterButton.animate().setDuration(1000).alpha(1);
    }

    /*
    Show guide text view for target position attainment.
    */
    private void showGuide(long animDuration, String text) {
        guideTextView.setText(text);
        guideView.animate().alpha(1).setDuration(animDuration);

        // Every guide message dims the shutter, so any failed check locks capture until the
        // liveness machine enables it again.
        dimShutterButton();
    }

    /*
    Dim shutter button and display a warning text that is kept for a few analysed frames.
    */
    private void showPersistentGuide(long animDuration, String text) {
        // The flag is set before the text so the next analysed frames cannot re-enable the shutter
        // while the warning is visible.
        persistentGuideShown = true;
        guideTextView.setText(text);
        guideView.animate().alpha(1).setDuration(animDuration);

        dimShutterButton();
    }

    private void clearPersistentGuide() {
        persistentGuideShown = false;
    }
    // </editor-fold>

    // <editor-fold desc="Toolbar helps">
    private void showHelp() {
        TULIP.getReporter().checkUserStatus(22);

        // show info box
        FragmentManager fm = getSupportFragmentManager();
        SelfieHelpDialog dialog = SelfieHelpDialog.newInstance();
        dialog.show(fm, null);
    }
    // </editor-fold>
}
