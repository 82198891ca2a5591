/*
 * Records one video take from camera 0 into the file path supplied by the calling Intent, then
 * lets the user replay it and accept or reject it. onCreate opens the camera, looks up the views
 * and wires the listeners. The surface callback chooses a CamcorderProfile, fits the preview to
 * the screen and starts the preview. A record tap runs startRecording; a stop tap, surface loss or
 * onPause runs stopRecording, which releases the recorder and camera and swaps the preview for a
 * VideoView. OK saves a JPEG thumbnail and returns RESULT_OK, NG deletes the file and returns
 * RESULT_CANCELED, and the flags recording, busy, stopped and pausedRecord decide which taps and
 * lifecycle calls take effect.
 */
package jp.co.taldefen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util2.FileLogger;
import jp.co.taldefen.R;
import jp.co.taldefen.base.BaseScreenActivity;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.util.NetworkUtil;

public class RecorderActivity extends BaseScreenActivity implements ErrorDialogListener {
    /**
     * True only after MediaRecorder.start() succeeded, and cleared as soon as stopRecording
     * begins.
     */
    private boolean recording;
    private RecordTimer timer;
    private SurfaceView surfaceView;
    private VideoView videoView;
    private TextView timeText;
    private MediaRecorder mediaRecorder;
    private Camera camera;
    private String filePath;
    /**
     * In seconds; startRecording multiplies it by 1000 for setMaxDuration, so the default of 20
     * becomes 20000 ms.
     */
    private int durationLimit;
    /**
     * In bytes; the onCreate default is 50 * 1024 * 1024 = 52,428,800.
     */
    private long sizeLimit;
    private SurfaceHolder.Callback surfaceCallback;
    private ImageView recordImage, stopImage, playImage;
    private Button buttonOk, buttonNg;
    private SurfaceHolder surfaceHolder;
    /**
     * Chosen once, in the first surfaceChanged call; later calls see it non-null and skip the
     * profile choice and preview sizing.
     */
    private CamcorderProfile camcorderProfile;
    /**
     * While true, record and stop taps, stopRecording and surfaceDestroyed do nothing.
     */
    private boolean busy = false;
    /**
     * Set by the first stopRecording and never cleared here, so each activity instance records at
     * most one take.
     */
    private boolean stopped;
    /**
     * Set by onPause when a take is cut off, saved in the instance state, and turned into a VIDEO
     * error by onResume or onCreate.
     */
    private boolean pausedRecord = false;

    /**
     * The callback refers to fields that onCreate assigns, so nothing in it runs before the
     * surface is added in onCreate.
     */
    public RecorderActivity() {
        surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // onPause releases the camera, so a surface recreated after a resume reopens
                    // it here.
                    if (camera == null) {
                        camera = openCamera();
                        if (camera == null)
                            return;
                    }
                    camera.setPreviewDisplay(holder);

                } catch (Exception e) {
                    FileLogger.logError(null, e);
                    errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                Camera.Parameters param;
                // Kept for startRecording, which hands this holder's Surface to
                // MediaRecorder.setPreviewDisplay.
                surfaceHolder = holder;

                if (camera == null) {
                    camera = openCamera();
                    if (camera == null)
                        return;
                }
                // The preview is stopped before parameters and orientation change, and restarted
                // at the end of this method.
                camera.stopPreview();

                timeText = (TextView) findViewById(R.id.textViewTime);

                // Limits the time label to 70% of the surface width, for example 756 px on a 1080
                // px surface.
                timeText.setWidth((int) (width * 0.7));

                getWindowManager().getDefaultDisplay().getRotation();

                if (camcorderProfile == null) {

                    boolean fitVgaSize = false;

                    Camera.Parameters cparams = camera.getParameters();

                    // Looks for an exact 640x480 preview size; only an exact match enables the VGA
                    // override below.
                    for (Camera.Size size : cparams.getSupportedPreviewSizes()) {
                        if (size.width == 640 && size.height == 480) {
                            fitVgaSize = true;
                            break;
                        }
                    }

                    // Preference order is 480p, 720p, 1080p, QVGA, and QUALITY_HIGH as the
                    // fallback.
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                    } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
                    } else {
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                    }

