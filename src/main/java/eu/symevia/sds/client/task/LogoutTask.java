/*
 * Logs the user out by tearing down local session state on the UI thread and then asking the
 * server to end the old token in the background. onPreExecute reads the current token, stops the
 * background services with cancel intents, clears stored session data, requests cache deletion and
 * notifies the documents provider of changed roots. doInBackground then sends the logout request
 * with the token captured earlier. The server's answer is only logged and there is no callback, so
 * local state is cleared whatever the request returns.
 */
package eu.symevia.sds.client.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DocumentsProviderHelper;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.client.service.upload.UploadService;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = LogoutTask.class.getSimpleName();

    private final SdsService mService;
    private final SdsApplication mApplication;

    /**
     * Written in onPreExecute and read in doInBackground; AsyncTask finishes onPreExecute before
     * doInBackground starts, so the value is set in time.
     */
    private String mOldAuthToken;

    public LogoutTask(SdsApplication application) {
        mApplication = application;
        mService = application.getSdsService();
    }

    @Override
    protected void onPreExecute() {
        // Get the authentication token
        mOldAuthToken = mApplication.getCurrentAuthToken();

        // Perform the actual preparations for the logout
        stopServices();
        clearDatabase();
        removeFiles();

        // Notify any registered receiver that the available roots have changed
        DocumentsProviderHelper.notifyRootChange(mApplication);
    }

    /**
     * Each service gets an intent with a cancel action through startService, which delivers it to
     * the service and starts the service if it is not running.
     */
    private void stopServices() {
        // Cancel the node service
        Intent cancelNodeSyncIntent = new Intent(mApplication, NodeSyncService.class);
        cancelNodeSyncIntent.setAction("de.m.net.action.CANCEL");
        mApplication.startService(cancelNodeSyncIntent);

        // Cancel the thumbnail service
        Intent cancelThumbnailIntent = new Intent(mApplication, ThumbnailService.class);
        cancelThumbnailIntent.setAction("de.m.net.action.CANCEL");
        mApplication.startService(cancelThumbnailIntent);

        // Cancel the download service
        Intent cancelDownloadIntent = new Intent(mApplication, DownloadService.class);
        cancelDownloadIntent.setAction("de.m.net.action.CANCEL");
        mApplication.startService(cancelDownloadIntent);

        // Cancel the upload service
        Intent cancelUploadIntent = new Intent(mApplication, UploadService.class);
        cancelUploadIntent.setAction("de.m.net.action.CANCEL");
        mApplication.startService(cancelUploadIntent);

        // Cancel the photo upload service
        Intent cancelPhotoUploadIntent = new Intent(mApplication, CameraUploadService.class);
        cancelPhotoUploadIntent.setAction("de.m.net.action.CANCEL");
        mApplication.startService(cancelPhotoUploadIntent);
    }

    /**
     * Removes tokens, credentials, the encryption password, node and user data, then resets the
     * application states.
     */
    private void clearDatabase() {
        mApplication.removeTokenData();
        mApplication.removeAuthData();
        mApplication.removeEncryptionPassword();
        mApplication.removeNodeData();
        mApplication.removeUserData();
        mApplication.resetStates();
    }

    /**
     * Deletion is handed to CacheService and runs asynchronously, so files may still exist when
     * onPreExecute returns.
     */
    private void removeFiles() {
        Intent clearCache = new Intent(mApplication, CacheService.class);
        clearCache.setAction("de.m.net.action.DELETE_ALL");
        mApplication.startService(clearCache);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Create a service call
        Call<Void> call = mService.logout(mOldAuthToken);

        // Execute the service call
        Response<Void> logoutResponse;

        try {
            logoutResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Logout was canceled.");
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logout failed: Communication Error!");
            return null;
        }

        // The HTTP status is only logged; the task returns null in every case because its result
        // type is Void.
        if (logoutResponse.isSuccessful()) {
            Log.i(LOG_TAG, "Logout Success.");
        } else {
            Log.i(LOG_TAG, "Logout failed: Service Error " + logoutResponse.code() + "!");
        }

        return null;
    }

}
