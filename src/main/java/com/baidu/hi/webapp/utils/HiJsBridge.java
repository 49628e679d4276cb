/*
 * Connects page JavaScript to native modules. HiJsBridgeNative.call finds a module by name and
 * runs its @JSBridgeMethod method by reflection. It returns the method's result as text, and
 * errors go to the call's callback. Answers and listener results are built as script strings and
 * run on the main thread through evaluateJavascript. notifyListener delivers only to functions a
 * module registered through registerListener.
 */
package com.baidu.hi.webapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JS bridge of a web screen, added to its WebView as "HiJsBridgeNative". A page calls
 * HiJsBridgeNative.call(module, method, data, callbackId); a method's return value is the call's
 * result, and asynchronous answers come as HiJsBridge.onResult(callbackId, {code, data}), listener
 * results as HiJsBridge.onNotify(function, data).
 */
public class HiJsBridge {

    public static final String NAME = "HiJsBridgeNative";

    private final Context context;
    private final WebView webView;
    private Object webSupport;
    /**
     * Each name maps to its modules in the order they were added; a module with several names
     * appears in each list.
     */
    private final Map<String, List<HiStaticModule>> modules = new HashMap<>();
    /**
     * Keyed by page function name; registering a name again replaces the earlier call. Access is
     * synchronized because registration and notification can come from different threads.
     */
    private final Map<String, HiJsBridgeCall> listeners = new HashMap<>();
    /**
     * evaluateJavascript must run on the main thread, while call() runs on the web view's bridge
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HiJsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void addModule(HiStaticModule module) {
        // Attaching first lets the module's getBridge() work before any of its methods are called.
        module.attach(this);
        for (String name : module.getMultiModule()) {
            modules.computeIfAbsent(name, k -> new ArrayList<>()).add(module);
        }
    }

    /** The web screen's HiModule.WebSupport. */
    public void setWebSupport(Object webSupport) {
        this.webSupport = webSupport;
    }

    public Context getContext() {
        return context;
    }

    public Object getWebSupport() {
        return webSupport;
    }

    /** Calls the method on the first module of the name that has it; returns its result as text ("" for none). */
    @JavascriptInterface
    public String call(String module, String method, String data, String callbackId) {
        List<HiStaticModule> targets = modules.get(module);
        if (targets == null) {
            return "";
        }
        for (HiStaticModule target : targets) {
            for (Method m : target.getClass().getMethods()) {
                // getMethods returns public methods, inherited ones included, so only public
                // annotated methods can be reached.
                if (!m.getName().equals(method) || !m.isAnnotationPresent(JSBridgeMethod.class)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                try {
                    Object result;
                    // The parameter types choose the argument: none, a JBMap wrapping this bridge
                    // with callbackId and data, or else the raw data string.
                    if (types.length == 0) {
                        result = m.invoke(target);
                    } else if (types[0] == JBMap.class) {
                        result = m.invoke(target, new JBMap(this, callbackId, data));
                    } else {
                        result = m.invoke(target, data);
                    }
                    // The first matching method ends the search even if a later module of the same
                    // name has it too; a null result becomes "".
                    return result == null ? "" : String.valueOf(result);
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // For a failure thrown inside the method, the cause is the thrown exception,
                    // and its text goes to the callback with code 1.
                    answer(callbackId, 1, String.valueOf(e.getCause() != null ? e.getCause() : e));
                    return "";
                }
            }
        }
        return "";
    }

    void registerListener(String function, HiJsBridgeCall call) {
        synchronized (listeners) {
            listeners.put(function, call);
        }
    }

    /** A result for the page's listener function, if the page registered it. */
    public void notifyListener(String function, Object data) {
        synchronized (listeners) {
            // Unregistered functions get nothing.
            if (!listeners.containsKey(function)) {
                return;
            }
        }
        // Both parts are JSON-encoded so strings arrive quoted and escaped: function "L" with data
        // "abc" gives HiJsBridge.onNotify("L","abc").
        evaluate("HiJsBridge.onNotify(" + JSON.toJSONString(function) + "," + JSON.toJSONString(data) + ")");
    }

    void answer(String callbackId, int code, Object data) {
        // Without a callback id there is nowhere to answer, so nothing is sent.
        if (callbackId == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("data", data);
        evaluate("HiJsBridge.onResult(" + JSON.toJSONString(callbackId) + "," + result.toJSONString() + ")");
    }

    private void evaluate(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The prefix short-circuits when the page has not defined HiJsBridge, so the
                // script does nothing instead of throwing.
                webView.evaluateJavascript("window.HiJsBridge&&" + script, null);
            }
        });
    }
}
