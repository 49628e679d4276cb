/*
 * Performs the web screen's side of the bridge modules' requests: sign-in, session lookup, country
 * codes and three kinds of dialogs. HiAppActivity builds it by reflection through the (Activity,
 * HiJsBridge) constructor. Every result goes out through bridge.notifyListener under a fixed
 * listener name, and it reaches the page only if the page registered that function. Dialogs are
 * built on the calling thread and handed to show(), which displays them on the main thread unless
 * the screen is finishing. Face detection always reports failure.
 */
package com.baidu.hi.webapp.core.webview.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.activities.Login;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.utils.HiJsBridge;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

/**
 * What the app web screen does for the bridge modules: dialogs, sign-in, country codes. Results go
 * to the page's listener functions. Face verification is a service this build does not have.
 */
public class HiAppWebSupport implements HiModule.WebSupport {

    private final Activity activity;
    private final HiJsBridge bridge;

    public HiAppWebSupport(Activity activity, HiJsBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /**
     * Ignores both arguments and always sends status "fail" with an error text to
     * LISTENER_UPLOAD_STATUS.
     */
    @Override
    public void detectFace(long faceServiceId, String data) {
        JSONObject result = new JSONObject();
        result.put("status", "fail");
        result.put("err", "face verification unavailable");
        bridge.notifyListener("LISTENER_UPLOAD_STATUS", result);
    }

    /**
     * The data argument is unused; the answer carries only the current imid.
     */
    @Override
    public void getSessionId(org.json.JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("imid", AccountManager.getInstance().getCurrentImid());
        bridge.notifyListener("LISTENER_EE_SESSION_GET", result);
    }

    /**
     * Returns false and opens nothing when someone is signed in; otherwise opens the Login screen
     * and returns true. The input data is not used.
     */
    @Override
    public boolean gotoLogin(LoginLogic.LoginInputData data) {
        if (AccountManager.getInstance().isLogin()) {
            return false;
        }
        loginPassportNormal();
        return true;
    }

    @Override
    public void loginPassportNormal() {
        activity.startActivity(new Intent(activity, Login.class));
    }

    /**
     * The string is forwarded as is; notifyListener JSON-encodes it, so the page receives it as a
     * quoted JSON string.
     */
    @Override
    public void selectCountryCode(String data) {
        bridge.notifyListener("LISTENER_SELECT_COUNTRY", data);
    }

    @Override
    public void showCheckBoxDialog(String title, boolean cancelable, final List<DialogItemFastJson> items,
                                   final DialogItemFastJson yes, DialogItemFastJson no) {
        // Shares its indices with items and names(items); every box starts unchecked, the click
        // listener keeps it current, and the positive button reads it. Example: items A, B, C with
        // A and C ticked gives {true, false, true} and the result {"value": yes.value, "checked":
        // [A.value, C.value]}.
        final boolean[] checked = new boolean[items.size()];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable)
                .setMultiChoiceItems(names(items), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                });
        if (yes != null) {
            builder.setPositiveButton(yes.getName(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONArray values = new JSONArray();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            values.add(items.get(i).getValue());
                        }
                    }
                    JSONObject result = new JSONObject();
                    result.put("value", yes.getValue());
                    result.put("checked", values);
                    bridge.notifyListener("LISTENER_SHOW_CHECKBOX", result);
                }
            });
        }
        if (no != null) {
            // The negative button sends only no's value, without the checked values, to the same
            // listener; closing the dialog by back or outside tap sends nothing.
            builder.setNegativeButton(no.getName(), click("LISTENER_SHOW_CHECKBOX", no));
        }
        show(builder);
    }

    @Override
    public void showListDialog(String title, boolean cancelable, String cancelName, final List<DialogItemFastJson> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable)
                .setItems(names(items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, which matches items because names()
                        // keeps list order.
                        bridge.notifyListener("LISTENER_DIALOG_CLICK", items.get(which).getValue());
                    }
                });
        if (cancelName != null) {
            // A null click listener only dismisses, so cancelling sends nothing to the page.
            builder.setNegativeButton(cancelName, null);
        }
        show(builder);
    }

    @Override
    public void showYesnoDialog(String title, boolean cancelable, String desc, DialogItemFastJson yes,
                                DialogItemFastJson no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(desc)
                .setCancelable(cancelable);
        if (yes != null) {
            // Both buttons report to the same listener, so the page tells them apart only by the
            // value they carry.
            builder.setPositiveButton(yes.getName(), click("LISTENER_DIALOG_CLICK", yes));
        }
        if (no != null) {
            builder.setNegativeButton(no.getName(), click("LISTENER_DIALOG_CLICK", no));
        }
        show(builder);
    }

    /** Bridge calls come on the web view's thread; dialogs show on the main one. */
    private void show(final AlertDialog.Builder builder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A builder posted while the screen was closing is dropped instead of being shown
                // on a finishing activity.
                if (!activity.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Builds a button listener that sends the item's value to the given listener function.
     */
    private DialogInterface.OnClickListener click(final String listener, final DialogItemFastJson item) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bridge.notifyListener(listener, item.getValue());
            }
        };
    }

    /**
     * Returns the item names in list order for the dialog rows; an empty list gives an empty
     * array, and a null name stays null.
     */
    private static String[] names(List<DialogItemFastJson> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        return names;
    }
}
