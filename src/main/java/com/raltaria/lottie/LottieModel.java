/*
 * Downloads files for a Weex page. downloadUrls splits a comma-separated string and starts one
 * background thread per URL. Each thread streams its response into a Download folder on external
 * storage, naming the file after the text following the last slash. Progress is computed per chunk
 * and posted to the main thread, where only a value of exactly 100 invokes the shared callback
 * with the url and saved filePath. Each call overwrites the callback field, so downloads still
 * running report to the latest caller, and invokeAndKeepAlive lets one callback receive a result
 * per finished file.
 */
package com.raltaria.lottie;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class LottieModel extends WXSDKEngine.DestroyableModule {
    private JSCallback callback;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    @JSMethod
    public void downloadUrls(String urls, JSCallback callback) {
        this.callback = callback;
        // An empty middle entry, as in "a,,b", fails in new URL inside its thread and is only
        // logged.
        List<String> list = Arrays.asList(urls.split(","));
        for (String s : list) {
            downFile(s);
        }
    }

    private void downFile(final String urlStr) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Without mounted external storage the thread ends quietly and no callback
                    // fires for that URL.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        return;
                    }
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    Log.e("TAG", "conn" + conn.getInputStream());
                    InputStream inputStream = conn.getInputStream();

                    createSDDir("Download");
                    // A URL ending in "/anims/intro.json" is saved as Download/intro.json under
                    // the storage root. Two URLs with the same last segment write to the same
                    // file.
                    final File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile() + "/Download/" + urlStr.substring(urlStr.lastIndexOf("/") + 1));
                    FileOutputStream outStream = new FileOutputStream(file);
                    InputStream is = new BufferedInputStream(inputStream);
                    byte[] buffer = new byte[1024];

                    long total = 0;
                    int len;
                    // getContentLength returns -1 when the response gives no length, which makes
                    // the loop condition below run once more after end of stream.
                    long contentLength = conn.getContentLength();
                    // Trace an unknown length with 3000 bytes. While reading, progress is
                    // total*100/-1, a negative value. At end of stream len becomes 0 and
                    // contentLength becomes 3000, so progress is 100 and the callback fires. The
                    // next read returns -1 again and contentLength is no longer negative, so the
                    // loop exits. With a known length of 2048, two full 1024-byte reads give 50
                    // and then 100.
                    while ((len = inputStream.read(buffer)) != -1 || contentLength < 0) {
                        if (len == -1) {
                            len = 0;
                            contentLength = total;
                        }
                        outStream.write(buffer, 0, len);
                        total += len;
                        final int progress = (int) (total * 100.0 / contentLength);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progress == 100) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("url", urlStr);
                                        json.put("filePath", file.toString());
                                        if (callback != null) {
                                            callback.invokeAndKeepAlive(json);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    outStream.close();
                    is.close();
                    inputStream.close();
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * mkdir creates only the last directory level and its result is ignored, so the File is
     * returned whether or not the directory exists.
     */
    public File createSDDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory().toString()
                + "/" + dirName);
        dir.mkdir();
        return dir;
    }

    @Override
    public void destroy() {

    }
}
