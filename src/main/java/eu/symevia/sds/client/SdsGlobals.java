/*
 * Holds the current sort method and file filter in memory, starting from NAME and NONE. A string
 * resource can override the sort method at construction, and callers change both values through
 * the setters.
 */
package eu.symevia.sds.client;

import java.util.Locale;

public class SdsGlobals {

    private static final SdsConstants.SortMethod DEFAULT_SORT_METHOD = SdsConstants.SortMethod.NAME;
    private static final SdsConstants.FileFilter DEFAULT_FILE_FILTER = SdsConstants.FileFilter.NONE;

    private SdsConstants.SortMethod mSortMethod;
    private SdsConstants.FileFilter mFileFilter;

    public SdsGlobals(SdsApplication application) {

        mSortMethod = DEFAULT_SORT_METHOD;
        mFileFilter = DEFAULT_FILE_FILTER;

        // Upper-cased with Locale.ROOT so a resource such as last_modified matches LAST_MODIFIED.
        // A value that matches no enum name leaves the NAME default in place.
        String sortMethod = application.getString(R.string.global_sort_order).toUpperCase(Locale.ROOT);

        for (SdsConstants.SortMethod value : SdsConstants.SortMethod.values()) {
            if (value.name().equals(sortMethod)) {
                mSortMethod = value;
                break;
            }
        }
    }

    public SdsConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }

    public void setSortMethod(SdsConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }

    public SdsConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }

    public void setFileFilter(SdsConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;
    }
}
