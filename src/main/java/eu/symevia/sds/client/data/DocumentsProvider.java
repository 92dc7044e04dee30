/*
 * Serves the nodes held in a local repository to Android's Storage Access Framework as documents
 * whose IDs are "root" followed by a slash-separated path. Each ID is split into path, name and
 * extension to look up a node ID in NodesRepository, and each repository call runs with the
 * caller's Binder identity cleared. Queries answer at once from the repository. When the device is
 * connected they also start fetch threads, throttled per ID by LRU-held timestamps. Those threads
 * notify the document URI when they finish. Reads return a cached download file or a pipe fed by a
 * download task. Writes go to a temporary upload file whose clean close starts an upload service,
 * while newly created files wait in mCreatedNodes until an upload-finished broadcast removes them.
 */
package eu.symevia.sds.client.data;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.model.NodeData;
import eu.symevia.sds.client.model.NodePermissionData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.node.FetchChildNodesTask;
import eu.symevia.sds.client.service.node.FetchNodeTask;
import eu.symevia.sds.client.service.node.NodeFetchException;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A {@link android.provider.DocumentsProvider} backed by the local node repository.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DocumentsProvider extends android.provider.DocumentsProvider {

    /**
     * The content authority this provider is using in its URIs.
     */
    public static final String CONTENT_AUTHORITY = "de.m.net.documents";

    /**
     * Log tag for debug output.
     */
    private static final String LOG_TAG = DocumentsProvider.class.getSimpleName();

    /**
     * Access mode strings compared against the mode in openDocument; MODE_WRITE is also turned
     * into ParcelFileDescriptor flags for the temporary upload file.
     */
    private static final String MODE_READ = "r";
    private static final String MODE_WRITE = "w";
    private static final String MODE_CREATE = "c";
    private static final String MODE_DELETE = "d";

    /**
     * ROOT_ID names the root in queryRoots, and ROOT_NAME is the prefix of every document ID. Both
     * are "root", so the root ID accepted by verifyDocumentId is the one queryDocument recognises
     * with equals(ROOT_ID).
     */
    private static final String ROOT_ID = "root";
    private static final String ROOT_NAME = "root";

    /**
     * Fallback type used when a node has no extension or MimeTypeMap has no entry for it.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * A document or its children are fetched again only when no timestamp is recorded or the last
     * one is at least 5000 ms old. For example, after a sync at t=10000, a query at 14999 skips
     * the fetch and one at 15000 starts it.
     */
    private static final long SYNC_EXPIRY_TIME = 5000; // 5 seconds
    private SdsApplication mApplication;
    private NodesRepository mNodesRepository;
    private DocumentsProviderNotifier mNotifier;

    /**
     * Last sync time in epoch ms per document ID, written by the fetch threads. Only 32 IDs are
     * kept, so an evicted ID counts as never synced and is fetched on its next query.
     */
    private LruCache<String, Long> mDocSyncs;
    private LruCache<String, Long> mChildDocsSyncs;

    /**
     * The default root projection if none was passed to {@code queryRoots}.
     */
    public static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES,
    };

    /**
     * The default document projection if none was passed to {@code queryDocument} or {@code
     * queryChildDocuments}.
     */
    public static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_SUMMARY,
    };

    /**
     * Every field used by the other methods is set here, so this must run before any query.
     * Returning true reports a successful start.
     */
    @Override
    public boolean onCreate() {
        mApplication = getRealApplication(getContext());

        mNodesRepository = new NodesRepository(getContext());
        mNotifier = new DocumentsProviderNotifier(getContext());

        mChildDocsSyncs = new LruCache<>(32);
        mDocSyncs = new LruCache<>(32);

        // Synchronized because createDocument adds entries on binder threads while the receiver
        // removes them on the main thread.
        mCreatedNodes = Collections.synchronizedMap(new HashMap<String, NodeData>());

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.m.net.event.UPLOAD_DOC_FINISHED");
        // Registered on the application object so that an upload-finished broadcast can drop the
        // pending created node for that document.
        mApplication.registerReceiver(mReceiver, filter);

        return true;
    }

    /**
     * Once an upload finishes, the pending entry for its document ID is removed, and from then on
     * lookups for that ID depend on the repository alone.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case "de.m.net.event.UPLOAD_DOC_FINISHED": {
                    String documentId = intent.getStringExtra("DOCUMENT_ID");
                    mCreatedNodes.remove(documentId);
                    break;
                }
            }
        }
    };

    /**
     * Returns a single root row only when a user is logged in on API 19 or later. Otherwise it
     * returns null and no root is offered.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        Log.v(LOG_TAG, "queryRoots");

        MatrixCursor result = null;

        if (Build.VERSION.SDK_INT >= 19) {
            UserData userData = mApplication.getUserData();
            if (userData != null) {
                result = new MatrixCursor(resolveRootProjection(projection));

                final MatrixCursor.RowBuilder row = result.newRow();
                row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
                row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
                row.add(Root.COLUMN_TITLE, mApplication.getString(R.string.app_name));
                row.add(Root.COLUMN_SUMMARY, userData.getEMail());
                // FLAG_SUPPORTS_CREATE lets pickers offer this root as a place to save new
                // documents.
                row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
                row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);
                // Free space is reported as the fixed SdsConstants.GB, not as a measured value.
                row.add(Root.COLUMN_AVAILABLE_BYTES, SdsConstants.GB);
            }
        }

        return result;
    }

    /**
     * No own recent-documents handling; the base provider's behaviour is used.
     */
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection)
            throws FileNotFoundException {
        return super.queryRecentDocuments(rootId, projection);
    }

    /**
     * No own search; the base provider's behaviour is used.
     */
    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection)
            throws FileNotFoundException {
        return super.querySearchDocuments(rootId, query, projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        Log.v(LOG_TAG, "queryDocument: documentId=" + documentId);

        verifyDocumentId(documentId);

        // The root gets a synthetic row without a repository lookup. Every other ID goes through
        // getDocumentData, which may block on a sync while connected.
        return (documentId.equals(ROOT_ID))
                ? getRootData(projection)
                : getDocumentData(documentId, projection);
    }

    @Override
    public Cursor queryChildDocuments(String documentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        Log.v(LOG_TAG, "queryChildDocuments: documentId=" + documentId);

        verifyDocumentId(documentId);

        return getChildDocumentsData(documentId, projection, sortOrder);
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        Log.v(LOG_TAG, "getDocumentType: documentId=" + documentId);

        verifyDocumentId(documentId);

        // When connected, the document is fetched first and the thread is joined, so the type
        // reflects the server's current state.
        boolean sync = mApplication.isConnected();
        String type = getNodeMimeType(documentId, sync);
        // A null type means the repository has no node for the ID. A file created through
        // createDocument whose upload has not finished is still answered from mCreatedNodes.
        if (type == null) {
            if (!mCreatedNodes.containsKey(documentId)) {
                Log.e(LOG_TAG, String.format("Node for document ID '%s' could not be found!",
                        documentId));
                SdsResponseCode code = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
            }

            NodeData node = mCreatedNodes.get(documentId);
            type = getNodeMimeType(node);
        }
        return type;
    }

    /**
     * Only logs and returns null; no node is renamed.
     */
    @Override
    public String renameDocument(String documentId, String displayName)
            throws FileNotFoundException {
        Log.v(LOG_TAG, "renameDocument: documentId=" + documentId);
        return null;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal)
            throws FileNotFoundException {
        Log.v(LOG_TAG, "openDocument: documentId=" + documentId + " mode=" + mode);
        verifyDocumentId(documentId);

        ParcelFileDescriptor result;
        // Only the exact strings "r" and "w" are handled. Any other mode, such as "rw" or "wt",
        // ends in FileNotFoundException.
        switch (mode) {
            case MODE_READ:
                result = getReadFd(documentId, signal);
                break;

            case MODE_WRITE:
                result = getWriteFd(documentId, signal);
                break;

            default:
                throw new FileNotFoundException("Invalid access mode!");
        }

        return result;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        Log.v(LOG_TAG, "createDocument: parentDocumentId=" + parentDocumentId
                + " type=" + mimeType + " name=" + displayName);

        // Folders are created on the server right away and wait for that to finish. Files are only
        // recorded in mCreatedNodes here. Their content arrives later through openDocument in mode
        // "w" and the upload service.
        verifyDocumentId(parentDocumentId);

        // Get node data for parent to check permissions
        long token = Binder.clearCallingIdentity();
        // Identity is cleared so the repository is read with this process's permissions rather
        // than the calling app's, and it is restored right after both lookups.
        String[] splitParentDocumentId = splitDocumentId(parentDocumentId);
        long parentNodeId = mNodesRepository.getNodeId(
                splitParentDocumentId[0],
                splitParentDocumentId[1],
                splitParentDocumentId[2]);
        NodeData parentNode = mNodesRepository.getNodeWithNodePermission(parentNodeId);
        Binder.restoreCallingIdentity(token);

        // Without create permission on the parent, the user sees an error notification and the
        // caller gets the same localized message.
        if (!parentNode.getPermission().isCreateNode()) {
            SdsResponseCode code = SdsResponseCode.PERMISSION_CREATE_ERROR;
            mNotifier.showError(displayName, code);
            throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
        }

        String documentId;

        if (mimeType.equals(Document.MIME_TYPE_DIR)) {
            createFolder(parentNodeId, displayName);
            // Folder IDs carry no extension, so parent "root/a" with name "v1.2" gives
            // "root/a/v1.2". splitDocumentId later keeps "v1.2" whole only if the repository has
            // it stored that way.
            documentId = buildChildDocumentId(parentDocumentId, displayName, null);
        } else {
            String name;
            String extension;

            // For file uploads strip out extension and create document id accordingly.
            if (displayName.contains(".")) {
                String[] nameAndExtension = FileUtils.getNameAndExtension(displayName);
                name = nameAndExtension[0];
                extension = nameAndExtension[1];
            } else {
                name = displayName;
                extension = FileUtils.getExtensionFromMimeType(mimeType);
            }

            // For example, parent "root/a", name "report" and extension "pdf" give
            // "root/a/report.pdf".
            documentId = buildChildDocumentId(parentDocumentId, name, extension);

            NodeData node = createFile(parentNodeId, name, extension);
            // Strips "root" and adds a trailing slash, so "root/a" becomes "/a/" and "root"
            // becomes "/". This matches the path splitDocumentId returns, so includeDocumentData
            // rebuilds the same ID from this cached node.
            node.setParentPath(parentDocumentId.substring(ROOT_NAME.length()) + "/");
            mCreatedNodes.put(documentId, node);
        }

        return documentId;
    }

    /**
     * Only logs; nothing is deleted.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Log.v(LOG_TAG, "deleteDocument: documentId=" + documentId);
    }

    /**
     * Concatenates "root", path, name and an optional ".extension", dropping any null part. For
     * example, ("/a/", "b", "txt") gives "root/a/b.txt". The path must already carry its leading
     * and trailing slashes.
     */
    private String buildDocumentId(String path, String name, String extension) {
        return ROOT_NAME
                + ((path == null) ? "" : path)
                + ((name == null) ? "" : name)
                + ((extension != null) ? "." + extension : "");
    }

    /**
     * Joins with a slash and adds ".extension" only when it is non-null. For example, ("root",
     * "b", "txt") gives "root/b.txt".
     */
    private String buildChildDocumentId(String parentDocumentId, String name, String extension) {
        String documentId = parentDocumentId + "/" + name;
        if (extension != null) {
            documentId += "." + extension;
        }

        return documentId;
    }

    /**
     * Accepts exactly "root" or anything starting with "root/". Null, "rootx" or any other ID
     * throws FileNotFoundException before any lookup.
     */
    private void verifyDocumentId(String documentId) throws FileNotFoundException {
        if (documentId == null || (!documentId.equals(ROOT_NAME)
                && !documentId.startsWith(ROOT_NAME + "/"))) {
            throw new FileNotFoundException("Invalid document id '" + documentId + "'!");
        }
    }

    /**
     * Splits a document ID into {path, name, extension} for the repository lookup. "root" alone
     * gives three empty strings. Otherwise "root/a/b.txt" becomes id "/a/b.txt", path "/a/" (with
     * both slashes), name "b", extension "txt". The extension is null when there is no dot, when
     * the dot is first (".hidden" stays the name), when the dot is last ("a." stays the name) or
     * when a node is stored under the whole name (a room or folder such as "v1.2").
     */
    private String[] splitDocumentId(String documentId) {
        String[] parts;

        if (documentId.equals(ROOT_NAME)) {
            parts = new String[] { "", "", "" };
        } else {
            // Drops the "root" prefix, so the remaining id starts with "/".
            String id = documentId.substring(ROOT_NAME.length(), documentId.length());
            int idLen = id.length();

            // Everything up to and including the last slash is the path. For "root/" the id is
            // "/", so the path is "/" and the name part below is empty.
            int sPos = id.lastIndexOf("/");
            String path = id.substring(0, sPos + 1);

            String name;
            String extension;

            String nameExtension;

            // A trailing slash leaves no name segment, so the name becomes the empty string
            // instead of taking a substring past the end.
            if (sPos < idLen - 1) {
                nameExtension = id.substring(sPos + 1, idLen);
            } else {
                nameExtension = "";
            }

            int neLen = nameExtension.length();

            int dPos = nameExtension.lastIndexOf(".");
            // Short-circuit order means the repository is only queried when the dot sits strictly
            // inside the name. For "b.txt", dPos is 1 and neLen is 5, so the name is "b" and the
            // extension "txt" unless "b.txt" is stored whole.
            if (dPos <= 0 || dPos >= neLen - 1 || isStoredWhole(path, nameExtension)) {
                name = nameExtension;
                extension = null;
            } else {
                name = nameExtension.substring(0, dPos);
                extension = nameExtension.substring(dPos + 1, neLen);
            }

            parts = new String[] { path, name, extension };
        }

        return parts;
    }

    /**
     * Rooms and folders are stored with their whole name (FileUtils.getNameAndExtension(type,
     * name)), so a name stored whole with no extension is not split.
     */
    private boolean isStoredWhole(String path, String nameExtension) {
        // Also called from the fetch threads. Like the other lookups here, it runs with the
        // caller's identity cleared. A result of -1 from getNodeId means no node was found.
        long token = Binder.clearCallingIdentity();
        boolean stored = mNodesRepository.getNodeId(path, nameExtension, null) != -1;
        Binder.restoreCallingIdentity(token);
        return stored;
    }

    private String getParentDocumentId(String documentId) {
        // Cuts at the last slash, so "root/a/b.txt" gives "root/a" and "root/b" gives "root".
        int sPos = documentId.lastIndexOf("/");
        return documentId.substring(0, sPos);
    }

    /**
     * Rejoins the split name and extension, treating null parts as empty. "root/a/b.txt" gives
     * "b.txt" and "root" gives "". The result names the file in error notifications and in the
     * upload intent.
     */
    private String getFileNameFromDocumentId(String documentId) {
        String[] splitDocumentId = splitDocumentId(documentId);

        String name;
        if (splitDocumentId[1] != null) {
            name = splitDocumentId[1];
        } else {
            name = "";
        }

        String extension;
        if (splitDocumentId[2] != null) {
            extension = splitDocumentId[2];
        } else {
            extension = "";
        }

        if (!extension.isEmpty()) {
            name += "." + extension;
        }

        return name;
    }

    private void notifyDocumentChange(String documentId) {
        // Cursors returned by getChildDocumentsData register for this same URI, so this
        // notification makes clients re-query.
        Uri uri = DocumentsContract.buildDocumentUri(CONTENT_AUTHORITY, documentId);
        Log.d(LOG_TAG, "changed uri " + uri.toString());
        mApplication.getContentResolver().notifyChange(uri, null);
    }

    /**
     * A null projection means the caller wants all default columns.
     */
    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    private DocumentsCursor getRootData(String[] projection) {
        // The root has no node in the repository, so its row is built from constants.
        DocumentsCursor result = new DocumentsCursor(resolveDocumentProjection(projection));

        includeRootData(result);

        return result;
    }

    private DocumentsCursor getDocumentData(String documentId, String[] projection)
            throws FileNotFoundException {
        // While connected, the document is fetched and the thread is joined before the lookup.
        // Offline, only the local repository is read.
        boolean sync = mApplication.isConnected();
        long nodeId = getNodeId(documentId, sync);
        DocumentsCursor result;
        // Only IDs above 0 count as found here. A 0 or -1 result falls through to the pending
        // created files.
        if (nodeId > 0) {
            result = new DocumentsCursor(resolveDocumentProjection(projection));

            long token = Binder.clearCallingIdentity();
            NodeData node = mNodesRepository.getNodeWithNodePermission(nodeId);
            Binder.restoreCallingIdentity(token);

            includeDocumentData(result, node);
        } else {
            // Neither the repository nor the pending created files know the ID, so the caller gets
            // a localized not-found message.
            if (!mCreatedNodes.containsKey(documentId)) {
                Log.e(LOG_TAG, String.format("Node for document ID '%s' could not be found!",
                        documentId));
                SdsResponseCode code = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
            }

            result = new DocumentsCursor(resolveDocumentProjection(projection));

            NodeData node = mCreatedNodes.get(documentId);

            includeDocumentData(result, node);
        }

        return result;
    }

    private DocumentsCursor getChildDocumentsData(String documentId, String[] projection,
            String sortOrder)
            throws FileNotFoundException {
        DocumentsCursor result = new DocumentsCursor(resolveDocumentProjection(projection));

        // Children are read from the repository without waiting for a sync, so the first answer
        // may be stale. Unlike getDocumentData, this accepts a node ID of 0.
        long nodeId = getNodeId(documentId, false);
        if (nodeId >= 0) {
            long token = Binder.clearCallingIdentity();
            List<NodeData> nodes = mNodesRepository.getChildNodesWithNodePermissions(nodeId);
            Binder.restoreCallingIdentity(token);

            for (NodeData node : nodes) {
                includeDocumentData(result, node);
            }
        }

        // syncChildDocuments checks the age again. The notification URI is set before the fetch
        // thread starts, so the thread's notifyDocumentChange on the same URI makes the client
        // re-query and pick up the refreshed children.
        Long lastSync = mChildDocsSyncs.get(documentId);
        if (mApplication.isConnected() && (lastSync == null
                    || (lastSync + SYNC_EXPIRY_TIME) <= System.currentTimeMillis())) {
            Uri notifyUri = DocumentsContract.buildDocumentUri(CONTENT_AUTHORITY, documentId);
            result.setNotificationUri(mApplication.getContentResolver(), notifyUri);
            // setLoading marks the cursor as still being refreshed. The child fetch thread is
            // started but not joined, so this method returns at once.
            result.setLoading(true);
            syncChildDocuments(documentId, false);
        }

        return result;
    }

    private void includeRootData(DocumentsCursor result) {
        // The root row fills only ID, display name, size and MIME type. Other requested columns
        // stay empty.
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, ROOT_NAME);
        row.add(Document.COLUMN_DISPLAY_NAME, ROOT_NAME);
        row.add(Document.COLUMN_SIZE, SdsConstants.GB);

        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
    }

    private void includeDocumentData(DocumentsCursor result, NodeData node) {
        int flags;

        NodePermissionData nodePermission = node.getPermission();

        // The ID is rebuilt from the node's stored parent path, so it must match what
        // splitDocumentId produces for the same node.
        String documentId = buildDocumentId(node.getParentPath(),
                node.getName(), node.getExtension());
        String displayName;
        // Only files show their extension. A file "b" with extension "txt" displays "b.txt", while
        // a folder "v1.2" displays "v1.2".
        if (ObjectUtils.equals(node.getType(), "file") && node.getExtension() != null) {
            displayName = node.getName() + "." + node.getExtension();
        } else {
            displayName = node.getName();
        }

        String mimeType = null;
        // Rooms and folders are directories. Other types take a MIME type from their extension,
        // and any remaining null becomes DEFAULT_MIME_TYPE.
        if (!node.getType().equals("room")
                && !node.getType().equals("folder")) {
            if (node.getExtension() != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(node.getExtension());
            }
        } else {
            mimeType = Document.MIME_TYPE_DIR;
        }
        if (mimeType == null) {
            mimeType = DEFAULT_MIME_TYPE;
        }

        // Rooms and folders may get create and write flags, files only write, and every other type
        // gets no flags.
        flags = 0;
        if (node.getType().equals("room")
                || node.getType().equals("folder")) {
            flags |= nodePermission.isCreateNode() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0;
            flags |= nodePermission.isChangeNode() ? Document.FLAG_SUPPORTS_WRITE : 0;
        } else if (node.getType().equals("file")) {
            flags |= nodePermission.isChangeNode() ? Document.FLAG_SUPPORTS_WRITE : 0;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, node.getSize());
        // toEpochMillis returns null for a missing or unreadable date, which leaves the column
        // empty.
        row.add(Document.COLUMN_LAST_MODIFIED, toEpochMillis(node.getChangedAt()));
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_FLAGS, flags);
    }

    /**
     * COLUMN_LAST_MODIFIED is read as epoch ms, while nodes store the server's ISO-8601 UTC text
     * (e.g. 2017-10-20T12:00:00.000Z). Null when the date is missing or can't be parsed.
     */
    private static Long toEpochMillis(String isoDate) {
        if (isoDate == null) {
            return null;
        }
        // A new formatter per call because SimpleDateFormat is not thread-safe. The pattern stops
        // at seconds, and parsing with a ParsePosition reads only that prefix, so the fraction and
        // the trailing "Z" are ignored. Parse failure returns null instead of throwing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = format.parse(isoDate, new ParsePosition(0));
        return date != null ? date.getTime() : null;
    }

    private long getNodeId(String documentId, boolean sync) throws FileNotFoundException {
        // The sync thread looks up the node itself and fetches only if it already exists locally.
        // A document missing from the repository is therefore not fetched by this call.
        if (sync) {
            syncDocument(documentId, true);
        }

        String[] splitDocumentId = splitDocumentId(documentId);

        long token = Binder.clearCallingIdentity();
        long nodeId = mNodesRepository.getNodeId(
                splitDocumentId[0],
                splitDocumentId[1],
                splitDocumentId[2]);
        Binder.restoreCallingIdentity(token);

        return nodeId;
    }

    private String getNodeMimeType(String documentId, boolean sync) throws FileNotFoundException {
        if (sync) {
            syncDocument(documentId, true);
        }

        // Reads the whole node rather than only its ID, because the MIME type needs its type and
        // extension.
        String[] splitDocumentId = splitDocumentId(documentId);

        long token = Binder.clearCallingIdentity();
        NodeData node = mNodesRepository.getNode(
                splitDocumentId[0],
                splitDocumentId[1],
                splitDocumentId[2]);
        Binder.restoreCallingIdentity(token);

        return getNodeMimeType(node);
    }

    private String getNodeMimeType(NodeData node) {
        String mimeType;

        // A null result tells getDocumentType to try the pending created files.
        if (node == null) {
            mimeType = null;
        } else {
            String t = node.getType();
            String e = node.getExtension();

            mimeType = null;
            // "root", "room" and "folder" are directories. Any other type with an unmapped or
            // missing extension gets DEFAULT_MIME_TYPE.
            if (t.equals("root")
                    || t.equals("room")
                    || t.equals("folder")) {
                mimeType = Document.MIME_TYPE_DIR;
            } else if (e != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
            }
            if (mimeType == null) {
                mimeType = DEFAULT_MIME_TYPE;
            }
        }

        return mimeType;
    }

    private void syncDocument(String documentId, boolean synchronous) throws FileNotFoundException {
        Long lastSync = mDocSyncs.get(documentId);
        // The timestamp is written only when a fetch thread finishes. Within 5 s of the last
        // fetch, this returns without starting a thread.
        if (lastSync == null || (lastSync + SYNC_EXPIRY_TIME) <= System.currentTimeMillis()) {
            DocumentFetchThread t = new DocumentFetchThread(documentId);
            t.start();
            // When waiting, an interruption is only logged and the caller continues with whatever
            // the repository holds.
            if (synchronous) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Log.i(LOG_TAG, String.format("Document sync for '%s' was interrupted!",
                            documentId));
                }
            }
        }
    }

    /**
     * Fetches one node from the server on its own thread and then notifies the document URI so
     * open cursors reload. The result code stays null when the node is not in the repository.
     */
    private class DocumentFetchThread extends Thread {
        private String mDocumentId;

        private SdsResponseCode mResultCode;

        public DocumentFetchThread(String documentId) {
            mDocumentId = documentId;
        }

        @Override
        public void run() {
            String[] splitDocumentId = splitDocumentId(mDocumentId);
            long token = Binder.clearCallingIdentity();
            long nodeId = mNodesRepository.getNodeId(
                    splitDocumentId[0], splitDocumentId[1], splitDocumentId[2]);
            Binder.restoreCallingIdentity(token);

            // Only nodes already known locally with an ID above 0 are fetched. Others are skipped
            // without a timestamp or a notification.
            if (nodeId > 0) {
                SdsResponseCode code;
                try {
                    new FetchNodeTask(mApplication).fetch(nodeId);
                    code = SdsResponseCode.SUCCESS;
                } catch (InterruptedException e) {
                    code = SdsResponseCode.CANCELLATION;
                    Log.d(LOG_TAG, "Document sync was canceled.");
                } catch (NodeFetchException e) {
                    code = e.getCode();
                    Log.e(LOG_TAG, String.format("Document sync failed with '%d'!",
                            code.getNumber()));
                }

                // The time is recorded after success, cancellation and server errors alike, so a
                // failing document is also retried no sooner than 5 s later.
                mDocSyncs.put(mDocumentId, System.currentTimeMillis());

                notifyDocumentChange(mDocumentId);

                mResultCode = code;
            }
        }

        /**
         * Null until run has fetched a node, or if the node was never found.
         */
        public SdsResponseCode getResult() {
            return mResultCode;
        }
    }

    private void syncChildDocuments(String documentId, boolean synchronous)
            throws FileNotFoundException {
        // Same throttle as syncDocument, but keyed in the separate child-sync cache, so a folder's
        // own fetch and its children's fetch expire independently.
        Long lastSync = mChildDocsSyncs.get(documentId);
        if (lastSync == null || (lastSync + SYNC_EXPIRY_TIME) <= System.currentTimeMillis()) {
            ChildDocumentsFetchThread t = new ChildDocumentsFetchThread(documentId);
            t.start();
            if (synchronous) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Log.i(LOG_TAG, String.format("Child documents sync for '%s' was interrupted!",
                            documentId));
                }
            }
        }
    }

    /**
     * Mirrors DocumentFetchThread but fetches a node's children with FetchChildNodesTask. It
     * accepts a node ID of 0, as getChildDocumentsData does.
     */
    private class ChildDocumentsFetchThread extends Thread {
        private String mDocumentId;

        private SdsResponseCode mResultCode;

        public ChildDocumentsFetchThread(String documentId) {
            mDocumentId = documentId;
        }

        @Override
        public void run() {
            String[] splitDocumentId = splitDocumentId(mDocumentId);
            long token = Binder.clearCallingIdentity();
            long nodeId = mNodesRepository.getNodeId(
                    splitDocumentId[0], splitDocumentId[1], splitDocumentId[2]);
            Binder.restoreCallingIdentity(token);

            if (nodeId >= 0) {
                SdsResponseCode code;
                try {
                    new FetchChildNodesTask(mApplication).fetch(nodeId);
                    code = SdsResponseCode.SUCCESS;
                } catch (InterruptedException e) {
                    code = SdsResponseCode.CANCELLATION;
                    Log.d(LOG_TAG, "Document sync was canceled.");
                } catch (NodeFetchException e) {
                    code = e.getCode();
                    Log.e(LOG_TAG, String.format("Child documents sync failed with '%d'!",
                            code.getNumber()));
                }

                // Recorded even after a failed fetch, which also stops the next child query within
                // 5 s from starting another thread.
                mChildDocsSyncs.put(mDocumentId, System.currentTimeMillis());

                notifyDocumentChange(mDocumentId);

                mResultCode = code;
            }
        }

        public SdsResponseCode getResult() {
            return mResultCode;
        }
    }

    /**
     * Maps document IDs of files made by createDocument to in-memory nodes until their
     * upload-finished broadcast arrives. This lets queryDocument and getDocumentType answer for
     * files the repository does not yet hold.
     */
    private Map<String, NodeData> mCreatedNodes;

    private void createFolder(long parentNodeId, String name) {
        // The folder task runs on its own thread but is joined, so createDocument returns only
        // after it ends. An interruption is only logged and the ID is still returned.
        Thread t = new FolderCreationTask(mApplication, parentNodeId, name);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Log.i(LOG_TAG, String.format("Creation of folder '%s' was interrupted!",
                    name));
        }
    }

    /**
     * Builds an in-memory node that is not stored in the repository. All four permissions are set,
     * so listings from mCreatedNodes show the file as writable.
     */
    private NodeData createFile(long parentNodeId, String name, String extension) {
        NodeData node = new NodeData();
        node.setType("file");
        node.setName(name);
        node.setExtension(extension);
        node.setParentId(parentNodeId);

        NodePermissionData nodePermission = new NodePermissionData();
        nodePermission.setReadNode(true);
        nodePermission.setCreateNode(true);
        nodePermission.setChangeNode(true);
        nodePermission.setDeleteNode(true);

        node.setPermission(nodePermission);

        return node;
    }

    public ParcelFileDescriptor getReadFd(
            String documentId,
            final CancellationSignal signal) throws FileNotFoundException {
        // Identity stays cleared for the whole method and is restored in finally, covering every
        // return and throw below.
        long token = Binder.clearCallingIdentity();
        try {
            long nodeId = getNodeId(documentId, false);
            // IDs at or below 0 are not found, including pending created files, which cannot be
            // read before their upload.
            if (nodeId <= 0) {
                Log.e(LOG_TAG, String.format("Node for document ID '%s' could not be found!",
                        documentId));
                SdsResponseCode code = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
            }

            ParcelFileDescriptor fd;
            if (mNodesRepository.getNodeDownloadStatus(nodeId)
                    == SdsConstants.DownloadStatus.FINISHED) {
                Log.d(LOG_TAG, "Reading file from cache.");
                File dir = new File(mApplication.getFilesDir().getAbsolutePath()
                        + File.separator
                        + "downloads");
                File file = new File(dir, Long.toString(nodeId));
                fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                Log.d(LOG_TAG, "Reading file from server.");
                // Without a connection the user is notified and the open fails at once instead of
                // returning an empty pipe.
                if (!mApplication.isConnected()) {
                    String fileName = getFileNameFromDocumentId(documentId);
                    SdsResponseCode code = SdsResponseCode.NETWORK_NO_ACCESS;
                    mNotifier.showDownloadError(fileName, code);
                    throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
                }

                try {
                    fd = createDownloadPipe(nodeId, signal);
                } catch (IOException e) {
                    String fileName = getFileNameFromDocumentId(documentId);
                    SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                    mNotifier.showDownloadError(fileName, code);
                    throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
                } catch (DocumentDownloadTask.DownloadException e) {
                    String fileName = getFileNameFromDocumentId(documentId);
                    SdsResponseCode code = e.getCode();
                    mNotifier.showDownloadError(fileName, code);
                    throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
                }
            }

            return fd;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public ParcelFileDescriptor createDownloadPipe(
            long nodeId,
            final CancellationSignal signal)
            throws IOException, DocumentDownloadTask.DownloadException {
        // A reliable pipe lets the read side learn whether the writer closed normally or with an
        // error. The download task owns the write side, while the caller gets the read side.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        ParcelFileDescriptor readSide = pipe[0];
        ParcelFileDescriptor writeSide = pipe[1];

        DocumentDownloadTask task = new DocumentDownloadTask(
                mApplication,
                nodeId,
                writeSide,
                signal);
        // The download runs on a new thread, so this returns as soon as it starts and data then
        // streams into the pipe.
        new Thread(task).start();

        return readSide;
    }

    public ParcelFileDescriptor getWriteFd(
            String documentId,
            final CancellationSignal signal) throws FileNotFoundException {
        long token = Binder.clearCallingIdentity();
        // The parent is resolved now, without a sync, and its node ID travels with the upload. For
        // "root/a/b.txt" the parent is "root/a".
        String parentDocumentId = getParentDocumentId(documentId);
        long parentNodeId = getNodeId(parentDocumentId, false);
        String fileName = getFileNameFromDocumentId(documentId);

        // Create temporary file for upload
        int uploadId = mApplication.getStates().getUploadId();
        File dir = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator
                + "uploads");
        File file = new File(dir, Integer.toString(uploadId));

        ParcelFileDescriptor fd;

        // "w" parses to write-only with create and truncate, so an existing temporary file with
        // the same upload ID is overwritten.
        int accessMode = ParcelFileDescriptor.parseMode(MODE_WRITE);
        try {
            // The close listener is called on the main thread through this handler once the caller
            // closes its descriptor.
            Handler handler = new Handler(mApplication.getMainLooper());
            OnCloseListener closeListener = new OnCloseListener(
                    mApplication, documentId, uploadId, parentNodeId, fileName);
            fd = ParcelFileDescriptor.open(file, accessMode, handler, closeListener);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File write for upload of '%s' failed!",
                    fileName), e);
            SdsResponseCode code = SdsResponseCode.FS_FILE_WRITE_FAILED;
            mNotifier.showUploadError(fileName, code);
            // Identity is restored on this error path and on the success path below.
            Binder.restoreCallingIdentity(token);
            throw new FileNotFoundException(mApplication.getString(code.getTextResId()));
        }

        Binder.restoreCallingIdentity(token);

        return fd;
    }

    /**
     * Static and given only plain values, so it holds no reference to the provider. It starts the
     * upload once the caller has finished writing.
     */
    private static class OnCloseListener implements ParcelFileDescriptor.OnCloseListener {
        private Context mContext;
        private String mDocumentId;
        private int mUploadId;
        private long mParentNodeId;
        private String mFileName;

        public OnCloseListener(Context context, String documentId, int uploadId,
                long parentNodeId, String fileName) {
            mContext = context;
            mDocumentId = documentId;
            mUploadId = uploadId;
            mParentNodeId = parentNodeId;
            mFileName = fileName;
        }

        @Override
        public void onClose(IOException e) {
            // A close error is only logged. No upload is started and the temporary file stays
            // where it is.
            if (e != null) {
                Log.d(LOG_TAG, String.format("File '%s' could not be saved!",
                        mUploadId), e);
            } else {
                // start a service to upload the file to the server
                Intent intent = new Intent(mContext, DocumentsProviderService.class);
                // DOCUMENT_ID matches the extra read by this provider's receiver, so the service's
                // finished broadcast can clear the pending created node.
                intent.setAction("de.m.net.action.UPLOAD_DOC");
                intent.putExtra("DOCUMENT_ID", mDocumentId);
                intent.putExtra("UPLOAD_ID", mUploadId);
                intent.putExtra("PARENT_NODE_ID", mParentNodeId);
                intent.putExtra("FILE_NAME", mFileName);
                mContext.startService(intent);
            }
        }
    }

    /**
     * Returns the application object that gets passed a {@link Context}.
     *
     * @param context The current context.
     * @return The application object from the given context.
     */
    public static SdsApplication getRealApplication(Context context) {
        // A null context throws IllegalStateException, so onCreate cannot go on without an
        // application.
        if (context == null) {
            throw new IllegalStateException("Invalid Context!");
        }

        Context applicationContext = context.getApplicationContext();
        SdsApplication application = null;
        if (applicationContext instanceof SdsApplication) {
            application = (SdsApplication) applicationContext;
        } else {
            // When the application context is not an SdsApplication, a private field named
            // "realApplication" is read by reflection. If that field is missing or not accessible,
            // the error is logged and null is returned.
            try {
                Field magicField = applicationContext.getClass().
                        getDeclaredField("realApplication");
                magicField.setAccessible(true);
                application = (SdsApplication) magicField.get(applicationContext);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return application;
    }
}
