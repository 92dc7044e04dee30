/*
 * Declares the table names, column names and column lists for the client's local database, with
 * one nested holder class per table. Each holder has a TABLE name, a COLUMN_ constant for each
 * column, and one or more String arrays naming the columns a query asks for. Each holder
 * implements BaseColumns, so it also gets the _ID constant ("_id"), which comes first in every
 * array here. NodeEntry alone has three column lists of different width. The other holders each
 * have a single PROJECTION_ALL. There is no state and no call order to keep; everything here is a
 * static constant.
 */
package eu.symevia.sds.client.data;

import android.provider.BaseColumns;

/**
 * Silences the IDE inspection that flags members whose visibility could be narrowed; every
 * constant here stays public.
 */
@SuppressWarnings("WeakerAccess")
public class DbContract {

    /**
     * Private, so the outer holder is never instantiated; it only groups the nested table classes,
     * whose members are all static.
     */
    private DbContract() {

    }

    /**
     * Through BaseColumns this class, like each holder below, inherits _ID ("_id") and _COUNT. Any
     * query using one of these arrays needs its table to have an "_id" column.
     */
    public static class ServerDataEntry implements BaseColumns {
        public final static String TABLE = "server_data";

        public static final String COLUMN_VERSION                = "version";
        public static final String COLUMN_AUTH_METHODS           = "auth_methods";
        public static final String COLUMN_ALLOW_WEAK_PASSWORDS   = "allow_weak_passwords";
        public static final String COLUMN_EULA_ACTIVE            = "eula_active";

        /**
         * Lists _ID followed by the four columns in declaration order. In the resulting cursor _ID
         * sits at index 0 and eula_active at index 4, and code that reads columns by position
         * depends on this order. final fixes only the array reference, not its elements, so
         * writing into the array would change it for every later user.
         */
        public static final String[] PROJECTION_ALL = {
                ServerDataEntry._ID,
                ServerDataEntry.COLUMN_VERSION,
                ServerDataEntry.COLUMN_AUTH_METHODS,
                ServerDataEntry.COLUMN_ALLOW_WEAK_PASSWORDS,
                ServerDataEntry.COLUMN_EULA_ACTIVE
        };

        /**
         * Protected, so code outside this package can create one only through a subclass; the
         * class holds nothing but static fields.
         */
        protected ServerDataEntry() {}
    }

    public static class AuthDataEntry implements BaseColumns {
        public final static String TABLE = "auth_data";

        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_PASSWORD  = "password";
        public static final String COLUMN_METHOD    = "method";
        public static final String COLUMN_LANGUAGE  = "language";

        /**
         * Five entries: _ID at index 0, then user_name, password, method and language at indices 1
         * to 4.
         */
        public static final String[] PROJECTION_ALL = {
                AuthDataEntry._ID,
                AuthDataEntry.COLUMN_USER_NAME,
                AuthDataEntry.COLUMN_PASSWORD,
                AuthDataEntry.COLUMN_METHOD,
                AuthDataEntry.COLUMN_LANGUAGE
        };

        protected AuthDataEntry() {}
    }

    public static class AuthTokenEntry implements BaseColumns {
        public final static String TABLE = "auth_token";

        public static final String COLUMN_ACCESS_TOKEN  = "access_token";
        public static final String COLUMN_REFRESH_TOKEN = "refresh_token";

        /**
         * Three entries: _ID, access_token at index 1, refresh_token at index 2.
         */
        public static final String[] PROJECTION_ALL = {
                AuthTokenEntry._ID,
                AuthTokenEntry.COLUMN_ACCESS_TOKEN,
                AuthTokenEntry.COLUMN_REFRESH_TOKEN
        };

        protected AuthTokenEntry() {}
    }

    /**
     * Its ten permission columns, from manage through delete_recycle_bin, use the same strings as
     * the matching columns in NodeEntry. Code that builds column names for both tables from one
     * set of strings therefore gets matching names.
     */
    public static class RoomEntry implements BaseColumns {
        public final static String TABLE = "rooms";

        public static final String COLUMN_NAME                  = "name";
        public static final String COLUMN_CLIENT_VERSION        = "client_version";
        public static final String COLUMN_SERVER_VERSION        = "server_version";
        public static final String COLUMN_PARENT_ID             = "parent_id";
        public static final String COLUMN_PARENT_PATH           = "parent_path";
        public static final String COLUMN_MANAGE                = "manage";
        public static final String COLUMN_READ_NODE             = "read_node";
        public static final String COLUMN_CREATE_NODE           = "create_node";
        public static final String COLUMN_CHANGE_NODE           = "change_node";
        public static final String COLUMN_DELETE_NODE           = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE       = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE       = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN      = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN   = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN    = "delete_recycle_bin";

