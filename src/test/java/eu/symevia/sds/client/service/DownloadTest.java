/*
 * Drives DownloadService through start intents and checks its broadcasts, the Downloads and Nodes
 * provider rows and the cached file under files/downloads. holdDownloads registers a content
 * observer that blocks the transfer thread at its first Downloads row change, so a test can act
 * while a download is known to be running; mStarted reports the hold and mGo ends it. Both latches
 * are one-shot per test instance, so only the first download in each test is held.
 */
package eu.symevia.sds.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TransferSupport {

    /**
     * Counted down once, by the observer, on the transfer thread's first Downloads row change.
     */
    private final CountDownLatch mStarted = new CountDownLatch(1);
    /**
     * Until the test counts this down, the held transfer thread waits inside onChange.
     */
    private final CountDownLatch mGo = new CountDownLatch(1);

    /** Holds the download thread at its first row change (the started state) until released. */
    private void holdDownloads() {
        // With no handler, onChange runs on the thread that made the change, which is what lets
        // the looper check below single out the transfer thread.
        mApp.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only a change from a thread other than the main one is held, and only the first
                // (count still 1); later progress updates and the test's own inserts on the main
                // thread pass straight through.
                if (Looper.myLooper() != Looper.getMainLooper() && mStarted.getCount() > 0) {
                    mStarted.countDown();
                    try {
                        // An interrupt ends the wait early and the thread continues from here.
                        mGo.await();
                    } catch (InterruptedException e) {
                        // the cancel interrupts the thread
                    }
                }
            }
        });
    }

    /**
     * Returns the running service instance the start was delivered to.
     */
    private DownloadService download(long nodeId) throws Exception {
        return start(intent(DownloadService.class, DownloadService.ACTION_DOWNLOAD)
                .putExtra(DownloadService.EXTRA_NODE_ID, nodeId));
    }

    /**
     * If the node has no download row, get(0) throws instead of returning a value.
     */
    private String status(long nodeId) {
        return row(Downloads.buildUri(nodeId), "status").get(0);
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndFinish() throws Exception {
        fetch("Team");
        long readme = id("readme.txt");
        // A row left "running" by a process that died does not count as cached.
        ContentValues stale = new ContentValues();
        // The row's _id is the node ID; status 3 marks it as left running, so the service must
        // still download the file.
        stale.put("_id", readme);
        stale.put("created_at", 1);
        stale.put("status", 3);
        mApp.getContentResolver().insert(Downloads.CONTENT_URI, stale);

        holdDownloads();
        download(readme);
        assertTrue(mStarted.await(10, TimeUnit.SECONDS));
        // A second request while the file is still loading reports nothing as finished.
        download(readme);
        assertTrue(broadcasts(DownloadService.EVENT_FINISHED).isEmpty());
        // A slow network: the first block arrives after the progress interval.
        Thread.sleep(300);
        mGo.countDown();
        waitFor(() -> !broadcasts(DownloadService.EVENT_FINISHED).isEmpty());

        byte[] bytes = mServer.getFileBytes(readme);
        // The started broadcast's total must equal the server file's length.
        assertEquals(bytes.length, broadcasts(DownloadService.EVENT_STARTED).get(0)
                .getLongExtra(DownloadService.EXTRA_BYTES_TOTAL, 0));
        assertFalse(broadcasts(DownloadService.EVENT_PROGRESS).isEmpty());
        assertArrayEquals(bytes, read(file("downloads", readme)));
        // After the finish the row holds status 5 with bytes read equal to bytes total, both the
        // server file's length.
        assertEquals(Arrays.asList("5", "" + bytes.length, "" + bytes.length),
                row(Downloads.buildUri(readme), "status", "bytes_read", "bytes_total"));
        assertEquals("5", row(Nodes.buildUri(readme), "download_status").get(0));

        // A zero-byte file is added at the server, and the folder is fetched again so the provider
        // has its node.
        long empty = mServer.addFile(id("Team"), "empty.txt", new byte[0]).id;
        fetch("Team");
        download(empty);
        // A failure also ends the wait, so a failing empty download is caught by the status check
        // below instead of the 45-second timeout.
        waitFor(() -> broadcasts(DownloadService.EVENT_FINISHED).size() == 2
                || !broadcasts(DownloadService.EVENT_FAILED).isEmpty());
        assertEquals("5", status(empty));
        assertEquals(0, read(file("downloads", empty)).length);
    }

    @Test
    public void cancelAndFileGoneAtServer() throws Exception {
        fetch("Team");
        long readme = id("readme.txt");
        holdDownloads();
        DownloadService service = download(readme);
        assertTrue(mStarted.await(10, TimeUnit.SECONDS));
        // The cancel arrives while the thread is held; releasing it afterwards lets the transfer
        // see the cancel and stop.
        start(intent(DownloadService.class, DownloadService.ACTION_CANCEL)
                .putExtra(DownloadService.EXTRA_NODE_ID, readme));
        mGo.countDown();
        waitFor(() -> !broadcasts(DownloadService.EVENT_CANCELED).isEmpty());
        // A canceled download leaves status 4.
        assertEquals("4", status(readme));

        long tone = id("tone.mp3");
        // The node is still in the provider from the fetch, so the request reaches the server,
        // where the file no longer exists.
        mServer.deleteNode(tone);
        download(tone);
        waitFor(() -> !broadcasts(DownloadService.EVENT_FAILED).isEmpty());
        // The failure carries SERVER_FILE_NOT_FOUND's number as its error code, and the row is
        // left with status 6.
        assertEquals(SdsResponseCode.SERVER_FILE_NOT_FOUND.getNumber(), broadcasts(DownloadService.EVENT_FAILED)
                .get(0).getIntExtra(DownloadService.EXTRA_ERROR_CODE, 0));
        assertEquals("6", status(tone));
    }
}
