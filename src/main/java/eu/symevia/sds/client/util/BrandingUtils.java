/*
 * Maps a file extension to an icon color and an icon vector, and a node classification to an icon
 * vector and a label string, all as Android resource ids. The extension methods run a chain of
 * StringUtils.contains checks against the SdsConstants.FileExtensions groups and keep a fallback
 * id when nothing matches. The classification methods switch on the
 * SdsConstants.NodeClassification values. Both classification methods use the same case order, so
 * a given class gets a matching icon and label.
 */
package eu.symevia.sds.client.util;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;

public class BrandingUtils {

    /**
     * Determines the color id of the icon based on the file extension.
     *
     * @param extension File extension.
     * @return ID of color.
     */
    @ColorRes
    public static int getFileColorId(String extension) {
        // Fallback for null or unmatched extensions. The color chain covers only Word, PowerPoint,
        // Excel and PDF, so image, audio, video and text files keep this color even though they
        // get their own vectors.
        int colorId = R.color.icon_color_primary;

        if (extension != null) {
            // The first group whose contains check passes wins, so an extension listed in two
            // groups takes the earlier group's color; getFileDrawableId tests the groups in the
            // same order for its first four branches.
            if (StringUtils.contains(SdsConstants.FileExtensions.WORD, extension)) {
                colorId = R.color.file_word;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.POWERPOINT, extension)) {
                colorId = R.color.file_powerpoint;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.EXCEL, extension)) {
                colorId = R.color.file_excel;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.PDF, extension)) {
                colorId = R.color.file_pdf;
            }
        }

        return colorId;
    }

    /**
     * Determines the drawable (vector) id of the icon based on the file extension.
     *
     * @param extension File extension.
     * @return ID of vector.
     */
    @DrawableRes
    public static int getFileDrawableId(String extension) {
        // Generic file vector, returned for null and for extensions found in none of the eight
        // groups below.
        int drawableId = R.drawable.ic_file_black_24dp;

        if (extension != null) {
            if (StringUtils.contains(SdsConstants.FileExtensions.WORD, extension)) {
                drawableId = R.drawable.ic_file_word_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.POWERPOINT, extension)) {
                drawableId = R.drawable.ic_file_powerpoint_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.EXCEL, extension)) {
                drawableId = R.drawable.ic_file_excel_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.PDF, extension)) {
                drawableId = R.drawable.ic_file_pdf_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.IMAGE, extension)) {
                drawableId = R.drawable.ic_file_image_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.AUDIO, extension)) {
                drawableId = R.drawable.ic_file_audio_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.VIDEO, extension)) {
                drawableId = R.drawable.ic_file_video_24dp;
            } else if (StringUtils.contains(SdsConstants.FileExtensions.TEXT, extension)) {
                drawableId = R.drawable.ic_file_document_24dp;
            }
        }

        return drawableId;
    }

    /**
     * Determines the drawable (vector) id of the icon based on file class.
     *
     * @param fileClass File class.
     * @return ID of vector.
     */
    @DrawableRes
    public static int getClassDrawableId(int fileClass) {
        // Every branch of the switch assigns this, including default, so no initial value is
        // needed.
        int drawableId;

        switch (fileClass) {
            case SdsConstants.NodeClassification.PUBLIC:
                drawableId = R.drawable.ic_class_public_24dp;
                break;
            case SdsConstants.NodeClassification.INTERNAL:
                drawableId = R.drawable.ic_class_internal_24dp;
                break;
            case SdsConstants.NodeClassification.CONFIDENTIAL:
                drawableId = R.drawable.ic_class_confidential_24dp;
                break;
            // Any value other than the three listed constants falls here and is shown as strictly
            // confidential, including unexpected values.
            default:
                drawableId = R.drawable.ic_class_strictly_confidential_24dp;
                break;
        }

        return drawableId;
    }

    /**
     * Determines the text id of the icon based on file class.
     *
     * @param fileClass File class.
     * @return ID of text.
     */
    @StringRes
    public static int getClassTextId(int fileClass) {
        int textId;

        switch (fileClass) {
            case SdsConstants.NodeClassification.PUBLIC:
                textId = R.string.file_class_public;
                break;
            case SdsConstants.NodeClassification.INTERNAL:
                textId = R.string.file_class_internal;
                break;
            case SdsConstants.NodeClassification.CONFIDENTIAL:
                textId = R.string.file_class_confidential;
                break;
            // Same fallback as getClassDrawableId, so an unexpected class still gets the strictly
            // confidential label that matches its icon.
            default:
                textId = R.string.file_class_strict_confidential;
                break;
        }

        return textId;
    }

}
