/*
 * Exercises the helper utilities on a Robolectric activity against a local HTTP server: the
 * app-rating dialog's two paths, file download into a generated save file, multipart image upload,
 * save and temp file naming, and the package check. setUp starts the server on a free port before
 * each test, and tearDown stops it. The upload handler records every request body in mUploads, so
 * tests read them in arrival order. The dialog and async helpers idle the main looper so that
 * queued callbacks and dialogs exist before the assertions run.
 */
package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.aldatix.minnanofudeoh.utils.AppPackageUtil;
import com.aldatix.minnanofudeoh.utils.CommonUtil;
import com.aldatix.minnanofudeoh.utils.Const;
import com.aldatix.minnanofudeoh.utils.EvalDialogUtil;
import com.aldatix.minnanofudeoh.utils.FileDownload;
import com.aldatix.minnanofudeoh.utils.ImageUploader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The download serves these bytes and the upload sends them as the image, so both directions
     * can be compared byte for byte.
     */
    private static final byte[] FILE_BYTES = "%PDF-1.4 test file".getBytes(StandardCharsets.US_ASCII);

    private Activity mActivity;
    private HttpServer mServer;
    private String mBaseUrl;
    private final List<byte[]> mUploads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and mBaseUrl is built from the port actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/file.pdf", exchange -> {
            exchange.sendResponseHeaders(200, FILE_BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FILE_BYTES);
            }
        });
        // HttpServer matches contexts by path prefix, so a request to /upload/refused also reaches
        // this handler.
        mServer.createContext("/upload", exchange -> {
            mUploads.add(exchange.getRequestBody().readAllBytes());
            // Only the exact path answers 200; any longer path gets 500 with the same body, which
            // the upload test expects to come back as an empty string.
            boolean ok = exchange.getRequestURI().getPath().equals("/upload");
            byte[] body = "uploaded".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Clicks the button, runs what the click posted, and returns the newest dialog, which is the
     * one the click opened if it opened one.
     */
    private static AlertDialog clickIn(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ratingDialogOpensTheStoreOrTheFeedbackPage() {
        EvalDialogUtil.showAppRatingDialog(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer opens the store page for the app's own package.
        clickIn(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.aldatix.minnanofudeoh", store.getDataString());

        EvalDialogUtil.showAppRatingDialog(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        // The negative answer leads to a second dialog asking for feedback, whose positive button
        // opens the feedback URL with the app version appended.
        AlertDialog feedback = clickIn(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mActivity.getString(R.string.msg_app_feedback), shadowOf(feedback).getMessage().toString());
        clickIn(feedback, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Const.APP_FEEDBACK_URL + "&ver=3.2.0", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    /**
     * Runs one download and waits for its callback. It checks that the callback got the same
     * target file and that the progress dialog shown meanwhile is closed, then returns the first
     * result code.
     */
    private int download(String url, File file) {
        List<Integer> results = new ArrayList<>();
        new FileDownload((result, outputFile) -> {
            assertEquals(file, outputFile);
            results.add(result);
        }, mActivity, url, file).execute();
        // The download finishes on another thread, so the looper is idled repeatedly until the
        // callback has fired.
        Loopers.idleUntil(() -> !results.isEmpty());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        return results.get(0);
    }

    @Test
    public void fileDownloadWritesTheFileOrReportsTheFailure() throws Exception {
        // generateSaveFile only names the file; the download is what creates it.
        File file = CommonUtil.generateSaveFile(mActivity, "pdf");

        assertEquals(Const.RESULT_TYPE_SUCCESS, download(mBaseUrl + "/file.pdf", file));
        assertArrayEquals(FILE_BYTES, Files.readAllBytes(file.toPath()));
        // Nothing is expected to listen on loopback port 1, so the connection fails and the
        // download error code is reported.
        assertEquals(Const.RESULT_TYPE_ERR_DOWNLOAD, download("http://127.0.0.1:1/file.pdf", file));
    }

    /**
     * Uploads the file with fixed e and d form values and returns the first string handed to the
     * callback.
     */
    private String upload(String url, String path) {
        List<String> results = new ArrayList<>();
        new ImageUploader(results::add, url, "editor-key", "side-id").execute(path);
        Loopers.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void imageUploaderPostsTheFormAndReturnsTheBody() throws Exception {
        // The file name has an upper-case extension, yet the form's filename is expected to be
        // digits with a lower-case .png.
        File image = new File(mActivity.getCacheDir(), "photo.PNG");
        Files.write(image.toPath(), FILE_BYTES);

        // The response body comes back with a newline added after it.
        assertEquals("uploaded\n", upload(mBaseUrl + "/upload", image.getPath()));
        String body = new String(mUploads.get(0), StandardCharsets.ISO_8859_1);
        // Each text field is a form-data part: its name header, a blank line, the value, then
        // CRLF.
        assertTrue(body, body.contains("name=\"e\"\r\n\r\neditor-key\r\n"));
        assertTrue(body, body.contains("name=\"d\"\r\n\r\nside-id\r\n"));
        // The file part must carry the raw bytes and then the closing boundary; (?s) lets .* run
        // across line breaks.
        assertTrue(body, body.matches("(?s).*name=\"f\"; filename=\"\\d+\\.png\".*\r\n\r\n%PDF-1\\.4 test file\r\n--.*--\r\n"));

        // A 500 answer yields an empty string instead of the body.
        assertEquals("", upload(mBaseUrl + "/upload/refused", image.getPath()));
    }

    @Test
    public void saveAndTempFilePaths() {
        // A random UUID in lower-case hex, expected between the Fudeoh_ prefix and the extension.
        String uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        File pdf = CommonUtil.generateSaveFile(mActivity, "pdf");
        // PDFs go to a Fudeoh folder under the public Downloads directory and images to one under
        // Pictures. The folder is created, but the file is not.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Fudeoh/"), pdf.getParentFile());
        assertTrue(pdf.getName(), pdf.getName().matches("Fudeoh_" + uuid + "\\.pdf"));
        assertTrue(pdf.getParentFile().isDirectory());
        assertFalse(pdf.exists());
        File jpg = CommonUtil.generateSaveFile(mActivity, "jpg");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Fudeoh/"), jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg"));
        // An extension with no case of its own, such as gif, gets a .png name.
        assertTrue(CommonUtil.generateSaveFile(mActivity, "gif").getName().endsWith(".png"));

        File temp = CommonUtil.generateTempFile(mActivity, "pdf");
        // Temp files go into a share folder in the app's external cache directory.
        assertEquals(new File(mActivity.getExternalCacheDir(), "share"), temp.getParentFile());
        assertTrue(temp.getName(), temp.getName().matches("Fudeoh_" + uuid + "\\.pdf"));

        // With external storage removed, both generators return null instead of a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(CommonUtil.generateSaveFile(mActivity, "pdf"));
        assertNull(CommonUtil.generateTempFile(mActivity, "pdf"));
    }

    @Test
    public void packageCheck() {
        // The app's own package is installed under test, while the made-up name is not.
        assertTrue(AppPackageUtil.isPackageExists(mActivity, mActivity.getPackageName()));
        assertFalse(AppPackageUtil.isPackageExists(mActivity, "com.example.not.installed"));
    }
}
