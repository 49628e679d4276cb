/*
 * Checks the HTTP download screen against the stub storage. link asks the download endpoint for a
 * url and sign and joins them into one address signed in its query. open builds
 * HttpDownloadActivity around an HttpDownloadFile with a key, name, pdf extension, size and url.
 * Each test clicks the screen's file button, then watches DownloadManager by that key and the
 * button's text. The three cases are a full download, a forged signature that ends failed with
 * retry offered, and a paused download that is cancelled.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.HttpDownloadActivity;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.stubs.Hosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** A link a page offers for download: the download screen's button saves it to a local file. */
@RunWith(HiTestRunner.class)
public class HttpDownloadTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    /** A link to a stored object, signed in its query as a browser gets it. */
    static String link(String fid) throws Exception {
        JSONObject sign = JSONObject.parseObject(new String(FileSendTest.http("POST", "/fshare/user/get/download", null,
                new JSONObject().fluentPut("fid", fid).toJSONString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // The sign goes into the authorization query parameter instead of a header, appended as it
        // is.
        return System.getProperty("hi.server.base") + "/bos" + sign.getString("url") + "?authorization=" + sign.getString("sign");
    }

    static HttpDownloadActivity open(String key, String name, long size, String url) {
        HttpDownloadFile file = new HttpDownloadFile();
        // DownloadManager looks the download up by this primary key in the tests.
        file.setPrimaryKey(key);
        file.setName(name);
        // Every file gets the pdf extension, whatever its name.
        file.setExtension("pdf");
        file.setFile_size(size);
        file.setDownload_url(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpDownloadActivity.class).putExtra("http_file", file);
        return Robolectric.buildActivity(HttpDownloadActivity.class, intent).setup().get();
    }

    @Test
    public void linkDownloadsToLocalFile() throws Exception {
        FileDownloadTest.device();
        AppSession.login("file_frank", "pw", "Frank");
        // 300,000 bytes of random data seeded with 3, the same on every run.
        byte[] data = new byte[300000];
        new Random(3).nextBytes(data);
        String url = link(Hosts.files().addFile("manual.pdf", data));

        HttpDownloadActivity screen = open("dl-manual", "manual", data.length, url);
        Button button = screen.findViewById(R.id.file_button);
        button.performClick();

        // The download runs asynchronously. Once isDownloaded turns true, the saved local path
        // must hold exactly the stored bytes.
        assertTrue(AppSession.waitFor(() -> DownloadManager.getInstance().isDownloaded("dl-manual")));
        HttpDownloadFile done = DownloadManager.getInstance().getDownloadFile("dl-manual");
        assertArrayEquals(data, Files.readAllBytes(new File(done.getFileLocalPath()).toPath()));
        // the screen is told after the file is marked downloaded
        assertTrue(AppSession.waitFor(() -> screen.getString(R.string.fshare_button_open).equals(button.getText().toString())));
    }

    @Test
    public void refusedLinkEndsFailedWithRetry() throws Exception {
        FileDownloadTest.device();
        AppSession.login("file_frank", "pw", "Frank");
        // replaceAll drops everything after authorization= and puts a forged value there, so this
        // test expects the request to fail.
        String url = link(Hosts.files().addFile("secret.pdf", new byte[1000])).replaceAll("authorization=.*", "authorization=forged");

        HttpDownloadActivity screen = open("dl-secret", "secret", 1000, url);
        Button button = screen.findViewById(R.id.file_button);
        button.performClick();

        assertTrue(AppSession.waitFor(() -> DownloadManager.getInstance().getDownloadFile("dl-secret").getStatus()
                == DownloadManager.STATUS_FAILED));
        // the screen is told after the file is marked failed
        assertTrue(AppSession.waitFor(() -> screen.getString(R.string.fshare_button_retry).equals(button.getText().toString())));
        // A failed download must not be reported as downloaded.
        assertTrue(!DownloadManager.getInstance().isDownloaded("dl-secret"));
    }

    @Test
    public void aPausedDownloadCancelledOffersTheDownloadAgain() throws Exception {
        FileDownloadTest.device();
        AppSession.login("file_frank", "pw", "Frank");
        String url = link(Hosts.files().addFile("slides.pdf", new byte[5000]));

        HttpDownloadActivity screen = open("dl-slides", "slides", 5000, url);
        Button button = screen.findViewById(R.id.file_button);
        View pause = screen.findViewById(R.id.file_pause);
        View resume = screen.findViewById(R.id.file_resume);
        // The storage delay holds the download open long enough to pause and then cancel it. The
        // finally block resets the delay even if an assertion fails.
        Hosts.files().setStorageDelay(1500);
        try {
            button.performClick();
            // Pause is awaited until visible before it is clicked, because the screen shows it
            // once the download is under way.
            assertTrue(AppSession.waitFor(() -> pause.getVisibility() == View.VISIBLE));
            pause.performClick();
            assertTrue(AppSession.waitFor(() -> resume.getVisibility() == View.VISIBLE));
            // Cancel is pressed while the download is paused.
            screen.findViewById(R.id.file_status_cancel).performClick();

            // the screen offers the download again, and Resume is gone
            assertTrue(AppSession.waitFor(() -> button.getVisibility() == View.VISIBLE
                    && screen.getString(R.string.fshare_button_default).equals(button.getText().toString())));
            assertTrue(resume.getVisibility() != View.VISIBLE);
        } finally {
            Hosts.files().setStorageDelay(0);
        }
    }
}
