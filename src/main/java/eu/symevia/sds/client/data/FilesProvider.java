/*
 * Serves files from the app's internal files directory through content URIs of the form
 * downloads/<nodeId> and uploads/<name>. A UriMatcher turns each URI into a code, and openFile,
 * query and getType each branch on that code. For downloads, the display name, size and MIME type
 * come from the "nodes" table looked up by node id. For uploads, they come from the file's own
 * name and length. resolveFile limits opened and queried upload files to their subdirectory.
 * Insert, update and delete change nothing.
 */
package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import eu.symevia.sds.client.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The provider for the files which are saved in the internal storage.
 */
public class FilesProvider extends ContentProvider {

    /**
     * The codes to detect the different types of uris.
     */
    private static final int
            URI_CODE_DOWNLOAD = 100,
            URI_CODE_UPLOAD = 101;

    /**
     * The URI matcher used to detect the uri type.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Static initialization for the URI matcher.
     */
    static {
        // NO_MATCH makes unknown URIs return -1, which falls to the default branches that throw.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = FilesProviderContract.CONTENT_AUTHORITY;
        // "*" matches exactly one path segment of any text, so downloads/4711 matches but
        // downloads/a/b does not.
        uriMatcher.addURI(authority, FilesProviderContract.Downloads.PATH + "/*", URI_CODE_DOWNLOAD);
        uriMatcher.addURI(authority, FilesProviderContract.Uploads.PATH + "/*", URI_CODE_UPLOAD);
    }

    /**
     * The database helper.
     */
    private DbHelper dbHelper;

