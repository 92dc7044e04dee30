/*
 * Writes the device log to a timestamped file in the app's external files directory, and logs a
 * block of build and device details at startup. startLogging creates the directory, asks the media
 * scanner to index the file, then starts a separate logcat process that keeps writing to it.
 */
package eu.symevia.sds.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdsLogger {

    private Context mContext;

    public SdsLogger(Context context) {
        mContext = context;
    }

    public void startLogging() {

        try {
            File writeDir = mContext.getExternalFilesDir(null);

            // getExternalFilesDir returns null when shared storage is unavailable, and in that
            // case no logging starts.
            if (writeDir != null) {
                writeDir.mkdirs();
                File file = new File(writeDir, "sdsLog_" + getDate() + ".log");
                updateMediaContentProvider(file);
                // logcat rotates the file after 10000 KB, keeps up to 50 rotated files and
                // prefixes each line with a timestamp. The process runs independently of this
                // call.
                Runtime.getRuntime().exec("logcat -f " + file.getAbsolutePath() + " -r 10000 -n 50 -v time");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logDetails() {

        String codeVersion = "4.3.0";
        int versionCode = 100001302;
        String sdsBuild = "branding";

        int androidVersion = Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;
        String device = Build.MODEL;

        Log.i("AppStart", "\n" +
            "######" + "\n" +
            "AppVersion: " + codeVersion + "\n" +
            "CodeVersion: " + versionCode + "\n" +
            "BuildFlavour: " + sdsBuild + "\n" +
            "AndroidVersion: " + androidVersion + "\n" +
            "Manufacturer: " + manufacturer + "\n" +
            "Model: " + device + "\n" +
            "######" + "\n");
    }

    private String getDate() {

        long currentMillis = System.currentTimeMillis();
        // The name has minute resolution, so two calls in the same minute produce the same name
        // and target the same file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH-mm", Locale.getDefault());

        return dateFormat.format(new Date(currentMillis));
    }

    /**
     * Make file visible via pc
     *
     * @param file file to be visible
     */
    private void updateMediaContentProvider(File file) {

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(intent);
    }
}