                    // Recording at the same 640x480 that is set as the preview size at the end of
                    // this block keeps preview and output consistent.
                    if (fitVgaSize) {
                        camcorderProfile.videoFrameHeight = 480;
                        camcorderProfile.videoFrameWidth = 640;
                    }

                    // These settings override whatever the chosen profile carried; the MP4
                    // container matches the ".mp4" to ".jpg" rename in saveThumbnail.
                    camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
                    camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
                    camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                    int surfaceViewWidth = width;
                    int surfaceViewHeight = height;
                    int capturePixelWidth = camcorderProfile.videoFrameWidth;
                    int capturePixelHeight = camcorderProfile.videoFrameHeight;

                    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

                    // Camera frames are landscape, so in a portrait surface the capture dimensions
                    // are swapped before the aspect ratio is compared.
                    boolean vertical = surfaceViewHeight > surfaceViewWidth;

                    if (vertical) {
                        capturePixelWidth = camcorderProfile.videoFrameHeight;
                        capturePixelHeight = camcorderProfile.videoFrameWidth;
                    }
                    // Portrait 1080x1920 with 640x480 capture (swapped to 480x640) gives
                    // 1080*640/480 = 1440; since 1920 > 1440 the view becomes 1080x1440. Landscape
                    // 1920x1080 gives 1920*480/640 = 1440, which is not below 1080, so the view
                    // becomes 640*1080/480 = 1440 wide by 1080 high.
                    int heightForWidth = surfaceViewWidth * capturePixelHeight / capturePixelWidth;
                    if (surfaceViewHeight > heightForWidth) {
                        lp.width = surfaceViewWidth;
                        lp.height = heightForWidth;
                    } else {
                        lp.width = capturePixelWidth * surfaceViewHeight / capturePixelHeight;
                        lp.height = surfaceViewHeight;
                    }
                    surfaceView.setLayoutParams(lp);
                    if (fitVgaSize) {
                        param = camera.getParameters();
                        param.setPreviewSize(camcorderProfile.videoFrameWidth,
                                camcorderProfile.videoFrameHeight);
                        camera.setParameters(param);
                    }
                }
                // Display rotation 0 matches the orientation hint of 0 that startRecording gives
                // the recorder.
                camera.setDisplayOrientation(0);
                camera.startPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A surface lost during the busy first seconds does not stop the take here;
                // onPause handles that case.
                if (recording && !busy)
                    stopRecording();
            }
        };
    }

    /**
     * Static, with the activity passed in; the record tap calls it.
     */
    static void startRecording(RecorderActivity activity) {
        if (activity.busy) {
            return;
        }
        // Set before anything can fail and cleared by RecordTimer (or by onPause, which ends the
        // take), so a second tap during setup or the first seconds of recording is ignored.
        activity.busy = true;
        try {
            activity.mediaRecorder = new MediaRecorder();
            // The camera must be unlocked before MediaRecorder.setCamera can use it; the error
            // paths lock it again.
            activity.camera.unlock();
            activity.mediaRecorder.setCamera(activity.camera);
            // Video and audio sources must be set before setProfile, which sets the output format
            // and encoders.
            activity.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            activity.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (activity.camcorderProfile == null) {
                FileLogger.logError("profile == null", null);
            }
            activity.mediaRecorder.setProfile(activity.camcorderProfile);

            // The duration and size limits are reported to the OnInfoListener set below as info
            // events; this method does not stop the recorder itself.
            activity.mediaRecorder.setMaxDuration(activity.durationLimit * 1000);
            activity.mediaRecorder.setMaxFileSize(activity.sizeLimit);
            activity.mediaRecorder.setOutputFile(activity.filePath);
            // Set after setProfile so that they override the profile's frame size and bitrate; the
            // bitrate is fixed at 3,000,000 bps.
            activity.mediaRecorder.setVideoSize(activity.camcorderProfile.videoFrameWidth,
                    activity.camcorderProfile.videoFrameHeight);
            activity.mediaRecorder.setVideoEncodingBitRate(3 * 1000 * 1000);
            activity.mediaRecorder.setOrientationHint(0);
            activity.mediaRecorder.setOnInfoListener(new RecorderInfoListener(activity));
            activity.mediaRecorder.setPreviewDisplay(activity.surfaceHolder.getSurface());
            activity.mediaRecorder.prepare();
            activity.mediaRecorder.start();
        } catch (IOException e) {
            activity.recording = false;
            FileLogger.logError(null, e);
            activity.errorHandler.showError(ErrorType.VIDEO, activity.getSupportFragmentManager());
            activity.mediaRecorder.release();
            activity.camera.lock();
            return;
        } catch (IllegalStateException e) {
            FileLogger.logError(null, e);
            activity.recording = false;
            Toast.makeText(activity.getApplicationContext(), "撮影エラーが起きました。スマートフォンの再起動をしてください", Toast.LENGTH_SHORT).show();
            activity.finish();
            activity.mediaRecorder.release();
            activity.camera.lock();
            return;
        }
        activity.recording = true;
        activity.recordImage.setVisibility(View.GONE);
        activity.stopImage.setVisibility(View.VISIBLE);
        activity.timeText.setText(activity.getString(R.string.record_default_time));
        activity.timeText.setVisibility(View.VISIBLE);

        // A 21-second countdown that ticks every 100 ms and only drives the label and the busy
        // flag; the recording length is capped by durationLimit.
        activity.timer = activity.new RecordTimer(21000, 100);
        activity.timer.start();
    }

    /**
     * On failure it shows the VIDEO error and returns null, and every caller returns early when it
     * gets null.
     */
    private Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open(0);
        } catch (Exception e) {
            FileLogger.logError(null, e);
            errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
        }
        return camera;
    }

    final void stopRecording() {
        // Ignored during the busy window; onPause clears busy first so that it can force the stop.
        if (!recording || busy) {
            return;
        }
        // Cancelled so that later ticks cannot overwrite the hidden label or reset busy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        recording = false;

        stopped = true;

        // The playback switch happens only when a recorder existed. MediaRecorder.stop() throws if
        // too little data was captured; that case shows the VIDEO error and releases the recorder.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
                errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
                FileLogger.logError(null, e);
                mediaRecorder.release();
            }
            mediaRecorder = null;
            timeText.setVisibility(View.GONE);
            stopImage.setVisibility(View.GONE);
            playImage.setVisibility(View.VISIBLE);
            buttonOk.setVisibility(View.VISIBLE);
            buttonNg.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(filePath);
        }
        // The camera is not needed again, because playback replaces the preview and stopped blocks
        // another take.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * An inner class, because it writes timeText and the outer fields busy and timer.
     */
    public class RecordTimer extends CountDownTimer {

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timeText.setText("00:00");
            timer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The first tick arrives near 20999 ms, which becomes 20 s and shows "00:20"; min is
            // always 0 for this 21 s timer.
            millisUntilFinished /= 1000; // s
            long min = millisUntilFinished / 60;
            long sec = millisUntilFinished % 60;
            timeText.setText(String.format("%1$02d:%2$02d", min, sec));
            // Shows "00:00" one second early, when fewer than 1000 ms remain.
            if (sec == 0)
                onFinish();
            // Opens stop taps once 19 s remain, which is one to two seconds into the take.
            if (sec == 19)
                busy = false;
        }
    }

    /**
     * sec is converted to microseconds for getFrameAtTime, so 0 requests the frame at the start.
     */
    public void saveThumbnail(long sec) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            Bitmap bmp = retriever.getFrameAtTime(sec * 1000 * 1000);
            retriever.release();
            // The JPEG goes next to the video with the same name, saved at quality 80.
            String imagePath = filePath.replace(".mp4", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
        } catch (Exception e) {
            FileLogger.logError(null, e);
            errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
        }
    }

    /**
     * A dismissed dialog leaves the screen as it is.
     */
    @Override
    public void onErrorDismissed(ErrorType errorType) {
    }

    @Override
    public void onErrorAnswered(ErrorType errorType) {
        // Only the VIDEO answer leads anywhere; any other error type just closes the dialog.
        if (errorType == ErrorType.VIDEO) {
            setResult(RESULT_CANCELED, getIntent());
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
            // Recording is already false on most paths that reach here, so this call mostly has no
            // effect and the camera is released by onPause.
            stopRecording();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorHandler.setListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_recorder);

        final Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        // The defaults, 20 s and 50 MiB, apply when the caller omits the extras.
        durationLimit = intent.getIntExtra("duration_limit", 20);
        sizeLimit = intent.getLongExtra("size_limit", 50 * 1024 * 1024);

        // Only reads "isPauseRecord"; if true, it returns before the camera and views are set up,
        // leaving the VIDEO error dialog as the only way out (it deletes filePath).
        if (savedInstanceState != null) {
            pausedRecord = savedInstanceState.getBoolean("isPauseRecord", false);
            if (pausedRecord) {
                errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
                return;
            }
        }


        recording = false;
        stopped = false;
        // If the camera cannot open, the views and listeners are never set up, and the error
        // dialog from openCamera is the only way out.
        if ((camera = openCamera()) == null)
            return;
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        (surfaceView.getHolder()).addCallback(surfaceCallback);
        surfaceView.setVisibility(View.VISIBLE);
        videoView = (VideoView) findViewById(R.id.videoView1);
        timeText = (TextView) findViewById(R.id.textViewTime);
        buttonOk = (Button) findViewById(R.id.buttonOK);
        buttonNg = (Button) findViewById(R.id.buttonNG);

        recordImage = (ImageView) findViewById(R.id.imageViewRec);
        stopImage = (ImageView) findViewById(R.id.imageViewStop);
        playImage = (ImageView) findViewById(R.id.imageViewPlay);

        recordImage.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);

        recordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record tap is ignored after a take ends, during the busy window, and while
                // recording.
                if (stopped)
                    return;
                if (busy)
                    return;

                if (recording)
                    return;
                startRecording(RecorderActivity.this);
            }
        });

        stopImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stop tap acts only when recording has passed the busy window.
                if (stopped)
                    return;
                if (busy)
                    return;
                if (recording) {
                    stopRecording();
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playImage.setVisibility(View.VISIBLE);
                videoView.seekTo(0);
                buttonOk.setVisibility(View.VISIBLE);
                buttonNg.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Starting and then pausing at once leaves the view parked at position 0 until
                // playImage is tapped.
                videoView.start();
                videoView.pause();
                videoView.seekTo(0);
            }
        });

        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.start();
                playImage.setVisibility(View.GONE);
                buttonOk.setVisibility(View.GONE);
                buttonNg.setVisibility(View.GONE);
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each finger lift toggles between paused and playing, and the buttons are shown
                // only while paused.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (videoView.canPause() && videoView.isPlaying()) {
                        videoView.pause();
                        playImage.setVisibility(View.VISIBLE);
                        buttonOk.setVisibility(View.VISIBLE);
                        buttonNg.setVisibility(View.VISIBLE);
                    } else {
                        videoView.start();
                        playImage.setVisibility(View.GONE);
                        buttonOk.setVisibility(View.GONE);
                        buttonNg.setVisibility(View.GONE);
                    }
                }
                // Returning true consumes every touch event on the video view.
                return true;
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both OK and NG require a network connection; without one they show NW_CONNECT
                // and stay on screen.
                if (NetworkUtil.isConnected(getApplicationContext())) {
                    saveThumbnail(0);
                    // The original Intent, which still carries filePath, is returned to the
                    // caller.
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    errorHandler.showError(ErrorType.NW_CONNECT, getSupportFragmentManager());
                }

            }
        });

        buttonNg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.isConnected(getApplicationContext())) {
                    setResult(RESULT_CANCELED, intent);
                    deleteRecordedFile();
                    finish();
                } else {
                    errorHandler.showError(ErrorType.NW_CONNECT, getSupportFragmentManager());
                }
            }
        });
    }

    /**
     * Leaving the screen mid-take ends it, even in its first seconds, and sets pausedRecord, so
     * onResume() shows the VIDEO error. The camera is always released here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recording) {
            busy = false;
            stopRecording();
            pausedRecord = true;
        }
        // Runs even when nothing was recording, so the camera is never held while paused; the
        // surface callback reopens it on return.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after the dialog is shown, so each cut-off take raises the error
        // only once.
        if (pausedRecord) {
            errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
        }
        pausedRecord = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onSaveInstanceState runs after onPause has set the flag, so a recreated activity sees it
        // in onCreate.
        outState.putBoolean("isPauseRecord", pausedRecord);
    }

    // 録画ファイルを削除する
    public void deleteRecordedFile() {
        // A missing file is a no-op, and the result of delete() is ignored.
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
    }
}
