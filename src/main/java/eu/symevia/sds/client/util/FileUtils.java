package eu.symevia.sds.client.util;

import android.webkit.MimeTypeMap;

import eu.symevia.sds.client.SdsConstants;

public class FileUtils {

    /**
     * Determines the name and extension of a node based on the specified name.
     * Rooms and folders have no extension: the name will be returned, and
     * the extension will be {@code null}.
     * <p>
     * First array element: name.<br>
     * Second array element: extension.
     *
     * @param type Node type.
     * @param name Node name.
     * @return Name and extension.
     */
    public static String[] getNameAndExtension(String type, String name) {
        // type must not be null. Rooms and folders are never split, so a folder named "a.b" keeps
        // its full name. The type match is case-sensitive.
        if ((type.equals("room"))
                || (type.equals("folder"))) {
            return new String[]{name, null};
        } else {
            return getNameAndExtension(name);
        }
    }

    /**
     * Determines the name and extension of a file or room based on the specified name.
     * If the name does not have an extension, the name will be returned, and
     * the extension will be {@code null}.
     * <p>
     * First array element: name.<br>
     * Second array element: extension.
     *
     * @param name File or room name.
     * @return Name and extension.
     */
    public static String[] getNameAndExtension(String name) {
        String[] nameExt = new String[]{null, null};
        // A null name gives {null, null} rather than an exception.
        if (name == null) {
            return nameExt;
        }

        String fileName = name;
        String fileExt = null;
        int index = name.lastIndexOf(".");
        // A leading dot (".profile"), a trailing dot ("a.") or no dot leaves the whole name and a
        // null extension. For example, "Report.Final.PDF" gives {"Report.Final", "pdf"}; only the
        // last dot splits.
        if ((index != -1) && (index != 0) && (index != name.length() - 1)) {
            fileName = name.substring(0, index);
            fileExt = name.substring(index + 1, name.length()).toLowerCase();
        }

        nameExt[0] = fileName;
        nameExt[1] = fileExt;

        return nameExt;
    }

    /**
     * Determines the file extension based on the specified file name. If the extension could
     * not be found, {@code null} will be returned.
     *
     * @param fileName File name.
     * @return File extension (e.g. "txt").
     */
    public static String getExtensionFromName(String fileName) {
        String ext = null;

        if (fileName == null) {
            return null;
        }

        int dotIndex = fileName.lastIndexOf(".");

        // Uses the same rules as getNameAndExtension: a dot at index 0 or at the end yields null.
        // The result is lower-cased, so "a.TXT" gives "txt".
        if ((dotIndex > 0) && (dotIndex < fileName.length() - 1)) {
            ext = fileName.substring(dotIndex + 1).toLowerCase();
        }

        return ext;
    }

    /**
     * Determines the file extension based on the specified MIME type. If the extension could
     * not be found, {@code null} will be returned.
     *
     * @param mimeType MIME type of file.
     * @return File extension (e.g. "txt").
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // MimeTypeMap returns null for MIME types it does not know.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Evaluates the file type depending on the file extension.
     *
     * @param extension File extension (e.g. "txt").
     * @return File type.
     */
    public static SdsConstants.FileType getFileTypeFromExtension(String extension) {
        // Matching is exact and case-sensitive, so callers should pass a lower-cased extension. A
        // null extension matches nothing and yields UNKNOWN. Audio is checked before image and
        // video.
        for (String extAudio : SdsConstants.SupportedFileExtensions.AUDIO) {
            if (extAudio != null && extAudio.equals(extension)) {
                return SdsConstants.FileType.AUDIO;
            }
        }

        for (String extImage : SdsConstants.SupportedFileExtensions.IMAGE) {
            if (extImage != null && extImage.equals(extension)) {
                return SdsConstants.FileType.IMAGE;
            }
        }

        for (String extVideo : SdsConstants.SupportedFileExtensions.VIDEO) {
            if (extVideo != null && extVideo.equals(extension)) {
                return SdsConstants.FileType.VIDEO;
            }
        }

        return SdsConstants.FileType.UNKNOWN;
    }

    /**
     * Evaluates the file type depending on the file MIME type.
     *
     * @param mimeType MIME type of file.
     * @return File type.
     */
    public static SdsConstants.FileType getFileTypeFromMimeType(String mimeType) {
        String extension = FileUtils.getExtensionFromMimeType(mimeType);
        return FileUtils.getFileTypeFromExtension(extension);
    }

    /**
     * Helper function for getting the file name from a path.
     *
     * @param filePath Path of the file containing the name.
     * @return Name of the file.
     */
    public static String getFileNameFromPath(String filePath) {
        // filePath must not be null. "a/b.txt" gives "b.txt", "a/b/" gives null and "b.txt" is
        // returned unchanged.
        int index = filePath.lastIndexOf("/");
        if (index >= 0) {
            if (index < filePath.length() - 1) {
                return filePath.substring(index + 1);
            } else {
                // Folder in path
                return null;
            }
        }

        return filePath;
    }

}
