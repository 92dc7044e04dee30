/*
 * Checks that CameraUploadService uploads only photos taken after it first runs, each once, and
 * only when mobile data is allowed. A ContentProvider registered under MediaStore.AUTHORITY backs
 * the media store with an in-memory files table. Each takePhoto writes a small file and inserts
 * its row, which notifies observers of that URI. The test turns on uploads in the settings, reads
 * the service's private worker thread by reflection so it can join it, and then checks the
 * server's Team children, the last upload id kept in app states, the pending job and notification
 * 2.
 */
package eu.symevia.sds.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import eu.symevia.sds.client.service.upload.CameraUploadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubNode;

@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest extends TransferSupport {

    /** The device's media store: its files table, and the files' bytes. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * create(null) opens an in-memory database that lasts as long as this provider.
         */
        private final SQLiteDatabase mDb = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " mime_type TEXT, _size INTEGER, media_type INTEGER)");
            return true;
        }

        private static String byId(Uri uri, String selection) {
            // A numeric last segment picks that row and replaces the selection; for example,
            // .../files/7 becomes "_id = 7". Any other URI keeps the caller's selection.
            return uri.getLastPathSegment().matches("\\d+") ? "_id = " + uri.getLastPathSegment() : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return mDb.query("files", projection, byId(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                // The type is the row's mime_type, or null when the URI matches no row.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                c.moveToFirst();
                // Opens the file named in _data read-only, so readers get the photo's real bytes.
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mDb.insert("files", null, values);
            // The change notice on the insert URI is what content observers of the media store,
            // and the job's trigger URIs, react to. The returned URI carries the new row id, so
            // photos get ids 1, 2 and so on in order.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, "" + id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo the camera app has taken. */
    private void takePhoto(String name) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        // Each photo's content is its own name, so every file has distinct bytes.
        Files.write(file.toPath(), name.getBytes());
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("mime_type", "image/jpeg");
        v.put("_size", file.length());
        v.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mApp.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }

    private Thread worker() throws Exception {
        Field f = CameraUploadService.class.getDeclaredField("mWorkerThread");
        f.setAccessible(true);
        // Starts the service and returns its mWorkerThread; null means it started no worker.
        return (Thread) f.get(start(intent(CameraUploadService.class, CameraUploadService.ACTION_START)));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (StubNode n : mServer.getChildren(id("Team"))) {
            names.add(n.name);
        }
        return names;
    }

    @Test
    public void newPhotosAreUploadedOnceAndOverMobileDataOnlyWhenAllowed() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fetch("Team");
        takePhoto("old.jpg");

        // Robolectric's network is mobile data, which the settings do not allow yet.
        mApp.getSettings().setCameraUploadFolderId(id("Team"));
        mApp.getSettings().setCameraUploadEnabled(true);
        // Waits until every service the settings changes started has been handled.
        waitFor(() -> shadowOf(mApp).peekNextStartedService() == null);
        assertNull(worker());
        // -1 means no photo has been noted yet.
        assertEquals(-1, mApp.getStates().getLastCameraUploadId());
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(1);
        // Job 1 stays pending with two trigger URIs.
        assertEquals(2, job.getTriggerContentUris().length);

        // Allowed now: the first run only notes the newest photo; a new one is uploaded once.
        mApp.getSettings().setCameraUploadMobile(true);
        // The first allowed run only records id 1, old.jpg, and uploads nothing.
        waitFor(() -> mApp.getStates().getLastCameraUploadId() == 1);
        takePhoto("new.jpg");
        Thread worker = worker();
        worker.join();
        waitFor(() -> !broadcasts(CameraUploadService.EVENT_FINISHED).isEmpty());
        // A second start after the finished broadcast must not upload new.jpg again, so it appears
        // once.
        worker().join();
        assertEquals(1, Collections.frequency(names(), "new.jpg"));
        assertFalse(names().contains("old.jpg"));
        assertEquals(2, mApp.getStates().getLastCameraUploadId());
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Camera upload complete", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
