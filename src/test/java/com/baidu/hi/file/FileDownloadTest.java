package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.action.FileShareOpenAction;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** A file message opened on the file screen: its download paused and resumed ends with the sender's bytes. */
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
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void logout() {
        Hosts.files().setStorageDelay(0);
        AppSession.logout();
    }

    /** The chat row of a received file message, as the list item binds it before the click. */
    static ChatInformation fileMessage(String fid, String name, long size, long from) {
        FShareFile f = new FShareFile();
        f.fileId = fid;
        f.fileName = name;
        f.fileSize = size;
        f.md5 = "";
        f.uid = from;
        ChatInformation info = new ChatInformation();
        info.setMsgBody(f.getMsgBody());
        info.setDisplayMsgType(38);
        info.setMsgType(1);
        info.setOppositeUid(from);
        info.setMsgKeyOne(System.nanoTime());
        FShareFile bound = info.getFileShare();
        bound.msgKey = info.getMsgKey();
        bound.targetType = 1;
        bound.targetId = from;
        return info;
    }

    @Test
    public void downloadPausedAndResumedGetsTheSameBytes() throws Exception {
        AppSession.login("file_carol", "pw", "Carol");
        byte[] data = new byte[6 * 1024 * 1024 + 333];
        new Random(7).nextBytes(data);
        String fid = Hosts.files().addFile("paused.hidata", data);
        ChatInformation info = fileMessage(fid, "paused.hidata", data.length, 42L);

        Hosts.files().setStorageDelay(100);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new FileShareOpenAction(main, info, null).onClick();
        FShareActivity screen = Robolectric.buildActivity(FShareActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View pause = screen.findViewById(R.id.file_pause);
        View resume = screen.findViewById(R.id.file_resume);
        android.widget.ProgressBar bar = screen.findViewById(R.id.file_progress);
        screen.findViewById(R.id.file_button).performClick();

        assertTrue(AppSession.waitFor(() -> bar.getProgress() > 0));
        pause.performClick();
        assertTrue(AppSession.waitFor(() -> resume.getVisibility() == View.VISIBLE));
        FShareFile file = info.getFileShare();
        assertEquals(FileStatus.PENDING, file.status);
        assertTrue(new File(file.filePath).length() < data.length);

        resume.performClick();
        assertTrue(AppSession.waitFor(() -> file.status == FileStatus.FINISHED));
        assertArrayEquals(data, Files.readAllBytes(new File(file.filePath).toPath()));
    }

    @Test
    public void fileTheServiceNoLongerHasEndsNotExisted() throws Exception {
        AppSession.login("file_carol", "pw", "Carol");
        ChatInformation info = fileMessage("f-gone", "gone.txt", 1200, 42L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new FileShareOpenAction(main, info, null).onClick();
        FShareActivity screen = Robolectric.buildActivity(FShareActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.file_button).performClick();

        FShareFile file = info.getFileShare();
        assertTrue(AppSession.waitFor(() -> file.status == FileStatus.NOT_EXISTED));
        assertTrue(file.filePath == null || !new File(file.filePath).exists());
    }
}
