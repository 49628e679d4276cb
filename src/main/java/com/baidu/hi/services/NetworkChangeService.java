/*
 * Watches connectivity broadcasts and pauses, resumes or fails file transfers when the network
 * changes. The receiver registered in onCreate ignores the first broadcast it gets. On a
 * connection it records wifi or mobile in type and acts only when the kind of network changes. On
 * a loss it stops downloads, fails the current upload and schedules run one second later to check
 * again. run resumes an interrupted download or reports the loss to DownloadManager.
 */
package com.baidu.hi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.logic.FileUploadLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

public class NetworkChangeService extends Service implements Runnable {
    /**
     * 当前无网络或是wifi或是非wifi的状态
     *
     */
    int type = 2;
    /**
     * 是否首次初始化
     *
     */
    boolean isFirst;

    /**
     * Used to post this service's run as a delayed check after a disconnect.
     */
    private final Handler handler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();
        isFirst = true;
        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "监听广播");
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "关闭广播监听");
        try {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException, so
            // the call is wrapped and the exception is only printed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isFirst is cleared at the end of every broadcast, handled or not, so only the very
            // first one is skipped.
            if ((!isFirst) && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = manager == null ? null : manager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
                    // This runs on every connected broadcast, before the wifi and mobile checks
                    // and whether or not the network kind changed.
                    AppMessageCache.getInstance().downloadFail();


                    // Example: type is 2 after a drop and wifi returns. type becomes 1, and a
                    // download in status 1 or 9 is set to 1 and resumed. A second wifi broadcast,
                    // with type already 1, does nothing here.
                    if ((type != 1) && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = 1;
                        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "WIFI状态");
                        String taskid = DownloadManager.getInstance().getDownloadingTaskId();
                        if (taskid != null) {
                            HttpDownloadFile downloadFile = DownloadManager.getInstance().getDownloadFile(taskid);
                            if (downloadFile != null) {
                                if ((downloadFile.getStatus() == 1)
                                        || (downloadFile.getStatus() == 9)) {
                                    downloadFile.setStatus(1);//改变下载状态
                                    DownloadManager.getInstance().resumeTask(taskid);

                                }

                            }
                        }
                    } else if ((type != 0) && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        type = 0;
                        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "非WIFI状态");
                        //切换到非wifi状态
                        String upid = DownloadManager.getInstance().getDownloadingTaskId();
                        if (upid != null) {
                            HttpDownloadFile downloadFile = DownloadManager.getInstance().getDownloadFile(upid);
                            if (downloadFile != null) {
                                if ((downloadFile.getStatus() == 1)
                                        || (downloadFile.getStatus() == 9)) {
                                    downloadFile.setStatus(1);//改变下载状态
                                    DownloadManager.getInstance().resumeTask(upid);

                                }

                            }
                        }
                        DownloadManager.getInstance().stopAllTasks(DownloadManager.getInstance().getCurrentTaskId());//切换非wifi后停掉下载任务
                        String id = FileUploadLogic.getInstance().getCurrentTaskId();
                        FileUploadLogic.getInstance().failTask(id);
                    }
                } else {
                    // This branch is also taken when the ConnectivityManager or the active network
                    // is missing, unavailable or not connected.
                    type = 2;
                    //无网络状态
                    LogUtil.d("com.baidu.hi.services.NetworkChangeService", "没网络状态");
                    // Removing before posting keeps at most one check pending. A burst of
                    // disconnect broadcasts therefore leads to a single run, one second after the
                    // last one.
                    handler.removeCallbacks(NetworkChangeService.this);
                    handler.postDelayed(NetworkChangeService.this, 1000);
                    DownloadManager.getInstance().stopAllTasks(DownloadManager.getInstance().getCurrentTaskId());//一旦断网，停掉下载任务
                    String id = FileUploadLogic.getInstance().getCurrentTaskId();
                    FileUploadLogic.getInstance().failTask(id);
                }
            }
            isFirst = false;
        }
    };

    @Override
    public void run() {
        // Runs one second after a disconnect. If the device is still offline, a download in status
        // 1 or 9 gets the same status reset and resumeTask as in the receiver, and then
        // handleNetworkLost is called. If the device is connected by then, nothing happens.
        boolean isConnected = NetworkUtil.isConnected();
        if (!isConnected) {

            String taskid = DownloadManager.getInstance().getDownloadingTaskId();
            if (taskid != null) {
                HttpDownloadFile downloadFile = DownloadManager.getInstance().getDownloadFile(taskid);
                if (downloadFile != null) {
                    if ((downloadFile.getStatus() == 1)
                            || (downloadFile.getStatus() == 9)) {
                        downloadFile.setStatus(1);//改变下载状态
                        DownloadManager.getInstance().resumeTask(taskid);
                    }
                }
            }


            DownloadManager.getInstance().handleNetworkLost();
        }
    }

}
