/*
 * Turns a link or an app id from a chat into an opened enterprise app, group app or in-app web
 * page. Links carrying a _bdAppAgentId query parameter are read for the agent id, an optional
 * _bdGroupId and a data parameter. A group id above 0 loads the app through GroupAppManager,
 * otherwise through EappManager, and the loaded app's comma-separated domain list, checked by
 * isDomainAllowed, decides whether the link, the app's frame URL plus data, or a web page opens.
 * Cases not routed to an app fall back to openWebPage, which starts CommonWebView. The shared
 * instance also keeps the chat list view whose keyboard handleAppUrl hides, so setChatListView
 * must be called before that has any effect.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;

import java.util.Locale;

public class OpenAppLogic {
    /**
     * Created on the first getInstance call and reused afterwards, so the chat list view stored on
     * it persists between calls.
     */
    private static volatile OpenAppLogic instance;

    /**
     * The chat list a link was tapped in; its soft keyboard is hidden when an app opens from it.
     */
    private View chatListView;

    public static OpenAppLogic getInstance() {
        if (instance == null) {
            instance = new OpenAppLogic();
        }
        return instance;
    }

    /**
     * Returns true only once the link has been handed to openAppByAgentId. A link without
     * _bdAppAgentId, or with an agent or group id that is not a number, returns false so the
     * caller can handle it another way. Any parsed agent id, including 0 or a negative one, is
     * passed on.
     */
    public boolean handleAppUrl(Context context, String data) {

        Uri uri = Uri.parse(data);

        // 如果url 中有_bdAppAgentId 先将app取出来，再跳转到本地app
        if (StringUtils2.isNotEmpty(uri.getQueryParameter("_bdAppAgentId"))) {
            try {
                int agendId = Integer.parseInt(uri.getQueryParameter("_bdAppAgentId"));

                long groupId = 0;
                // groupId 有值
                if (StringUtils2.isNotEmpty(uri.getQueryParameter("_bdGroupId"))) {
                    groupId = Long.parseLong(uri.getQueryParameter("_bdGroupId"));
                }

                // getQueryParameter returns this value already decoded; openAppByAgentId appends
                // it to a frame URL as it is.
                String hasdataParam = uri.getQueryParameter("data");
                // The keyboard is hidden before the app is looked up; nothing happens here if
                // setChatListView was never called.
                hideSoftInput(chatListView);
                // The whole original link is passed as the url, so the first domain check in
                // openAppByAgentId tests the link's own host.
                getInstance().openAppByAgentId(context, data, agendId, groupId, hasdataParam);
                return true;
            } catch (NumberFormatException e) {
                LogUtil.e("OpenAppLogic", "", e);
            }
        }

        return false;
    }

    /**
     * Event 16405 is sent before the permission check, so it fires even when the user is refused.
     * With permission, a group id above 0 searches the group's app list; otherwise the enterprise
     * app list is searched. For a loaded app: if url lies inside the app's domains, url opens in
     * the app. Otherwise, if the frame URL lies inside them, the frame URL plus the decoded data
     * opens when it still lies inside them. Otherwise url opens as a web page. A null app opens nothing.
     */
    public void openAppByAgentId(Context context, final String url, final int agentId, final long groupId, final String data) {
        UIEvent.getInstance().sendEvent(16405);
        if (!EappManager.getInstance().isEappEnabled()) { //应用权限判断
            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();

        } else {
            try {
                //有groupid信息, 检索群应用列表
                if (groupId > 0) {
                    // The callbacks use the context, url and data captured from this call whenever
                    // the load reports back.
                    GroupAppManager.getInstance().loadGroupApp(agentId, groupId, new GroupAppManager.GroupAppCallback() {
                        @Override
                        public void onSuccess(GroupApp groupApp) {
                            //当applistvo不空时且包含fromurl的domain，打开大号
                            if (groupApp != null) {
                                if (StringUtils2.isNotBlank(url)
                                        && isDomainAllowed(url, groupApp.getDomain())) {
                                    // CloseAllHiAppEvent is posted just before each app is opened,
                                    // and never before a web page fallback.
                                    HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                    GroupAppManager.getInstance().openApp(context, url, groupApp);
                                } else if (isDomainAllowed(groupApp.getGroup_frame_url(), groupApp.getDomain())) {
                                    //给群成员用的frameurl是否包含在domain里
                                    String groupAppUrl = groupApp.getGroup_frame_url();
                                    if (StringUtils2.isNotBlank(data)) {
                                        groupAppUrl = groupAppUrl + data;
                                    }
                                    if (isDomainAllowed(groupAppUrl, groupApp.getDomain())) {
                                        HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                        GroupAppManager.getInstance().openApp(context, groupAppUrl, groupApp);
                                    } else {
                                        openWebPage(context, url);
                                    }
                                } else {
                                    openWebPage(context, url);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            // A failed group app load only shows the toast; the link is not opened
                            // as a web page.
                            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    // Same decision tree as the group branch, with the enterprise app's web URL
                    // serving as the frame URL.
                    EappManager.getInstance().fetchAppByAgentId(agentId, new EappManager.EappCallback() {
                        @Override
                        public void onAppLoaded(EappEntity eapp) {
                            if (eapp != null) {
                                // 当app不空且包含fromurl的domain时,打开大号
                                if (StringUtils2.isNotBlank(url)
                                        && isDomainAllowed(url, eapp.getDomain())) {
                                    HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                    EappManager.getInstance().openApp(context, url, eapp); //跳转到相应的大号
                                } else if (isDomainAllowed(eapp.getWebUrl(), eapp.getDomain())) {
                                    //接口返回的frameurl是否包含在domain里
                                    String eappUrl = eapp.getWebUrl();
                                    if (StringUtils2.isNotBlank(data)) {
                                        eappUrl = eappUrl + data;
                                    }
                                    if (isDomainAllowed(eappUrl, eapp.getDomain())) {
                                        HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                        EappManager.getInstance().openApp(context, eappUrl, eapp);
                                    } else {
                                        openWebPage(context, url);
                                    }
                                } else {
                                    openWebPage(context, url);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.e("OpenAppLogic", "", e);
            }
        }
    }


    /**
     * Same routing as openAppByAgentId, but it parses the parameters itself and sends no event
     * 16405, checks no app permission and hides no keyboard. A link without _bdAppAgentId opens as
     * a web page. An agent id of 0 or below opens nothing, and a malformed agent or group id is
     * logged by the broad catch, so nothing opens either.
     */
    public void openAppFromUrl(final Context context, final String url) {
        Uri uri = Uri.parse(url);
        // 如果url 中有_bdAppAgentId 先将app取出来，再跳转到本地app
        if (StringUtils2.isNotEmpty(uri.getQueryParameter("_bdAppAgentId"))) {
            try {
                int agendId = Integer.parseInt(uri.getQueryParameter("_bdAppAgentId"));
                if (agendId > 0) {
                    long groupId = 0;
                    //groupId 有值
                    if (StringUtils2.isNotEmpty(uri.getQueryParameter("_bdGroupId"))) {
                        groupId = Long.parseLong(uri.getQueryParameter("_bdGroupId"));
                    }
                    final String data = uri.getQueryParameter("data");
                    if (groupId > 0) {
                        GroupAppManager.getInstance().loadGroupApp(agendId, groupId, new GroupAppManager.GroupAppCallback() {
                            @Override
                            public void onSuccess(GroupApp groupApp) {
                                //当applistvo不空时且包含fromurl的domain，打开大号
                                if (groupApp != null) {
                                    if (StringUtils2.isNotBlank(url)
                                            && isDomainAllowed(url, groupApp.getDomain())) {
                                        HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                        GroupAppManager.getInstance().openApp(context, url, groupApp);
                                    } else if (isDomainAllowed(groupApp.getGroup_frame_url(), groupApp.getDomain())) {
                                        //给群成员用的frameurl是否包含在domain里
                                        String groupAppUrl = groupApp.getGroup_frame_url();
                                        if (StringUtils2.isNotBlank(data)) {
                                            groupAppUrl = groupAppUrl + data;
                                        }
                                        if (isDomainAllowed(groupAppUrl, groupApp.getDomain())) {
                                            HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                            GroupAppManager.getInstance().openApp(context, groupAppUrl, groupApp);
                                        } else {
                                            openWebPage(context, url);
                                        }
                                    } else {
                                        openWebPage(context, url);
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                // Failure shows a toast rather than falling back to the web page,
                                // as in openAppByAgentId.
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        EappManager.getInstance().fetchAppByAgentId(agendId, new EappManager.EappCallback() {
                            @Override
                            public void onAppLoaded(EappEntity eapp) {
                                if (eapp != null) {
                                    // 当app不空且包含fromurl的domain时,打开大号
                                    if (StringUtils2.isNotBlank(url)
                                            && isDomainAllowed(url, eapp.getDomain())) {
                                        HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                        EappManager.getInstance().openApp(context, url, eapp); //跳转到相应的大号
                                    } else if (isDomainAllowed(eapp.getWebUrl(), eapp.getDomain())) {
                                        //接口返回的frameurl是否包含在domain里
                                        String eappUrl = eapp.getWebUrl();
                                        if (StringUtils2.isNotBlank(data)) {
                                            eappUrl = eappUrl + data;
                                        }
                                        if (isDomainAllowed(eappUrl, eapp.getDomain())) {
                                            HiApplication.getEventBus().post(new CloseAllHiAppEvent());
                                            EappManager.getInstance().openApp(context, eappUrl, eapp);
                                        } else {
                                            openWebPage(context, url);
                                        }
                                    } else {
                                        openWebPage(context, url);
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            } catch (Exception e) {
                LogUtil.e("OpenAppLogic", "", e);
            }
        } else {
            openWebPage(context, url);
        }
    }

    /**
     * Loads an app by a numeric id string rather than an agent id. An empty id string opens url as
     * a web page; a group id above 0 loads a group app, otherwise an enterprise app is fetched.
     * Once loaded, url opens only if it lies inside the app's domains: in a new web view when the
     * context is already a HiAppActivity, otherwise in the app; outside the domains nothing opens.
     * Unlike the other methods, a failed load falls back to the web page, and an id that is not a
     * number is only logged.
     */
    public void openAppByIdString(final Context context, final String url, String idString, long groupId) {
        if (StringUtils2.isNotEmpty(idString)) {
            if (groupId > 0) {
                try {
                    // Long.parseLong runs before loadGroupApp is called, so a non-numeric id
                    // reaches the catch below without any load starting.
                    GroupAppManager.getInstance().loadGroupApp(Long.parseLong(idString), groupId, new GroupAppManager.GroupAppCallback() {
                        @Override
                        public void onSuccess(GroupApp groupApp) {
                            if (isDomainAllowed(url, groupApp.getDomain())) {
                                // Inside an app activity the page opens in a new web view of that
                                // activity, and no CloseAllHiAppEvent is posted on this path.
                                if (context instanceof HiAppActivity) {
                                    ((HiAppActivity)context).startNewWebview(context, url);
                                } else {
                                    GroupAppManager.getInstance().openApp(context, url, groupApp);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            openWebPage(context, url);
                        }
                    });
                } catch (NumberFormatException e) {
                    LogUtil.e("OpenAppLogic", "", e);
                }
            } else {
                try {
                    // Same as the group branch, but the app is fetched by id alone, with no group.
                    EappManager.getInstance().fetchAppById(Long.parseLong(idString), new EappManager.EappCallback() {
                        @Override
                        public void onAppLoaded(EappEntity eapp) {
                            if (isDomainAllowed(url, eapp.getDomain())) {
                                if (context instanceof HiAppActivity) {
                                    ((HiAppActivity)context).startNewWebview(context, url);
                                } else {
                                    EappManager.getInstance().openApp(context, url, eapp);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            openWebPage(context, url);
                        }
                    });
                } catch (NumberFormatException e) {
                    LogUtil.e("OpenAppLogic", "", e);
                }
            }
        } else {
            openWebPage(context, url);
        }
    }

    //判断 url是否包含在domain里，没有domain时视为允许
    boolean isDomainAllowed(String url, String domains) {
        // Each comma-separated entry is trimmed and lower-cased and loses a leading "*." or ".".
        // The host must then equal the entry or end with a dot followed by it. For host
        // "m.example.com", entry " *.Example.com" becomes "example.com" and matches through the
        // suffix, while host "badexample.com" does not, because the suffix needs the dot.
        if (StringUtils2.isNotEmpty(domains)) {
            String host = getUrlHost(url);
            // Once a domain list exists, a URL whose host cannot be read is refused, and that
            // includes a null URL.
            if (host == null) {
                return false;
            }
            String[] domainList = domains.split(",");
            if (domainList.length > 0) {
                for (String temp : domainList) {
                    String domain = temp.trim().toLowerCase(Locale.US);
                    // Stripping "*" first leaves a leading ".", which the next check removes, so
                    // "*.a.com" and ".a.com" both reduce to "a.com".
                    if (domain.startsWith("*.")) {
                        domain = domain.substring(1);
                    }
                    if (domain.startsWith(".")) {
                        domain = domain.substring(1);
                    }
                    // Entries that are empty after trimming, such as the middle one in
                    // "a.com,,b.com", are skipped by the length check, so they never match a host.
                    if (domain.length() > 0 && (host.equals(domain) || host.endsWith("." + domain))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private static String getUrlHost(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim().replace('\\', '/');
        if (!value.contains("://")) {
            value = "http://" + value;
        }
        String host = Uri.parse(value).getHost();
        return host == null ? null : host.toLowerCase(Locale.US);
    }

    public void openWebPage(Context context, String url) {
        // Event 16405 is sent even when url is blank and nothing opens.
        UIEvent.getInstance().sendEvent(16405);
        final String tempUrl = url;
        String appUrl = url;
        // 没有带http 的自动补全http
        if (StringUtils2.isNotBlank(tempUrl)) {
            if (!tempUrl.startsWith("http://") && !tempUrl.startsWith("https://") && !tempUrl.startsWith("ftp://")) {
                appUrl = "http://" + tempUrl;
            }
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent();
            intent.putExtra("common_webview_intent_url", appUrl);
            intent.putExtra("common_webview_intent_mode", 0);
            intent.setClass(context, CommonWebView.class);
            // CommonWebView is started with the url and mode 0 only when the intent resolves to an
            // activity; otherwise the call does nothing more.
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Keeps the view whose keyboard handleAppUrl hides; the reference stays until this is called
     * again.
     */
    public void setChatListView(View chatListView) {
        this.chatListView = chatListView;
    }

    /**
     * A null view or a missing input method service makes this do nothing; otherwise the keyboard
     * is hidden for the view's window token.
     */
    public void hideSoftInput(View editTextView) {
        if (editTextView != null) {
            InputMethodManager manager = (InputMethodManager) editTextView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(editTextView.getWindowToken(), 0); // 隐藏键盘
            }
        }

    }
}
