/*
 * Drives three settings screens, each built from the intent its me-tab entry starts
 * (MainActivityTest.meEntry), and checks what they store: the font size index and language
 * preference, the emptied local conversations and messages, and the update offer from the apps
 * stub. tearDown clears the stub's update version and URL and puts the language index back to 0 so
 * later tests see no offer and no English. The font test first clears a static activity list and
 * the font manager's listeners by reflection. findList walks a dialog's view tree to reach the
 * language list.
 */
package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.About;
import com.baidu.hi.activities.FontAndLanguageSettings;
import com.baidu.hi.activities.FontSizeActivity;
import com.baidu.hi.activities.HistoryMessageSettings;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.utils.FontSizeManager;
import com.baidu.hi.widget.RangeSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/**
 * The me tab's settings, each opened from its entry: font size and language, the history clear, the
 * about page's update check.
 */
@RunWith(HiTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        Hosts.apps().updateVersion = "";
        Hosts.apps().updateUrl = "";
        // Index 0 is restored because the font and language test leaves index 2 behind.
        PreferenceUtil.setMultiLanguageIndex(0);
        AppSession.logout();
    }

    @Test
    public void changesFontSizeAndLanguage() {
        // Chat screens earlier tests left open (and their font listeners) are not this test's.
        ((List<?>) ReflectionHelpers.getStaticField(BaseBridgeActivity.class, "activities")).clear();
        ((List<?>) ReflectionHelpers.getField(FontSizeManager.getInstance(), "listeners")).clear();
        FontAndLanguageSettings settings = Robolectric.buildActivity(FontAndLanguageSettings.class,
                MainActivityTest.meEntry(R.string.me_font_language, FontAndLanguageSettings.class)).setup().get();
        settings.findViewById(R.id.setting_menu_font_size).performClick();
        // The font entry only starts FontSizeActivity; the screen is built here from that started
        // intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FontSizeActivity.class.getName(), next.getComponent().getClassName());
        FontSizeActivity fontSize = Robolectric.buildActivity(FontSizeActivity.class, next).setup().get();
        RangeSeekBar bar = fontSize.findViewById(R.id.range_seekbar);
        // Lays the bar out 520 px wide so touch positions fall on its range; x = 310 is about 60%
        // of that width.
        bar.layout(0, 0, 520, 20);
        long t = SystemClock.uptimeMillis();
        // The thumb let go near the fourth mark (60 of 100) snaps to it: offset +4 sp.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 310, 10, 0));
        // Index 3 is the fourth mark, counting from zero.
        assertEquals(3, FontSizeManager.getFontSizeIndex(fontSize));

        // The language value row opens a dialog whose ListView is dug out by findList.
        settings.findViewById(R.id.setting_menu_multilanguage_value).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog);
        // Position 2 is the entry that the next assertions tie to Locale.ENGLISH; choosing it
        // saves the index, switches the app locale, finishes this screen and starts MainActivity.
        list.performItemClick(null, 2, 2);
        assertEquals(2, PreferenceUtil.getMultiLanguageIndex());
        assertEquals(Locale.ENGLISH, HiApplication.context.getResources().getConfiguration().locale);
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyClearDeletesLocalMessages() {
        // The conversation and message below go into the logged-in user's stores.
        AppSession.login("apps_hist", "pw", "Hist");
        Conversation chat = new Conversation();
        // The conversation and the message share opposite uid 4242, so there is a chat and a
        // message to clear.
        chat.setOppositeUid(4242);
        chat.setType(1);
        ConversationManager.getInstance().insert(chat);
        ChatMessage message = new ChatMessage();
        message.setOppositeUid(4242);
        message.setMsgBody("apps_hello");
        // The insert must report success, or the later zero count would prove nothing.
        assertTrue(MessageDBUtil.forCurrentUser().insert(message));

        HistoryMessageSettings history = Robolectric.buildActivity(HistoryMessageSettings.class,
                MainActivityTest.meEntry(R.string.me_history, HistoryMessageSettings.class)).setup().get();
        history.findViewById(R.id.setting_clear_all_message).performClick();
        // dialog_left_bt is the confirming button of the clear dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();
        // Both stores must be empty: no conversations and a message count of zero.
        assertTrue(AppSession.waitFor(() -> ConversationManager.getInstance().getConversations().isEmpty()
                && MessageDBUtil.forCurrentUser().count(null, null) == 0));
    }

    @Test
    public void aboutChecksForUpdateOnTheServer() {
        About about = Robolectric.buildActivity(About.class, MainActivityTest.meEntry(R.string.me_about, About.class))
                .setup().get();
        TextView button = about.findViewById(R.id.check_update);
        // Set after the screen is built and before the click, so only the explicit check sees the
        // offer.
        Hosts.apps().updateVersion = "99.0";
        // Built from the stub's own base URL so the later download request goes to the stub.
        Hosts.apps().updateUrl = Hosts.apps().getBaseUrl() + "/files/hi-99.apk";
        button.performClick();
        String offer = about.getString(R.string.update_to, "99.0");
        assertTrue(AppSession.waitFor(() -> offer.contentEquals(button.getText())));
        // The offered version is also saved in preferences under "update_version_code".
        assertEquals("99.0", PreferenceUtil.getString("update_version_code", ""));

        // The offered package is not on the server: the download fails and the button says so.
        button.performClick();
        // The second press on the same button starts the download, whose failure turns the text to
        // update_error.
        assertTrue(AppSession.waitFor(() -> about.getString(R.string.update_error).contentEquals(button.getText())));
    }

    private static ListView findList(Dialog dialog) {
        // The search starts at the dialog window's decor view.
        return findList(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order returning the first ListView met, or null when the tree
     * holds none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
