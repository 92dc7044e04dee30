/*
 * Defines the authority, base URI, MIME type prefixes and per-table paths that the provider and
 * the repositories share to address stored data. Each nested class pairs one table path with its
 * content URI, its two MIME types and a helper that appends a row id. Each nested class extends an
 * entry class from DbContract. Members used through them but not declared here, such as the
 * projections, are therefore inherited from those entries.
 */
package eu.symevia.sds.client.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Defines content URI's for accessing the data stored on the device.
 */
public class SdsProviderContract {

    /**
     * URIs built from this constant reach SdsProvider only when the provider is registered under
     * the same string. The provider's UriMatcher and the repositories' applyBatch calls both use
     * it.
     */
    public static final String CONTENT_AUTHORITY = "de.m.net.data";
    /**
     * Every table URI is this base with one path segment added.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * MIME type prefixes for tables and for single rows. Each nested class appends "/" and its
     * path, so the rooms table type is vnd.android.cursor.dir/, then the authority, then /rooms.
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_AUTHORITY;

    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    /**
     * Appends the id as a new last segment, which is the form the provider's numeric "/#" patterns
     * match. For id 42 on the rooms URI, the result ends in /rooms/42.
     */
    public static Uri buildUri(Uri uri, long id) {
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Private so the class only holds constants and static helpers and is never instantiated.
     */
    private SdsProviderContract() {
    }

    /**
     * Access to the data table that contains all rooms.
     */
    public static class Rooms extends DbContract.RoomEntry {

        /**
         * Shared by the provider's matcher patterns and by CONTENT_URI, so changing it moves both
         * together.
         */
        public static final String PATH = "rooms";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        /**
         * Private so the class serves only as a holder of static members.
         */
        private Rooms() {
        }

        /**
         * Builds the single-row URI for this table; the provider then limits reads and writes to
         * the row with this _id.
         */
        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Access to the data table that contains all nodes.
     */
    public static class Nodes extends DbContract.NodeEntry {

        public static final String PATH = "nodes";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        private Nodes() {
        }

        /**
         * NodesRepository uses this to read one node together with its permissions.
         */
        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Access to the data table that contains all files.
     */
    public static class Files extends DbContract.FileEntry {

        public static final String PATH = "files";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        private Files() {
        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Access to the data table that contains all uploads.
     */
    public static class Uploads extends DbContract.UploadEntry {

        public static final String PATH = "uploads";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        private Uploads() {
        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Access to the data table that contains all downloads.
     */
    public static class Downloads extends DbContract.DownloadEntry {

        public static final String PATH = "downloads";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        private Downloads() {
        }

        /**
         * NodesRepository passes a node id here, so the downloads row is looked up by the same id
         * as its node.
         */
        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Access to the data table that contains all image downloads.
     */
    public static class ImageDownloads extends DbContract.ImageDownloadEntry {

        /**
         * Equal to the table name the provider uses for these URIs, although the provider maps by
         * match code rather than by this string.
         */
        public static final String PATH = "image_downloads";
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;
        public static final Uri CONTENT_URI = SdsProviderContract.createContentUri(PATH);

        private ImageDownloads() {
        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }
    }

}
