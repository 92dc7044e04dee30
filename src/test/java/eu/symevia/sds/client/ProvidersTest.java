/*
 * Checks the app's two content providers against a stub server under Robolectric. The data
 * provider is tested on its node, room, download and upload URIs. The documents provider is tested
 * on its roots, child listings, single documents, folder creation and file reads. Before each test
 * a fresh server is started, a login is stored, a file named README is added to the Team room and
 * a forced node sync is awaited, so the stored rows match the server before any query runs.
 * Listings are compared by reading one column out of a cursor with a helper that also closes it.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import eu.symevia.sds.client.data.DocumentsProvider;
import eu.symevia.sds.client.data.NodesRepository;
import eu.symevia.sds.client.data.SdsProviderContract;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Authority of the documents provider; every roots, children and document URI in the second
     * test is built with it.
     */
    private static final String AUTHORITY = DocumentsProvider.CONTENT_AUTHORITY;

    /**
     * Started in setUp and stopped in tearDown; the documents test also stops it part way through
     * to show that a later read no longer needs the server.
     */
    private StubServer mServer;
    private final SdsApplication mApp = TestSupport.app();
    /**
     * Resolver that sends inserts, queries and updates to the app's providers inside Robolectric;
     * its shadow also records the URIs the providers notify.
     */
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
        // The extra README goes into Team before the sync runs, so the sync stores it and Team has
        // four children in the listings below.
        mServer.addFile(mServer.findNode("Team").id, "README", new byte[]{1});
        // Blocks until the forced sync thread ends, so the provider rows exist before a test
        // queries them.
        TestSupport.syncNodes();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads the named column of every remaining row as a string and then closes the cursor, so a
     * cursor passed here can't be used again; numeric columns come back in string form, so a
     * status of 5 reads as "5".
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void dataProviderAnswersItsUris() {
        // Team's id is the parent key of its children in the stored node rows.
        long team = mServer.findNode("Team").id;
        // Names are stored without their extension, so readme.txt is listed as readme; ordering by
        // _id puts the README added in setUp after the stub's own nodes.
        assertEquals(List.of("Documents", "readme", "tone", "README"), column(mResolver.query(
                SdsProviderContract.Nodes.CONTENT_URI, null, "parent_id = ?", new String[]{"" + team}, "_id"), "name"));
        // The rooms listing has one unnamed row ahead of Team and Vault.
        assertEquals(List.of("", "Team", "Vault"), column(mResolver.query(
                SdsProviderContract.Rooms.CONTENT_URI, null, null, null, "_id"), "name"));

        // A download row is keyed by the node id itself, so insert returns the item URI built from
        // that same id.
        ContentValues download = new ContentValues();
        download.put("_id", team);
        download.put("created_at", 1L);
        download.put("status", 5);
        // The returned URI is then queried to read back the single row and its stored status.
        Uri downloadUri = mResolver.insert(SdsProviderContract.Downloads.CONTENT_URI, download);
        assertEquals(SdsProviderContract.Downloads.buildUri(team), downloadUri);
        assertEquals(List.of("5"), column(mResolver.query(downloadUri, null, null, null, null), "status"));

        // An upload row is inserted under an explicit id of 7 and is then addressed through
        // buildUri(7).
        ContentValues upload = new ContentValues();
        upload.put("_id", 7);
        upload.put("status", 1);
        upload.put("file_name", "a.txt");
        mResolver.insert(SdsProviderContract.Uploads.CONTENT_URI, upload);
        // Clearing the values means the update below carries only the status column.
        upload.clear();
        upload.put("status", 5);
        // An update through the item URI reports one changed row.
        assertEquals(1, mResolver.update(SdsProviderContract.Uploads.buildUri(7), upload, null, null));
        assertEquals(List.of("5"), column(mResolver.query(
                SdsProviderContract.Uploads.buildUri(7), null, null, null, null), "status"));
        // An item URI reports the single-item MIME form for the uploads table.
        assertEquals("vnd.android.cursor.item/de.m.net.data/uploads",
                mResolver.getType(SdsProviderContract.Uploads.buildUri(7)));
    }

    /** A documents query as the framework sends it (the provider takes no pre-O query form). */
    private Cursor query(Uri uri) {
        // Goes to the provider object directly rather than through the resolver, so the Bundle
        // overload of query is the one that runs.
        return mResolver.acquireContentProviderClient(AUTHORITY).getLocalContentProvider()
                .query(uri, null, (Bundle) null, null);
    }

    /** Reads a document; waitUntil runs before reading (Robolectric's pipe is a file, not a stream). */
    private byte[] read(Uri uri, BooleanSupplier waitUntil) throws Exception {
        // The descriptor is opened first, which starts the provider writing; the bytes are read
        // only after waitUntil holds, because reading earlier would return only what has been
        // written so far.
        try (ParcelFileDescriptor fd = mResolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            TestSupport.waitFor(waitUntil);
            return in.readAllBytes();
        }
    }

    @Test
    public void documentsProviderListsAndOpensDocuments() throws Exception {
        // There is one root, and its summary is the logged-in user's e-mail address.
        assertEquals(List.of("alice@example.test"), column(query(DocumentsContract.buildRootsUri(AUTHORITY)), "summary"));
        // The root's children are the two rooms only, without the unnamed row that the data
        // provider's rooms listing shows.
        assertEquals(List.of("Team", "Vault"), column(query(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, "root")), Document.COLUMN_DISPLAY_NAME));
        // Document ids are slash-joined paths that start at root; files get their extension back
        // (readme.txt), while a name without one stays bare.
        assertEquals(List.of("root/Team/Documents", "root/Team/readme.txt", "root/Team/tone.mp3", "root/Team/README"),
                column(query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "root/Team")), Document.COLUMN_DOCUMENT_ID));
        // The listing refreshes from the server in the background and then notifies the client.
        // A copy: the background refresh may notify while this reads.
        TestSupport.waitFor(() -> Stream.of(shadowOf(mResolver).getNotifiedUris()
                .toArray(new ShadowContentResolver.NotifiedUri[0])).anyMatch(
                n -> n.uri.equals(DocumentsContract.buildDocumentUri(AUTHORITY, "root/Team"))));

        // A document two levels down is addressed by its path alone.
        Uri notes = DocumentsContract.buildDocumentUri(AUTHORITY, "root/Team/Documents/notes.txt");
        Cursor c = query(notes);
        assertTrue(c.moveToFirst());
        assertEquals("notes.txt", c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
        assertEquals("text/plain", c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
        long modified = c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_LAST_MODIFIED));
        // The stored modification time must be within one minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - modified) < 60000);
        c.close();
        // A name with no extension also resolves, and its display name is shown bare.
        c = query(DocumentsContract.buildDocumentUri(AUTHORITY, "root/Team/README"));
        assertEquals(List.of("README"), column(c, Document.COLUMN_DISPLAY_NAME));

        // A folder created through the picker is created on the server and stored, and opens
        // under its whole (dotted) name.
        DocumentsProvider provider = (DocumentsProvider) mResolver.acquireContentProviderClient(AUTHORITY)
                .getLocalContentProvider();
        // createDocument returns the new document id, and the dotted name v1.2 stays whole in the
        // path instead of being split into a name and an extension.
        assertEquals("root/Team/v1.2", provider.createDocument("root/Team", Document.MIME_TYPE_DIR, "v1.2"));
        // storedNodes joins the parent path and the name, so the new folder shows up as
        // /Team/v1.2.
        assertTrue(TestSupport.storedNodes().contains("/Team/v1.2"));
        // Querying the returned id gives a directory row.
        assertEquals(List.of(Document.MIME_TYPE_DIR), column(query(DocumentsContract.buildDocumentUri(AUTHORITY,
                "root/Team/v1.2")), Document.COLUMN_MIME_TYPE));

        // Opened from the server (which keeps a downloaded copy), then from that copy.
        long notesId = mServer.findNode("notes.txt").id;
        // The expected bytes are taken while the server still runs, so both reads are compared
        // with the same content.
        byte[] expected = mServer.getFileBytes(notesId);
        // The first read waits until the repository reports download status 5 for this node before
        // it drains the descriptor.
        assertArrayEquals(expected, read(notes, () -> new NodesRepository(mApp).getNodeDownloadStatus(notesId) == 5));
        // With the server stopped, the second read can only be served from the copy kept by the
        // first one, so it needs no wait.
        mServer.stop();
        assertArrayEquals(expected, read(notes, () -> true));
    }
}
