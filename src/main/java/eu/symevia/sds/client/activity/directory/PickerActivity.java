/*
 * Runs a folder picker: it opens at the root node, and each time the user enters a directory it
 * pushes the node id onto a path stack and swaps in a new PickerFragment on the fragment back
 * stack. Back presses pop both the fragment and the path. The floating action button returns the
 * node on top of the path as the result. The button is disabled at the root, in the source node
 * and inside any node listed in the node-ids extra. The activity also owns the list/grid layout
 * choice, which it saves to the settings and passes to every registered fragment.
 */
package eu.symevia.sds.client.activity.directory;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PickerActivity extends AppLockSecuredActivity {

    public static final String EXTRA_SOURCE_NODE_ID = "source_node_id";
    public static final String EXTRA_NODE_IDS = "node_ids";
    public static final String EXTRA_TITLE_TEXT_ID = "title_text_id";
    public static final String EXTRA_ACTION_DRAWABLE_ID = "action_drawable_id";

    /**
     * Result extra key; its value is the id on top of the path when the action button is pressed.
     */
    public static final String EXTRA_TARGET_NODE_ID = "target_node_id";

    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_IN_ILLEGAL_NODE = "in_illegal_node";

    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private static final String LOG_TAG = PickerActivity.class.getSimpleName();

    private SdsApplication mApplication;

    private FloatingActionButton mFab;

    private SdsConstants.LayoutType mLayoutType;

    private long mSourceNodeId;
    /**
     * Nodes the user may not pick as a target; entering one of them sets mInIllegalNode. It is
     * never null after onCreate, because a missing extra becomes an empty array.
     */
    private long[] mNodeIds;

    private List<PickerFragment> mPickerFragments = new ArrayList<>();
    /**
     * Directory path from the root (bottom) to the shown node (top), kept in step with the
     * fragment back stack.
     */
    private Stack<Long> mPathNodeIds;
    /**
     * Once set on entering a listed node, it stays true while the user goes deeper, and is cleared
     * only when back leaves a node whose id is in mNodeIds.
     */
    private boolean mInIllegalNode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (SdsApplication) getApplication();
        mLayoutType = mApplication.getSettings().getLayoutType();

        Intent intent = getIntent();
        // Both extras are required; without them the else branch throws, so every field below is
        // set only on this path.
        if (intent.hasExtra(PickerActivity.EXTRA_TITLE_TEXT_ID) && intent.hasExtra(PickerActivity.EXTRA_ACTION_DRAWABLE_ID)) {
            int titleTextId = intent.getIntExtra(PickerActivity.EXTRA_TITLE_TEXT_ID, 0);
            int actionDrawableId = intent.getIntExtra(PickerActivity.EXTRA_ACTION_DRAWABLE_ID, 0);
            // With no source extra the source id is 0, so only a path top equal to 0 is blocked by
            // the source-node rule.
            mSourceNodeId = intent.getLongExtra(PickerActivity.EXTRA_SOURCE_NODE_ID, 0);
            mNodeIds = intent.getLongArrayExtra(PickerActivity.EXTRA_NODE_IDS);
            if (mNodeIds == null) {
                mNodeIds = new long[0];
            }

            // Init path and check in illegal node
            mPathNodeIds = new Stack<>();
            if (savedInstanceState == null) {
                mPathNodeIds.push(SdsConstants.NodeIds.ROOT);
            } else {
                long[] nodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
                if (nodeIds != null) {
                    for (long nodeId : nodeIds) {
                        mPathNodeIds.push(nodeId);
                    }
                }
                mInIllegalNode = savedInstanceState.getBoolean(STATE_IN_ILLEGAL_NODE);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                final Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_color_grey_primary_dark));
            }

            setContentView(R.layout.activity_picker);
            // Setup toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_color_grey_primary));
                toolbar.setTitle(titleTextId);
                setSupportActionBar(toolbar);
            }

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Setup fab
            mFab = (FloatingActionButton) findViewById(R.id.fab);
            if (mFab != null) {
                mFab.setImageResource(actionDrawableId);
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The top of the path is the directory now on screen, and it becomes the
                        // picked target.
                        intent.putExtra(PickerActivity.EXTRA_TARGET_NODE_ID, mPathNodeIds.peek());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            // After recreation the fragment manager restores the existing fragment, so a new root
            // fragment is added only on first start; it is not put on the back stack, so back at
            // the root finishes the activity.
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putLong(PickerFragment.BUNDLE_KEY_NODE_ID, SdsConstants.NodeIds.ROOT);

                PickerFragment pickerFragment = new PickerFragment();
                pickerFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.container_content, pickerFragment, FRAGMENT_TAG_DIRECTORY).commit();
            }
        } else {
            throw new IllegalStateException("Extras 'title_text_id' and 'action_drawable_id' must be provided!");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // In case view type has been changed while activity has been stopped
        SdsConstants.LayoutType layoutType = mApplication.getSettings().getLayoutType();
        // The settings may have been changed by another screen while this one was stopped;
        // invalidating the menu rebuilds the toggle icon in onCreateOptionsMenu, and the fragments
        // catch up in their own onStart.
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "STATE: onResume");
        updateFabState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(LOG_TAG, "STATE: onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // Stack.get(i) walks from the bottom, so the array runs from root to current node, which
        // matches the push order used in onCreate.
        long[] nodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, nodeIds);
        outState.putBoolean(STATE_IN_ILLEGAL_NODE, mInIllegalNode);
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");
        // super pops the fragment back stack, or finishes the activity at the root; the path pop
        // below mirrors that, so at the root the stack ends up empty.
        super.onBackPressed();

        // Truncate path from history
        long prevNodeId = mPathNodeIds.pop();
        if (!mPathNodeIds.isEmpty()) {
            // Refreshes the parent that is now shown again; it is skipped when the stack is empty
            // because the activity is finishing.
            executeNodeFetch(mPathNodeIds.peek());
        }
        for (long id : mNodeIds) {
            if (id == prevNodeId) {
                mInIllegalNode = false;
                break;
            }
        }

        // With an empty or root-only path the first branch disables the button before peek() is
        // reached, so an empty stack does not throw here.
        updateFabState();
    }

    private void updateFabState() {
        // Checked in order: root only, then the source node, then the illegal flag. For example,
        // with path [ROOT, 5] and source id 5 the second branch disables the button.
        if (mPathNodeIds.size() <= 1) {
            // Don't allow selecting the root
            setFabEnabled(false);
        } else if (mPathNodeIds.peek() == mSourceNodeId) {
            // Don't allow moving to parent node
            setFabEnabled(false);
        } else if (mInIllegalNode) {
            // Don't allow moving items to list of illegal node id(s)
            setFabEnabled(false);
        } else {
            // Allow
            setFabEnabled(true);
        }
    }

    private void setFabEnabled(boolean status) {
        mFab.setEnabled(status);
        int colorId = status ? R.color.app_color_accent : R.color.fab_bg_color_disabled;
        mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorId)));
    }

    public SdsConstants.LayoutType getLayoutType() {
        return mLayoutType;
    }

    /**
     * Fragments register in onStart and unregister in onStop, so layout changes reach only
     * fragments that are started.
     */
    public void registerCallback(PickerFragment pickerFragment) {
        mPickerFragments.add(pickerFragment);
    }

    public void unregisterCallback(PickerFragment pickerFragment) {
        mPickerFragments.remove(pickerFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picker_action, menu);

        // Toggle action states
        MenuItem menuItem = menu.findItem(R.id.action_change_layout);
        // The icon and title show the layout the user would switch to: in LIST mode the grid icon
        // and the grid title.
        int drawableId = mLayoutType == SdsConstants.LayoutType.LIST ?
            R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int titleId = mLayoutType == SdsConstants.LayoutType.LIST ?
            R.string.action_change_layout_grid : R.string.action_change_layout_list;

        menuItem.setIcon(drawableId);
        menuItem.setTitle(titleId);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_change_layout:
                // Flips the layout, updates the item in place, tells the registered fragments, and
                // then saves the choice so onRestart here and in other screens can pick it up.
                mLayoutType = mLayoutType == SdsConstants.LayoutType.LIST ?
                    SdsConstants.LayoutType.GRID : SdsConstants.LayoutType.LIST;

                int drawableId = mLayoutType == SdsConstants.LayoutType.LIST ?
                    R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
                int titleId = mLayoutType == SdsConstants.LayoutType.LIST ?
                    R.string.action_change_layout_grid : R.string.action_change_layout_list;

                item.setIcon(drawableId);
                item.setTitle(titleId);

                updateNodesLayout(mLayoutType);
                mApplication.getSettings().setLayoutType(mLayoutType);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Called by PickerFragment when a room or folder is tapped; the push and the back-stack entry
     * must stay paired so that onBackPressed pops the matching node.
     */
    public void onDirectoryChanged(long nodeId) {
        mPathNodeIds.push(nodeId);

        Bundle args = new Bundle();
        args.putLong(PickerFragment.BUNDLE_KEY_NODE_ID, nodeId);

        PickerFragment pickerFragment = new PickerFragment();
        pickerFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_content, pickerFragment, FRAGMENT_TAG_DIRECTORY).addToBackStack(null).commit();

        executeNodeFetch(nodeId);
        // Entering a node whose id is in mNodeIds marks the path as illegal, which disables the
        // action button until back leaves that node.
        for (long id : mNodeIds) {
            if (id == nodeId) {
                mInIllegalNode = true;
                break;
            }
        }

        updateFabState();
    }

    /**
     * Starts the service that fetches the node's children with thumbnails, then a sync service
     * run; the loaders in PickerFragment show the results as they arrive.
     */
    private void executeNodeFetch(long nodeId) {
        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction("de.m.net.action.FETCH_CHILDREN");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("CREATE_THUMBNAILS", true);
        startService(intent);

        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction("de.m.net.action.SYNC");
        startService(syncIntent);
    }

    private void updateNodesLayout(SdsConstants.LayoutType layoutType) {
        for (PickerFragment pickerFragment : mPickerFragments) {
            pickerFragment.onLayoutChange(layoutType);
        }
    }
}
