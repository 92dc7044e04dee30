/*
 * Shows the children of one node, taken from the fragment arguments, in a list or a grid, and
 * reports taps on rooms and folders to PickerActivity, which opens the next level. Two cursor
 * loaders run while the fragment is started: one checks that the node itself still exists, and the
 * other loads its children sorted by type and name. Their results set two shared flags that decide
 * the info panel: directory gone, directory empty or hidden. The current layout type decides which
 * adapter gets the cursor, so a layout change has to restart the items loader.
 */
package eu.symevia.sds.client.activity.directory;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.adapter.NodesGridAdapter;
import eu.symevia.sds.client.adapter.NodesListAdapter;
import eu.symevia.sds.client.adapter.PickerGridAdapter;
import eu.symevia.sds.client.adapter.PickerListAdapter;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.ObjectUtils;

public class PickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String LOG_TAG = PickerFragment.class.getSimpleName();

    private static final int LOADER_DIRECTORY = 0;
    private static final int LOADER_DIRECTORY_ITEMS = 1;

    private PickerActivity mActivity;

    private LinearLayout mInfoContainer;
    private ImageView mInfoIcon;
    private TextView mInfoTextView;
    private ListView mListView;
    private GridView mGridView;

    private NodesListAdapter mListAdapter;
    private NodesGridAdapter mGridAdapter;

    private long mNodeId;
    /**
     * Saved by ordinal; on restore, 0 gives LIST and any other value gives GRID.
     */
    private SdsConstants.LayoutType mLayoutType = SdsConstants.LayoutType.LIST;

    /**
     * Set by the directory loader and read together with mIsDirectoryEmpty in onLoadFinished,
     * whichever loader finishes.
     */
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActivity != null) {
                // Reads from whichever adapter matches the current layout, since only that adapter
                // holds the cursor.
                Cursor cursor = (Cursor) (mLayoutType == SdsConstants.LayoutType.LIST ?
                    mListAdapter : mGridAdapter).getItem(position);
                // Column 0: node id, column 1: node type
                long nodeId = cursor.getLong(0);
                String nodeType = cursor.getString(1);
                // Only rooms and folders open a new level; taps on any other node type are
                // ignored.
                if (ObjectUtils.equals(nodeType, "room") || ObjectUtils.equals(nodeType, "folder"))
                {
                    mActivity.onDirectoryChanged(nodeId);
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that is not a PickerActivity fails here at once rather than later on the
            // mActivity calls.
            mActivity = (PickerActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + PickerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }

        if (savedInstanceState != null) {
            mLayoutType = savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0) == 0 ?
                SdsConstants.LayoutType.LIST : SdsConstants.LayoutType.GRID;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListAdapter = new PickerListAdapter(getActivity(), null, 0);
        mGridAdapter = new PickerGridAdapter(getActivity(), null, 0);

        View view = inflater.inflate(R.layout.fragment_picker, container, false);

        mInfoContainer = (LinearLayout) view.findViewById(R.id.container_info);
        mInfoIcon = (ImageView) view.findViewById(R.id.image_info);
        mInfoTextView = (TextView) view.findViewById(R.id.view_info);

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setVisibility(mLayoutType == SdsConstants.LayoutType.LIST ? View.VISIBLE : View.GONE);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setVisibility(mLayoutType == SdsConstants.LayoutType.GRID ? View.VISIBLE : View.GONE);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        // Column sizing is set up here if the grid is visible, otherwise when the grid is shown.
        setGridColumns();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");
        mActivity.registerCallback(this);

        // In case view type has been changed while fragment has been stopped/started along with activity
        SdsConstants.LayoutType layoutType = mActivity.getLayoutType();
        // Brings the views in line with a layout change that happened while this fragment was
        // stopped and so not registered.
        if (layoutType != mLayoutType) {
            updateLayoutViews(layoutType);
        }

        // Loaders are created on every start because onStop destroys them; when they finish they
        // refresh the adapters and the info panel.
        getLoaderManager().initLoader(LOADER_DIRECTORY, null, this);
        getLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");
        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");
        mActivity.unregisterCallback(this);

        getLoaderManager().destroyLoader(LOADER_DIRECTORY);
        getLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    public void onLayoutChange(SdsConstants.LayoutType layoutType) {
        updateLayoutViews(layoutType);
        // onLoadFinished hands the cursor only to the adapter for mLayoutType, so the restart is
        // needed to fill the newly visible adapter and to empty the other one.
        getLoaderManager().restartLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_DIRECTORY) {
            // Loads the node row itself; an empty result means the node no longer exists.
            return new CursorLoader(getActivity(), SdsProviderContract.Nodes.buildUri(mNodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        } else if (id == LOADER_DIRECTORY_ITEMS) {
            // Children of mNodeId, sorted by type descending and then by name.
            return new CursorLoader(getActivity(), SdsProviderContract.Nodes.CONTENT_URI, SdsProviderContract.Nodes.PROJECTION_ALL, "parent_id = ?", new String[] { Long.toString(mNodeId) }, "type DESC, name ASC");
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DIRECTORY) {
            // A null cursor counts as zero rows.
            mIsDirectoryGone = (data == null || data.getCount() < 1);
        } else if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            mIsDirectoryEmpty = (data == null || data.getCount() < 1);

            if (mLayoutType == SdsConstants.LayoutType.LIST) {
                mListAdapter.swapCursor(data);
                mGridAdapter.swapCursor(null);
            } else {
                mListAdapter.swapCursor(null);
                mGridAdapter.swapCursor(data);
            }
        } else {
            return;
        }

        // The gone state is checked before the empty state, so a missing node shows the error
        // message even when it has no children.
        if (mIsDirectoryGone) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_error_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_gone));
        } else if (mIsDirectoryEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_folder_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the items loader feeds the adapters, so only its reset clears them.
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            mListAdapter.swapCursor(null);
            mGridAdapter.swapCursor(null);
        }
    }

    private void setGridColumns() {
        // The column count is worked out only while the grid is visible, because a hidden grid has
        // no width to measure.
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only adjust columns on very first call
                    if (mGridAdapter.getColumnCount() == 0) {
                        // For example, a 505-pixel grid gives 505 / 101 = 5 columns. Before the
                        // first measure the width is 0, so no count is set and the listener stays
                        // for the next layout pass.
                        int amountOfColumns = mGridView.getWidth() / 101;

                        if (amountOfColumns > 0) {
                            mGridAdapter.setColumnCount(amountOfColumns);
                        }
                    }
                    // The listener removes itself only once a column count exists, so it runs on
                    // each layout pass until the grid has been given a width.
                    if (mGridAdapter.getColumnCount() != 0) {
                        mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    private void updateLayoutViews(SdsConstants.LayoutType layoutType) {
        mListView.setVisibility(layoutType == SdsConstants.LayoutType.LIST ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == SdsConstants.LayoutType.GRID ? View.VISIBLE : View.GONE);
        // Visibility is set first so that setGridColumns sees the grid as visible when switching
        // to GRID; a grid that already has a column count is left alone.
        if (mGridAdapter.getColumnCount() == 0) {
            setGridColumns();
        }
        mLayoutType = layoutType;
    }
}