    /**
     * The app's context.
     */
    private Context mContext;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        // The helper is created once; a readable database is fetched from it on each download
        // query and download type lookup.
        dbHelper = new DbHelper(mContext);
        return true;
    }

    /**
     * Downloads always open read-only. Uploads open read-write when the requested mode asks for
     * write access and read-only otherwise.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        final ParcelFileDescriptor descriptor;
        final File file;

        // A URI outside its subdirectory yields null and a FileNotFoundException;
        // ParcelFileDescriptor.open also throws it when the file does not exist, because no create
        // flag is passed.
        switch (uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                file = resolveFile(uri, FilesProviderContract.Downloads.PATH);
                if (file == null) {
                    throw new FileNotFoundException("Invalid uri: " + uri);
                }
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                break;
            case URI_CODE_UPLOAD:
                file = resolveFile(uri, FilesProviderContract.Uploads.PATH);
                if (file == null) {
                    throw new FileNotFoundException("Invalid uri: " + uri);
                }
                // Modes such as "w", "rw" and "wt" contain 'w' and open read-write; "r" opens
                // read-only.
                descriptor = ParcelFileDescriptor.open(file, mode.contains("w")
                        ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return descriptor;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                cursor = queryDownload(uri, projection);
                break;
            case URI_CODE_UPLOAD:
                cursor = queryUpload(uri, projection);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return cursor;
    }

    private Cursor queryDownload(Uri uri, String[] projection) {
        // The node id is taken from the last path segment as text and passed as a bound selection
        // argument, not parsed as a number.
        String nodeId = uri.getLastPathSegment();

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Default values in case the file does not exist anymore
        String name = mContext.getString(R.string.file_gone);
        String extension = "";
        long size = 0;

        // The columns below are read by position (2 = name, 3 = extension, 4 = size), so they
        // depend on the column order of NodeEntry.PROJECTION_BASIC.
        Cursor cursor = db.query("nodes", DbContract.NodeEntry.PROJECTION_BASIC, "_id = ?", new String[]{nodeId}, null, null, null);

        // On a fresh cursor moveToNext moves to the first row; if no row exists, the "file gone"
        // name and size 0 stay in place.
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(2);
            extension = cursor.getString(3);
            size = cursor.getLong(4);
        }

        if (cursor != null) {
            cursor.close();
        }

        // For example, "report" with extension "pdf" becomes "report.pdf", and an empty or NULL
        // extension leaves the name unchanged.
        name += (extension == null || extension.isEmpty()) ? "" : "." + extension;

        return createCursor(projection, name, size);
    }

    private Cursor queryUpload(Uri uri, String[] projection) {
        // The file does not have to exist: File.length() gives 0 for a missing file, and the name
        // is still the last path segment.
        File file = resolveFile(uri, FilesProviderContract.Uploads.PATH);
        if (file == null) {
            // Unlike openFile, a URI outside the uploads directory raises IllegalArgumentException
            // here.
            throw new IllegalArgumentException("Invalid uri: " + uri);
        }
        return createCursor(projection, file.getName(), file.length());
    }

    /**
     * Resolves the whole URI path against filesDir (e.g. /uploads/7 gives <filesDir>/uploads/7).
     * Canonicalising removes ".." and symlinks before the prefix test. The trailing separator
     * means the base directory itself and look-alike siblings such as "uploads2" fail the check.
     * Any path that lands outside the named directory, or an IOException, gives null.
     */
    private File resolveFile(Uri uri, String dirName) {
        File baseDir = new File(mContext.getFilesDir(), dirName);
        File file = new File(mContext.getFilesDir(), uri.getPath());
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Creates a cursor based on the given file meta information.
     *
     * @param projection the fields to be included in the query result
     * @param name the name of the file
     * @param size the size of the file
     * @return the created cursor
     */
    private Cursor createCursor(String[] projection, String name, long size) {
        // A null projection asks for all columns, which here means display name and size.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];

        int i = 0;

        // Columns other than display name and size are skipped, and i counts only the kept ones;
        // e.g. {"_data", "_display_name"} gives i = 1 and a cursor with only the name.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = name;
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = size;
            }
        }

        // Trims both arrays to the i kept columns, so the cursor has no null column names.
        cols = copyOf(cols, i);
        values = copyOf(values, i);

        // The cursor always holds exactly one row, even when the projection kept no columns.
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);

        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted through this provider; 0 rows are always reported.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final String type;

        switch (uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                type = getDownloadType(uri);
                break;
            case URI_CODE_UPLOAD:
                type = getUploadType(uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    private String getDownloadType(Uri uri) {
        // Same node lookup as queryDownload but only the extension is used; a missing row keeps ""
        // and so ends in the generic type.
        String nodeId = uri.getLastPathSegment();

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The default extension in case the file does not exist anymore
        String extension = "";

        Cursor cursor = db.query("nodes", DbContract.NodeEntry.PROJECTION_BASIC, "_id = ?", new String[]{nodeId}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            extension = cursor.getString(3);
        }

        if (cursor != null) {
            cursor.close();
        }

        return determineType(extension);
    }

    private String getUploadType(Uri uri) {
        // The file is neither resolved nor opened; only its name is used. "report.tar.gz" gives
        // "gz", and "README" gives "".
        File file = new File(mContext.getFilesDir(), uri.getPath());

        int offset = file.getName().lastIndexOf('.');
        String extension = offset >= 0 ? file.getName().substring(offset + 1) : "";

        return determineType(extension);
    }

    private String determineType(String extension) {
        MimeTypeMap map = MimeTypeMap.getSingleton();

        // Extensions unknown to the platform's MimeTypeMap yield null and fall back to the generic
        // binary type below.
        String type = map.getMimeTypeFromExtension(extension);

        if (type == null) {
            type = "application/octet-stream";
        }

        return type;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Inserting is not supported; null signals that no row was created.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Copies the first newLength entries; createCursor's counter guarantees newLength never
     * exceeds the original length.
     */
    private static String[] copyOf(String[] original, int newLength) {
        String[] dest = new String[newLength];
        System.arraycopy(original, 0, dest, 0, newLength);
        return dest;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] dest = new Object[newLength];
        System.arraycopy(original, 0, dest, 0, newLength);
        return dest;
    }
}
