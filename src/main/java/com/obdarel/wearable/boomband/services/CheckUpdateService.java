/*
 * Checks a remote update server for a newer build of the running app and drives that build's
 * download through the system DownloadManager. A client binds, registers a ResultCallback and
 * calls checkUpdateAsync, which runs checkUpdateTask on a background thread. That task posts the
 * package name and version name as JSON, parses the reply into an AppInfo and compares its version
 * code with the installed one. For a newer build, the version code and download id kept in a
 * private preferences file tell whether it is already downloading or downloaded. downloadApk
 * enqueues the download, records that pair and dereferences mLatestAppInfo, so it needs a prior
 * check that found a newer version.
 */
package com.obdarel.wearable.boomband.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.obdarel.wearable.boomband.R;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateService extends Service {
    private static final String TAG = "ChkUpdService";

    /**
     * Prefix of the saved file name; downloadApk appends an underscore, the version name and
     * ".apk", e.g. version name 2.1.0 gives "BoomBandLife_2.1.0.apk".
     */
    public static final String APK_NAME = "BoomBandLife";

    /**
     * Applied to the connect, socket-read and connection-pool waits alike, so each stage of one
     * request may wait up to 10 seconds.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 10 * 1000;
    /**
     * Set on the first request failure so only that failure prints a full stack trace; later
     * failures log a one-line verbose message.
     */
    private boolean mDebugTryOnce;

// Local item
    private static final String PREF_FILE_UPDATE = "version_update";
    /**
     * Written together by setUpdateInfo; the stored id is trusted only when the stored code equals
     * the latest known version code.
     */
    private static final String PREF_ITEM_UPDATE_ID = "app_download_id";
    private static final String PREF_ITEM_UPDATE_CODE = "app_version_code";

// url; the system property below, where set, points the check at another server (a test host)
    private static final String TCL_CLOUD_URL = "https://apps.update-service.example/m/app_ver_check/";
    /**
     * Read through System.getProperty on every request, so it is a JVM property of this process;
     * when unset the default URL is used.
     */
    public static final String PROPERTY_UPDATE_URL = "boomband.update.url";

// Params from local package manager
    private String mAppName;
    private String mAppVersionName;
    private int mAppVersionCode;

    /**
     * Non-null while a check thread runs; read and written under mMutex so at most one check runs
     * at a time.
     */
    private Runnable mChkUpdateTask;

    /**
     * Guards mCallback and mChkUpdateTask, which are touched from both the binding client's thread
     * and the check thread.
     */
    private final Object mMutex = new Object();
    private ResultCallback mCallback;
    private final IBinder mBinder = new CheckUpdateBinder();

    public interface ResultCallback {
        public void onResult(int result);
    }

// Return value for callback
    public static int RESULT_NETWORK_ERROR = 1;
    public static int RESULT_OK = 2;
    public static int RESULT_NEED_UPDATE = 3;
    public static int RESULT_DOWNLOADING = 4;
    public static int RESULT_DOWNLOADED = 5;

    /**
     * Assigned only an AppInfo whose code is greater than mAppVersionCode, so once set, the guard
     * in checkUpdateTask skips the network and later checks reuse it.
     */
    private AppInfo mLatestAppInfo;

    public class CheckUpdateBinder extends Binder {
        public CheckUpdateService getService() {
            return CheckUpdateService.this;
        }
    }

    private class AppInfo {
        String name;
        String versionName;
        int    versionCode;
        String url;
        long   size;

        public AppInfo(String _name, String _versionName, int _versionCode, String _url, long _size) {
            name        = _name;
            versionName = _versionName;
            versionCode = _versionCode;
            url         = _url;
            size        = _size;
        }

        public String toString() {
            String strResult = "AppInfo: ";
            strResult += name + ", ";
            strResult += versionName + ", ";
            strResult += versionCode + ", ";
            strResult += url + ", ";
            strResult += size;
            return strResult;

        }
    }

// Service method
    @Override
    public void onCreate() {
        super.onCreate();

        // Fallback name and code, kept only if the package manager lookup below throws.
        mAppName        = getPackageName();
        mAppVersionName = "2.0.5";
        mAppVersionCode = 131077;
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(mAppName, 0);
            mAppVersionName     = pkgInfo.versionName;
            mAppVersionCode     = pkgInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent it) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        // Work is driven through binding; the system will not recreate the service after killing
        // it.
        return Service.START_NOT_STICKY;
    }


