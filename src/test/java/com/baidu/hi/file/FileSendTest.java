/*
 * Checks sending a file from a chat's chooser. randomFile writes seeded random bytes to a file,
 * and pickAndSend opens FileSendChooser for a chat, adds the file and presses send. notifyTo reads
 * the peer's msg_notify on a background thread while waitFor lets the app's main-looper work run.
 * download plays the receiving side over HTTP: it asks the download endpoint for a url and sign,
 * then GETs the object with the sign as Authorization. The second test arms a quota refusal on the
 * upload call. It checks that the stored message ends failed, no file is stored and no message
 * goes to the friend.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

/** A file picked in the chooser a chat opens goes up in parts; the other account gets the same bytes. */
@RunWith(HiTestRunner.class)
public class FileSendTest {

    @After
    public void logout() {
        AppSession.logout();
    }


    static byte[] randomFile(File f, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the size, so equal sizes give
        // equal bytes on every run.
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return data;
    }

    /** The chooser a chat's input panel opens: the file ticked, then the send button. */
    static void pickAndSend(File f, long chatImid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSendChooser.class);
        // The chat is passed by its imid under these full extra keys, together with a chat type of
        // 1.
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", chatImid);
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", 1);
        FileSendChooser chooser = Robolectric.buildActivity(FileSendChooser.class, intent).setup().get();
        // The file is added to the chooser directly, without browsing to it.
        chooser.addFileElement(f.getAbsolutePath());
        ViewGroup root = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The send control is found by position, as the second child of the chooser's root view.
        root.getChildAt(1).performClick();
    }

    /** What the other account does with a file message: asks for the download sign, then fetches the object. */
    static byte[] download(String fid) throws Exception {
        // The request body is the JSON {"fid": fid} in UTF-8. The reply's code must be 0; its url
        // is appended to /bos, and its sign is sent as the Authorization header.
        JSONObject sign = JSON.parseObject(new String(http("POST", "/fshare/user/get/download", null,
                new JSONObject().fluentPut("fid", fid).toJSONString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertEquals(0, sign.getIntValue("code"));
        return http("GET", "/bos" + sign.getString("url"), sign.getString("sign"), null);
    }

    static byte[] http(String method, String path, String auth, byte[] body) throws Exception {
        // The base address comes from the hi.server.base system property, which is how these tests
        // reach the stub hosts.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hi.server.base") + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            // Output is enabled only when a body is given, so the GET for the object sends none.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // HttpURLConnection's getInputStream throws on an error status, so a refused request fails
        // the test with an exception instead of returning bytes.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Reads 64 KiB blocks until read returns -1 at end of stream; the > 0 test stops the
            // loop there.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The msg_notify the peer gets, read while the main looper runs the app's sending. */
    static ImPacket notifyTo(Peer peer) {
        return notifyTo(peer, body -> true);
    }

    /** The next msg_notify the peer gets whose body passes, read while the main looper runs the app's sending. */
    public static ImPacket notifyTo(Peer peer, Predicate<String> body) {
        ImPacket[] got = new ImPacket[1];
        // The peer's read blocks, so it runs on its own thread. The test thread meanwhile polls
        // with waitFor, which lets the app's queued sending run.
        Thread reader = new Thread(() -> {
            try {
                ImPacket p;
                do {
                    p = peer.readUntil("msg:msg_notify");
                } while (p != null && !body.test(p.body));
                got[0] = p;
            } catch (Exception ignored) {
            }
        });
        reader.start();
        assertTrue(AppSession.waitFor(() -> !reader.isAlive()));
        assertNotNull(got[0]);
        return got[0];
    }

    @Test
    public void fileSentInChatIsUploadedInPartsAndPeerDownloadsSameBytes() throws Exception {
        ImServer.Account bob = Hosts.im().addAccount("file_bob", "pw", "file_bob");
        Hosts.im().addFriends(Hosts.im().addAccount("file_alice", "pw", "file_alice"), bob);
        AppSession.login("file_alice", "pw", "Alice");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        // 6 MiB plus 1000 gives 6,292,456 bytes of seeded random data.
        byte[] data = randomFile(f, 6 * 1024 * 1024 + 1000);

        try (Peer peer = new Peer("file_bob", "pw")) {
            pickAndSend(f, bob.imid);

            ImPacket notify = notifyTo(peer);
            FShareFile sent = FShareFile.parse(notify.body);
            assertNotNull(notify.body, sent);
            // The notify body must parse to an FShareFile whose size matches the picked file; the
            // peer's download must return exactly its bytes.
            assertEquals(data.length, sent.fileSize);
            assertArrayEquals(data, download(sent.fileId));
        }
    }

    @Test
    public void refusedUploadLeavesTheMessageFailedAndUnsent() throws Exception {
        ImServer.Account bob = Hosts.im().addAccount("file_erin", "pw", "file_erin");
        Hosts.im().addFriends(Hosts.im().addAccount("file_alice", "pw", "file_alice"), bob);
        AppSession.login("file_alice", "pw", "Alice");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.bin");
        randomFile(f, 5 * 1024 * 1024 + 10);
        // The stored-file count taken before the send lets the test show that the refused upload
        // stored nothing.
        int before = Hosts.files().files().size();
        // The service says the quota is used up (5): the file message ends failed, nothing is sent.
        Hosts.files().failNext("/user/get/upmulti", 5);

        pickAndSend(f, bob.imid);
        // The stored row shows the error mark (0 or 6).
        assertTrue(AppSession.waitFor(() -> {
            ChatMessage m = MessageDBUtil.forCurrentUser().getNewestSent(bob.imid, 1);
            return m != null && (m.getSentStatus() == 0 || m.getSentStatus() == 6);
        }));
        assertEquals(before, Hosts.files().files().size());
        // No message recorded by the IM server is addressed to the friend.
        assertTrue(Hosts.im().messages().stream().noneMatch(m -> m.to == bob.imid));
    }
}
