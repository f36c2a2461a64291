/*
 * Downloads a file over HTTP into the app's external Downloads folder under the given name,
 * overwriting any earlier copy, and opens the system installer on it through a FileProvider URI
 * only when the copy ends without an exception. All the work runs in the constructor and blocks on
 * network I/O.
 */
package com.example.zcai_tv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK,完成后打开系统安装界面(在子线程中调用)
 */
public class DownloadUtils {

    public DownloadUtils(Context context, String url, String name) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An error status such as 404 makes getInputStream throw, which lands in the catch
            // below, so nothing is installed.
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            //下载失败则不安装
            e.printStackTrace();
            return;
        }
        // getUriForFile throws unless a provider with this authority covers the Downloads folder;
        // the read grant lets the installer open the URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
