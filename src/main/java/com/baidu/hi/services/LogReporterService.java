/*
 * Receives log-reporting commands from other processes as Messages and turns them into calls on
 * LocalLogUploader and LocalLogCleaner. Commands arrive through a Messenger built on
 * ServiceHandler, which forwards to handleMessage only while the service object is still
 * reachable. The user id and database key sit in static fields shared across this process. Message
 * 1 or a start intent can set them, and message 5 clears them. Any incoming Bundle must be given
 * LocalLog's class loader before its parcelables are read.
 */
package com.baidu.hi.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.db.LocalLogCleaner;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 本地日志上报
 */
public class LogReporterService extends BaseProcessService {

    /**
     * 当前IMID
     */
    public static long userImId;

    /**
     * 数据库KEY
     */
    public static String databaseKey;

    /**
     * Every bound client shares this one handler, because createMessenger wraps the same instance
     * each time. Its messages run on the Looper of the thread that constructed the service.
     */
    private final Handler handler = new ServiceHandler(this);

    void handleMessage(Message msg) {
        switch (msg.what) {
            // 设置用户信息
            case 1:
                Bundle bundle = msg.getData();
                // A message without a Bundle resets the user info instead of keeping the previous
                // values.
                if (bundle == null) {
                    userImId = 0;
                    databaseKey = null;
                    return;
                }
                userImId = bundle.getLong("KEY_USER_IMID");
                databaseKey = bundle.getString("KEY_DATABASE_ENCRYPTED");
                LogUtil.d("LocalLogReporter", "LogReporterService => setUserInfo:" + userImId);
                break;
            // 使用Out协议上报本地日志
            case 2:
                if (msg.getData() != null) {
                    // LocalLog is not a platform class, so the Bundle needs this class loader to
                    // unmarshal the parcelable.
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    LocalLog localLog = msg.getData().getParcelable("KEY_LOCAL_LOG");
                    LocalLogUploader.getInstance().reportByOutProtocol(localLog);
                }
                break;
            // 使用Url上报本地日志
            case 3:
                if (msg.getData() != null) {
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    LocalLog localLog = msg.getData().getParcelable("KEY_LOCAL_LOG");
                    LocalLogUploader.getInstance().reportByUrl(localLog);
                }
                break;
            // 上报支持URL批量协议上报的日志集合
            case 4:
                ArrayList parcelableArrayList = null;
                if (msg.getData() != null) {
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    parcelableArrayList = msg.getData().getParcelableArrayList("KEY_LOCAL_LOG");
                }
                // first is true only when a non-empty list arrived. A null or empty list is still
                // passed on, with first set to false.
                boolean first = parcelableArrayList != null && !parcelableArrayList.isEmpty();
                LocalLogUploader.getInstance().reportPackage(first, parcelableArrayList);
                break;
            // 取消上报
            case 5:
                userImId = 0;
                databaseKey = null;
                LocalLogUploader.getInstance().cancelReport();
                LogUtil.d("LocalLogReporter", "cancelUploadReport");
                break;
            // 清理过期日志
            case 6:
                LocalLogCleaner.clean();
                break;
            // 执行立即上报
            case 7:
                // Messages 7 and 8 make the same call: reportPackage with true and no list.
                LocalLogUploader.getInstance().reportPackage(true, null);
                break;
            // 立即重试上报未完成日志
            case 8:
                LocalLogUploader.getInstance().reportPackage(true, null);
                break;
            default:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            long localImId = intent.getLongExtra("KEY_USER_IMID", 0);
            // The key is the string form of a boolean extra, so it is "true" or "false", and
            // "false" when the extra is absent.
            String localKey = String.valueOf(intent.getBooleanExtra("KEY_DATABASE_ENCRYPTED", false));
            // Intent values are applied only when the current info is missing (id not positive or
            // key empty) and the intent carries a positive id. Example: userImId is 0 and the
            // extra is 42, so userImId becomes 42. A later intent never overwrites info already
            // set by message 1.
            if ((userImId <= 0 || TextUtils.isEmpty(databaseKey)) && localImId > 0 && !TextUtils.isEmpty(localKey)) {
                userImId = localImId;
                databaseKey = localKey;
            }
        }
        // Asks the system to restart the service with the last intent if it is killed, so the
        // stored user info can be restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Drops pending messages so none of them run against a destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    @NonNull
    protected Messenger createMessenger() {
        return new Messenger(handler);
    }

    private static class ServiceHandler extends Handler {
        /**
         * The weak reference lets the service be collected even while a Messenger still holds this
         * handler. Messages that arrive after that are ignored.
         */
        private final WeakReference<LogReporterService> serviceRef;

        ServiceHandler(LogReporterService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogReporterService service = serviceRef.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }
}
