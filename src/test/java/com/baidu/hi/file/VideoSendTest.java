/*
 * Tests sending a video from a chat, in two cases. In the first, a random 300000-byte clip is
 * opened in the send preview with Wi-Fi set and the current chat pointed at the receiver. The
 * forward click must upload it, and a Peer logged in as the receiver must get a notification whose
 * parsed VideoEntity names the file and whose fid downloads the same bytes. In the second, the
 * file host refuses the next upload calls and sendVideos is called directly. The newest sent row
 * must end in an error status, with no stored file and no IM message to the receiver.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PreviewVideoDetailsForSend;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** A video picked and sent in a chat goes up to the file service, then the other account gets the message. */
@RunWith(HiTestRunner.class)
public class VideoSendTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void videoSentInChatIsUploadedThenNotified() throws Exception {
        // Both accounts are created on the stub IM server and made friends before the app logs in,
        // so the app's contacts already hold the receiver at login.
        ImServer.Account vera = Hosts.im().addAccount("img_vera", "pw", "img_vera");
        Hosts.im().addFriends(Hosts.im().addAccount("img_vic", "pw", "img_vic"), vera);
        AppSession.login("img_vic", "pw", "img_vic");
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // randomFile writes the given number of random bytes to the file and returns them; they
        // are kept here to compare with what the file host serves later.
        byte[] data = FileSendTest.randomFile(video, 300000);
        // On Wi-Fi the preview sends at once; the chat on screen is the one with Vera.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getActiveNetworkInfo()).setConnectionType(ConnectivityManager.TYPE_WIFI);
        // Making the receiver's chat the current one lets the preview, opened with from_class_name
        // "Chat", send into that conversation.
        ChatManager.getInstance().setCurrentChat(vera.imid, 1);

        // The Peer is connected before the click so it is already reading when the notify arrives.
        // try-with-resources closes it even when an assertion fails.
        try (Peer peer = new Peer("img_vera", "pw")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewVideoDetailsForSend.class)
                    .putExtra(PreviewVideoDetailsForSend.PARAMS_VIDEO_PATH, video.getAbsolutePath())
                    .putExtra("from_class_name", "Chat");
            PreviewVideoDetailsForSend preview = Robolectric.buildActivity(PreviewVideoDetailsForSend.class, intent).setup().get();
            preview.findViewById(R.id.bottom_forward_btn).performClick();

            ImPacket notify = FileSendTest.notifyTo(peer);
            // The message names the uploaded video; its bytes are the picked file's.
            VideoEntity sent = VideoEntity.parse(notify.body);
            // Passing the raw body as the failure message means a notify that VideoEntity.parse
            // cannot read shows its content in the test report.
            assertNotNull(notify.body, sent);
            assertEquals("clip.mp4", sent.fileName);
            // Downloading by fid and comparing all 300000 bytes proves that the upload stored the
            // picked file unchanged, not just a file with the right name.
            assertArrayEquals(data, FileSendTest.download(sent.fid));
        }
    }

    @Test
    public void refusedVideoUploadLeavesTheMessageFailedAndUnsent() throws Exception {
        ImServer.Account wes = Hosts.im().addAccount("img_wes", "pw", "img_wes");
        Hosts.im().addFriends(Hosts.im().addAccount("img_vic", "pw", "img_vic"), wes);
        AppSession.login("img_vic", "pw", "img_vic");
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.mp4");
        FileSendTest.randomFile(video, 200000);
        // The file count is taken before the send, so an equal count afterwards shows that the
        // refused upload stored nothing.
        int before = Hosts.files().files().size();
        // The service refuses the upload (quota used up): the message ends failed, nothing goes to Wes.
        Hosts.files().failNext("/user/get/upmulti", 5);
        // sendVideos is called without the preview screen, so the failure path is checked apart
        // from any UI.
        ChatManager.getInstance().sendVideos(Collections.singletonList(video.getAbsolutePath()), wes.imid, 1);

        // The stored row shows the error mark (0 or 6).
        assertTrue(AppSession.waitFor(() -> {
            // Before the row is written, getNewestSent can return null, hence the null check
            // inside the wait.
            ChatMessage m = MessageDBUtil.forCurrentUser().getNewestSent(wes.imid, 1);
            return m != null && (m.getSentStatus() == 0 || m.getSentStatus() == 6);
        }));
        assertEquals(before, Hosts.files().files().size());
        // Every message the IM server has seen is checked. None addressed to the receiver's imid
        // means no notify went out after the failed upload.
        assertTrue(Hosts.im().messages().stream().noneMatch(m -> m.to == wes.imid));
    }
}
