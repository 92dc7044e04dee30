/*
 * Clears cached node files and their provider records on IntentService's worker, one request at a
 * time. The cache action walks the downloads and images directories, where each file name is a
 * node id, skips nodes whose download row shows CREATED, STARTED or RUNNING, deletes the file and
 * only then removes its download rows and resets the node's download_status. The thumbnail action
 * deletes every thumbnail and clears has_thumbnail on its node, while delete-all empties four
 * directories without touching the provider. The cache and thumbnail actions broadcast an event
 * when their pass ends.
 */
package eu.symevia.sds.client.service.download;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;

import java.io.File;

public class CacheService extends IntentService {

    /**
     * Callers set one of the three ACTION_ values as the Intent action, and onHandleIntent
     * dispatches on it.
     */
    public static final String ACTION_DELETE_CACHE = "de.m.net.action.DELETE_CACHE";

    public static final String ACTION_DELETE_THUMBNAILS = "de.m.net.action.DELETE_THUMBNAILS";

    public static final String ACTION_DELETE_ALL = "de.m.net.action.DELETE_ALL";

    /**
     * Sent after both cache directories have been processed, even when nothing was deleted;
     * receivers get no count of removed files.
     */
    public static final String EVENT_CACHE_DELETED = "de.m.net.event.CACHE_DELETED";

    public static final String EVENT_THUMBNAILS_DELETED = "de.m.net.event.THUMBNAILS_DELETED";

    private static final String LOG_TAG = CacheService.class.getSimpleName();

    public CacheService() {
        super(CacheService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // An action other than the three above matches no case, and the intent is dropped without
        // any work or broadcast.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
        }
    }

    private void handleDeleteCache() {
        // Files are cleared before images, and the event goes out only after both passes return.
        deleteFileCache();
        deleteImageCache();
        sendBroadcast(new Intent(EVENT_CACHE_DELETED));
    }

