/*
 * Drives the login screens under Robolectric against the auth and IM servers from Hosts. Each test
 * seeds accounts with account and opens Login through open, which records the controller so
 * tearDown can destroy it. The test then finds the visible flow page with page, types into its
 * views and clicks. Each server answer is awaited through AppSession.waitFor: an error line, a new
 * captcha, the next started activity, or a password changed on the auth server. Helpers such as
 * askSmsCode, passwordPage and loginByPassword chain these steps, and the public static ones can
 * be called from other test classes.
 */
package com.baidu.hi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.eap.lib.AuthManager;
import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.CountrySelectActivity;
import com.baidu.hi.activities.Login;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.yunduo.login.CaptchaInputFragment;
import com.baidu.hi.yunduo.login.LoginByAccountFragment;
import com.baidu.hi.yunduo.login.LoginByPhoneFragment;
import com.baidu.hi.yunduo.login.LoginFlowCallback;
import com.baidu.hi.yunduo.login.PhoneInputFragment;
import com.baidu.hi.yunduo.login.SetupPasswordFragment;
import com.baidu.hi.yunduo.login.SmsVerifyFragment;
import com.baidu.hi.yunduo.utils.LoginPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The login screens, from the Login activity through the auth stand-in to the IM login and MainActivity. */
@RunWith(HiTestRunner.class)
public class LoginScreensTest {

    /** Screens opened by a test; destroyed after it, so their UIEvent handlers leave with them. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Screens are destroyed first, then the session is logged out.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            // setup left each screen resumed, so it is taken back through pause and stop before
            // destroy.
            screen.pause().stop().destroy();
        }
        AppSession.logout();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible; it is recorded
        // before being returned, so tearDown also destroys it when the test fails later.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private Login openLogin() {
        // A plain intent with no extras; the tests then find the phone page as the first page.
        return open(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
    }

    /** The page of the login flow now on screen, once it is of the type (waits up to 10 s). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Login login, Class<T> type) {
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand out the fragment it found.
        Fragment[] shown = new Fragment[1];
        AppSession.waitFor(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                // Only a visible fragment counts, so a page that is still in the manager but
                // hidden is skipped.
                if (type.isInstance(f) && f.isVisible()) {
                    shown[0] = f;
                    return true;
                }
            }
            return false;
        });
        // waitFor's result is not checked; a timeout surfaces here as null, with the missing page
        // type in the message.
        assertNotNull("no " + type.getSimpleName() + " on screen", shown[0]);
        return (T) shown[0];
    }

    /**
     * Sets the text directly, without key events; the code pages act on this alone, since the SMS
     * tests click nothing after typing the code.
     */
    private static void type(Fragment page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
    }