// Private method
    private static HttpClient getHttpClient() {
        // A new client per request; loadAppInfoFromNetwork shuts its connection manager down in
        // finally, so clients are never reused.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

// Parse json and host url from the update server
    private AppInfo loadAppInfoFromNetwork(String apkName, String apkVersion) {
        // build entity
        String strJson = "[{\"package_name\": \"" + apkName + "\", \"version_name\": \"" + apkVersion + "\"}]";
        // The body is a one-element JSON array holding this app's package name and version name.
        HttpPost hpRequest = new HttpPost(System.getProperty(PROPERTY_UPDATE_URL, TCL_CLOUD_URL));
        try {
            StringEntity requestEntity = new StringEntity(strJson, "UTF-8");
            hpRequest.setEntity(requestEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A null return makes checkUpdateTask report RESULT_NETWORK_ERROR.
            return null;
        }
        hpRequest.setHeader("Content-Type", "application/json");

        JSONObject apiResult = null;
        HttpResponse httpResponse;
        HttpClient httpClient = getHttpClient();
        try {
            httpResponse = httpClient.execute(hpRequest);
            // Any status but 200 returns null; the finally block still shuts the client down.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                apiResult = new JSONObject(result);
            } else {
                return null;
            }
        } catch (Exception e) {
            // On an exception apiResult stays null, so the method returns null below.
            if (!mDebugTryOnce) {
                mDebugTryOnce = true;
                e.printStackTrace();
            } else {
                Log.v(TAG, e.toString());
            }
        } finally {
            // Releases the connection, read or not.
            httpClient.getConnectionManager().shutdown();
        }

        AppInfo outAppInfo = null;
        if (apiResult != null) {
            String strHost = "";
            // Falls back to the top-level object if the app list can't be read
            JSONObject jsonApp = apiResult;
            // If "host" or "updated_apps" is missing or mistyped, the exception is caught and the
            // app fields are read from the top-level object instead, with strHost left empty when
            // "host" itself failed.
            try {
                strHost = apiResult.getString("host");
                JSONArray jsonApps = apiResult.getJSONArray("updated_apps");
                if (jsonApps.length() == 0) {
                    // An empty list means nothing newer: the installed version code is returned,
                    // so checkUpdateTask reports RESULT_OK.
                    return new AppInfo(mAppName, mAppVersionName, mAppVersionCode, strHost, 0);
                }
                // Only the first listed app is used.
                jsonApp = jsonApps.getJSONObject(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonApp != null) {
                try {
                    String apkUrl = jsonApp.getString("apk");
                    String pkgName = jsonApp.getString("package_name");
                    String pkgVersionName = jsonApp.getString("version_name");
                    int pkgVersionCode = jsonApp.getInt("version_code");
                    long downloadSize = jsonApp.getLong("size");
                    outAppInfo = new AppInfo(pkgName, pkgVersionName, pkgVersionCode, strHost + apkUrl, downloadSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return outAppInfo;
    }

    public void setResultCallback(ResultCallback cb) {
        synchronized (mMutex) {
            mCallback = cb;
        }
    }

    /**
     * Runs the callback on the check thread while holding mMutex, so setResultCallback from
     * another thread waits until the callback returns.
     */
    private void reportResult(int result) {
        synchronized (mMutex) {
            if (mCallback != null) {
                mCallback.onResult(result);
            }
        }
    }

// Check update method
    private void checkUpdateTask() {
        // Example: installed code 10; server reports 12, so mLatestAppInfo is set and the code
        // goes on to the download checks; server reports 10, so nothing is stored and RESULT_OK
        // follows.
        if (mLatestAppInfo == null || mLatestAppInfo.versionCode == mAppVersionCode) {
            AppInfo appInfo = loadAppInfoFromNetwork(mAppName, mAppVersionName);
            if (appInfo == null) {
                reportResult(RESULT_NETWORK_ERROR);
                return;
            }
            if (appInfo.versionCode > mAppVersionCode) {
                mLatestAppInfo = appInfo;
            }
        }

        if (mLatestAppInfo == null || mLatestAppInfo.versionCode <= mAppVersionCode) {
            reportResult(RESULT_OK);
            return;
        }

        // -1 when nothing has ever been stored.
        int verCodeDownloaded = getUpdateCode();
        if (verCodeDownloaded == mLatestAppInfo.versionCode) {
            boolean isDownloaded = false;
            long downloadId = getUpdateId();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = null;
            try {
                cursor = dm.query(query);
                // No row, e.g. the download was removed from DownloadManager, falls through to
                // RESULT_NEED_UPDATE.
                if (cursor != null && cursor.moveToNext()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String filePathName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        File fileCheck = new File(filePathName);
                        if (fileCheck != null && fileCheck.exists()) isDownloaded = true;
                    } else if (status != DownloadManager.STATUS_FAILED) {
                        reportResult(RESULT_DOWNLOADING);
                        return;
                    }
                }
            } finally {
                // Also runs on the early return above, so the cursor is always closed.
                if (cursor != null) cursor.close();
            }
            if (isDownloaded) {
                reportResult(RESULT_DOWNLOADED);
                return;
            }
        }

        reportResult(RESULT_NEED_UPDATE);

    }

    public void checkUpdateAsync() {
        synchronized (mMutex) {
            // A call while a check runs is ignored; that caller learns the running check's result
            // through the shared callback.
            if (mChkUpdateTask == null) {
                mChkUpdateTask = new Runnable() {
                    @Override
                    public void run() {
                        checkUpdateTask();
                        synchronized (mMutex) {
                            // Cleared only after the result is reported, so checkUpdateAsync
                            // called from inside the callback starts no new check.
                            mChkUpdateTask = null;
                        }
                    }
                };
                new Thread(mChkUpdateTask).start();
            }
        }
    }


// Download manager
    private int getUpdateCode() {
        SharedPreferences pref = getSharedPreferences(PREF_FILE_UPDATE, Context.MODE_PRIVATE);
        return pref.getInt(PREF_ITEM_UPDATE_CODE, -1);
    }
    private long getUpdateId() {
        SharedPreferences pref = getSharedPreferences(PREF_FILE_UPDATE, Context.MODE_PRIVATE);
        return pref.getLong(PREF_ITEM_UPDATE_ID, -1);
    }
    private void setUpdateInfo(int versionCode, long downloadId) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE_UPDATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_ITEM_UPDATE_CODE, versionCode);
        editor.putLong(PREF_ITEM_UPDATE_ID, downloadId);
        // commit writes synchronously, so the pair is saved before downloadApk returns.
        editor.commit();
    }

    /**
     * Runs on the caller's thread and queries DownloadManager directly.
     */
    public void downloadApk() {
        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        int verCodeDownloaded = getUpdateCode();
        long downloadId = getUpdateId();
        if (verCodeDownloaded == mLatestAppInfo.versionCode) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = null;
            try {
                cursor = dm.query(query);
                if (cursor != null && cursor.moveToNext()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePathName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // A new download is queued when the stored code differs, no row exists, the
                    // status is failed, or a successful download's file is gone.
                    if (status != DownloadManager.STATUS_FAILED) {
                        // A pending or running download of this version is not queued again.
                        if (status != DownloadManager.STATUS_SUCCESSFUL) return;
                        File file = new File(filePathName);
                        if (file != null && file.exists()) return;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse(mLatestAppInfo.url));
        dmRequest.setMimeType("application/vnd.android.package-archive");
        // Saves into the public Downloads directory under the name built from APK_NAME.
        dmRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME + "_" + mLatestAppInfo.versionName + ".apk");
        dmRequest.setTitle(getResources().getString(R.string.app_name));
        dmRequest.setDescription(getResources().getString(R.string.download_description));
        // The notification shows while downloading and stays after completion.
        dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = dm.enqueue(dmRequest);
        // Overwrites the stored pair, so any earlier download id is forgotten.
        setUpdateInfo(mLatestAppInfo.versionCode, downloadId);
    }

    /**
     * Returns the stored id, or -1 if nothing was ever enqueued.
     */
    public long getDownloadId() {
        return getUpdateId();
    }
}
