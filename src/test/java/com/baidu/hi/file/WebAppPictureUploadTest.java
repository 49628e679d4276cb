/*
 * Starts an upload through FShareLogic as a web app's request would, and watches the event bus for
 * the JS callback that reports completion. Page collects every CallJsFunctionEvent, and completion
 * picks the one keyed by the completion callback name plus the transaction's suffix. The first
 * upload must report code 200 and a fid whose content on the file host equals the picture. A
 * second upload of the same file must report the same fid.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.stubs.Hosts;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A picture a web app asks to upload: signed for the app, stored, bound, and the page told its fid. */
@RunWith(HiTestRunner.class)
public class WebAppPictureUploadTest {

    /** What the web page's JS bridge receives. */
    public static class Page {
        /**
         * A copy-on-write list, so events added while the test polls completion do not break the
         * iteration.
         */
        final List<CallJsFunctionEvent> calls = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onCall(CallJsFunctionEvent e) {
            calls.add(e);
        }

        /**
         * Returns the result of the first event whose key is the completion name plus suffix, or
         * null while none has come. For example "_7" matches only
         * UPLOAD_FILE_COMPLETION_CALLBACK_7, so the reports of the two transactions stay apart.
         */
        Map<?, ?> completion(String suffix) {
            for (CallJsFunctionEvent e : calls) {
                if (e.getKey().equals("UPLOAD_FILE_COMPLETION_CALLBACK" + suffix)) {
                    return (Map<?, ?>) e.getResult();
                }
            }
            return null;
        }
    }

    private final Page page = new Page();

    @After
    public void logout() {
        // The subscriber is unregistered here because the test registers it, and a registered Page
        // would keep collecting events after the test.
        HiApplication.getEventBus().unregister(page);
        AppSession.logout();
    }

    @Test
    public void pictureIsUploadedBoundAndReported() throws Exception {
        AppSession.login("file_gina", "pw", "Gina");
        HiApplication.getEventBus().register(page);
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.jpg");
        byte[] data = FileSendTest.randomFile(pic, 40000);

        // Both calls pass the same path and the same 7L and differ only in the suffix, so the
        // second report is found under its own key.
        FShareLogic.getInstance().startTransaction("_7", pic.getAbsolutePath(), 7L, true);
        assertTrue(AppSession.waitFor(() -> page.completion("_7") != null));
        Map<?, ?> done = page.completion("_7");
        assertEquals(200, done.get("code"));
        assertArrayEquals(data, Hosts.files().content((String) done.get("fid")));

        // The same picture again is already stored: reported at once with the same fid.
        FShareLogic.getInstance().startTransaction("_8", pic.getAbsolutePath(), 7L, true);
        assertTrue(AppSession.waitFor(() -> page.completion("_8") != null));
        assertEquals(done.get("fid"), page.completion("_8").get("fid"));
    }
}
