/*
 * Posts a full export of portfolios, alarms, notes and stored transactions, along with device and
 * app details, to the server's /smartstock/backup endpoint. The time of each attempt and of each
 * non-empty reply is recorded in the stock preferences. The JSON comes from the data manager's
 * buildExportJson, so it has the same shape as a file export. The POST runs on whichever thread
 * calls run.
 */
package com.calvinor.android.smartstock;

import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class BackupUploadTask implements Runnable {
	final DataManager dataManager;

    public BackupUploadTask(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public final void run() {
        Editor editor = dataManager.stockPrefs.edit();
        // The attempt time is committed before any network work, so an upload that fails or never
        // returns still leaves a record.
        editor.putLong("test_backup_time_try", System.currentTimeMillis());
        PrefsEditorUtils.commit(editor);
        
        String url = dataManager.application.appHelper.getServerUrl() + "/smartstock/backup";
        
        // Passing null transactions makes buildExportJson read every transaction from the
        // transaction store. The result is null if serialization fails, and it is posted as it is.
        String json = dataManager.buildExportJson(dataManager.getPortfolios(), dataManager.getAlarms(), dataManager.getNotes(), null);
        
        Map params = new HashMap();
        AbsApplication app = this.dataManager.application;
        Map deviceParams = new HashMap();
        deviceParams.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        deviceParams.put("model", Build.MODEL);
        deviceParams.put("appName", app.getPackageName());
        deviceParams.put("versionCode", String.valueOf(AppInfoUtils.getVersionCode(app)));
        deviceParams.put("versionName", AppInfoUtils.getVersionName(app));
        deviceParams.put("lang", AppInfoUtils.getLanguage(app));
        deviceParams.put("country", AppInfoUtils.getCountry(app));
        deviceParams.put("channel", "" + AbsApplication.channel);
        deviceParams.put("userId", "" + app.userId);
        deviceParams.put("userTime", "" + app.userTime);
        deviceParams.put("deviceId", "" + app.deviceId);
        // The device fields are merged into the same map as "data" and "v", so the server receives
        // them all as top-level form parameters.
        params.putAll(deviceParams);        
        params.put("data", json);
        params.put("v", "1");
        String response = HttpClient.getInstance(dataManager.application)
            .post(url, params, "utf-8");
        // Only a non-empty response counts as success; its content is not inspected, and a failed
        // post leaves only the attempt time updated.
        if(!StringUtils.isEmpty(response)) {
        	editor = dataManager.stockPrefs.edit();
            editor.putLong("test_backup_time_success", System.currentTimeMillis());
            PrefsEditorUtils.commit(editor);
        }
    }

}
