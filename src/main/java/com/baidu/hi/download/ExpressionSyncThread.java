/*
 * Fetches the emotion package list from a url on its own thread and caches the raw JSON as
 * emojconfig.json in the app's files directory. It then saves the parsed packages through
 * EmotionPackageDao, merging in local size, status and order and flagging recommended ids. When
 * local cache use is requested and the cache file parses, the run ends without touching the
 * network. Outcomes reach the optional DownloadResultHandler as success or failure messages. The
 * static isSyncing flag is true only while the HTTP request runs and is cleared in finally.
 */
package com.baidu.hi.download;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.hi.db.EmotionPackageDao;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionSyncThread  extends  Thread {
    private static final String TAG = ExpressionSyncThread.class.getSimpleName();
    final DownloadResultHandler handler;
    private final String mUrl;
    public static boolean isSyncing = false;
    private final boolean useLocalCache;
    /**
     * Ids of packages to mark recommended; null marks none.
     */
    private final Set<Long> emoIds;
    private final File configFile;

    public ExpressionSyncThread(final Context context, final boolean localCache,
            final DownloadResultHandler handler, final String url, final boolean isCallFromKeyBoard,
            final Set<Long> emoIds) {
        this.handler = handler;
        mUrl = url;
        useLocalCache = localCache;
        this.emoIds = emoIds;
        // The path depends only on the context's files directory, so every instance reads and
        // writes the same file.
        configFile = new File(context.getFilesDir(), "emojconfig.json");
    }

    @Override
    public void run()  {
        // If the cache cannot be parsed, for example because no file exists yet, the run falls
        // through to the network instead of failing.
        if (useLocalCache && parseConfigToDb()) {
            if (handler != null) {
                handler.notifySuccess();
            }
            return;
        }
        // Without a connection it reports failure before isSyncing is raised.
        if (!NetworkUtil.isConnected()) {
            if (handler != null) {
                handler.notifyFailure();
            }
            return;
        }
        LogUtil.i(TAG, "Express::Connecting..." + mUrl);
        isSyncing = true;
        try {
        AsyncHttpClientManager.getInstance().getSync(mUrl, null, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                if (response == null) {
                    if (handler != null) {
                        handler.notifyFailure();
                    }
                    return;
                }

                // parseConfigToDb reads only from the file, so the response has to be saved first;
                // a write failure reports failure without parsing.
                if (!saveConfigFile(response)) {
                    if (handler != null) {
                        handler.notifyFailure();
                    }
                    return;
                }
                if (parseConfigToDb()) {
                    if (handler != null) {
                        handler.notifySuccess();
                    }
                    return;
                }
                if (handler != null) {
                    handler.notifyFailure();
                }
                return;
            }

            @Override
            public void fail(final int code, final String message) {
                if (handler != null) {
                    handler.notifyFailure();
                }
            }
        });
        } finally {
            isSyncing = false;
        }
    }

    /**
     * Overwrites the config file with the UTF-8 bytes of the response and returns false on any
     * IOException. Closing inside the try lets a close error count as failure, and closeQuietly
     * covers the path where write threw before close.
     */
    boolean saveConfigFile(final String resultStr)  {
        boolean isSuccess = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configFile);
            fos.write(resultStr.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            isSuccess = true;
        } catch (IOException e) {
            isSuccess = false;
        } finally {
            IoUtils.closeQuietly(fos);
        }
        return isSuccess;
    }

    /**
     * Returns false when the file is missing or any read, JSON or database step throws; an
     * emotions array of length 0 returns true and saves nothing.
     */
    boolean parseConfigToDb()  {
        boolean result = true;
        ArrayList<EmotionPackage> configList = new ArrayList<EmotionPackage>();
        try {
            File config = configFile;
            if (!config.exists()) {
                result = false;
            } else {
                FileInputStream fin = new FileInputStream(config);
                String jsonStr = readStream(fin);
                fin.close();
                JSONObject jsonObject = new JSONObject(jsonStr);
                // A missing emotions key yields an empty string from optString, which JSONArray
                // rejects, so the method returns false.
                String emotionsStr = jsonObject.optString("emotions");
                if (emotionsStr != null) {
                    JSONArray jsonArray = new JSONArray(emotionsStr);
                    if ( jsonArray.length() > 0) {
                        SparseArray<EmotionPackage> localEmopkgs = CustomFaceManager.getInstance().getLocalEmotionPackages();
                        LogUtil.i(TAG, "Express::parseJsonToDB size: " + jsonArray.length());
                        // A missing required field in any entry throws, and since saving happens
                        // only after the loop, the whole list is dropped.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject emopkgJson = jsonArray.getJSONObject(i);
                            EmotionPackage emo = new EmotionPackage();
                            emo.setEmotionId(emopkgJson.getInt("emo_id"));
                            emo.setName(emopkgJson.getString("name"));
                            emo.setDescription(emopkgJson.getString("desc"));
                            emo.setUrl(emopkgJson.getString("storepath"));
                            emo.setThumbnail(emopkgJson.getString("subimgpath"));
                            emo.setPrice(emopkgJson.getString("price"));
                            emo.setRank(emopkgJson.getInt("rank"));
                            // Size, status and order are copied from the local package with the
                            // same emo_id, so a refresh keeps them; packages not known locally
                            // leave those fields unset.
                            if (localEmopkgs != null && localEmopkgs.size() > 0) {
                                EmotionPackage localemo = localEmopkgs.get(emopkgJson.getInt("emo_id"));
                                if (localemo != null) {
                                    emo.setSize(localemo.getSize());
                                    emo.setStatus(localemo.getStatus());
                                    emo.setOrder(localemo.getOrder());
                                }
                            }
                            // The cast widens emotionId to long so the boxed value is a Long; an
                            // Integer would never equal a Long in the Set.
                            if (emoIds != null && emoIds.contains((long)emo.emotionId)) {
                                emo.setRecommended(1);
                            }
                            configList.add(emo);
                        }
                        if (configList.size() > 0) {
                            EmotionPackageDao.getInstance().saveEmotionPackages(configList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads as many bytes as available() reports in one read call and decodes them as UTF-8; any
     * exception yields an empty string, which the JSONObject constructor then rejects.
     */
    private String readStream(final InputStream is) {
        String result = "";
        try {
            int bufflen = is.available();
            byte[] buff = new byte[bufflen];
            is.read(buff);
            result = new String(buff, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
