package eu.symevia.sds.client.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Defines the authority, paths and URIs for the files provider.
 */
public class FilesProviderContract {

    /**
     * The name for the entire content provider.
     */
    public static final String CONTENT_AUTHORITY = "de.m.net.files";

    /**
     * The base URI which can be used to connect to the content provider.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds constants only and is never instantiated.
     */
    private FilesProviderContract() {
    }

    /**
     * This method is used to create the content URI for the given path.
     *
     * @param path the path to create the content URI for
     * @return the created URI
     */
    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    /**
     * Defines the downloads files content.
     */
    public static class Downloads {

        /**
         * The name of the downloads files path.
         */
        public static final String PATH = "downloads";

        /**
         * The content specific URI to access the downloads.
         */
        public static final Uri CONTENT_URI = createContentUri(PATH);

        private Downloads() {
        }

        /**
         * Builds an URI which can be used to access the file for the node with the given id.
         *
         * @param nodeId the id of the node to build the URI for
         * @return the created URI
         */
        public static Uri buildUri(long nodeId) {
            return ContentUris.withAppendedId(CONTENT_URI, nodeId);
        }
    }

    /**
     * Defines the uploads files content.
     */
    public static class Uploads {

        /**
         * The name of the uploads files path.
         */
        public static final String PATH = "uploads";

        /**
         * The content specific URI to access the uploads.
         */
        public static final Uri CONTENT_URI = createContentUri(PATH);

        private Uploads() {
        }

        /**
         * Builds an URI which can be used to access the upload file with the given name.
         *
         * @param uploadId the name of the upload file to build the URI for
         * @return the created URI
         */
        public static Uri buildUri(String uploadId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(uploadId).build();
        }
    }
}