        /**
         * Sixteen entries, all columns in declaration order: _ID at 0, name through parent_path at
         * 1 to 5, and the ten permission columns at 6 to 15.
         */
        public static final String[] PROJECTION_ALL = {
                RoomEntry._ID,
                RoomEntry.COLUMN_NAME,
                RoomEntry.COLUMN_CLIENT_VERSION,
                RoomEntry.COLUMN_SERVER_VERSION,
                RoomEntry.COLUMN_PARENT_ID,
                RoomEntry.COLUMN_PARENT_PATH,
                RoomEntry.COLUMN_MANAGE,
                RoomEntry.COLUMN_READ_NODE,
                RoomEntry.COLUMN_CREATE_NODE,
                RoomEntry.COLUMN_CHANGE_NODE,
                RoomEntry.COLUMN_DELETE_NODE,
                RoomEntry.COLUMN_MANAGE_UL_SHARE,
                RoomEntry.COLUMN_MANAGE_DL_SHARE,
                RoomEntry.COLUMN_READ_RECYCLE_BIN,
                RoomEntry.COLUMN_RESTORE_RECYCLE_BIN,
                RoomEntry.COLUMN_DELETE_RECYCLE_BIN
        };

        protected RoomEntry() {}
    }

    /**
     * Offers three arrays of different width. A cursor holds only the columns its array named, and
     * asking it for any other column finds nothing (getColumnIndex returns -1). So the array
     * chosen must cover every column the reader of the cursor will ask for.
     */
    public static class NodeEntry implements BaseColumns {
        public final static String TABLE = "nodes";

        public static final String COLUMN_TYPE                  = "type";
        public static final String COLUMN_NAME                  = "name";
        public static final String COLUMN_EXTENSION             = "extension";
        public static final String COLUMN_SIZE                  = "size";
        public static final String COLUMN_CLIENT_VERSION        = "client_version";
        public static final String COLUMN_SERVER_VERSION        = "server_version";
        public static final String COLUMN_COUNT_CHILDREN        = "count_children";
        public static final String COLUMN_PARENT_ID             = "parent_id";
        public static final String COLUMN_PARENT_PATH           = "parent_path";
        public static final String COLUMN_HASH                  = "hash";
        public static final String COLUMN_CREATED_AT            = "created_at";
        public static final String COLUMN_CREATED_BY            = "created_by";
        public static final String COLUMN_CHANGED_AT            = "changed_at";
        public static final String COLUMN_CHANGED_BY            = "changed_by";
        public static final String COLUMN_CLASSIFICATION        = "classification";
        public static final String COLUMN_NOTES                 = "notes";
        public static final String COLUMN_COUNT_UPLOAD_SHARES   = "count_upload_shares";
        public static final String COLUMN_COUNT_DOWNLOAD_SHARES = "count_download_shares";
        public static final String COLUMN_IS_ENCRYPTED          = "is_encrypted";
        public static final String COLUMN_IS_FAVORITE           = "is_favorite";
        public static final String COLUMN_HAS_THUMBNAIL         = "has_thumbnail";
        public static final String COLUMN_DOWNLOAD_STATUS       = "download_status";

        /**
         * The permission columns form their own group. PROJECTION_ALL leaves them out, and only
         * PROJECTION_PERMISSION includes them.
         */
        public static final String COLUMN_MANAGE                = "manage";
        public static final String COLUMN_READ_NODE             = "read_node";
        public static final String COLUMN_CREATE_NODE           = "create_node";
        public static final String COLUMN_CHANGE_NODE           = "change_node";
        public static final String COLUMN_DELETE_NODE           = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE       = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE       = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN      = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN   = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN    = "delete_recycle_bin";

