/*
 * Downloads one DownloadItem on an executor thread: run() reports start, calls download(), then
 * reports completion or, unless cancelled, error. download() removes any existing target file and
 * asks the shared HTTP client to fetch the url into the save path. It collects the outcome from
 * the client's callbacks into a flag that it reads after the call returns. The response check
 * stores the content length on the item and rejects HTML bodies, reading their first bytes as JSON
 * to forward a particular code to CustomFaceManager. cancel() sets a volatile flag, resets
 * progress and cancels the HTTP call by url.
 */
package com.baidu.hi.download;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.UploadListener;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.net.Proxy;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Download task class.
 *
 */
public class DownloadTask implements Runnable {
    private final DownloadItem item;
    /**
     * Volatile so that a cancel() from another thread is seen by run(), which reads it before
     * starting and again after a failed download.
     */
    private volatile boolean cancelled;

    DownloadTask(final DownloadItem mItem) {
        item = mItem;
        cancelled = false;
    }

    /**
     * download resource.
     *
     * @param item item
     * @return boolean
     */
    private Boolean download(final DownloadItem item) {
        String path = item.getSavePath();
        String url = item.getUrl();
        String fileName = ExpressionHelper.getFileName(url);
        File destFile = new File(path, fileName);
        // An existing file with the same name is deleted first; the log line fires only when that
        // delete succeeded.
        if (destFile.exists() && destFile.delete()) {
            LogUtil.i("DownloadTask","Express::Delete exist file:" + path + fileName);
        }
        LogUtil.i("DownloadTask","Express::Download file:" + url + " [TO]:  " + path);
        // A one-element array lets the anonymous listener set the result, since captured locals
        // must be effectively final; it stays false unless onSuccess runs for a type 1 item.
        final boolean[] result = new boolean[] { false };
        AsyncHttpClientManager.getInstance().downloadFileWithHeaders(url, path, fileName, null, new UploadListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(final long downloaded, final long total) {
                // Progress is computed against the total size that checkResponse stored from the
                // response's content length.
                item.updateDownloadedSize(downloaded);
            }

            @Override
            public void onFailure(int code, HttpHeader[] headers, String responseString) {
                LogUtil.e("DownloadTask","Express::Download error response code: " + code + ", msg: " + responseString);
            }

            @Override
            public void onSuccess(final int code, final HttpHeader[] headers, final String response) {
                // Any other type logs and leaves the result false, so run() reports an error
                // unless the task was cancelled.
                switch (item.getType()) {
                case 1:
                    result[0] = true;
                    break;
                default:
                    LogUtil.e("DownloadTask","Invalid downlaod type:" + item.getType());
                    break;
                }
            }

            @Override
            public void onProxy(final Proxy proxy) {
            }

            @Override
            public void onCookie(final String cookie) {

            }

            @Override
            public boolean acceptResponse(final Response response) {
                return checkResponse(response, item);
            }
            
            // Returning false rejects the response. The content length is stored before the type
            // check, so a rejected HTML response still sets the item's total size.
            private boolean checkResponse(final Response response, final DownloadItem downloadItem) {
                if (response == null) {
                    return false;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return false;
                }
                downloadItem.setTotalSize(body.contentLength());
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    String mediaType = contentType.toString();
                    // The match is exact, so a type with parameters, for example text/html;
                    // charset=utf-8, does not equal it and is accepted as a file.
                    if (!TextUtils.isEmpty(mediaType)
                            && mediaType.equals("text/html")) {
                        String resultString = "";
                        try {
                            InputStream inputStream = body.byteStream();
                            // Only one read into a 1024-byte buffer is examined, so longer bodies
                            // are cut short; unfilled buffer bytes decode to U+0000, which trim()
                            // strips.
                            byte[] buffer = new byte[1024];
                            if (inputStream != null && inputStream.read(buffer) != -1) {
                                resultString = new String(buffer, "UTF-8").trim();
                                inputStream.close();
                            }
                        } catch(Exception e) {
                              e.printStackTrace();
                              LogUtil.e("DownloadTask","Express::Get server result fail.");
                        }
                        LogUtil.d("DownloadTask", "Express::Server result : " + resultString);
                        if (!TextUtils.isEmpty(resultString)) {
                            try {
                                com.alibaba.fastjson.JSONObject json = JSONObject.parseObject(resultString);
                                String code = json.getString("code");
                                LogUtil.d("DownloadTask", "Express::Server code : " + code);
                                UserInfo2 localaInfo = AccountManager.getInstance().getCurrentUser();
                                if ("11000".equals(code) && localaInfo != null && localaInfo.getUserType() != 4) {
                                    // 服务器返回 11000 且用户类型不为 4 时交给表情管理处理
                                    CustomFaceManager.getInstance().onEmotionPermissionDenied();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.e("DownloadTask","Express::Get server code fail.");
                            }
                        }
                        // Every HTML response is rejected, whether a code was found or parsing
                        // failed.
                        return false;
                    }
                }
                return true;
            }
        });

        return result[0];
    }

    @Override
    public void run() {
        // A task cancelled before the executor runs it exits with no listener callback at all.
        if (cancelled) {
            return;
        }
        item.notifyStart();
        if (download(item)) {
            item.notifyComplete();
        } else if (!cancelled) {
            item.notifyError();
        }

    }

    public void cancel() {
        cancelled = true;
        // Dropping to 0 fires onProgress if progress was not already 0, and this happens before
        // the HTTP call is cancelled by url.
        item.updateDownloadedSize(0);
        AsyncHttpClientManager.getInstance().cancelCall(item.getUrl());
    }
}
