/*
 * Exposes six database tables as content URIs, each reachable either as a whole table or as a
 * single row by numeric id. Every call first runs the URI through a shared UriMatcher. Helper
 * switches then turn the match code into a table name, a where clause and its arguments, a base
 * content URI or a MIME type, throwing UnsupportedOperationException for any URI that matches
 * none. Queries register the request URI for change notification, and writes notify that URI
 * afterwards so open cursors learn of the change. Inserts replace rows that clash on a key, and
 * single-row URIs always override the caller's selection with a filter on _id.
 */
package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Rooms;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;

import java.security.ProviderException;

public class SdsProvider extends ContentProvider {

    /**
     * Match codes come in pairs: the even code stands for a whole table and the next odd code for
     * one of its rows. The switches below only need the values to be distinct.
     */
    private static final int URI_CODE_ROOMS = 100;
    private static final int URI_CODE_ROOM = 101;
    private static final int URI_CODE_NODES = 102;
    private static final int URI_CODE_NODE = 103;
    private static final int URI_CODE_FILES = 104;
    private static final int URI_CODE_FILE = 105;
    private static final int URI_CODE_UPLOADS = 106;
    private static final int URI_CODE_UPLOAD = 107;
    private static final int URI_CODE_DOWNLOADS = 108;
    private static final int URI_CODE_DOWNLOAD = 109;
    private static final int URI_CODE_IMAGE_DOWNLOADS = 110;
    private static final int URI_CODE_IMAGE_DOWNLOAD = 111;