        /**
         * Twenty-three entries. _ID is at 0, type through is_favorite fill indices 1 to 20,
         * download_status is at 21 and has_thumbnail at 22. Those last two are in the reverse of
         * their declaration order, so positional reads must follow this array rather than the
         * field order above. None of the permission columns is included.
         */
        public static final String[] PROJECTION_ALL = {
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_COUNT_CHILDREN,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_HASH,
                NodeEntry.COLUMN_CREATED_AT,
                NodeEntry.COLUMN_CREATED_BY,
                NodeEntry.COLUMN_CHANGED_AT,
                NodeEntry.COLUMN_CHANGED_BY,
                NodeEntry.COLUMN_CLASSIFICATION,
                NodeEntry.COLUMN_NOTES,
                NodeEntry.COLUMN_COUNT_UPLOAD_SHARES,
                NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES,
                NodeEntry.COLUMN_IS_ENCRYPTED,
                NodeEntry.COLUMN_IS_FAVORITE,
                NodeEntry.COLUMN_DOWNLOAD_STATUS,
                NodeEntry.COLUMN_HAS_THUMBNAIL
        };
        /**
         * Thirty-one entries. Indices 0 to 20 match PROJECTION_ALL entry for entry, from _ID to
         * is_favorite, and the ten permission columns follow at 21 to 30. download_status and
         * has_thumbnail are not requested, so code working from this array cannot read them. The
         * trailing comma after the last element is legal Java and adds no element.
         */
        public static final String[] PROJECTION_PERMISSION = {
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_COUNT_CHILDREN,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_HASH,
                NodeEntry.COLUMN_CREATED_AT,
                NodeEntry.COLUMN_CREATED_BY,
                NodeEntry.COLUMN_CHANGED_AT,
                NodeEntry.COLUMN_CHANGED_BY,
                NodeEntry.COLUMN_CLASSIFICATION,
                NodeEntry.COLUMN_NOTES,
                NodeEntry.COLUMN_COUNT_UPLOAD_SHARES,
                NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES,
                NodeEntry.COLUMN_IS_ENCRYPTED,
                NodeEntry.COLUMN_IS_FAVORITE,
                NodeEntry.COLUMN_MANAGE,
                NodeEntry.COLUMN_READ_NODE,
                NodeEntry.COLUMN_CREATE_NODE,
                NodeEntry.COLUMN_CHANGE_NODE,
                NodeEntry.COLUMN_DELETE_NODE,
                NodeEntry.COLUMN_MANAGE_UL_SHARE,
                NodeEntry.COLUMN_MANAGE_DL_SHARE,
                NodeEntry.COLUMN_READ_RECYCLE_BIN,
                NodeEntry.COLUMN_RESTORE_RECYCLE_BIN,
                NodeEntry.COLUMN_DELETE_RECYCLE_BIN,
        };
        /**
         * Ten entries: _ID, type, name, extension, size, both versions, parent_id, parent_path,
         * and is_encrypted at index 9. count_children, hash, timestamps, share counts, notes,
         * favorite, download and permission columns are all absent. A reader given this cursor
         * must not ask for any of them.
         */
        public static final String[] PROJECTION_BASIC = {
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_IS_ENCRYPTED
        };

        protected NodeEntry() {}
    }

    /**
     * Shares the name, extension, server_version and hash column strings with NodeEntry, but keeps
     * a single path column instead of parent_id and parent_path.
     */
    public static class FileEntry implements BaseColumns {
        public final static String TABLE = "files";

        public static final String COLUMN_PATH            = "path";
        public static final String COLUMN_NAME            = "name";
        public static final String COLUMN_EXTENSION       = "extension";
        public static final String COLUMN_SERVER_VERSION  = "server_version";
        public static final String COLUMN_HASH            = "hash";

        /**
         * Six entries in declaration order: _ID at 0 through hash at 5.
         */
        public static final String[] PROJECTION_ALL = {
                FileEntry._ID,
                FileEntry.COLUMN_PATH,
                FileEntry.COLUMN_NAME,
                FileEntry.COLUMN_EXTENSION,
                FileEntry.COLUMN_SERVER_VERSION,
                FileEntry.COLUMN_HASH
        };

        protected FileEntry() {

        }
    }

    /**
     * Eight entries in its array: _ID, the three name and email columns at 1 to 3, then the four
     * columns from needs_accept_eula to has_encryption_enabled at 4 to 7.
     */
    public static class UserEntry implements BaseColumns {
        public final static String TABLE = "user";

        public static final String COLUMN_FIRST_NAME                 = "first_name";
        public static final String COLUMN_LAST_NAME                  = "last_name";
        public static final String COLUMN_EMAIL                      = "email";
        public static final String COLUMN_NEEDS_ACCEPT_EULA          = "needs_accept_eula";
        public static final String COLUMN_NEEDS_CHANGE_USER_NAME     = "needs_change_user_name";
        public static final String COLUMN_NEEDS_CHANGE_PASSWORD      = "needs_change_password";
        public static final String COLUMN_HAS_ENCRYPTION_ENABLED     = "has_encryption_enabled";

        public static final String[] PROJECTION_ALL = {
                UserEntry._ID,
                UserEntry.COLUMN_FIRST_NAME,
                UserEntry.COLUMN_LAST_NAME,
                UserEntry.COLUMN_EMAIL,
                UserEntry.COLUMN_NEEDS_ACCEPT_EULA,
                UserEntry.COLUMN_NEEDS_CHANGE_USER_NAME,
                UserEntry.COLUMN_NEEDS_CHANGE_PASSWORD,
                UserEntry.COLUMN_HAS_ENCRYPTION_ENABLED
        };

