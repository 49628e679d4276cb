/*
 * Checks that a cloud-drive file message from a friend can be opened from its chat row and
 * downloaded. setUp gives the device a wifi network, creates two friend accounts on the stub IM
 * server and logs in as the receiver. receivedCloudFile has the sender's Peer post a cloud_file
 * body, opens the chat, polls until the row appears and returns the row's file view. row finds
 * that message by its fid, and downloading reports whether the manager still lists any cloud
 * download transaction. Each test clicks the view, then waits until no transaction remains and the
 * local file exists.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.cloud.download.CloudFileDownloadTransaction;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionManager;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** A cloud-drive file a friend sends shows in the chat; opened, it is downloaded with the drive's bytes. */
@RunWith(HiTestRunner.class)
public class CloudFileTest {

    ImServer.Account me;
    ImServer.Account dan;

    @Before
    public void setUp() {
        // The wifi network shared with FileDownloadTest is set up before any account is made or
        // logged in.
        FileDownloadTest.device();
        dan = Hosts.im().addAccount("cloud_dan", "pw", "cloud_dan");
        Hosts.im().addFriends(Hosts.im().addAccount("cloud_amy", "pw", "cloud_amy"), dan);
        me = AppSession.login("cloud_amy", "pw", "cloud_amy");
    }

    @After
    public void logout() {
        AppSession.logout();
    }

    /** Dan sends a cloud file message; the chat with him shows it; returns the file view of its row. */
    private View receivedCloudFile(Peer peer, String fid, String name, int size) throws Exception {
        // fid, name and size are spliced into the XML attributes as they are, so callers pass
        // plain names. The type attribute also carries the file name, and thumbdata is empty.
        String body = "<msg><cloud_file fid=\"" + fid + "\" path=\"/docs/" + name + "\" name=\"" + name
                + "\" type=\"" + name + "\" size=\"" + size + "\" c_path=\"/docs\"><thumb thumbdata=\"\"/></cloud_file></msg>";
        // The msgid is the nanosecond clock modulo 100000, so it changes between sends and stays
        // in 0..99999. The server must answer code "200" or the test stops here.
        assertEquals("200", peer.call(peer.packet("msg", "msg_request").put("type", 1).put("to", me.imid)
                .put("msgid", System.nanoTime() % 100000).body(body)).get("code"));
        Chat chat = Robolectric.buildActivity(Chat.class,
                new Intent(HiApplication.context, Chat.class).putExtra("chatUserImid", dan.imid)).setup().get();
        // The chat layout is reached by position: the message list is the second child, index 1,
        // of the root LinearLayout.
        LinearLayout root = (LinearLayout) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        ChatListView list = (ChatListView) root.getChildAt(1);
        // Messages arrive asynchronously, so the row is polled for first and then looked up again
        // to get its index.
        assertTrue(AppSession.waitFor(() -> row(list.getListAdapter().getMessages(), fid) >= 0));
        int at = row(list.getListAdapter().getMessages(), fid);
        View item = list.getListAdapter().getView(at, null, list);
        // The first child of the row's common_item container is the file view the tests click.
        return ((ViewGroup) item.findViewById(R.id.common_item)).getChildAt(0);
    }

    private static int row(List<ChatInformation> rows, String fid) {
        for (int i = 0; i < rows.size(); i++) {
            String body = rows.get(i).getMsgBody();
            // A match needs both "cloud_file" and the fid in the body, so other messages never
            // match. The first match wins; -1 means none yet.
            if (body != null && body.contains("cloud_file") && body.contains(fid)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean downloading() {
        // Returns true while any cloud download transaction is registered, whatever its state. The
        // tests read false as the download having ended, whether it succeeded or not.
        for (FileTransaction t : FileTransactionManager.getInstance().getAllTransactions()) {
            if (t instanceof CloudFileDownloadTransaction) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cloudFileInTheChatOpenedIsDownloaded() throws Exception {
        // 600 KiB plus 17 gives 614,417 bytes, an uneven size. The seeded Random(9) makes the
        // content the same on every run.
        byte[] data = new byte[600 * 1024 + 17];
        new Random(9).nextBytes(data);
        String fid = Hosts.files().addFile("plan.pdf", data);
        File local = new File(Constant.CLOUD_DOWNLOAD_PATH, "plan.pdf");
        // Removing a file left by an earlier run means local.exists() can only be true once this
        // download has written it.
        local.delete();
        try (Peer peer = new Peer("cloud_dan", "pw")) {
            receivedCloudFile(peer, fid, "plan.pdf", data.length).performClick();
            assertTrue(AppSession.waitFor(() -> !downloading() && local.exists()));
            assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        }
    }

    @Test
    public void refusedDownloadLeavesNoFileAndOpeningAgainFetchesIt() throws Exception {
        byte[] data = "minutes of the meeting".getBytes("UTF-8");
        String fid = Hosts.files().addFile("minutes.txt", data);
        File local = new File(Constant.CLOUD_DOWNLOAD_PATH, "minutes.txt");
        local.delete();
        try (Peer peer = new Peer("cloud_dan", "pw")) {
            View file = receivedCloudFile(peer, fid, "minutes.txt", data.length);
            // The drive refuses (file no longer there): nothing is written.
            Hosts.files().failNext("/cloud/get/download", 3);
            file.performClick();
            // After the refused attempt the transaction is gone and no file exists; the second
            // click starts a fresh download that succeeds.
            assertTrue(AppSession.waitFor(() -> !downloading()));
            assertFalse(local.exists());
            file.performClick();
            assertTrue(AppSession.waitFor(() -> !downloading() && local.exists()));
            assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        }
    }
}
