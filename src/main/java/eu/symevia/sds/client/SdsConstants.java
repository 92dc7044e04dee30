/*
 * Gathers the app's shared constants: date patterns, byte-size and millisecond multipliers, OAuth,
 * server and node identifiers, status codes, and file-extension lists, grouped into nested
 * interfaces and enums. Several are tied to other code by value: SdsGlobals matches SortMethod
 * names against a resource string, and SdsSettings stores LayoutType ordinals and matches
 * CameraUploadItems names. Renaming or reordering those enum constants therefore changes how saved
 * or configured values are read.
 */
package eu.symevia.sds.client;

public class SdsConstants {

    /**
     * The quoted T is a literal separator between date and time, giving an ISO-8601-style local
     * timestamp with no zone or milliseconds.
     */
    public static final String DATE_FORMAT_DB = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Uses underscores and hyphens instead of spaces and colons so the formatted time can be part
     * of a file name.
     */
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd_HH-mm-ss";
    public static final String DATE_FORMAT_VIEW_LONG = "d. MMM yyyy, HH:mm";

    public static final String OAUTH_TOKEN_TYPE = "Bearer";
    /**
     * Sizes use decimal multiples of 1000, not 1024. GB is computed in int arithmetic as
     * 1,000,000,000, which still fits under the int maximum of about 2.1 billion before it is
     * widened to long.
     */
    public static final long KB = 1000;
    public static final long MB = 1000 * 1000;
    public static final long GB = 1000 * 1000 * 1000;
    /**
     * Durations are in milliseconds, so MINUTE is 60,000 and HOUR is 3,600,000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;

    public static final String DATE_FORMAT_VIEW_SHORT = "d. MMM yyyy";

    public interface OAuthGrantTypes {
        String PASSWORD = "password";
        String REFRESH_TOKEN = "refresh_token";
        String AUTHORIZATION_CODE = "authorization_code";
        String IMPLICIT = "implicit";
    }

    public interface SystemConfigs {
        String EULA_ACTIVE = "eula_active";
        String ALLOW_WEAK_PASSWORDS = "allow_system_global_weak_password";
    }

    public interface AuthMethods {
        String AD = "active_directory";
        String RADIUS = "radius";
        String SQL = "sql";
    }

    public interface WebUiPaths {
        String SHARE_DOWNLOAD_LINK = "/#/public/shares-downloads";
    }

    public interface NodeIds {
        long ROOT = 0L;
    }

    public interface NodeTypes {
        String ROOM = "room";
        String ROOT = "root";
        String FOLDER = "folder";
        String FILE = "file";
    }

    public interface NodeClassification {
        int PUBLIC = 1;
        int INTERNAL = 2;
        int CONFIDENTIAL = 3;
        int STRICTLY_CONFIDENTIAL = 4;
    }

    public interface ResolutionStrategy {
        String AUTO_RENAME = "autorename";
        String FAIL = "fail";
        String OVERWRITE = "overwrite";
    }

    public interface JobIds {
        int CAMERA_OBSERVER = 1;
    }

    public interface NotificationIds {
        int UPLOAD_NOTIFIER = 1;
        int CAMERA_UPLOAD_NOTIFIER = 2;
        int DOCUMENT_PROVIDER_NOTIFIER = 3;
        int AUDIO_PLAYER_NOTIFIER = 4;
    }

    /**
     * Codes 0 to 6 match UploadStatus one for one; PINNED (7) exists only for downloads.
     */
    public interface DownloadStatus {
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
        int PINNED = 7;
    }

    public interface UploadStatus {
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
    }

    public interface ThumbnailStatus {
        int CORRUPTED_IMAGE = -1;
        int HAS_NO_THUMBNAIL = 0;
        int HAS_THUMBNAIL = 1;
    }

    public enum SortMethod {
        NAME, EXTENSION, LAST_MODIFIED, SIZE_USED
    }

    public enum FileFilter {
        NONE, AUDIO, DOCUMENT, IMAGE, VIDEO
    }

    /**
     * SdsSettings stores ordinal() and reads 0 as LIST and anything else as GRID, so LIST must
     * stay first.
     */
    public enum LayoutType {
        LIST, GRID
    }

    public enum CameraUploadItems {
        ALL, PHOTOS
    }

    public interface FileCategories {
        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        /**
         * The document list is exactly the union of the WORD, PDF, POWERPOINT, TEXT and EXCEL
         * lists in FileExtensions.
         */
        String[] DOCUMENT = {"doc", "docm", "docx", "pdf", "ppt", "pptm", "pptx", "txt", "xls", "xlsm", "xlsx"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] TEXT = {"txt"};
        /**
         * ogg appears in both AUDIO and VIDEO, so an extension can belong to more than one
         * category.
         */
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
    }

    public interface FileExtensions {
        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] EXCEL = {"xls", "xlsm", "xlsx"};
        String[] PDF = {"pdf"};
        String[] POWERPOINT = {"ppt", "pptm", "pptx"};
        String[] TEXT = {"txt"};
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
        String[] WORD = {"doc", "docm", "docx"};
    }

    public interface SupportedFileExtensions {
        /**
         * A narrower set than FileExtensions, except that VIDEO adds 3gp, which the broader lists
         * lack.
         */
        String[] AUDIO = {"aac", "m4a", "mp3", "ogg", "wav"};
        String[] IMAGE = {"bmp", "gif", "jpeg", "jpg", "png"};
        String[] VIDEO = {"3gp", "m4v", "mkv", "mov", "mp4", "webm"};
    }

    public interface FilePaths {
        String DOWNLOADS = "downloads";
        String IMAGES = "images";
        String UPLOADS = "uploads";
        String THUMBNAILS = "thumbnails";
    }

    public enum FileType {
        AUDIO, IMAGE, TEXT, VIDEO, UNKNOWN
    }
}
