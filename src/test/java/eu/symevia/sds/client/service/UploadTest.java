/*
 * Runs uploads through UploadService and checks the server's copies, the Uploads and Downloads
 * rows, the notification text and, for an encrypted room, the file keys. upload builds a batch
 * intent with a fresh batch ID, starts it, then waits until finished or failed broadcasts for that
 * batch number the URIs given. Each source file is written into files/uploads by uploadUri first.
 * The encrypted test decrypts the server copy with a second user's key, then downloads it again
 * after clearing the cache.
 */
package eu.symevia.sds.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.upload.UploadService;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.rest.model.FileKeyContainer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubNode;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TransferSupport {

    /** Starts an upload batch as the directory screen does and waits for its last file. */
    private List<Intent> upload(String folder, String strategy, Uri... uris) throws Exception {
        // Each call returns the next ID, so broadcasts left by earlier batches in the same test
        // are not counted for this one.
        int batchId = mApp.getStates().getUploadBatchId();
        Intent intent = intent(UploadService.class, UploadService.ACTION_UPLOAD)
                .putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, batchId)
                .putExtra(UploadService.EXTRA_PARENT_NODE_ID, id(folder))
                .putStringArrayListExtra(UploadService.EXTRA_URIS, TypeUtils.toStringArrayList(
                        new ArrayList<>(Arrays.asList(uris))));
        // Without a strategy the extra is left out and the service's default applies; the clash
        // test shows the default renames.
        if (strategy != null) {
            intent.putExtra(UploadService.EXTRA_RESOLUTION_STRATEGY, strategy);
        }
        start(intent);
        List<Intent> done = new ArrayList<>();
        waitFor(() -> {
            // Rebuilt on every poll, because broadcasts returns all matching events so far, not
            // just new ones.
            done.clear();
            for (String event : new String[]{UploadService.EVENT_FINISHED, UploadService.EVENT_FAILED}) {
                for (Intent i : broadcasts(event)) {
                    if (i.getIntExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, 0) == batchId) {
                        done.add(i);
                    }
                }
            }
            // Failures count too, so a batch whose files fail still ends the wait.
            return done.size() == uris.length;
        });
        return done;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload notification is read at notification ID 1.
        Notification n = shadowOf(nm).getNotification(1);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private List<String> names(String folder) {
        List<String> names = new ArrayList<>();
        // Names come straight from the server, not from the provider.
        for (StubNode n : mServer.getChildren(id(folder))) {
            names.add(n.name);
        }
        return names;
    }

    @Test
    public void uploadsOneAndSeveralFilesIntoAFolder() throws Exception {
        fetch("Team", "Documents");
        byte[] one = "one".getBytes(StandardCharsets.UTF_8);
        upload("Documents", null, uploadUri("one.txt", one));
        // A single file's notification names it; a batch of several reports the plural text
        // checked below.
        assertEquals("one.txt uploaded", notificationText());

        List<Intent> done = upload("Documents", null, uploadUri("a.txt", new byte[]{1, 2}),
                uploadUri("b.bin", new byte[3000]));
        assertEquals("Files uploaded", notificationText());
        assertArrayEquals(one, mServer.getFileBytes(id("one.txt")));
        assertArrayEquals(new byte[]{1, 2}, mServer.getFileBytes(id("a.txt")));
        assertEquals(3000, mServer.getFileBytes(id("b.bin")).length);
        for (Intent finished : done) {
            // Each finish broadcast carries its upload ID, whose Uploads row must show status 5.
            int uploadId = finished.getIntExtra(UploadService.EXTRA_UPLOAD_ID, 0);
            assertEquals("5", row(Uploads.buildUri(uploadId), "status").get(0));
        }
        // The uploaded file is in the cache as if downloaded.
        assertArrayEquals(one, read(file("downloads", id("one.txt"))));
        // The download row's status 5 marks the uploaded file as cached.
        assertEquals("5", row(Downloads.buildUri(id("one.txt")), "status").get(0));
    }

    @Test
    public void nameClashFollowsTheResolutionStrategy() throws Exception {
        fetch("Team");
        byte[] bytes = "new".getBytes(StandardCharsets.UTF_8);
        upload("Team", null, uploadUri("readme.txt", bytes));
        // With no strategy, a clash with the existing readme.txt stores the new file as "readme
        // (1).txt"; the message lists the names if it fails.
        assertTrue(names("Team").toString(), names("Team").contains("readme (1).txt"));

        upload("Team", "overwrite", uploadUri("readme.txt", bytes));
        assertArrayEquals(bytes, mServer.getFileBytes(id("readme.txt")));

        // With "fail" the batch's only broadcast is a failure, which upload still returns because
        // failures count towards the total.
        Intent failed = upload("Team", "fail", uploadUri("readme.txt", bytes)).get(0);
        assertEquals(UploadService.EVENT_FAILED, failed.getAction());
        assertEquals("Upload of readme.txt failed", notificationText());
    }

    @Test
    public void encryptedRoomUploadFileKeysAndDownload() throws Exception {
        // The bob login also gets a key pair at the server, so the room's file key can be shared
        // with it.
        setUpEncryption("alice", "bob");
        // Fetching with no names loads only the rooms, which is enough to find Vault.
        fetch();
        byte[] plain = new byte[5000];
        new Random(7).nextBytes(plain);
        upload("Vault", null, uploadUri("secret.bin", plain), uploadUri("empty.bin", new byte[0]));

        StubNode node = mServer.findNode("secret.bin");
        assertEquals(plain.length, node.content.length);
        // Same length, different bytes: the server holds ciphertext.
        assertFalse(Arrays.equals(plain, node.content));
        long bobId = mServer.getUser("bob").id;
        // FileKeyCreatorService, started after the upload, gives bob the file key.
        waitFor(() -> node.fileKeys.containsKey(bobId));
        // The server keeps the key as JSON; its key, IV, tag and version are copied into an
        // EncryptedFileKey for decryptFileKey.
        FileKeyContainer c = fromJson(node.fileKeys.get(bobId), FileKeyContainer.class);
        EncryptedFileKey bobsKey = new EncryptedFileKey();
        bobsKey.setKey(c.key);
        bobsKey.setIv(c.iv);
        bobsKey.setTag(c.tag);
        bobsKey.setVersion(c.version);
        CryptoWrapper crypto = CryptoWrapper.getInstance();
        // The file key is unlocked with the second user's private key and password, then the
        // content is decrypted in one final step, with the tag taken from that key.
        PlainFileKey key = crypto.decryptFileKey(bobsKey, keyPair("bob").getUserPrivateKey(), PASSWORD);
        byte[] decrypted = crypto.processDecryption(crypto.startDecryption(key), new EncryptedDataContainer(
                node.content, eu.symevia.sds.crypto.CryptoUtils.stringToByteArray(key.getTag())), true).getContent();
        assertArrayEquals(plain, decrypted);
        // An empty file gets its tag as well.
        assertNotNull(fromJson(mServer.findNode("empty.bin").fileKeys.get(mServer.getUser("alice").id),
                FileKeyContainer.class).tag);

        // Without the cached copy, a download fetches and decrypts the file.
        start(intent(CacheService.class, CacheService.ACTION_DELETE_CACHE));
        // Clearing the cache removes the downloaded copy the upload left, so the download below
        // has to fetch from the server.
        assertFalse(file("downloads", node.id).exists());
        assertEquals(1, broadcasts(CacheService.EVENT_CACHE_DELETED).size());
        start(intent(DownloadService.class, DownloadService.ACTION_DOWNLOAD)
                .putExtra(DownloadService.EXTRA_NODE_ID, node.id));
        waitFor(() -> !broadcasts(DownloadService.EVENT_FINISHED).isEmpty());
        // The cached result is the plain bytes, so the download decrypted the file.
        assertArrayEquals(plain, read(file("downloads", node.id)));
    }
}
