/*
 * Shows the children of one node, whose id comes from the fragment arguments, as either a list or
 * a grid, fed by two CursorLoaders. One loader checks that the node itself still exists; the other
 * fetches its children, filtered and sorted by settings taken from the hosting DirectoryActivity.
 * onStart registers with that activity, copies its layout, filter and sort, and starts both
 * loaders; onStop unregisters and destroys them. Item clicks go to the activity as directory
 * changes or typed file opens, and multi-choice mode forwards edit, share, delete, copy and move.
 * Scroll position and checked ids are captured in onPause, kept in saved state, and reapplied on
 * the next item load.
 */
package eu.symevia.sds.client.activity.directory;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants.FileCategories;
import eu.symevia.sds.client.SdsConstants.FileFilter;
import eu.symevia.sds.client.SdsConstants.FileType;
import eu.symevia.sds.client.SdsConstants.LayoutType;
import eu.symevia.sds.client.SdsConstants.SortMethod;
import eu.symevia.sds.client.adapter.ActionCursorAdapter;
import eu.symevia.sds.client.adapter.NodesGridAdapter;
import eu.symevia.sds.client.adapter.NodesListAdapter;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.ObjectUtils;

/**
 * Implements ListFragment so the instance passed to registerCallback in onStart offers
 * uncheckItems; the loader callbacks are this same object.
 */