    private void deleteFileCache() {
        // Entries here must be named by decimal node ids, since each name is parsed with
        // Long.parseLong and used as the provider key.
        final File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        for (String fileName : dir.list()) {
            final long fileId = Long.parseLong(fileName);
            if (!isFileDownloading(fileId) && !isFileInUse(fileId)) {
                Log.d(LOG_TAG, String.format("Deleting cached file '%s'.", fileName));
                final File file = new File(dir, fileName);
                // Rows are changed only after a successful delete, so a file that stays on disk
                // keeps its rows and its node status.
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(LOG_TAG, String.format("Cached file '%s' could not be deleted!", fileName));
                } else {
                    updateFileTables(fileId);
                }
            }
        }
    }

    private boolean isFileDownloading(long nodeId) {
        // Only the first row for the node is read. With no row, or no cursor, the node counts as
        // not downloading and its file may be deleted.
        final Cursor cursor = getContentResolver().query(
                SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        boolean isDownloading = false;
        if ((cursor != null) && cursor.moveToNext()) {
            // Column 2 holds the download status; 1 to 3 mean the download is still in progress
            int downloadStatus = cursor.getInt(2);
            isDownloading = ((downloadStatus == SdsConstants.DownloadStatus.CREATED)
                    || (downloadStatus == SdsConstants.DownloadStatus.STARTED)
                    || (downloadStatus == SdsConstants.DownloadStatus.RUNNING));
        }
        if (cursor != null) {
            cursor.close();
        }
        return isDownloading;
    }

    private boolean isFileInUse(long nodeId) {
        return false;
    }

    /**
     * Example: for node 42 this deletes the Downloads and Files rows built for 42, then sets
     * download_status on the node 42 row to NONE.
     */
    private void updateFileTables(long nodeId) {
        getContentResolver().delete(SdsProviderContract.Downloads.buildUri(nodeId), null, null);
        getContentResolver().delete(SdsProviderContract.Files.buildUri(nodeId), null, null);

        final ContentValues values = new ContentValues();
        values.put("download_status", SdsConstants.DownloadStatus.NONE);
        getContentResolver().update(
                SdsProviderContract.Nodes.buildUri(nodeId),
                values, null, null);
    }

    /**
     * Follows the same walk as deleteFileCache over the images directory, but checks
     * ImageDownloads and resets rows through updateImageTables.
     */
    private void deleteImageCache() {
        final File dir = new File(getFilesDir().getAbsolutePath() + "/images");
        for (String fileName : dir.list()) {
            final long fileId = Long.parseLong(fileName);
            if (!isImageDownloading(fileId) && !isImageInUse(fileId)) {
                Log.d(LOG_TAG, String.format("Deleting cached image '%s'.", fileName));
                final File file = new File(dir, fileName);
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(LOG_TAG, String.format("Cached image '%s' could not be deleted!", fileName));
                } else {
                    updateImageTables(fileId);
                }
            }
        }
    }

    private boolean isImageDownloading(long nodeId) {
        final Cursor cursor = getContentResolver().query(
                SdsProviderContract.ImageDownloads.buildUri(nodeId),
                SdsProviderContract.ImageDownloads.PROJECTION_ALL, null, null, null);

        boolean isDownloading = false;
        if ((cursor != null) && cursor.moveToNext()) {
            // Column 2 holds the download status; 1 to 3 mean the download is still in progress
            int downloadStatus = cursor.getInt(2);
            isDownloading = ((downloadStatus == SdsConstants.DownloadStatus.CREATED)
                    || (downloadStatus == SdsConstants.DownloadStatus.STARTED)
                    || (downloadStatus == SdsConstants.DownloadStatus.RUNNING));
        }
        if (cursor != null) {
            cursor.close();
        }
        return isDownloading;
    }

    private boolean isImageInUse(long nodeId) {
        return false;
    }

    private void updateImageTables(long nodeId) {
        // Unlike updateFileTables, no Files row is removed for an image; only its ImageDownloads
        // row is deleted before the node status is reset.
        getContentResolver().delete(SdsProviderContract.ImageDownloads.buildUri(nodeId), null, null);

        final ContentValues values = new ContentValues();
        values.put("download_status", SdsConstants.DownloadStatus.NONE);
        getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    /**
     * Thumbnails are deleted with no download check; the node id is parsed only after a successful
     * delete, and only then is has_thumbnail cleared on that node.
     */
    private void handleDeleteThumbnails() {
        final File dir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        for (String fileName : dir.list()) {
            Log.d(LOG_TAG, String.format("Deleting thumbnail '%s'.", fileName));
            final File file = new File(dir, fileName);
            boolean deleted = file.delete();
            if (!deleted) {
                Log.d(LOG_TAG, String.format("Thumbnail '%s' could not be deleted!", fileName));
            } else {
                final long fileId = Long.parseLong(fileName);
                final ContentValues values = new ContentValues();
                values.put("has_thumbnail", SdsConstants.ThumbnailStatus.HAS_NO_THUMBNAIL);
                getContentResolver().update(SdsProviderContract.Nodes.buildUri(fileId), values, null, null);
            }
        }
        sendBroadcast(new Intent(EVENT_THUMBNAILS_DELETED));
    }

    /**
     * Removes files only: no provider rows are changed and no event is broadcast, so node status
     * columns keep their previous values. It is also the only action that clears the uploads
     * directory.
     */
    private void handleDeleteAll() {
        final File dDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        clearDirectory(dDir);

        final File uDir = new File(getFilesDir().getAbsolutePath() + "/uploads");
        clearDirectory(uDir);

        final File iDir = new File(getFilesDir().getAbsolutePath() + "/images");
        clearDirectory(iDir);

        final File tDir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        clearDirectory(tDir);
    }

    /**
     * Deletes each direct entry with File.delete and does not recurse; a failure, such as a
     * non-empty subdirectory, is logged and the loop moves on.
     */
    private void clearDirectory(File dir) {
        for (String fileName : dir.list()) {
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", dir.getPath(), fileName));
            final File file = new File(dir, fileName);
            boolean deleted = file.delete();
            if (!deleted) {
                Log.e(LOG_TAG, String.format("File '%s/%s' could not be deleted!", dir.getPath(), fileName));
            }
        }
    }
}
