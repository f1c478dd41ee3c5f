/*
 * Starts the theme download. getCustomTheme does nothing when url or md5 is empty; otherwise it
 * hands both to a DownloadTask bound to the api's activity and app info. That task runs in the
 * background, so the call returns before the file arrives.
 */
package com.valriza.gui;

import android.text.TextUtils;

import com.valriza.ValriZaApi;
import com.valriza.util.DownloadTask;

/**
 * Fetches the custom theme file that an event names into the app's
 * layout/&lt;package&gt;/customtheme.co; DownloadTask checks it against the event's md5.
 */
public class SkinManager {
    private static SkinManager mInstance;

    /**
     * Created on the first call and shared after that.
     */
    public static SkinManager getInstance() {
        if (mInstance == null) {
            mInstance = new SkinManager();
        }
        return mInstance;
    }

    public void getCustomTheme(String url, String md5) throws Exception {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            return;
        }
        ValriZaApi api = ValriZaApi.getInstance();
        DownloadTask task = new DownloadTask(api.getActivity());
        task.setAppInfo(api.getAppInfo());
        task.execute(url, md5);
    }
}
