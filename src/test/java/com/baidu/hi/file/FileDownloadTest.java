/*
 * Checks file messages received in a chat and downloaded through the file screen. The static
 * device() fakes an active, connected wifi network and is reused by other tests.
 * fileScreenFromTheChat creates and befriends two accounts, logs in as the receiver and has the
 * sender's Peer post the body FShareFile builds. It then opens the chat, waits for the row, keeps
 * it in the row field, taps its file bubble and builds FShareActivity from the intent the chat
 * started. Tests follow status and path through that row's FShareFile while pressing the screen's
 * buttons.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** A file message a friend sends, opened from its chat row on the file screen: its download paused and resumed ends with the sender's bytes. */
@RunWith(HiTestRunner.class)
public class FileDownloadTest {

    @Before
    public void wifi() {
        device();
    }

    /** What a device has and the host lacks: a wifi line. */
    static void device() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow makes the connectivity service report a connected TYPE_WIFI network for the
        // whole application.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void logout() {
        // Resetting the storage delay keeps one test's slowed storage out of the next test.
        Hosts.files().setStorageDelay(0);
        AppSession.logout();
    }

    /** The row of the file message that Dan sends; the tap on it opened the file screen. */
    ChatInformation row;

    /** Dan sends a file message (the body the app writes); the chat with him shows it; a tap on its row opens the file screen. */
    FShareActivity fileScreenFromTheChat(String fid, String name, long size) throws Exception {
        ImServer.Account dan = Hosts.im().addAccount("file_dan", "pw", "file_dan");
        Hosts.im().addFriends(Hosts.im().addAccount("file_carol", "pw", "Carol"), dan);
        ImServer.Account me = AppSession.login("file_carol", "pw", "Carol");
        FShareFile sent = new FShareFile();
        sent.fileId = fid;
        sent.fileName = name;
        sent.fileSize = size;
        // md5 is left empty and uid is the sender's imid before getMsgBody builds the message.
        sent.md5 = "";
        sent.uid = dan.imid;
        // The try block closes the sender's connection once the server has answered with code 200.
        try (Peer peer = new Peer("file_dan", "pw")) {
            assertEquals("200", peer.call(peer.packet("msg", "msg_request").put("type", 1).put("to", me.imid)
                    .put("msgid", System.nanoTime() % 100000).body(sent.getMsgBody())).get("code"));
        }
        Chat chat = Robolectric.buildActivity(Chat.class,
                new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("chatUserImid", dan.imid)).setup().get();
        // The message list is reached by position, as the second child (index 1) of the root
        // LinearLayout.
        ChatListView list = (ChatListView) ((LinearLayout) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertTrue(AppSession.waitFor(() -> rowOf(list.getListAdapter().getMessages(), fid) >= 0));
        int at = rowOf(list.getListAdapter().getMessages(), fid);
        // The row's entity is kept so tests can read its FShareFile after the file screen has
        // acted on it.
        row = list.getListAdapter().getMessages().get(at);
        list.getListAdapter().getView(at, null, list).findViewById(R.id.chat_item_filebubble).performClick();
        // Under Robolectric the tap only records the started intent. The test checks that it
        // targets FShareActivity, then builds that screen from it by hand.
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(FShareActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FShareActivity.class, next).setup().get();
    }

    private static int rowOf(List<ChatInformation> rows, String fid) {
        for (int i = 0; i < rows.size(); i++) {
            // The first row whose body contains the fid wins; -1 means none yet.
            if (rows.get(i).getMsgBody() != null && rows.get(i).getMsgBody().contains(fid)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadPausedAndResumedGetsTheSameBytes() throws Exception {
        // 6 MiB plus 333 gives 6,291,789 bytes of seeded random data, the same on every run.
        byte[] data = new byte[6 * 1024 * 1024 + 333];
        new Random(7).nextBytes(data);
        String fid = Hosts.files().addFile("paused.hidata", data);
        FShareActivity screen = fileScreenFromTheChat(fid, "paused.hidata", data.length);

        // The storage delay slows the download so that progress shows above zero before the pause
        // is pressed.
        Hosts.files().setStorageDelay(100);
        View pause = screen.findViewById(R.id.file_pause);
        View resume = screen.findViewById(R.id.file_resume);
        android.widget.ProgressBar bar = screen.findViewById(R.id.file_progress);
        screen.findViewById(R.id.file_button).performClick();

        assertTrue(AppSession.waitFor(() -> bar.getProgress() > 0));
        pause.performClick();
        assertTrue(AppSession.waitFor(() -> resume.getVisibility() == View.VISIBLE));
        FShareFile file = row.getFileShare();
        // After the pause the status is PENDING and the partial file is shorter than the data, so
        // the download stopped partway.
        assertEquals(FileStatus.PENDING, file.status);
        assertTrue(new File(file.filePath).length() < data.length);

        resume.performClick();
        // Resume continues until FINISHED, and the file at filePath must then hold exactly the
        // sender's bytes.
        assertTrue(AppSession.waitFor(() -> file.status == FileStatus.FINISHED));
        assertArrayEquals(data, Files.readAllBytes(new File(file.filePath).toPath()));
    }

    @Test
    public void fileTheServiceNoLongerHasEndsNotExisted() throws Exception {
        // "f-gone" was never added to the stub file service. The download must end NOT_EXISTED,
        // and either no path is set or no file exists at it.
        FShareActivity screen = fileScreenFromTheChat("f-gone", "gone.txt", 1200);
        screen.findViewById(R.id.file_button).performClick();

        FShareFile file = row.getFileShare();
        assertTrue(AppSession.waitFor(() -> file.status == FileStatus.NOT_EXISTED));
        assertTrue(file.filePath == null || !new File(file.filePath).exists());
    }
}
