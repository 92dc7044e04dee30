/*
 * Shows the files found by a name search beneath one node as a list backed by a content-provider
 * cursor. onCreate turns the node id argument into a parent-path LIKE prefix. onStart takes the
 * sort method and file filter from the host SearchActivity and starts the loader, and onStop
 * destroys it. The public update methods change the search string, filter or sort and restart the
 * loader, whose onCreateLoader builds its selection from the helper methods. Results go into
 * NodesListAdapter, an info panel appears when nothing matched, and clicks and actions are passed
 * back to the activity by file type.
 */
package eu.symevia.sds.client.activity.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.adapter.ActionCursorAdapter;
import eu.symevia.sds.client.adapter.NodesListAdapter;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.DbUtils;
import eu.symevia.sds.client.util.FileUtils;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the node to search beneath; it is read with getLong, so a missing key
     * yields node id 0.
     */
    public static final String BUNDLE_KEY_SEARCH_NODE_ID = "search_node_id";

    private static final String LOG_TAG =  SearchFragment.class.getSimpleName();
    private static final String STATE_SEARCH_STRING = "search_string";
    private static final String STATE_SCROLL_POSITION = "scroll_position";

    private static final int LOADER_SEARCH = 0;

    private SearchActivity mActivity;
    private LinearLayout mInfoContainer;
    private ListView mListView;
    private NodesListAdapter mAdapter;

    /**
     * Escaped LIKE pattern for parent_path, always ending in "%"; it stays null when the fragment
     * was created without arguments.
     */
    private String mSearchPath;
    private String mSearchString;
    /**
     * Set in each onStart and cleared once a posted setSelection has run, so only the first load
     * after a start jumps to mScrollPosition.
     */
    private boolean mRestoreScrollPosition;
    private int mScrollPosition;
    private SdsConstants.SortMethod mSortMethod;
    private SdsConstants.FileFilter mFileFilter;

    //region CONSTRUCTOR

    public SearchFragment() {
        // An empty search string makes onCreateLoader return a loader on Uri.EMPTY, so nothing is
        // listed until onSearchUpdate supplies text.
        mSearchString = "";
        mScrollPosition = 0;
        mRestoreScrollPosition = false;
    }

    //endregion

    //region LIFECYCLE CALLBACKS

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a SearchActivity; the rethrown exception names the host in its
            // message.
            mActivity = (SearchActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + SearchActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Create search path
        if (args != null) {
            long searchNodeId = args.getLong(BUNDLE_KEY_SEARCH_NODE_ID);
            mSearchPath = getSearchPath(searchNodeId);
        }
        // Set up state
        if (savedInstanceState != null) {
            mSearchString = savedInstanceState.getString(STATE_SEARCH_STRING);
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create adapter
        mAdapter = new NodesListAdapter(getActivity(), null, 0);
        mAdapter.setOnActionClickedListener(mOnActionClickedListener);
        // Create list view container
        View fragmentView = inflater.inflate(R.layout.fragment_search, container, false);
        mInfoContainer = (LinearLayout) fragmentView.findViewById(R.id.container_info);
        ImageView infoImage = (ImageView) fragmentView.findViewById(R.id.image_info);
        infoImage.setImageResource(R.drawable.ic_search_black_24dp);
        // Create list view
        mListView = (ListView) fragmentView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mItemListener);
        // Done
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");
        // Acquire sort method and file filter
        mSortMethod = mActivity.getSortMethod();
        // Sort and filter are read on every start rather than once in onCreate, so changes made in
        // the activity while this fragment was stopped are used by the load started here.
        mFileFilter = mActivity.getFileFilter();
        // Enable scroll position restoration
        mRestoreScrollPosition = true;
        // Perform initial data load
        getLoaderManager().initLoader(LOADER_SEARCH, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first visible row is stored so a recreated fragment reads it back in onCreate and
        // the next onStart scrolls there again.
        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");
        // Save scroll position
        mScrollPosition = mListView.getFirstVisiblePosition();
        // Save state
        outState.putString(STATE_SEARCH_STRING, mSearchString);
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");
        // Destroying the loader triggers onLoaderReset, which clears the adapter, and each onStart
        // builds a fresh query with initLoader.
        getLoaderManager().destroyLoader(LOADER_SEARCH);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    //endregion

    //region PUBLIC METHODS

    public void onSearchUpdate(String searchString) {
        // Null becomes "" so onCreateLoader can call isEmpty without a null check, and "" yields
        // the empty loader.
        mSearchString = searchString != null ? searchString : "";
        // restartLoader drops the running loader so onCreateLoader runs again with the new string;
        // the same holds for the filter and sort methods below.
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    public void onFileFilterChange(SdsConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    public void onSortMethodChange(SdsConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    //endregion

    //region LOADER CALLBACKS

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Prepare loader
        switch (id) {
            case LOADER_SEARCH:
                // Traced: for "." getSearchName returns "%" and getSearchExtension returns "%", so
                // both name and extension would match anything.
                if (mSearchString.isEmpty() || mSearchString.equals(".")) {
                    // A lone "." would produce wildcard name and extension and select all nodes
                    return new CursorLoader(getActivity(), Uri.EMPTY, null, null, null, null);
                }
                // Create query arguments
                String[] queryProjection = SdsProviderContract.Nodes.PROJECTION_ALL;
                // The four placeholders are bound in order by querySelectionArgs below. The
                // backslash is the LIKE escape character for parent path, name and extension, and
                // the file filter clause is appended as plain SQL rather than as arguments.
                String querySelection = "type"
                        + " = ? AND " + "parent_path"
                        + " LIKE ? ESCAPE '\\' AND " + "name"
                        + " LIKE ? ESCAPE '\\' AND " + "extension"
                        + " LIKE ? ESCAPE '\\'" + getFileFilterString(mFileFilter);
                // Example, for strings that escaping leaves unchanged: "rep*.pd" binds name "rep%"
                // and extension "pd%", while "report" binds name "report%" and extension "%".
                String[] querySelectionArgs = new String[] { "file",
                        mSearchPath, getSearchName(mSearchString), getSearchExtension(mSearchString) };
                // The chosen column is a secondary key after type, e.g. NAME gives "type DESC,
                // name ASC".
                String querySortOrder = "type"
                        + " " + "DESC" + ", " + getSortOrderString(mSortMethod);
                // Create loader
                return new CursorLoader(getActivity(), SdsProviderContract.Nodes.CONTENT_URI,
                        queryProjection, querySelection, querySelectionArgs, querySortOrder);
        }
        // Any id other than LOADER_SEARCH gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_SEARCH:
                // Refresh cursor adapter
                mAdapter.swapCursor(data);
                // Restore scroll position
                if (mRestoreScrollPosition) {
                    // setSelection is posted so it runs after the list has taken the new cursor;
                    // clearing the flag inside the runnable keeps later reloads from search or
                    // filter changes from jumping back.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mScrollPosition);
                            mRestoreScrollPosition = false;
                        }
                    });
                }
                // Set info container visibility
                boolean containerShouldBeVisible = (data == null || data.getCount() < 1);
                // The info panel is shown when the cursor is null or has no rows, covering both an
                // empty search and a search without matches.
                mInfoContainer.setVisibility(containerShouldBeVisible ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_SEARCH:
                // The adapter drops its cursor here, before the loader closes it.
                mAdapter.swapCursor(null);
                break;
        }
    }

    //endregion

    //region HELPER METHODS

    private String getSearchPath(long searchNodeId) {
        // Create query arguments
        Uri queryUri = SdsProviderContract.Nodes.buildUri(searchNodeId);
        // Columns 2 and 8 of this projection are read by index below.
        String[] queryProjection = SdsProviderContract.Nodes.PROJECTION_BASIC;
        // Query data from database
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(queryUri, queryProjection, null, null, null);
        // Create search path
        String searchPath = "/";
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Column 8: parent path, column 2: node name
                String searchNodeParent = cursor.getString(8),
                        searchNodeName = cursor.getString(2);
                // Example: parent "/docs/" and name "work" give "/docs/work/", and the "%"
                // appended on return makes LIKE match every parent path below that folder at any
                // depth.
                searchPath = DbUtils.escapeString(searchNodeParent + searchNodeName + "/");
            }
            cursor.close();
        }
        // When the node is not found or the query returns null, the pattern is "/%", which matches
        // from the root down.
        return searchPath + "%";
    }

    /**
     * Takes the text before the last dot as the name, with "*" turned into "%". Examples for
     * unescaped letters: "notes.txt" gives "notes" with no trailing wildcard, ".txt" gives "%",
     * and "notes" without a dot gives "notes%".
     */
    private String getSearchName(String searchString) {
        // Escape string for SQL usage and replace wildcard with SQL equivalent
        String escapedString = DbUtils.escapeString(searchString).replace('*', '%');
        // lastIndexOf splits at the final dot, so "a.b.c" yields name "a.b" and extension "c%".
        int lastIndexOfDot = escapedString.lastIndexOf('.');
        // Create name from string
        if (lastIndexOfDot >= 0) {
            // File extension provided, try to create name from name part of search string
            return lastIndexOfDot > 0 ? escapedString.substring(0, lastIndexOfDot) : "%";
        }
        return escapedString + "%";
    }

    private String getSearchExtension(String searchString) {
        // Escape string for SQL usage and replace wildcard with SQL equivalent
        String escapedString = DbUtils.escapeString(searchString).replace('*', '%');
        // Mirrors getSearchName: "notes.txt" gives "txt%", "notes." gives "%", and a string
        // without a dot gives "%".
        int lastIndexOfDot = escapedString.lastIndexOf('.');
        // Create extension from string
        if (lastIndexOfDot >= 0) {
            // File extension provided, try to create extension from extension part of search string
            return lastIndexOfDot < escapedString.length() - 1
                    ? escapedString.substring(lastIndexOfDot + 1) + "%" : "%";
        }
        return "%";
    }

    /**
     * Returns an extra SQL clause for AUDIO, DOCUMENT, IMAGE and VIDEO, and "" for any other
     * filter or an empty category array. fileFilter must not be null, since a switch on a null
     * enum throws NullPointerException.
     */
    private String getFileFilterString(SdsConstants.FileFilter fileFilter) {
        String finalString = "";
        String[] filter = null;
        // Determine filter
        switch (fileFilter) {
            case AUDIO:
                filter = SdsConstants.FileCategories.AUDIO;
                break;
            case DOCUMENT:
                filter = SdsConstants.FileCategories.DOCUMENT;
                break;
            case IMAGE:
                filter = SdsConstants.FileCategories.IMAGE;
                break;
            case VIDEO:
                filter = SdsConstants.FileCategories.VIDEO;
                break;
            // else: Leave filter null
        }
        // Create query arguments
        if (filter != null && filter.length != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            // Start argument list
            stringBuilder.append(" AND (");
            stringBuilder.append("extension");
            stringBuilder.append(" IN (");
            // Add all elements of given filter array to argument string
            for (int i = 0; i < filter.length; ++i) {
                // Extensions are lowercased and written as quoted literals. For {"MP3", "wav"} the
                // result is " AND (extension IN ('mp3', 'wav') OR type IN ('room', 'folder'))".
                stringBuilder.append("'").append(filter[i].toLowerCase()).append("'");
                if (i < filter.length - 1) {
                    stringBuilder.append(", ");
                }
            }
            // End argument list
            stringBuilder.append(")");
            // Add arguments for node types room and folder
            stringBuilder.append(" OR ");
            stringBuilder.append("type");
            stringBuilder.append(" IN (");
            stringBuilder.append("'room'");
            stringBuilder.append(", ");
            stringBuilder.append("'folder'");
            stringBuilder.append(")");
            // End complete filter
            stringBuilder.append(")");
            // Done
            finalString = stringBuilder.toString();
        }
        // Done
        return finalString;
    }

    private String getSortOrderString(SdsConstants.SortMethod sortMethod) {
        String sortOrderString;
        // The default label shares the NAME branch, so any value without its own case sorts by
        // name ascending. A null sortMethod throws, as in getFileFilterString.
        switch (sortMethod) {
            default:
            case NAME:
                sortOrderString = "name" + " " + "ASC";
                break;
            case EXTENSION:
                sortOrderString = "extension" + " " + "ASC";
                break;
            case LAST_MODIFIED:
                sortOrderString = "changed_at" + " " + "DESC";
                break;
            case SIZE_USED:
                sortOrderString = "size" + " " + "DESC";
                break;
        }
        return sortOrderString;
    }

    //endregion

    //region INNER CLASSES

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int totalVisibleItems,
                             int totalItems) {
            // mActivity is null after onDetach, and scroll callbacks can still arrive then.
            if (mActivity != null) {
                // Get top offset of list
                int top = listView != null && listView.getChildCount() > 0
                        ? listView.getChildAt(0).getTop() : 0;
                // Enable refresh only if list view is at top
                mActivity.setRefreshEnabled(firstVisibleItem == 0 && top >= 0);
            }
        }
    };

    private ActionCursorAdapter.OnActionClickedListener mOnActionClickedListener
            = new ActionCursorAdapter.OnActionClickedListener() {
        @Override
        public void onAction(long id) {
            if (mActivity != null) {
                // The per-row action opens node info in the activity rather than opening the file.
                mActivity.onNodeShowInfo(id);
            }
        }
    };

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Acquire cursor of clicked item (column 0: node id, 3: extension, 8: parent id)
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            // Columns are read by index, so these positions depend on the order of PROJECTION_ALL
            // used by the loader.
            long nodeId = cursor.getLong(0);
            String fileExtension = cursor.getString(3);
            long parentId = cursor.getLong(8);
            // Get file type from file extension
            SdsConstants.FileType fileType = FileUtils.getFileTypeFromExtension(fileExtension);
            // Signal activity
            switch (fileType) {
                // Audio and image clicks also pass the parent id, while video and all other types
                // pass only the node id.
                case AUDIO:
                    mActivity.onAudioClicked(parentId, nodeId);
                    break;
                case IMAGE:
                    mActivity.onImageClicked(parentId, nodeId);
                    break;
                case VIDEO:
                    mActivity.onVideoClicked(nodeId);
                    break;
                default:
                    mActivity.onFileClicked(nodeId);
                    break;
            }
        }
    };

    //endregion

}
