/*
 * Exercises the documents provider end to end against the test server: a document created through
 * the provider and written through its content URI is uploaded once the write descriptor closes,
 * and opening it for reading fetches it back. Each test creates the document, writes bytes through
 * a "w" descriptor, then lets waitFor drive the started services until DocumentsProviderService
 * broadcasts its finish, and compares the server node's content. The first test calls
 * setUpEncryption before fetch so the Vault room's content is stored encrypted, then clears the
 * cache so the "r" open has to download and decrypt.
 */
package eu.symevia.sds.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import eu.symevia.sds.client.data.DocumentsProvider;
import eu.symevia.sds.client.data.DocumentsProviderService;
import eu.symevia.sds.client.data.NodesRepository;
import eu.symevia.sds.client.service.download.CacheService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubNode;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTransferTest extends TransferSupport {

    @Test
    public void writtenDocumentIsUploadedAndOpenedOneIsDownloadedAndDecrypted() throws Exception {
        setUpEncryption("alice");
        fetch();
        // Using the local provider instance directly gives access to createDocument, whose
        // returned document ID is what the content URI below is built from.
        DocumentsProvider provider = (DocumentsProvider) mApp.getContentResolver()
                .acquireContentProviderClient(DocumentsProvider.CONTENT_AUTHORITY).getLocalContentProvider();
        // The parent ID names the Vault room loaded by the fetch above.
        String documentId = provider.createDocument("root/Vault", "application/octet-stream", "secret.bin");
        Uri uri = DocumentsContract.buildDocumentUri(DocumentsProvider.CONTENT_AUTHORITY, documentId);
        byte[] plain = new byte[3000];
        // The fixed seed makes the 3000 bytes the same on every run.
        new Random(3).nextBytes(plain);
        try (ParcelFileDescriptor fd = mApp.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(plain);
        }
        // Closing the document starts its upload; the room is encrypted, so the file is too.
        waitFor(() -> !broadcasts(DocumentsProviderService.EVENT_FINISHED).isEmpty());
        StubNode node = mServer.findNode("secret.bin");
        // Encryption keeps the length (3000 bytes on both sides), so only the differing content
        // shows the upload was encrypted.
        assertEquals(plain.length, node.content.length);
        assertFalse(Arrays.equals(plain, node.content));

        // Without the cached copy, opening the document downloads and decrypts it first.
        start(intent(CacheService.class, CacheService.ACTION_DELETE_CACHE));
        try (ParcelFileDescriptor fd = mApp.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // The wait has to run while the read descriptor is open, because waitFor is what runs
            // the download the open started; reading only after the node's download status reaches
            // 5 ensures the bytes are the decrypted file.
            waitFor(() -> new NodesRepository(mApp).getNodeDownloadStatus(node.id) == 5);
            assertArrayEquals(plain, in.readAllBytes());
        }
    }

    @Test
    public void writtenDocumentOfATypeNobodyKnowsIsUploaded() throws Exception {
        // No setUpEncryption here, so the Team room is unencrypted and the server must hold
        // exactly the written bytes.
        fetch();
        DocumentsProvider provider = (DocumentsProvider) mApp.getContentResolver()
                .acquireContentProviderClient(DocumentsProvider.CONTENT_AUTHORITY).getLocalContentProvider();
        // A .dat name with the generic octet-stream type, so the upload must not depend on
        // recognising the file's type.
        String documentId = provider.createDocument("root/Team", "application/octet-stream", "measurements.dat");
        Uri uri = DocumentsContract.buildDocumentUri(DocumentsProvider.CONTENT_AUTHORITY, documentId);
        byte[] data = "1.5;2.5;4.0".getBytes(StandardCharsets.UTF_8);
        try (ParcelFileDescriptor fd = mApp.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(data);
        }
        waitFor(() -> !broadcasts(DocumentsProviderService.EVENT_FINISHED).isEmpty());
        assertArrayEquals(data, mServer.findNode("measurements.dat").content);
    }
}
