/*
 * Robolectric tests for the video flow that a web page starts through the JsBridge exposed as
 * "tsubame". callVideoRecorder starts RecorderActivity for a result, and the result is handed back
 * to WebActivity by hand. WebActivity answers the page by loading javascript: URLs, which the
 * tests read from ShadowWebView. Camera, camcorder profile, surface, media recorder and metadata
 * retriever are all shadows set up in the helpers, which must run in order: openMovieEdit, then
 * recordATake, then OK or NG. Upload tests poll real time for the server's answer. Playback tests
 * start VideoActivity with a URL extra.
 */
package jp.co.taldefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jp.co.taldefen.Host;
import jp.co.taldefen.R;
import jp.co.taldefen.webview.JsBridge;

/** Recording, uploading and playing a video, started from the web page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * A fresh Host per test method. web, webView and bridge stay null until openMovieEdit assigns
     * them.
     */
    private final Host host = new Host();
    private WebActivity web;
    private ShadowWebView webView;
    private JsBridge bridge;

    /** The shop's admin opens the movie edit page; the phone has a camera and a microphone. */
    private void openMovieEdit() {
        host.register("3");
        // Camera feature, both permissions, one camera and a 480p profile for camera 0 are all
        // registered before the recorder starts, because it reads them on launch.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(20, 2, 2, 3000000, 30, 720, 480, 3, 96000, 44100, 1, CamcorderProfile.QUALITY_480P));
        // The admin movie edit page is opened directly with PAGE_TYPE 10.
        web = (WebActivity) host.launch(new Intent(host.app, WebActivity.class)
                .putExtra("jp.co.taldefen.WEB_ACCESS_URL", host.app.getString(R.string.web_url_base) + "admin_movie_edit_simple.php")
                .putExtra("PAGE_TYPE", 10));
        webView = shadowOf((WebView) web.findViewById(R.id.webView));
        bridge = (JsBridge) webView.getJavascriptInterface("tsubame");
        // The page reports its name through the bridge as the real page would. Idling runs the UI
        // work this posts.
        bridge.sendPageName("admin_movie_edit_simple.php");
        host.idle();
    }

    /** callVideoRecorder opens the recorder for a result; the preview starts and a take is recorded. */
    private RecorderActivity recordATake() throws Exception {
        // The recorder must be started for a result with request code 300, because that code
        // routes the result back to the video handling.
        bridge.callVideoRecorder();
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(300, request.requestCode);
        Intent intent = request.intent;
        // The limits passed to the recorder are 20 for duration and 52428800 bytes, which is 50 ×
        // 1024 × 1024, for size.
        assertEquals(20, intent.getIntExtra("duration_limit", 0));
        assertEquals(52428800L, intent.getLongExtra("size_limit", 0));
        assertTrue(intent.getStringExtra("filePath").endsWith(".mp4"));
        // Robolectric does not launch started activities, so the recorder is built from the same
        // intent here.
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        RecorderActivity recorder = controller.get();
        SurfaceView surface = recorder.findViewById(R.id.surfaceView1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each surface callback is told the surface exists, then its size is set to 480 by 640, so
        // the preview can start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 480, 640);

        recorder.findViewById(R.id.imageViewRec).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.imageViewStop).getVisibility());
        // Three simulated seconds pass between start and stop, so the take has a length.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        recorder.findViewById(R.id.imageViewStop).performClick();
        // Stopping switches to the review state: the take plays in the video view, and the OK
        // button appears.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.videoView1).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttonOK).getVisibility());
        // what the camera recorded
        String path = intent.getStringExtra("filePath");
        Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // A 4×4 frame at time 0 is registered for this path, so the thumbnail extraction after OK
        // finds a bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return recorder;
    }

    /** A take accepted with OK and handed back to the web screen; returns its path. */
    private String acceptedTake() throws Exception {
        openMovieEdit();
        RecorderActivity recorder = recordATake();
        recorder.findViewById(R.id.buttonOK).performClick();
        // The recorder's own intent stands in as the request, so WebActivity sees request code 300
        // and the recorder's result intent.
        shadowOf(web).receiveResult(recorder.getIntent(), Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        return recorder.getIntent().getStringExtra("filePath");
    }

    /** Runs the main looper until the page is answered with the function, the upload's answer. */
    private String awaitAnswer(String function) throws InterruptedException {
        // Up to 600 rounds of 50 ms gives about 30 seconds of real time. The sleep lets the
        // upload's background work progress, and idling runs the answer it posts.
        for (int i = 0; i < 600 && !webView.getLastLoadedUrl().startsWith("javascript:" + function); i++) {
            Thread.sleep(50);
            host.idle();
        }
        // On timeout the last loaded URL is still returned, so the failing assertion shows what
        // the page last got.
        return webView.getLastLoadedUrl();
    }

    @Test
    public void aTakeAcceptedWithOkWritesItsThumbnailAndAnswersThePage() throws Exception {
        openMovieEdit();
        RecorderActivity recorder = recordATake();
        String path = recorder.getIntent().getStringExtra("filePath");

        recorder.findViewById(R.id.buttonOK).performClick();

        // OK finishes the recorder with RESULT_OK and writes a JPEG thumbnail beside the video,
        // with the same name and a .jpg extension.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertTrue(new File(path.replace(".mp4", ".jpg")).isFile());
        shadowOf(web).receiveResult(recorder.getIntent(), Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        host.idle();
        // The page gets status '1', the thumbnail as a base64 JPEG data URI, and the file path.
        assertTrue(webView.getLastLoadedUrl().startsWith("javascript:callRecordVideo('1', \"data:image/jpeg;base64,"));
        assertTrue(webView.getLastLoadedUrl().endsWith(", \"" + path + "\");"));

        // Asking again repeats the same answer, so the page can reload and still find the take.
        bridge.getRecordVideo();
        host.idle();
        assertTrue(webView.getLastLoadedUrl().startsWith("javascript:callRecordVideo('1', \"data:image/jpeg;base64,"));
    }

    @Test
    public void aTakeRejectedWithNgIsDeletedAndThePageToldSo() throws Exception {
        openMovieEdit();
        RecorderActivity recorder = recordATake();
        String path = recorder.getIntent().getStringExtra("filePath");

        // NG deletes the take and cancels the result.
        recorder.findViewById(R.id.buttonNG).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertFalse(new File(path).exists());
        shadowOf(web).receiveResult(recorder.getIntent(), Activity.RESULT_CANCELED, shadowOf(recorder).getResultIntent());
        host.idle();
        // A cancelled take answers '-1' with empty fields.
        assertEquals("javascript:callRecordVideo('-1', '', '');", webView.getLastLoadedUrl());
        bridge.getRecordVideo();
        host.idle();
        // Afterwards no take is stored, so the query answers '0'. Note the spacing differs from
        // the cancel answer.
        assertEquals("javascript:callRecordVideo('0','','');", webView.getLastLoadedUrl());
    }

    @Test
    public void theTakeIsUploadedWithItsThumbnailAndTheStoredNameAnswered() throws Exception {
        String path = acceptedTake();
        String cstNo = host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("cstNo", null);

        // The argument's value is not checked by this test. Idling shows the progress view with
        // the upload text.
        bridge.callUploadVideo("x");
        host.idle();
        assertEquals(host.app.getString(R.string.progress_upload),
                ((android.widget.TextView) web.findViewById(R.id.progress_text)).getText().toString());
        String answer = awaitAnswer("callRegistedVideo");

        // The server stores the upload under movie_, the customer number, an underscore and
        // digits, with .mp4 at the end.
        assertTrue(answer, answer.matches("javascript:callRegistedVideo\\('1','movie_" + cstNo + "_\\d+\\.mp4'\\);"));
        // After a successful upload both the video and its thumbnail are deleted, and the progress
        // view is hidden.
        assertFalse(new File(path).exists());
        assertFalse(new File(path.replace(".mp4", ".jpg")).exists());
        assertEquals(View.GONE, web.findViewById(R.id.custom_progress).getVisibility());
    }

    @Test
    public void anEmptyTakeIsRefusedAndTheErrorAnswered() throws Exception {
        String path = acceptedTake();
        // The take is emptied after it was accepted, so only the server-side check can refuse it.
        Files.write(new File(path).toPath(), new byte[0]);

        bridge.callUploadVideo("x");

        // The server's refusal reaches the page as status '0' with the reason, and the local file
        // is kept.
        assertEquals("javascript:callRegistedVideo('0','upfile missing');", awaitAnswer("callRegistedVideo"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void recorderStatusTellsCameraAndPermissions() throws Exception {
        openMovieEdit();
        bridge.getRecorderStatus();
        host.idle();
        // '1' means a camera is present and both permissions are granted.
        assertEquals("javascript:callRecorderStatus('1');", webView.getLastLoadedUrl());

        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.getRecorderStatus();
        host.idle();
        // Denying only the microphone gives '2'.
        assertEquals("javascript:callRecorderStatus('2');", webView.getLastLoadedUrl());

        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        bridge.getRecorderStatus();
        host.idle();
        // Audio is still denied here, so a missing camera takes precedence over a missing
        // permission and gives '0'.
        assertEquals("javascript:callRecorderStatus('0');", webView.getLastLoadedUrl());
    }

    @Test
    public void aVideoPlaysFromItsUrl() throws Exception {
        openMovieEdit();
        String url = "http://127.0.0.1:18080/files/movie/m001.mp4";

        bridge.callVideoPlayer(url);
        // callVideoPlayer starts VideoActivity with the URL in the POSITIVE_URL extra.
        Intent intent = host.awaitStarted().get(0);
        assertEquals(url, intent.getStringExtra("jp.co.taldefen.POSITIVE_URL"));
        VideoActivity video = (VideoActivity) host.launch(intent);

        VideoView view = video.findViewById(R.id.videoView);
        // The activity hands the same URL to the VideoView and sets a prepared listener on it.
        assertEquals(url, shadowOf(view).getVideoURIString());
        assertNotNull(shadowOf(view).getOnPreparedListener());
    }

    @Test
    public void withoutNetworkAVideoShowsTheErrorAndOkCloses() throws Exception {
        openMovieEdit();
        // A null active network makes VideoActivity treat the device as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        VideoActivity video = (VideoActivity) host.launch(new Intent(host.app, VideoActivity.class)
                .putExtra("jp.co.taldefen.POSITIVE_URL", "http://127.0.0.1:18080/files/movie/m001.mp4"));

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Offline, VideoActivity shows E03 instead of playing, and its positive button closes the
        // screen.
        assertEquals(host.app.getString(R.string.dialog_e03_message) + "(E03)", shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void aTakeInterruptedByLeavingEndsWithTheVideoErrorWhenTheRecorderComesBack() throws Exception {
        openMovieEdit();
        bridge.callVideoRecorder();
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surfaceView1);
        // Only the size change is emitted here, unlike recordATake, before recording starts.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        controller.get().findViewById(R.id.imageViewRec).performClick();
        // Reads the private field mediaRecorder, so renaming it breaks this test.
        android.media.MediaRecorder mediaRecorder = ReflectionHelpers.getField(controller.get(), "mediaRecorder");

        android.os.Bundle saved = new android.os.Bundle();
        controller.pause();
        // Pausing mid-take must release the media recorder right away.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        controller.stop().saveInstanceState(saved).destroy();
        // The recorder is rebuilt from the saved state, as after the system kills and restores it.
        // The restored state marks the take as interrupted.
        RecorderActivity recreated = Robolectric.buildActivity(RecorderActivity.class, intent).setup(saved).get();
        host.idle();

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The restored recorder shows E60, without a code suffix. Its OK button ends with
        // RESULT_CANCELED and finishes.
        assertEquals(host.app.getString(R.string.dialog_e60_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recreated).getResultCode());
        assertTrue(recreated.isFinishing());
    }
}