        protected UserEntry() {

        }
    }

    /**
     * Holds one data column. Its array has two entries: _ID at 0 and password at 1.
     */
    public static class EncryptionPasswordEntry implements BaseColumns {
        public final static String TABLE = "encryption_password";

        public static final String COLUMN_PASSWORD = "password";

        public static final String[] PROJECTION_ALL = {
                EncryptionPasswordEntry._ID,
                EncryptionPasswordEntry.COLUMN_PASSWORD
        };

        protected EncryptionPasswordEntry() {
        }
    }

    /**
     * Its columns record timing, status, progress, an error code and a pin flag. None of them
     * names a node, so within this table rows are told apart only by _ID.
     */
    public static class DownloadEntry implements BaseColumns {
        public final static String TABLE = "downloads";

        public static final String COLUMN_CREATED_AT  = "created_at";
        public static final String COLUMN_STATUS      = "status";
        public static final String COLUMN_BYTES_READ  = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE  = "error_code";
        public static final String COLUMN_IS_PINNED   = "is_pinned";

        /**
         * Seven entries: _ID at 0, created_at 1, status 2, bytes_read 3, bytes_total 4, error_code
         * 5, and is_pinned at 6, which only this table has.
         */
        public static final String[] PROJECTION_ALL = {
                DownloadEntry._ID,
                DownloadEntry.COLUMN_CREATED_AT,
                DownloadEntry.COLUMN_STATUS,
                DownloadEntry.COLUMN_BYTES_READ,
                DownloadEntry.COLUMN_BYTES_TOTAL,
                DownloadEntry.COLUMN_ERROR_CODE,
                DownloadEntry.COLUMN_IS_PINNED
        };

        protected DownloadEntry() {
        }
    }

    /**
     * Matches DownloadEntry's first six entries index for index but has no is_pinned. A cursor
     * built from this array has six columns, so code shared by both tables must not read index 6
     * here.
     */
    public static class ImageDownloadEntry implements BaseColumns {
        public final static String TABLE = "image_downloads";

        public static final String COLUMN_CREATED_AT   = "created_at";
        public static final String COLUMN_STATUS       = "status";
        public static final String COLUMN_BYTES_READ   = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL  = "bytes_total";
        public static final String COLUMN_ERROR_CODE   = "error_code";

        public static final String[] PROJECTION_ALL = {
                ImageDownloadEntry._ID,
                ImageDownloadEntry.COLUMN_CREATED_AT,
                ImageDownloadEntry.COLUMN_STATUS,
                ImageDownloadEntry.COLUMN_BYTES_READ,
                ImageDownloadEntry.COLUMN_BYTES_TOTAL,
                ImageDownloadEntry.COLUMN_ERROR_CODE
        };

        protected ImageDownloadEntry() {
        }
    }

    /**
     * Records progress as bytes_send against bytes_total, where the two download tables use
     * bytes_read. Code reading progress from either kind of table must use the matching column
     * name.
     */
    public static class UploadEntry implements BaseColumns {
        public final static String TABLE = "uploads";

        public static final String COLUMN_BATCH_ID       = "batch_id";
        public static final String COLUMN_PARENT_ID      = "parent_id";
        public static final String COLUMN_FILE_URI       = "file_uri";
        public static final String COLUMN_FILE_NAME      = "file_name";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_STATUS         = "status";
        public static final String COLUMN_BYTES_SEND     = "bytes_send";
        public static final String COLUMN_BYTES_TOTAL    = "bytes_total";
        public static final String COLUMN_ERROR_CODE     = "error_code";

        /**
         * Ten entries in declaration order: _ID at 0, batch_id 1, parent_id 2, file_uri 3,
         * file_name 4, classification 5, status 6, bytes_send 7, bytes_total 8 and error_code 9.
         */
        public static final String[] PROJECTION_ALL = {
                UploadEntry._ID,
                UploadEntry.COLUMN_BATCH_ID,
                UploadEntry.COLUMN_PARENT_ID,
                UploadEntry.COLUMN_FILE_URI,
                UploadEntry.COLUMN_FILE_NAME,
                UploadEntry.COLUMN_CLASSIFICATION,
                UploadEntry.COLUMN_STATUS,
                UploadEntry.COLUMN_BYTES_SEND,
                UploadEntry.COLUMN_BYTES_TOTAL,
                UploadEntry.COLUMN_ERROR_CODE
        };

        /**
         * Like the other holders, protected and holding only static fields, so code outside this
         * package creates one only through a subclass.
         */
        protected UploadEntry() {
        }
    }
}