    /**
     * Built once for the class. NO_MATCH makes an unknown URI yield a code that falls through to
     * each switch's default. A "/#" pattern accepts only a numeric last segment, so rooms/42
     * matches the single-room code while rooms/abc matches nothing.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Rooms.PATH, URI_CODE_ROOMS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Rooms.PATH + "/#", URI_CODE_ROOM);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Nodes.PATH, URI_CODE_NODES);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Nodes.PATH + "/#", URI_CODE_NODE);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Files.PATH, URI_CODE_FILES);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Files.PATH + "/#", URI_CODE_FILE);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Uploads.PATH, URI_CODE_UPLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Uploads.PATH + "/#", URI_CODE_UPLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Downloads.PATH, URI_CODE_DOWNLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Downloads.PATH + "/#", URI_CODE_DOWNLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH, URI_CODE_IMAGE_DOWNLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH + "/#", URI_CODE_IMAGE_DOWNLOAD);
    }

    /**
     * Created in onCreate and shared by all calls; each call asks it for a readable or writable
     * database.
     */
    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // onCreate only builds the helper; returning true reports that the provider loaded.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return determineType(uri);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a single-row URI, these helpers replace the caller's selection and arguments with an
        // id filter. For a table URI, they pass them through.
        String tableName = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(tableName, projection, where, whereArgs, null, null, sortOrder);
        if (getContext() != null) {
            // Registers the request URI, so a later notifyChange on it, as the write methods
            // issue, tells observers of this cursor that the data changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = determineTableName(uri);
        // Runs before any write, so a single-row URI throws here and nothing is written. Inserts
        // only accept table URIs.
        Uri contentUri = determineContentUri(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // replace removes any row that conflicts on a unique key and inserts the new one, so
        // inserting an existing _id overwrites that row. It returns -1 on failure, which becomes a
        // ProviderException.
        long id = db.replace(tableName, null, values);
        if (id < 0) {
            throw new ProviderException("Failed to insert row for " + uri);
        }

        // The new row's URI is the table URI with the returned row id appended; for example, the
        // rooms URI with id 42 gives .../rooms/42.
        Uri insertUri = SdsProviderContract.buildUri(contentUri, id);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // With a null where clause on a table URI, every row in the table is updated.
        int count = db.update(tableName, values, where, whereArgs);
        // Observers are notified only when at least one row changed.
        if (getContext() != null && count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // For a table URI with a null selection, every row in the table is deleted.
        int count = db.delete(tableName, where, whereArgs);
        // Notifies when rows were removed, and also whenever the caller passed no selection, even
        // if nothing was deleted. For a single-row URI, this test looks at the caller's selection,
        // not at the id filter actually used.
        if (getContext() != null && (selection == null || count != 0)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Maps each match code to the contract's MIME type: a dir type for table URIs and an item type
     * for single-row URIs.
     */
    private String determineType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return Rooms.CONTENT_TYPE_DIR;
            case URI_CODE_ROOM:
                return Rooms.CONTENT_TYPE_ITEM;
            case URI_CODE_NODES:
                return Nodes.CONTENT_TYPE_DIR;
            case URI_CODE_NODE:
                return Nodes.CONTENT_TYPE_ITEM;
            case URI_CODE_FILES:
                return Files.CONTENT_TYPE_DIR;
            case URI_CODE_FILE:
                return Files.CONTENT_TYPE_ITEM;
            case URI_CODE_UPLOADS:
                return Uploads.CONTENT_TYPE_DIR;
            case URI_CODE_UPLOAD:
                return Uploads.CONTENT_TYPE_ITEM;
            case URI_CODE_DOWNLOADS:
                return Downloads.CONTENT_TYPE_DIR;
            case URI_CODE_DOWNLOAD:
                return Downloads.CONTENT_TYPE_ITEM;
            case URI_CODE_IMAGE_DOWNLOADS:
                return ImageDownloads.CONTENT_TYPE_DIR;
            case URI_CODE_IMAGE_DOWNLOAD:
                return ImageDownloads.CONTENT_TYPE_ITEM;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only table codes have an entry here, so any single-row URI reaching this method throws.
     */
    private Uri determineContentUri(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return Rooms.CONTENT_URI;
            case URI_CODE_NODES:
                return Nodes.CONTENT_URI;
            case URI_CODE_FILES:
                return Files.CONTENT_URI;
            case URI_CODE_UPLOADS:
                return Uploads.CONTENT_URI;
            case URI_CODE_DOWNLOADS:
                return Downloads.CONTENT_URI;
            case URI_CODE_IMAGE_DOWNLOADS:
                return ImageDownloads.CONTENT_URI;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Both codes of a pair map to the same table.
     */
    private String determineTableName(Uri uri) {
        switch(uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
            case URI_CODE_ROOM:
                return "rooms";
            case URI_CODE_NODES:
            case URI_CODE_NODE:
                return "nodes";
            case URI_CODE_FILES:
            case URI_CODE_FILE:
                return "files";
            case URI_CODE_UPLOADS:
            case URI_CODE_UPLOAD:
                return "uploads";
            case URI_CODE_DOWNLOADS:
            case URI_CODE_DOWNLOAD:
                return "downloads";
            case URI_CODE_IMAGE_DOWNLOADS:
            case URI_CODE_IMAGE_DOWNLOAD:
                return "image_downloads";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Table URIs pass the caller's clause through unchanged. Single-row URIs ignore it and filter
     * on the id parsed from the last path segment, so .../nodes/7 gives _id = '7'.
     */
    private String determineWhereClause(Uri uri, String whereClause) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return whereClause;
            case URI_CODE_ROOM:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            case URI_CODE_NODES:
                return whereClause;
            case URI_CODE_NODE:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            case URI_CODE_FILES:
                return whereClause;
            case URI_CODE_FILE:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            case URI_CODE_UPLOADS:
                return whereClause;
            case URI_CODE_UPLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            case URI_CODE_DOWNLOADS:
                return whereClause;
            case URI_CODE_DOWNLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            case URI_CODE_IMAGE_DOWNLOADS:
                return whereClause;
            case URI_CODE_IMAGE_DOWNLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Must agree with determineWhereClause. The id filter built there has no placeholders, so
     * arguments are dropped for single-row URIs rather than left with nothing to bind to.
     */
    private String[] determineWhereArgs(Uri uri, String[] whereArgs) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return whereArgs;
            case URI_CODE_ROOM:
                return null;
            case URI_CODE_NODES:
                return whereArgs;
            case URI_CODE_NODE:
                return null;
            case URI_CODE_FILES:
                return whereArgs;
            case URI_CODE_FILE:
                return null;
            case URI_CODE_UPLOADS:
                return whereArgs;
            case URI_CODE_UPLOAD:
                return null;
            case URI_CODE_DOWNLOADS:
                return whereArgs;
            case URI_CODE_DOWNLOAD:
                return null;
            case URI_CODE_IMAGE_DOWNLOADS:
                return whereArgs;
            case URI_CODE_IMAGE_DOWNLOAD:
                return null;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

}
