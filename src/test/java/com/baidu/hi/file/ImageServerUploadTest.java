/*
 * Drives the avatar-change screen end to end under Robolectric. The test answers the screen's
 * camera request and then its crop request with a generated JPEG, and waits for the screen to
 * finish. It then checks that the image host holds the cropped bytes under the md5 that the
 * current user's head field names. Finally it asks the image loader for that md5 twice and expects
 * the full picture and a small thumbnail in their own directories. The logout hook puts external
 * storage back to removed, because the test mounts it.
 */
package com.baidu.hi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.activities.SelfAvatarChange;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.utils.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** A picture sent through the image server (the avatar screen's upload) comes back, and with it its thumbnail. */
@RunWith(HiTestRunner.class)
public class ImageServerUploadTest {
    @After
    public void logout() {
        // Undoes the mount done inside the test before the session ends, so external storage is
        // not left mounted once this test is over.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppSession.logout();
    }

    /** What a camera or cropper writes: a 400x300 picture. */
    static void photo(Intent request) throws Exception {
        // Only the left half (columns 0 to 199 of 400) is painted orange and the rest keeps the
        // default black of TYPE_INT_RGB, so the picture is not one flat colour.
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 200, 300);
        g.dispose();
        // The file is written to the local path of the request's EXTRA_OUTPUT Uri, where the
        // screen reads it back. If the request carries no such extra, out is null and the next
        // line throws a NullPointerException.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(picture, "jpg", new File(out.getPath()));
    }

    @Test
    public void avatarUploadedComesBackWithItsThumbnail() throws Exception {
        AppSession.login("img_ann", "pw", "Ann");
        // Storage is marked mounted before the screen is built, so any storage check the screen
        // makes while it starts sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelfAvatarChange.class)
                .putExtra("SelfAvatarChange", 1).putExtra("type", 1);
        Activity screen = Robolectric.buildActivity(SelfAvatarChange.class, intent).setup().get();

        // The camera takes the photo, the cropper crops it, the screen uploads the result.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        photo(camera);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop request is started only after the camera result has been handled, so the test
        // waits for it to be queued instead of reading it at once.
        assertTrue(AppSession.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        photo(crop);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        // The screen finishing is the sign that the cropped picture has been handled, and only
        // then is the stored avatar compared.
        assertTrue(AppSession.waitFor(screen::isFinishing));

        // The server keeps the uploaded avatar under its md5, which the user's head now names.
        byte[] avatar = Files.readAllBytes(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        // headMd5 is filled in after the upload, not at once, hence the wait.
        assertTrue(AppSession.waitFor(() -> AccountManager.getInstance().getCurrentUser().headMd5 != null));
        // The field may hold several parts joined by ";;", and only the first part is the key
        // given to the image host. For example "abc;;x" gives "abc", and a value without ";;" is
        // used whole.
        String md5 = AccountManager.getInstance().getCurrentUser().headMd5.split(";;")[0];
        // Byte-for-byte equality with the crop output shows that the host stored the file as it
        // was written, without re-encoding it.
        assertArrayEquals(avatar, Hosts.image().image(md5));

        // Fetched back: the picture itself and its thumbnail, at most 120 pixels a side.
        long me = AccountManager.getInstance().getCurrentImid();
        // The same md5 is loaded twice with different first arguments (8, then 5). The test
        // expects this pair of loads to produce both the full image file and the thumbnail file.
        ImageLoader.getInstance().loadGroupResource(8, md5, me);
        ImageLoader.getInstance().loadGroupResource(5, md5, me);
        File image = new File(Constant.MISC_IMAGE_DIR, md5);
        File thumb = new File(Constant.THUMBNAIL_DIR, md5);
        // Both files are written in the background. A length of 0 also covers a file that does not
        // exist yet, so a single check waits for both.
        assertTrue(AppSession.waitFor(() -> image.length() > 0 && thumb.length() > 0));
        assertArrayEquals(avatar, Files.readAllBytes(image.toPath()));
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(thumb.toPath())));
        // The source is 400x300, so the thumbnail must have been scaled down to pass. Keeping the
        // aspect ratio would give, for example, 120x90.
        assertTrue(small.getWidth() > 0 && Math.max(small.getWidth(), small.getHeight()) <= 120);
    }
}