    /** Waits for the next screen the activity starts, and checks it is this one. */
    public static Intent assertStarted(Activity activity, Class<?> screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is seen once; the assignment keeps the last polled value for the checks below.
        AppSession.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("nothing started", next[0]);
        // Compares class names through the intent's component, so the intent must name its
        // component.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * On the auth side the phone's account is added only when missing, with country code "86". On
     * the IM side an account named after the auth account is added on every call, with password
     * "im-" plus the auth password, the form the kick-out test's Peer logs in with. A null
     * password gives "im-null" by string concatenation.
     */
    public static void account(String phone, String account, String password) {
        if (Hosts.auth().getAccount(phone) == null) {
            Hosts.auth().addAccount(phone, "86", account, password);
        }
        Hosts.im().addAccount(account, "im-" + password, account);
    }

    /** The phone page of the SMS login, the agreement ticked, the code asked for; gives the code page. */
    private static SmsVerifyFragment askSmsCode(Login login, String phone) {
        LoginByPhoneFragment phonePage = page(login, LoginByPhoneFragment.class);
        type(phonePage, R.id.account_input, phone);
        // a finger's tap on the agreement's words ticks the box
        CheckBox agreement = phonePage.getView().findViewById(R.id.privacy_agreement_checkbox);
        // Taps the centre of the box so the touch lands inside its bounds; a down and an up 50 ms
        // apart go through the view's normal click path rather than setChecked.
        float x = agreement.getWidth() / 2f;
        float y = agreement.getHeight() / 2f;
        agreement.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        agreement.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // AppSession.idle is called before the check so that the tap's handling has run.
        AppSession.idle();
        assertTrue("ticked", agreement.isChecked());
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();
        return page(login, SmsVerifyFragment.class);
    }

    @Test
    public void smsLoginOpensMainActivity() {
        account("13800000501", "auth_sms", "Secret1");
        Login login = openLogin();
        SmsVerifyFragment codePage = askSmsCode(login, "13800000501");
        // The code the auth server issued for this phone, read back from the server.
        type(codePage, R.id.verify_code_input_sep, Hosts.auth().lastSmsCode("13800000501"));

        assertStarted(login, MainActivity.class);
        // Being online shows the IM login that follows the auth session succeeded as well.
        assertTrue(HiApplication.isOnline());
    }

    /** The password page, reached from the phone page's "login by password". */
    private static LoginByAccountFragment passwordPage(Login login) {
        // navibar_forward is the phone page's link to the password page.
        page(login, LoginByPhoneFragment.class).getView().findViewById(R.id.navibar_forward).performClick();
        LoginByAccountFragment pwPage = page(login, LoginByAccountFragment.class);
        ((CheckBox) pwPage.getView().findViewById(R.id.privacy_agreement_checkbox)).setChecked(true);
        return pwPage;
    }

    /** The password page's login: number, password, confirm; gives the page. */
    public static LoginByAccountFragment loginByPassword(Login login, String phone, String password) {
        LoginByAccountFragment pwPage = passwordPage(login);
        type(pwPage, R.id.account_input, phone);
        type(pwPage, R.id.password_input, password);
        pwPage.getView().findViewById(R.id.btn_confirm).performClick();
        return pwPage;
    }

    /** Waits until the page shows this error. */
    private static void assertError(Fragment page, String expected) {
        TextView error = page.getView().findViewById(R.id.title_error_tips);
        // The result of the wait is ignored so that the assert below reports the text actually
        // shown, or null when the error line is hidden.
        AppSession.waitFor(() -> error.getVisibility() == View.VISIBLE && expected.equals(error.getText().toString()));
        assertEquals(expected, error.getVisibility() == View.VISIBLE ? error.getText().toString() : null);
    }

    /** Waits for a captcha picture other than {@code before} on the page; gives its answer. */
    private static String newCaptcha(Fragment page, Object before) {
        ImageView image = page.getView().findViewById(R.id.captcha_img);
        // Compares drawable identity, so any new image object counts; with before null the first
        // image counts.
        assertTrue(AppSession.waitFor(() -> image.getDrawable() != null && image.getDrawable() != before));
        // The answer is the auth server's latest captcha, so it matches the picture only once that
        // picture has appeared.
        return Hosts.auth().lastCaptchaAnswer();
    }

    @Test
    public void passwordLoginOpensMainActivity() {
        account("13800000502", "auth_pw", "Secret1");
        Login login = openLogin();
        loginByPassword(login, "13800000502", "Secret1");

        assertStarted(login, MainActivity.class);
        assertTrue(HiApplication.isOnline());
        // The session's uss was exchanged for the cloud uss.
        assertTrue(AppSession.waitFor(() -> LoginPrefs.getYunuss() != null && LoginPrefs.getYunuss().startsWith("yun-")));
    }

    @Test
    public void wrongPasswordsThenTheCaptcha() {
        account("13800000503", "auth_wrongpw", "Secret1");
        Login login = openLogin();
        LoginByAccountFragment pwPage = loginByPassword(login, "13800000503", "nope");
        TextView password = pwPage.getView().findViewById(R.id.password_input);
        ImageView image = pwPage.getView().findViewById(R.id.captcha_img);
        View confirm = pwPage.getView().findViewById(R.id.btn_confirm);
        // Wrong: the server's error, the password cleared, a captcha to type from now on.
        assertError(pwPage, "The account or password is wrong");
        // The failed attempt also empties the password field.
        assertEquals("", password.getText().toString());
        String answer = newCaptcha(pwPage, null);
        assertTrue(pwPage.getView().findViewById(R.id.widget_captcha_input).isShown());

        // A second wrong password, with the captcha answered correctly, must bring a fresh
        // captcha.
        password.setText("nope");
        type(pwPage, R.id.captcha_input, answer);
        // The current image is kept so the refreshed one can be told apart from it.
        Object shown = image.getDrawable();
        confirm.performClick();
        newCaptcha(pwPage, shown);
        // Two failures: now the server checks the captcha.
        password.setText("Secret1");
        // "????" cannot match the captcha, so this attempt fails on the captcha even though the
        // password is right.
        type(pwPage, R.id.captcha_input, "????");
        shown = image.getDrawable();
        confirm.performClick();
        assertError(pwPage, "The characters in the picture are wrong");
        // The answer to the newest captcha, with the correct password still in the field.
        type(pwPage, R.id.captcha_input, newCaptcha(pwPage, shown));
        // Also empties the started queue, so the assertStarted below can only see the start caused
        // by this last click.
        assertNull(shadowOf(login).getNextStartedActivity());
        confirm.performClick();

        assertStarted(login, MainActivity.class);
    }

    @Test
    public void passwordIsChangedWithTheOldOne() {
        account("13800000508", "auth_change", "Secret1");
        Login login = openLogin();
        loginByPassword(login, "13800000508", "Secret1");
        assertStarted(login, MainActivity.class);

        // The change-password page, as the account web page (ServiceAccountModule) opens it.
        Login change = open(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)
                .putExtra("INTENT_FRAGMENT_TAG", "SetPasswordFragment").putExtra("VIEW_TYPE", 4)
                .putExtra("PHONE", "13800000508").putExtra("COUNTRY_CODE", "86"));
        // The extras choose the change-password page; this Login is opened through open, so
        // tearDown destroys it too.
        SetupPasswordFragment setPage = page(change, SetupPasswordFragment.class);
        type(setPage, R.id.old_password_input, "nope");
        type(setPage, R.id.password_input, "Other2");
        setPage.getView().findViewById(R.id.btn_confirm).performClick();
        // The new password is kept in its field, so only the old one is retyped.
        assertError(setPage, "The password is wrong");

        type(setPage, R.id.old_password_input, "Secret1");
        setPage.getView().findViewById(R.id.btn_confirm).performClick();
        // The page closes its activity once the change succeeds, so isFinishing is polled.
        assertTrue(AppSession.waitFor(change::isFinishing));
        // The change is checked on the auth server's record of the account.
        assertEquals("Other2", Hosts.auth().getAccount("13800000508").password);
    }

