/*
 * Downloads an APK into the app's cache directory behind a horizontal progress dialog and, once
 * the download succeeds, opens the system package installer on it. downloadFile builds and shows
 * the dialog, removes any earlier copy of the file, and hands a range-capable file handler to an
 * AsyncHttpClient. The handler's callbacks then update progress, dismiss the dialog and start
 * installation. The progressDialog field is shared by downloadFile, onProgress and
 * dismissProgressDialog, so each call to downloadFile replaces the dialog that the callbacks refer
 * to.
 */
package org.cocos2dx.lua.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

public final class DownloadFile {
    private Context context;

    public DownloadFile(Context _context) {
        context = _context;
    }

    /**
     * Holds the dialog while a download runs; it is set to null once dismissed, so a repeated
     * dismiss does nothing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Any exception from dismiss is printed and swallowed, so the success and failure callbacks
     * carry on after it.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void downloadFile(String url, final boolean canResumeFromBreak) {
        // The target name is fixed per package (cache directory, then the package name, then
        // .apk), so every download writes to the same file.
        final String filePath = context.getCacheDir().getAbsolutePath() + "/" + context.getPackageName() + ".apk";
        String title = "更新";
        String message = "下载";
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        progressDialog = dialog;
        final File apkFile = new File(filePath);
        // Any earlier copy is removed before the request starts, so the handler begins with no
        // file on disk.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        RangeFileAsyncHttpResponseHandler fileAsyncHttpResponseHandler = new RangeFileAsyncHttpResponseHandler(apkFile) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                dismissProgressDialog();
                String cmdString = "chmod 644 " + filePath;
                try {
                    Runtime.getRuntime().exec(cmdString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String folderString = "chmod 755 " + getFolderPath(filePath);
                try {
                    Runtime.getRuntime().exec(folderString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int version = context.getApplicationInfo().targetSdkVersion;
                if (version < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } else {
                    install(apkFile);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                dismissProgressDialog();
            }

            @Override
            public void updateRequestHeaders(HttpUriRequest uriRequest) {
                // When resuming is off the superclass is skipped, so no Range header is added and
                // the whole file is requested.
                if (canResumeFromBreak) {
                    super.updateRequestHeaders(uriRequest); // 断点续传
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The percentage is computed in floating point, e.g. 2,500,000 of 10,000,000 bytes
                // gives 25.
                progressDialog.setProgress((int) (bytesWritten * 1.0 / totalSize * 100));
            }
        };
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // Up to five retries, with a timeout of 5000 ms.
        asyncHttpClient.setMaxRetriesAndTimeout(5, 5000);
        asyncHttpClient.get(url, fileAsyncHttpResponseHandler);
    }

    /**
     * get file's folder path by file absolutely path
     */
    private String getFolderPath(String filePath) {
        String pathStr = filePath;
        // Returns everything before the last slash, e.g. /a/b/c.apk gives /a/b; a path with no
        // slash is returned unchanged.
        int index = filePath.lastIndexOf("/");
        if (index != -1) {
            pathStr = filePath.substring(0, index);
        }
        return pathStr;
    }

    private void install(File file) {
        // Both branches call startInstall, so the device version does not change the result here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInstall(file);//打开安装
        } else {
            startInstall(file); //打开安装
        }
    }

    private void startInstall(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        String type = "application/vnd.android.package-archive";
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces rather than adds, so on this branch the intent carries only the
            // read-grant flag.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String packageNameStr = context.getPackageName();
            // The authority is the package name plus .cxxprovider; getUriForFile throws unless the
            // app declares a FileProvider with that authority covering the file.
            uri = FileProvider.getUriForFile(context, packageNameStr+ ".cxxprovider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, type);
        context.startActivity(intent);
    }

}