public class DirectoryFragment extends Fragment implements ListFragment, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    /**
     * Loader ids; onCreateLoader and onLoadFinished branch on these two values, and any other id
     * yields no loader and no view update.
     */
    private static final int LOADER_DIRECTORY = 0;
    private static final int LOADER_DIRECTORY_ITEMS = 1;
    /**
     * The layout type is stored as its enum ordinal; on restore 0 means LIST and any other value
     * GRID.
     */
    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String STATE_SCROLL_POSITION = "scroll_position";
    private static final String STATE_CHECKED_ROOMS_COUNT = "checked_rooms_count";
    private static final String STATE_CHECKED_NODE_IDS = "checked_node_ids";

    private static final String LOG_TAG = DirectoryFragment.class.getSimpleName();

    private ListView mListView;
    private GridView mGridView;
    private NodesListAdapter mListAdapter;
    private NodesGridAdapter mGridAdapter;
    private LinearLayout mInfoContainer;
    private ImageView mInfoIcon;
    private TextView mInfoTextView;
    private DirectoryActivity mActivity;

    /**
     * Always the visible one of mListView and mGridView; every scroll, check and count read goes
     * through it, so it must change together with the visibilities.
     */
    private AbsListView mAbsListView;
    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    private long mNodeId;
    private LayoutType mLayoutType = LayoutType.LIST;
    private FileFilter mFileFilter = FileFilter.NONE;
    private SortMethod mSortMethod = SortMethod.NAME;
    /**
     * Both flags hold the result of the latest load of their own loader and are combined in
     * onLoadFinished, where "gone" wins over "empty".
     */
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;
    private int mScrollPosition = 0;
    /**
     * Set in onStart and onLayoutChange, and cleared only inside the posted runnable after
     * setSelection has run.
     */
    private boolean mRestoreScrollPosition = false;
    /**
     * Number of checked rows whose type is "room"; any value above 0 hides copy and move in the
     * action mode.
     */
    private int mCheckedRoomsCount = 0;
    private long[] mCheckedNodeIds = new long[0];
    private boolean mRestoreCheckedNodeIds = false;

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Refresh is enabled only when the first adapter row is visible and its top edge is
            // not above the view; for example firstVisibleItem 0 with a child top of -12 still
            // disables it.
            if (mActivity != null) {
                // Check if TOP was reached
                int top = (view == null || view.getChildCount() <= 0) ? 0 : view.getChildAt(0).getTop();
                // Enable refreshing only at the top
                mActivity.setRefreshEnabled(firstVisibleItem == 0 && top >= 0);
            }
        }
    };

    private ActionCursorAdapter.OnActionClickedListener mOnActionClickedListener = new ActionCursorAdapter.OnActionClickedListener() {
        @Override
        public void onAction(long nodeId) {
            if (mActivity != null) {
                // Notify the hosting instance about action click
                mActivity.onNodeShowInfo(nodeId);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While any item is checked the click is ignored here, so taps during multi-choice
            // only change the selection.
            if (mAbsListView.getCheckedItemCount() <= 0 && mActivity != null) {
                // Get the cursor
                CursorAdapter adapter = (mLayoutType == LayoutType.LIST) ? mListAdapter : mGridAdapter;
                // CursorAdapter.getItem returns the shared cursor moved to this row; columns 0, 1
                // and 3 are read as id, type and extension, which relies on the column order of
                // Nodes.PROJECTION_ALL used by the items loader.
                Cursor c = (Cursor) adapter.getItem(position);
                // Get the node properties
                long nodeId = c.getLong(0);
                String nodeType = c.getString(1);
                String extension = c.getString(3);

                // Check node type
                if (ObjectUtils.equals(nodeType, "room") ||
                        ObjectUtils.equals(nodeType, "folder")) {
                    // Directory was clicked, notify the hosting instance about the change
                    mActivity.onDirectoryChanged(nodeId);
                } else {
                    // File was clicked, notify the hosting instance about the click
                    FileType fileType = FileUtils.getFileTypeFromExtension(extension);
                    // Anything that is not a room or folder is treated as a file; unrecognised
                    // types fall to the generic onFileClicked.
                    switch (fileType) {
                        case IMAGE:
                            mActivity.onImageClicked(nodeId);
                            break;
                        case VIDEO:
                            mActivity.onVideoClicked(nodeId);
                            break;
                        case AUDIO:
                            mActivity.onAudioClicked(nodeId);
                            break;
                        default:
                            mActivity.onFileClicked(nodeId);
                            break;
                    }
                }
            }
        }
    };

    private AbsListView.MultiChoiceModeListener mChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the context menu
            mode.getMenuInflater().inflate(R.menu.fragment_directory_context, menu);
            // The action mode title is the number of checked items.
            mode.setTitle(String.valueOf(mAbsListView.getCheckedItemCount()));

            // Update context menu
            boolean canDoSingleAction = mAbsListView.getCheckedItemCount() <= 1;
            boolean roomSelected = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_edit).setVisible(canDoSingleAction);
            menu.findItem(R.id.action_share).setVisible(canDoSingleAction);
            menu.findItem(R.id.action_copy).setVisible(!roomSelected);
            menu.findItem(R.id.action_move).setVisible(!roomSelected);

            return true;
        }

        // Re-applies the same visibility rules each time onItemCheckedStateChanged calls
        // invalidate.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Update context menu
            boolean canDoSingleAction = mAbsListView.getCheckedItemCount() <= 1;
            boolean roomSelected = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_edit).setVisible(canDoSingleAction);
            menu.findItem(R.id.action_share).setVisible(canDoSingleAction);
            menu.findItem(R.id.action_copy).setVisible(!roomSelected);
            menu.findItem(R.id.action_move).setVisible(!roomSelected);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Get the checked nodes
            long[] nodeIds = mAbsListView.getCheckedItemIds();
            boolean handled = false;

            // Edit and share use only nodeIds[0], which is enough because those items are visible
            // only with one checked item; with no checked ids the mode is closed and the click
            // reported as unhandled.
            if (mActivity != null && nodeIds != null && nodeIds.length != 0) {
                // Handle on the action bar item clicks here
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        // Notify the hosting instance about the edit action click
                        mActivity.onNodeEdit(nodeIds[0]);
                        handled = true;
                        break;
                    case R.id.action_share:
                        // Notify the hosting instance about the share action click
                        mActivity.onNodeShare(nodeIds[0]);
                        handled = true;
                        break;
                    case R.id.action_delete:
                        // Notify the hosting instance about the delete action click
                        mActivity.onNodeDelete(nodeIds);
                        handled = true;
                        break;
                    case R.id.action_copy:
                        // Notify the hosting instance about the copy action click
                        mActivity.onNodeCopy(nodeIds);
                        handled = true;
                        break;
                    case R.id.action_move:
                        // Notify the hosting instance about the move action click
                        mActivity.onNodeMove(nodeIds);
                        handled = true;
                        break;
                }
            } else {
                // Close contextual action mode
                handled = false;
                mode.finish();
            }

            return handled;
        }

        // Ending the action mode clears the selection, so the room count restarts at 0 for the
        // next mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset checked rooms count
            mCheckedRoomsCount = 0;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The adapter chosen must be the one holding the cursor, which onLoadFinished keeps in
            // line with mLayoutType.
            int count = mAbsListView.getCheckedItemCount();
            CursorAdapter adapter = (mLayoutType == LayoutType.LIST) ? mListAdapter : mGridAdapter;
            Cursor c = (Cursor) adapter.getItem(position);
            // A null cursor gives a null type, so that row neither changes the room count nor
            // forces a menu refresh.
            String nodeType = (c != null) ? c.getString(1) : null;

            if (ObjectUtils.equals(nodeType, "room")) {
                // Update checked rooms count
                if (checked) {
                    mCheckedRoomsCount += 1;
                } else {
                    mCheckedRoomsCount -= 1;
                }
            }

            // Update context menu
            mode.setTitle(String.valueOf(count));
            // The single-item actions only flip between 1 and 2 checked items, and copy/move only
            // when a room changes state; e.g. checking a third file keeps the title update but
            // skips invalidate.
            if (count == 1 || count == 2 || ObjectUtils.equals(nodeType, "room")) {
                mode.invalidate();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(LOG_TAG, "STATE: onAttach (" + this + ")");

        // Ensure that the hosting activity is a DirectoryActivity
        try {
            // Rethrows with a message naming the required host type, since the fragment cannot
            // work with another activity.
            mActivity = (DirectoryActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + DirectoryActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate (" + this + ")");
        // Get the arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getLong returns 0 when the key is absent.
            mNodeId = arguments.getLong(BUNDLE_KEY_NODE_ID);
        }

        // Check if there was a previous state
        if (savedInstanceState != null) {
            // Restored values may still be overridden in onStart, where the activity's current
            // layout takes precedence.
            mLayoutType = (savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0) == 0) ? LayoutType.LIST : LayoutType.GRID;
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
            mCheckedRoomsCount = savedInstanceState.getInt(STATE_CHECKED_ROOMS_COUNT, 0);
            mCheckedNodeIds = savedInstanceState.getLongArray(STATE_CHECKED_NODE_IDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onCreateView (" + this + ")");

        // Initialize the list adapter
        mListAdapter = new NodesListAdapter(getActivity(), null, 0);
        mListAdapter.setOnActionClickedListener(mOnActionClickedListener);

        // Initialize the grid adapter
        mGridAdapter = new NodesGridAdapter(getActivity(), null, 0);
        mGridAdapter.setOnActionClickedListener(mOnActionClickedListener);

        // Inflate the root layout of the fragment
        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        mInfoContainer = (LinearLayout) view.findViewById(R.id.container_info);
        mInfoIcon = (ImageView) view.findViewById(R.id.image_info);
        mInfoTextView = (TextView) view.findViewById(R.id.view_info);

        // Initialize the list view
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        // Uses mLayoutType as restored in onCreate, so a recreated fragment shows the same view
        // before onStart compares with the activity.
        mListView.setVisibility((mLayoutType == LayoutType.LIST) ? View.VISIBLE : View.GONE);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setMultiChoiceModeListener(mChoiceModeListener);
        // Add non-selectable footer view
        mListView.addFooterView(inflater.inflate(R.layout.footer_view, null), null, false);
        mListView.setFooterDividersEnabled(false);

        // Initialize the grid view
        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setVisibility((mLayoutType == LayoutType.GRID) ? View.VISIBLE : View.GONE);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setMultiChoiceModeListener(mChoiceModeListener);
        // Column sizing is set up here if the grid is visible, otherwise when the grid is shown.
        setGridColumns();

        // Update the active list reference
        mAbsListView = (mLayoutType == LayoutType.LIST) ? mListView : mGridView;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");

        // Register this fragment instance at the hosting activity
        mActivity.registerCallback(this);

        // Get the filter settings from the activity
        // Layout
        LayoutType activityLayoutType = mActivity.getLayoutType();
        // When the activity's layout differs from the restored one, views are switched before the
        // loaders start so the first cursor goes to the right adapter.
        if (activityLayoutType != mLayoutType) {
            updateLayoutViews(activityLayoutType);
        }
        // Filter
        mFileFilter = mActivity.getFileFilter();
        // Sort
        mSortMethod = mActivity.getSortMethod();
        // Scroll position
        mRestoreScrollPosition = true;
        // Checked node IDs
        mRestoreCheckedNodeIds = true;

        // Start loading the data
        getLoaderManager().initLoader(LOADER_DIRECTORY, null, this);
        getLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause (" + this + ")");

        // Save the current position of the list/grid view
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        // Save the current checked item IDs
        mCheckedNodeIds = mAbsListView.getCheckedItemIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");
        // Writes the values captured in onPause; the ordinal is read back in onCreate.
        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
        outState.putInt(STATE_CHECKED_ROOMS_COUNT, mCheckedRoomsCount);
        outState.putLongArray(STATE_CHECKED_NODE_IDS, mCheckedNodeIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");

        // Deregister this fragment instance at the hosting activity
        mActivity.unregisterCallback(this);

        // Stop loading the list view data
        getLoaderManager().destroyLoader(LOADER_DIRECTORY);
        getLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(LOG_TAG, "STATE: onDetach (" + this + ")");

        // Cleanup
        mActivity = null;
    }

    /* PUBLIC API METHODS */

    public void onLayoutChange(LayoutType layoutType) {
        // Save the current position of the list/grid view
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        // Update the views
        updateLayoutViews(layoutType);
        // Restore the previous position of the list/grid view
        mRestoreScrollPosition = true;
        // Restart loading the data
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    /**
     * Only the items query depends on the filter, so the directory loader is left running.
     */
    public void onFileFilterChange(FileFilter fileFilter) {
        // Store new file filter
        mFileFilter = fileFilter;

        // Restart loading the data
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    /**
     * The sort order feeds only the items query, so only that loader restarts.
     */
    public void onSortMethodChange(SortMethod sortMethod) {
        // Store new sort method
        mSortMethod = sortMethod;

        // Restart loading the data
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    /* OVERRIDDEN METHODS */

    @Override
    public void uncheckItems() {
        // Unchecks every row of the visible view, then clears the saved ids so a later restore
        // does not check them again.
        if (mAbsListView != null) {
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
        mCheckedNodeIds = new long[0];
    }

    /* LOADER CALLBACK METHODS */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The directory loader asks for the node itself by URI; onLoadFinished only uses its row
        // count to tell whether the node still exists.
        if (id == LOADER_DIRECTORY) {
            // Return the loader for the directory details
            return new CursorLoader(
                    getActivity(),
                    Nodes.buildUri(mNodeId),
                    Nodes.PROJECTION_BASIC,
                    null,
                    null,
                    null);
        } else if (id == LOADER_DIRECTORY_ITEMS) {
            // Return the loader for the directory items
            return new CursorLoader(
                    getActivity(),
                    Nodes.CONTENT_URI,
                    Nodes.PROJECTION_ALL,
                    "parent_id=?" + getFileFilterString(mFileFilter),
                    new String[]{Long.toString(mNodeId)},
                    "type DESC, " + getSortOrderString(mSortMethod));
        }

        // Returned for any id other than the two loader constants.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DIRECTORY) {
            // Check if directory is gone
            mIsDirectoryGone = !(data != null && data.getCount() >= 1);
        } else if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            // Check if directory is empty
            mIsDirectoryEmpty = !(data != null && data.getCount() >= 1);

            // Only the visible adapter holds the cursor and the other gets null, so both never
            // read the same cursor.
            if (mLayoutType == LayoutType.LIST) {
                mListAdapter.swapCursor(data);
                mGridAdapter.swapCursor(null);
            } else {
                mListAdapter.swapCursor(null);
                mGridAdapter.swapCursor(data);
            }


            // Check if list/grid view position should be restored
            if (mRestoreScrollPosition) {
                Log.d(LOG_TAG, String.format("Scrolling: Position=%s", mScrollPosition));
                // Posted so setSelection runs after the view has taken in the new cursor; the flag
                // is cleared only once the runnable has run.
                mAbsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAbsListView.setSelection(mScrollPosition);
                        mRestoreScrollPosition = false;
                    }
                });
            }

            // Check if checked items should be restored
            if (mRestoreCheckedNodeIds) {
                // An empty saved selection with rows still checked (e.g. after the activity called
                // uncheckItems) clears the view; otherwise each saved id is searched across all
                // positions and checked where found, and ids no longer in the result are skipped.
                if (mCheckedNodeIds.length == 0 && mAbsListView.getCheckedItemCount() > 0) {
                    // Uncheck all items
                    for (int i = 0; i < mAbsListView.getCount(); i++) {
                        mAbsListView.setItemChecked(i, false);
                    }
                } else {
                    // Check the previously checked nodes
                    for (long checkedNodeId : mCheckedNodeIds) {
                        for (int i = 0; i < mAbsListView.getCount(); i++) {
                            long nodeId = mAbsListView.getItemIdAtPosition(i);
                            if (nodeId == checkedNodeId) {
                                mAbsListView.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                }
                mRestoreCheckedNodeIds = false;
            }
        } else {
            // Unknown loaders leave the info view untouched.
            return;
        }

        // Update view according to the state and type of the current selected directory
        if (mIsDirectoryGone) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_error_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_gone));
        } else if (mIsDirectoryEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_file_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only a reset of the items loader clears the checks and both adapters, so no adapter
        // keeps a cursor the loader is about to close.
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            // Uncheck all items
            if (mAbsListView != null) {
                for (int i = 0; i < mAbsListView.getCount(); i++) {
                    mAbsListView.setItemChecked(i, false);
                }
            }

            mListAdapter.swapCursor(null);
            mGridAdapter.swapCursor(null);
        }
    }

    /* PRIVATE HELPER METHODS */

    private void setGridColumns() {
        // Check if grid view is visible
        if (mGridView.getVisibility() == View.VISIBLE) {
            // The listener stays registered until the adapter has columns. It only computes
            // columns while the adapter still has 0 columns.
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Check if view was already measured
                    if (mGridAdapter.getColumnCount() == 0) {
                        // Calculate column count from the view width and update the adapter
                        int viewWidth = mGridView.getWidth();
                        // Each column is assumed to be 101 pixels wide; a 1080-pixel grid gives
                        // 1080 / 101 = 10 columns, while an unmeasured grid of width 0 gives 0 and
                        // leaves the listener registered for the next layout pass.
                        int imageWidth = 101;
                        int columns = viewWidth / imageWidth;
                        // Only set the number of columns if it is positive
                        if (columns > 0) {
                            mGridAdapter.setColumnCount(columns);
                        }
                    }
                    // Once the adapter has a column count the listener removes itself, and later
                    // calls add a listener that removes itself at once, so columns are computed
                    // only once per adapter.
                    if (mGridAdapter.getColumnCount() != 0) {
                        mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Builds an extra SQL clause for the items selection; NONE and any category not listed leave
     * the extensions null, so the result is empty and only the parent filter applies.
     */
    private String getFileFilterString(FileFilter fileFilter) {
        String[] categoryExtensions = null;

        // Check file filter
        switch (fileFilter) {
            case IMAGE:
                categoryExtensions = FileCategories.IMAGE;
                break;
            case AUDIO:
                categoryExtensions = FileCategories.AUDIO;
                break;
            case VIDEO:
                categoryExtensions = FileCategories.VIDEO;
                break;
            case DOCUMENT:
                categoryExtensions = FileCategories.DOCUMENT;
                break;
        }

        // Create extra selection statement
        String extraSelection = "";
        // For a category with extensions a and b the result is " AND (extension IN ('a', 'b') OR
        // type IN ('room', 'folder'))", lowercasing each extension and always keeping directories
        // so navigation still works under a filter.
        if (categoryExtensions != null && categoryExtensions.length != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(" AND (");
            builder.append("extension").append(" IN (");
            // Append all extensions to the builder
            for (int i = 0; i < categoryExtensions.length; i++) {
                builder.append("'").append(categoryExtensions[i].toLowerCase()).append("'");
                // Check if another extension will follow
                if (i < categoryExtensions.length - 1) {
                    builder.append(", ");
                }
            }
            builder.append(")");
            builder.append(" OR ");
            // Append node type filter to include directories
            builder.append("type").append(" IN ('").append("room").append("', '");
            builder.append("folder").append("')");
            builder.append(")");
            extraSelection = builder.toString();
        }

        return extraSelection;
    }

    /**
     * Values not listed keep the default name ascending order.
     */
    private String getSortOrderString(SortMethod sortMethod) {
        String sortOrder = "name ASC";
        switch (sortMethod) {
            case NAME:
                sortOrder = "name ASC";
                break;
            case SIZE_USED:
                sortOrder = "size DESC";
                break;
            case LAST_MODIFIED:
                sortOrder = "changed_at DESC";
                break;
            case EXTENSION:
                sortOrder = "extension ASC";
                break;
        }

        return sortOrder;
    }

    /**
     * Visibility must change before setGridColumns, which only registers its listener when the
     * grid is visible; mLayoutType is updated last, together with the active view reference.
     */
    private void updateLayoutViews(LayoutType layoutType) {
        mListView.setVisibility((layoutType == LayoutType.LIST) ? View.VISIBLE : View.GONE);
        mGridView.setVisibility((layoutType == LayoutType.GRID) ? View.VISIBLE : View.GONE);
        setGridColumns();
        mAbsListView = (layoutType == LayoutType.LIST) ? mListView : mGridView;
        mLayoutType = layoutType;
    }
}