    @Test
    public void smsCodeAfterTheCaptchaStep() {
        account("13800000504", "auth_captcha", "Secret1");
        // Makes the SMS request for this account require a captcha first.
        Hosts.auth().getAccount("13800000504").captchaForSms = true;
        Login login = openLogin();
        LoginByPhoneFragment phonePage = page(login, LoginByPhoneFragment.class);
        type(phonePage, R.id.account_input, "13800000504");
        ((CheckBox) phonePage.getView().findViewById(R.id.privacy_agreement_checkbox)).setChecked(true);
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();

        CaptchaInputFragment captchaPage = page(login, CaptchaInputFragment.class);
        type(captchaPage, R.id.captcha_input, newCaptcha(captchaPage, null));
        captchaPage.getView().findViewById(R.id.btn_confirm).performClick();

        // The captcha page is removed once the captcha passes.
        assertTrue(AppSession.waitFor(() -> !captchaPage.isAdded()));
        // The phone page below presses its button again 400 ms after the captcha passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        page(login, SmsVerifyFragment.class);
        // A code now exists on the server, so the SMS request went out after the captcha.
        assertNotNull(Hosts.auth().lastSmsCode("13800000504"));
    }

    @Test
    public void firstSmsLoginSetsAPassword() {
        // An account created without a password, so the SMS login continues to the page that sets
        // one.
        account("13800000505", "auth_new", null);
        Login login = openLogin();
        type(askSmsCode(login, "13800000505"), R.id.verify_code_input_sep, Hosts.auth().lastSmsCode("13800000505"));

        SetupPasswordFragment pwPage = page(login, SetupPasswordFragment.class);
        type(pwPage, R.id.password_input, "First1");
        pwPage.getView().findViewById(R.id.btn_confirm).performClick();

        assertStarted(login, MainActivity.class);
        // The password set on the page reaches the auth server's record.
        assertEquals("First1", Hosts.auth().getAccount("13800000505").password);
    }

