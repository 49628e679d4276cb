/*
 * Tests the sticker market against the apps stub: downloadFromMarket registers a single pack
 * record, opens the market from the me tab, presses the row's download button and waits until the
 * stored package reaches status 3; ChatItemsTest reuses it to install a pack. tearDown removes
 * records by the "apps_" prefix, so a caller naming its pack otherwise removes its own. The tests
 * check the unpacked files, the delete from my stickers, and a pack withdrawn from the service
 * before its download.
 */
package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.ExpressionMarket;
import com.baidu.hi.activities.ExpressionMineUI;
import com.baidu.hi.db.EmotionPackageDao;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.utils.ExpressionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A sticker pack: the list fetched from the sticker service (the me tab's sticker market), the pack
 * downloaded and unpacked, then deleted from my stickers.
 */
@RunWith(HiTestRunner.class)
public class StickerTest {

    @After
    public void tearDown() {
        Hosts.apps().remove("stickers", "apps_");
        AppSession.logout();
    }

    /** The service's only pack, of that id and name, downloaded from the sticker market (the me tab's entry). */
    public static void downloadFromMarket(int id, String name, String... files) {
        // The record is built by concatenation with name pasted in unescaped, so it must hold no
        // quote; for id 77 the paths become sticker/pack/77.zip and sticker/pack/77.png, and files
        // is serialized by fastjson as a JSON array such as ["cat1.gif","cat2.gif"].
        Hosts.apps().add("stickers", "{\"emo_id\":" + id + ",\"name\":\"" + name + "\",\"desc\":\"cats\",\"storepath\":\"sticker/pack/"
                + id + ".zip\",\"subimgpath\":\"sticker/pack/" + id + ".png\",\"price\":\"0\",\"rank\":1,\"files\":"
                + com.alibaba.fastjson.JSON.toJSONString(files) + "}");
        ExpressionMarket market = Robolectric.buildActivity(ExpressionMarket.class,
                MainActivityTest.meEntry(R.string.me_sticker_market, ExpressionMarket.class)).setup().get();
        ListView list = findList(market);
        // Exactly one row is expected, so this must be the service's only pack at the time.
        assertTrue(AppSession.waitFor(() -> list.getAdapter().getCount() == 1));

        // The row view is made from the adapter, so the list needs no layout before the click.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.express_download_btn).performClick();
        // Status 3 is what every download here is waited for; get(id) must find the package by
        // then.
        assertTrue(AppSession.waitFor(() -> EmotionPackageDao.getInstance().get(id).getStatus() == 3));
    }

    @Test
    public void downloadsAStickerPack() {
        AppSession.login("apps_sticker", "pw", "Sticker");
        downloadFromMarket(77, "apps_Cats", "cat1.gif", "cat2.gif");
        // The listed files end up in the pack's expression directory, and no zip remains there.
        File dir = new File(ExpressionHelper.getExpressionDir(77));
        assertTrue(new File(dir, "cat1.gif").exists() && new File(dir, "cat2.gif").exists());
        assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".zip")).length);

        // My stickers (the me tab's entry) lists the pack; deleting it there takes it off the phone.
        ExpressionMineUI mine = Robolectric.buildActivity(ExpressionMineUI.class,
                MainActivityTest.meEntry(R.string.me_stickers, ExpressionMineUI.class)).setup().get();
        ListView packs = mine.findViewById(R.id.express_list);
        assertTrue(AppSession.waitFor(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 1));
        // The pack is selected first so the delete button acts on it.
        packs.performItemClick(null, 0, 0);
        mine.findViewById(R.id.delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();
        // Deleting empties the list and removes the pack's whole directory.
        assertTrue(AppSession.waitFor(() -> packs.getAdapter().getCount() == 0 && !dir.exists()));
    }

    @Test
    public void aPackTheServiceDoesNotHaveIsNotInstalled() {
        AppSession.login("apps_sticker2", "pw", "Sticker");
        Hosts.apps().add("stickers", "{\"emo_id\":78,\"name\":\"apps_Dogs\",\"desc\":\"dogs\",\"storepath\":\"sticker/pack/78.zip\","
                + "\"subimgpath\":\"sticker/pack/78.png\",\"price\":\"0\",\"rank\":1,\"files\":[\"dog.gif\"]}");
        // Opened directly with the needUpdate extra rather than through the me tab.
        Intent intent = new Intent(HiApplication.context, ExpressionMarket.class).putExtra("needUpdate", true);
        ExpressionMarket market = Robolectric.buildActivity(ExpressionMarket.class, intent).setup().get();
        ListView list = findList(market);
        assertTrue(AppSession.waitFor(() -> list.getAdapter().getCount() == 1));
        // The pack is withdrawn from the service before the download starts.
        Hosts.apps().remove("stickers", "apps_Dogs");
        list.getAdapter().getView(0, null, list).findViewById(R.id.express_download_btn).performClick();
        // Status 0 and no dog.gif: the failed download leaves nothing installed.
        assertTrue(AppSession.waitFor(() -> EmotionPackageDao.getInstance().get(78).getStatus() == 0
                && !new File(ExpressionHelper.getExpressionDir(78), "dog.gif").exists()));
        // A fresh row view reflects the adapter's current data; an enabled button means the
        // download can be tried again.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(row.findViewById(R.id.express_download_btn).isEnabled());
    }

    private static ListView findList(ExpressionMarket market) {
        // The market's list is taken as the first child of its content view.
        return (ListView) ((android.view.ViewGroup) market.findViewById(android.R.id.content)).getChildAt(0);
    }
}