    @Test
    public void forgottenPasswordIsResetBySms() {
        account("13800000506", "auth_forgot", "Secret1");
        Login login = openLogin();
        passwordPage(login).getView().findViewById(R.id.forget_password).performClick();
        PhoneInputFragment phonePage = page(login, PhoneInputFragment.class);
        // This number is not seeded in this test, so the server refuses it.
        type(phonePage, R.id.account_input, "13700000509");
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();
        // An unknown number: the server's refusal, with the hint to register by SMS.
        TextView error = phonePage.getView().findViewById(R.id.title_error_tips);
        String hint = login.getString(R.string.unregister_phone_tips_second);
        // Only the end of the error is compared with the string resource, since the server's own
        // text comes first.
        assertTrue(AppSession.waitFor(() -> error.isShown() && error.getText().toString().endsWith(hint)));
        type(phonePage, R.id.account_input, "13800000506");
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();
        type(page(login, SmsVerifyFragment.class), R.id.verify_code_input_sep, Hosts.auth().lastSmsCode("13800000506"));

        SetupPasswordFragment pwPage = page(login, SetupPasswordFragment.class);
        type(pwPage, R.id.password_input, "Changed1");
        pwPage.getView().findViewById(R.id.btn_confirm).performClick();

        // After the reset the flow returns to the password page rather than opening MainActivity.
        page(login, LoginByAccountFragment.class);
        assertEquals("Changed1", Hosts.auth().getAccount("13800000506").password);
    }

    @Test
    public void countryListReturnsTheCodePicked() {
        Login login = openLogin();
        LoginByPhoneFragment phonePage = page(login, LoginByPhoneFragment.class);
        TextView code = phonePage.getView().findViewById(R.id.button_choose_country_code);
        code.performClick();
        // The picker's intent and request code are recorded by the shadow; the test opens the
        // picker itself with that intent.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountrySelectActivity.class.getName(), asked.intent.getComponent().getClassName());

        CountrySelectActivity countries = open(CountrySelectActivity.class, asked.intent);
        ListView list = countries.findViewById(R.id.country_list);
        assertTrue(AppSession.waitFor(() -> list.getAdapter() != null));
        // The list's second item, index 1, is the one picked below.
        assertEquals("+852  Hong Kong, China", list.getAdapter().getItem(1));
        // Clicks position 1 with row id 1 and no item view.
        list.performItemClick(null, 1, 1);
        assertTrue(countries.isFinishing());

        // receiveResult delivers the picker's result code and intent back to Login as the result
        // of the recorded request.
        shadowOf(login).receiveResult(asked.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+852", code.getText().toString());
        // The pick updates both the visible label and the country code the login delegate keeps.
        assertEquals("+852", ((LoginFlowCallback) login.getLoginDelegate()).getAccountInfo().countryCode);
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given text;
     * returns at the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void kickOutLeadsBackToLoginWithItsMessage() throws Exception {
        account("13800000510", "auth_kick", "Secret1");
        Login login = openLogin();
        type(askSmsCode(login, "13800000510"), R.id.verify_code_input_sep, Hosts.auth().lastSmsCode("13800000510"));
        // MainActivity is opened with the intent Login started, so the screen it starts later can
        // be caught on it.
        MainActivity main = open(MainActivity.class, assertStarted(login, MainActivity.class));
        try (Peer other = new Peer("auth_kick", "im-Secret1")) {
            // A second connection logged into the same IM account sends kick_out, which ends the
            // app's session.
            other.call(other.packet("user", "kick_out"));
        }
        // The intent MainActivity started is reused below to open Login the way the app would.
        Intent back = assertStarted(main, Login.class);
        assertFalse(HiApplication.isOnline());

        Login again = open(Login.class, back);
        // The phone page welcomes the user back with the number of the session that ended.
        TextView welcome = page(again, LoginByPhoneFragment.class).getView().findViewById(R.id.welcome_phoneNum);
        assertTrue(welcome.isShown());
        // The number of the ended session is shown with its country code and in groups.
        assertEquals("+86 138 0000 0510", welcome.getText().toString());
        String message = RuntimeEnvironment.getApplication().getString(R.string.dialog_msg_kickout);
        // Any text view inside the latest showing dialog's window may carry the kick-out message.
        assertTrue(AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message)));
    }

    @Test
    public void refusalsKeepTheUserOnTheLoginPages() {
        account("13800000507", "auth_refused", "Secret1");
        Login login = openLogin();
        LoginByPhoneFragment phonePage = page(login, LoginByPhoneFragment.class);
        type(phonePage, R.id.account_input, "13800000507");
        // The agreement is not ticked yet: nothing is sent.
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();
        // With the box unticked the page shows the privacy error, and no SMS code is issued.
        assertError(phonePage, login.getString(R.string.login_error_tip_not_agree_privacy));
        assertNull(Hosts.auth().lastSmsCode("13800000507"));
        ((CheckBox) phonePage.getView().findViewById(R.id.privacy_agreement_checkbox)).setChecked(true);
        phonePage.getView().findViewById(R.id.btn_confirm).performClick();

        // A wrong SMS code: the server's error, the code cleared for another try.
        SmsVerifyFragment codePage = page(login, SmsVerifyFragment.class);
        String code = Hosts.auth().lastSmsCode("13800000507");
        // Picks whichever of two fixed codes differs from the real one, so this code is always
        // wrong.
        type(codePage, R.id.verify_code_input_sep, code.equals("000000") ? "111111" : "000000");
        assertError(codePage, "The verification code is wrong");
        // The wrong code is cleared from the field.
        assertEquals("", ((TextView) codePage.getView().findViewById(R.id.verify_code_input_sep)).getText().toString());

        // The IM server refuses the login that follows the auth session: its message, no main screen.
        Hosts.im().failNext("user:login", 500);
        // The correct code: the auth step succeeds and the IM login that follows is the one
        // refused.
        type(codePage, R.id.verify_code_input_sep, code);
        assertTrue(AppSession.waitFor(() -> "error 500".equals(ShadowToast.getTextOfLatestToast())));
        // No MainActivity start is queued and the app is still offline.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(HiApplication.isOnline());
    }

    @Test
    public void passwordIsResetBySmsWhileLoggedIn() throws Exception {
        account("13800000511", "auth_smsreset", "Secret1");
        Login login = openLogin();
        loginByPassword(login, "13800000511", "Secret1");
        assertStarted(login, MainActivity.class);

        // As the account web page (ServiceAccountModule) asks for the code and opens the code page.
        String token = AuthManager.getInstance().fetchVerifyCode("13800000511", "resetpassword", false, "86")
                .getTokenAfterFetch();
        // TOKEN carries the token from the fetch above, and ACTION the same "resetpassword"
        // action, so the code page continues that request.
        Login reset = open(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)
                .putExtra("INTENT_FRAGMENT_TAG", "InputVerifyFragment").putExtra("VIEW_TYPE", 2)
                .putExtra("PHONE", "13800000511").putExtra("ACTION", "resetpassword")
                .putExtra("COUNTRY_CODE", "86").putExtra("TOKEN", token));
        type(page(reset, SmsVerifyFragment.class), R.id.verify_code_input_sep, Hosts.auth().lastSmsCode("13800000511"));
        SetupPasswordFragment setPage = page(reset, SetupPasswordFragment.class);
        type(setPage, R.id.password_input, "Other3");
        setPage.getView().findViewById(R.id.btn_confirm).performClick();
        // The reset page closes its activity once the new password is saved.
        assertTrue(AppSession.waitFor(reset::isFinishing));
        assertEquals("Other3", Hosts.auth().getAccount("13800000511").password);
    }
}
