/*
 * Runs a search screen over the nodes under one node, whose id is passed in the launch intent. The
 * toolbar text box, the sort and filter menu and swipe-to-refresh all feed a SearchFragment. A
 * plain file click stores its node id in mDownloadNodeId, shows a DownloadDialogFragment and
 * starts DownloadService; download broadcasts then move the dialog and, on success, open the file
 * through an ACTION_VIEW intent. That id is the state shared by the receiver, the lifecycle
 * methods and the dialog: it is saved and restored with instance state. Because the receiver
 * listens only between onResume and onPause, onResume first checks the downloads provider so a
 * download that ended while paused does not leave a stale dialog.
 */
package eu.symevia.sds.client.activity.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.SdsGlobals;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.activity.gallery.ImageViewerActivity;
import eu.symevia.sds.client.data.FilesProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.media.AudioPlayerActivity;
import eu.symevia.sds.client.media.PlayerService;
import eu.symevia.sds.client.media.VideoPlayerActivity;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.client.view.DownloadDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.client.view.NodeDetailsDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Activity behind the app lock that implements the download and error dialog listener interfaces,
 * so those dialogs call back into it for cancel and OK.
 */
public class SearchActivity extends AppLockSecuredActivity implements
    DownloadDialogFragment.DownloadDialogListener,
    ErrorDialogFragment.ErrorDialogListener
{
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();

    /**
     * Required launch extra; onCreate throws IllegalStateException when the intent lacks it, so
     * every caller must put a long under this key.
     */
    public static final String EXTRA_SEARCH_NODE_ID = "node_id";

    private static final String FRAGMENT_TAG_SEARCH = "search_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";

    /**
     * Bundle key under which mDownloadNodeId survives recreation, written in onSaveInstanceState
     * and read in onRestoreInstanceState.
     */
    private static final String STATE_DL_NODE_ID = "dl_node_id";

    private SdsApplication mApplication;

    private CoordinatorLayout mCoordinatorLayout;
    private SwipeRefreshLayout mRefreshContainer;
    private TextView mFilterTextView;

    /**
     * Looked up by tag in onStart, so it is null until the first onStart; the text watcher checks
     * for null before forwarding search text.
     */
    private SearchFragment mSearchFragment;
    /**
     * Set when a file is clicked or recovered by tag after recreation; the receiver null-checks it
     * because a broadcast can arrive when no dialog exists.
     */
    private DownloadDialogFragment mDownloadDialogFragment;

    private SdsConstants.SortMethod mSortMethod;
    private SdsConstants.FileFilter mFileFilter;

    /**
     * Routes the seven registered actions to the download or upload handler; any other action is
     * ignored by the default branch.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch(intent.getAction()) {
                case "de.m.net.event.DOWNLOAD_STARTED":
                case "de.m.net.event.DOWNLOAD_PROGRESS":
                case "de.m.net.event.DOWNLOAD_FINISHED":
                case "de.m.net.event.DOWNLOAD_CANCELED":
                case "de.m.net.event.DOWNLOAD_FAILED":
                    handleDownloadEvents(intent);
                    break;

                case "de.m.net.event.UPLOAD_FINISHED":
                case "de.m.net.event.UPLOAD_FAILED":
                    handleUploadEvents(intent);
                    break;

                default:
                    break;
            }
        }

        private void handleDownloadEvents(Intent intent)
        {
            // Both sizes fall back to 0 when the broadcast omits them, so a STARTED event without
            // a total passes 0 to updateStart.
            long bytesRead = intent.getLongExtra("BYTES_READ", 0L);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0L);
            // A missing ERROR_CODE is read as 0 and still mapped through getErrorCode, so code is
            // used below even for non-failure events.
            SdsResponseCode code = SdsResponseCode.getErrorCode(
                    intent.getIntExtra("ERROR_CODE", 0));

            // Turns the action string into 0 to 4 so the second switch can act per event; -1
            // matches no case there and does nothing.
            int eventType;
            switch(intent.getAction()) {
                case "de.m.net.event.DOWNLOAD_STARTED":
                    eventType = 0;
                    break;
                case "de.m.net.event.DOWNLOAD_PROGRESS":
                    eventType = 1;
                    break;
                case "de.m.net.event.DOWNLOAD_FINISHED":
                    eventType = 2;
                    break;
                case "de.m.net.event.DOWNLOAD_CANCELED":
                    eventType = 3;
                    break;
                case "de.m.net.event.DOWNLOAD_FAILED":
                    eventType = 4;
                    break;
                default:
                    eventType = -1;
                    break;
            }

            switch(eventType) {
                case 0:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;

                case 1:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;

                // FINISHED: the dialog is dismissed, then the file is opened with the stored id,
                // and only after that is the id reset; resetting first would open node 0.
                case 2:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0L;
                    break;

                // CANCELED only closes the dialog and forgets the node; no message is shown.
                case 3:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;
                    break;

                // FAILED: network errors go to a short snackbar, other errors to a modal dialog,
                // and a code that is neither shows nothing, though the dialog and id are still
                // cleared.
                case 4:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_download_failed) + " " +
                                getString(code.getTextResId()));
                    } else if (code.isError()) {
                        showErrorDialog(getString(R.string.title_error_download),
                                getString(code.getTextResId()));
                    }
                    break;
            }
        }


        // Upload results are reported only as messages; the file name from the broadcast is put
        // into the text, for example a finished upload of report.txt shows the uploaded-file
        // message with that name.
        private void handleUploadEvents(Intent intent)
        {
            String fileName = intent.getStringExtra("FILE_NAME");
            SdsResponseCode code = SdsResponseCode.getErrorCode(
                    intent.getIntExtra("ERROR_CODE", 0));

            switch(intent.getAction()) {
                case "de.m.net.event.UPLOAD_FINISHED":
                    showInfo(getString(R.string.message_i_file_uploaded, fileName));
                    break;

                case "de.m.net.event.UPLOAD_FAILED":
                    // Same split as downloads: network failures as a snackbar, other errors as a
                    // dialog whose text resource also gets the file name.
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_upload_failed, fileName) + " " +
                                getString(code.getTextResId()));
                    } else if (code.isError()) {
                        showErrorDialog(getString(R.string.title_error_upload),
                                getString(code.getTextResId(), fileName));
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Set once the receiver is registered; unregisterReceiver checks it before calling the
     * platform unregister.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * The value 0 means no download is tracked; every end event and updateDownloadDialog reset it
     * to 0.
     */
    private long mDownloadNodeId = 0L;        // Transient variable to store node id while downloading


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sort and filter start from the application-wide globals, so the menu and fragment open
        // with the last choice made anywhere in the app.
        mApplication = (SdsApplication) getApplication();
        SdsGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        // Extract arguments
        Intent intent = getIntent();
        // Fails fast on a missing extra rather than searching under a default node id.
        if (!intent.hasExtra(EXTRA_SEARCH_NODE_ID)) {
            throw new IllegalStateException("Extra '" + EXTRA_SEARCH_NODE_ID + "' must be provided!");
        }

        // The 0 default is never used here, as the extra's presence was checked above.
        long nodeId = intent.getLongExtra(EXTRA_SEARCH_NODE_ID, 0);


        // Finish UI setup
        setContentView(R.layout.activity_search);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The search box lives inside the toolbar, so it is only wired up when the toolbar exists;
        // each edit sends the whole current text to the fragment.
        if (toolbar != null) {
            final EditText editText = (EditText) toolbar.findViewById(R.id.view_search_string);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mSearchFragment != null) {
                        mSearchFragment.onSearchUpdate(s.toString());
                    }
                }
            });
        }

        // A pull on this container starts a forced node sync through handleRefreshNode.
        mRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    handleRefreshNode();
                }
            });
        }

        mFilterTextView = (TextView) findViewById(R.id.view_filter_status);


        // Add main content fragment
        if(savedInstanceState == null) {
            // Reached only on first creation; after recreation the fragment manager restores the
            // existing fragment, and replacing it again would reset its state. The node id is
            // handed on under the "search_node_id" argument key.
            Bundle args = new Bundle();
            args.putLong("search_node_id", nodeId);

            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_SEARCH)
                    .commit();
        }


        // Execute node synchronisation
        executeNodeSync();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        // Brings back the node being downloaded before recreation; 0 when none was.
        mDownloadNodeId = savedInstanceState.getLong(STATE_DL_NODE_ID, 0L);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reconnects to the dialog the fragment manager restored, so later broadcasts update the
        // dialog actually on screen.
        mDownloadDialogFragment = (DownloadDialogFragment)
                fragmentManager.findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Shows or hides the filter subtitle to match the current filter each time the screen
        // becomes visible.
        updateFileFilterText(mFileFilter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Done in onStart so the fragment committed in onCreate, or the one restored after
        // recreation, is found by its tag.
        mSearchFragment = (SearchFragment)
                fragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked before the receiver is registered, since end events sent while paused were
        // missed and only the provider still knows the outcome.
        updateDownloadDialog();

        registerReceiver();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops delivery while paused; updateDownloadDialog makes up for missed events on the next
        // resume.
        unregisterReceiver();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");

        // Saves the id so a download still running survives a rotation or process restore.
        outState.putLong(STATE_DL_NODE_ID, mDownloadNodeId);
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }


    /**
     * Only the four typed filters produce text; NONE or any other value leaves typeText null,
     * which clears and hides the subtitle.
     */
    private void updateFileFilterText(SdsConstants.FileFilter fileFilter)
    {
        String typeText = null;
        switch(fileFilter) {
            case IMAGE:
                typeText = getString(R.string.action_menu_filter_image);
                break;

            case AUDIO:
                typeText = getString(R.string.action_menu_filter_audio);
                break;

            case VIDEO:
                typeText = getString(R.string.action_menu_filter_video);
                break;

            case DOCUMENT:
                typeText = getString(R.string.action_menu_filter_document);
                break;
        }

        if (typeText != null) {
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, typeText));
            mFilterTextView.setVisibility(View.VISIBLE);

        } else {
            mFilterTextView.setText("");
            mFilterTextView.setVisibility(View.GONE);
        }
    }


    private void updateDownloadDialog()
    {
        // Nothing to reconcile when no download is tracked.
        if (mDownloadNodeId != 0) {
            // Check for ongoing download; clear if finished
            int status = SdsConstants.DownloadStatus.NONE;

            // Reads the download row for the tracked node; status stays NONE when the cursor is
            // null or has no row, and is otherwise read from column 2 of PROJECTION_ALL.
            Cursor cursor = getContentResolver().query(
                    SdsProviderContract.Downloads.buildUri(mDownloadNodeId),
                    SdsProviderContract.Downloads.PROJECTION_ALL,
                    null, null, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    status = cursor.getInt(2);
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // Only a RUNNING status keeps the dialog. Any other outcome, such as a download that
            // finished while paused, dismisses it and forgets the node without opening the file;
            // isAdded skips dismissing a dialog not attached to the fragment manager.
            if (status == SdsConstants.DownloadStatus.RUNNING) {
                // Download still in progress; keep download dialog

            } else {
                // Cleanup download information
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }

                mDownloadNodeId = 0L;
            }
        }
    }


    /**
     * Read by the search fragment side to start with the current sort; the value changes only
     * through handleSortItemSelected.
     */
    public SdsConstants.SortMethod getSortMethod()
    { return mSortMethod; }

    public SdsConstants.FileFilter getFileFilter()
    { return mFileFilter; }


    /**
     * Turns the swipe gesture on or off; unlike onCreate, it does not check the container for
     * null.
     */
    public void setRefreshEnabled(boolean enable)
    {
        mRefreshContainer.setEnabled(enable);
    }


    /**
     * Registers for five download and two upload actions, matching the cases handled in the
     * receiver.
     */
    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();

        filter.addAction("de.m.net.event.DOWNLOAD_STARTED");
        filter.addAction("de.m.net.event.DOWNLOAD_PROGRESS");
        filter.addAction("de.m.net.event.DOWNLOAD_FINISHED");
        filter.addAction("de.m.net.event.DOWNLOAD_CANCELED");
        filter.addAction("de.m.net.event.DOWNLOAD_FAILED");

        filter.addAction("de.m.net.event.UPLOAD_FINISHED");
        filter.addAction("de.m.net.event.UPLOAD_FAILED");

        registerReceiver(mReceiver, filter);

        mIsReceiverRegistered = true;
    }


    private void unregisterReceiver()
    {
        if(mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }


    /**
     * Ticks the menu items that match the current sort and filter; unknown values fall back to
     * sort by name and no filter, and a missing item is skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_search_action, menu);

        MenuItem item;
        switch(mSortMethod) {
            case NAME:
                item = menu.findItem(R.id.action_sort_name);
                break;
            case EXTENSION:
                item = menu.findItem(R.id.action_sort_extension);
                break;
            case LAST_MODIFIED:
                item = menu.findItem(R.id.action_sort_last_modified);
                break;
            case SIZE_USED:
                item = menu.findItem(R.id.action_sort_size);
                break;
            default:
                item = menu.findItem(R.id.action_sort_name);
                break;
        }

        if (item != null) {
            item.setChecked(true);
        }

        switch(mFileFilter) {
            case IMAGE:
                item = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                item = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                item = menu.findItem(R.id.action_filter_video);
                break;
            case DOCUMENT:
                item = menu.findItem(R.id.action_filter_text);
                break;
            default:
                item = menu.findItem(R.id.action_filter_none);
                break;
        }

        if (item != null) {
            item.setChecked(true);
        }

        return true;
    }


    /**
     * Handled sort and filter items return true; any other item, including the home/up button,
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = true;

        int id = item.getItemId();

        switch(id) {
            case R.id.action_sort_name:
                handleSortItemSelected(item, SdsConstants.SortMethod.NAME);
                break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, SdsConstants.SortMethod.EXTENSION);
                break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, SdsConstants.SortMethod.LAST_MODIFIED);
                break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, SdsConstants.SortMethod.SIZE_USED);
                break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, SdsConstants.FileFilter.NONE);
                break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, SdsConstants.FileFilter.IMAGE);
                break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, SdsConstants.FileFilter.AUDIO);
                break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, SdsConstants.FileFilter.VIDEO);
                break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, SdsConstants.FileFilter.DOCUMENT);
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }

        return rc;
    }


    /**
     * Order matters: the field is set first so the fragment and globals get the new method, and
     * the choice is saved to globals so other screens share it.
     */
    private void handleSortItemSelected(MenuItem item, SdsConstants.SortMethod sortMethod)
    {
        mSortMethod = sortMethod;
        item.setChecked(true);
        updateSortMethod(mSortMethod);

        mApplication.getGlobals().setSortMethod(mSortMethod);
    }


    /**
     * Updates the subtitle as well as the fragment, then saves the filter globally, in the same
     * order as the sort handler.
     */
    private void handleFilterItemSelected(MenuItem item, SdsConstants.FileFilter fileFilter)
    {
        mFileFilter = fileFilter;
        item.setChecked(true);
        updateFileFilterText(mFileFilter);
        updateFileFilter(mFileFilter);

        mApplication.getGlobals().setFileFilter(mFileFilter);
    }


    /**
     * The spinner is hidden after a fixed delay of SdsConstants.SECOND, not when the sync ends,
     * since startService returns at once.
     */
    public void handleRefreshNode()
    {
        executeNodeSync();

        // Simulate a well-presented refresh...
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshContainer.setRefreshing(false);
                            }
                        }
                , SdsConstants.SECOND);
    }


    /**
     * The id is stored before the service is started, so the FINISHED broadcast can open the right
     * file and the cancel button can name it.
     */
    public void onFileClicked(long nodeId)
    {
        mDownloadNodeId = nodeId;

        mDownloadDialogFragment = DownloadDialogFragment.newInstance();
        mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);

        executeFileDownload(nodeId);
    }


    public void onImageClicked(long parentId, long nodeId)
    {
        openImage(parentId, nodeId);
    }


    public void onAudioClicked(long parentId, long nodeId)
    {
        playAudio(parentId, nodeId);
    }


    public void onVideoClicked(long nodeId)
    {
        playVideo(nodeId);
    }


    /**
     * Copies node fields into the details dialog by column index of PROJECTION_ALL, for example
     * the name from column 2 and the size from column 4; the cursor is closed in both branches,
     * and nothing shows when the node is not found.
     */
    public void onNodeShowInfo(long nodeId)
    {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);

        Cursor cursor = getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_ALL,
                null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToNext()) {

                Bundle args = new Bundle();
                args.putString("type", cursor.getString(1));
                args.putString("name", cursor.getString(2));
                args.putString("extension", cursor.getString(3));
                args.putString("path", cursor.getString(9));
                args.putLong("size", cursor.getLong(4));
                args.putInt("file_class", cursor.getInt(15));
                args.putString("created_at", cursor.getString(11));
                args.putString("created_by", cursor.getString(12));
                args.putString("changed_at", cursor.getString(13));
                args.putString("changed_by", cursor.getString(14));
                args.putString("notes", cursor.getString(16));

                cursor.close();

                NodeDetailsDialogFragment detailsDialogFragment = new NodeDetailsDialogFragment();
                detailsDialogFragment.setArguments(args);
                detailsDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
            } else {
                cursor.close();
            }
        }
    }


    /**
     * Asks the service to stop the tracked download; the dialog closes and the id is cleared only
     * when the CANCELED broadcast arrives.
     */
    @Override
    public void onDownloadDialogCancel()
    {
        cancelFileDownload(mDownloadNodeId);
    }


    /**
     * The error dialog needs no follow-up, so its OK callback does nothing.
     */
    @Override
    public void onErrorDialogOk(String fragmentTag)
    {
        // Nothing to do here...
    }


     /**
      * FORCE true asks the sync service for a sync even if one would not otherwise be due; used
      * both at creation and on each swipe.
      */
     private void executeNodeSync()
    {
        Intent intent = new Intent(SearchActivity.this, NodeSyncService.class);
        intent.setAction("de.m.net.action.SYNC");
        intent.putExtra("FORCE", true);
        startService(intent);
    }


    /**
     * The download service reports progress back only through the broadcasts this activity
     * registers for.
     */
    private void executeFileDownload(long nodeId)
    {
        Intent intent = new Intent(SearchActivity.this, DownloadService.class);
        intent.setAction("de.m.net.action.DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }


    /**
     * Uses the same service and NODE_ID extra as the download, with the cancel action.
     */
    private void cancelFileDownload(long nodeId)
    {
        Intent intent = new Intent(SearchActivity.this, DownloadService.class);
        intent.setAction("de.m.net.action.CANCEL");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }


    /**
     * Long snackbar anchored to the coordinator layout.
     */
    private void showInfo(String message)
    {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Errors use the same long snackbar as info messages; only the caller's text differs.
     */
    private void showError(String error)
    {
        Snackbar.make(mCoordinatorLayout, error, Snackbar.LENGTH_LONG).show();
    }


    /**
     * All error dialogs share one fragment tag.
     */
    private void showErrorDialog(String title, String error)
    {
        ErrorDialogFragment.newInstance(title, error).show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }


    /**
     * Assumes onStart has already found the fragment, since it calls it without a null check.
     */
    private void updateSortMethod(SdsConstants.SortMethod sortMethod)
    {
        mSearchFragment.onSortMethodChange(sortMethod);
    }


    private void updateFileFilter(SdsConstants.FileFilter fileFilter)
    {
        mSearchFragment.onFileFilterChange(fileFilter);
    }


    /**
     * Finds the MIME type from the node's extension in column 3, for example "pdf" gives
     * "application/pdf", then lets another app view the downloaded copy. An unknown extension, or
     * no app able to handle the type, shows the same unknown-file error dialog, and nothing
     * happens if the node row is missing.
     */
    private void openFile(long nodeId)
    {
        Cursor cursor = getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToNext()) {
                String fileExtension = cursor.getString(3);
                cursor.close();

                Uri uri = FilesProviderContract.Downloads.buildUri(nodeId);
                String mimeType = MimeTypeMap.getSingleton().
                        getMimeTypeFromExtension(fileExtension);

                if (mimeType == null) {
                    Log.e(LOG_TAG, "Could not find MIME type for + '" + fileExtension + "'!");
                    showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);

                    } else {
                        Log.e(LOG_TAG, "Could not find application for + '" + mimeType + "'!");
                        showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
                    }
                }
            } else {
                cursor.close();
            }
        }
    }


    /**
     * Hands the parent and node ids to the image viewer, presumably so it can browse siblings;
     * nothing is downloaded here.
     */
    private void openImage(long parentId, long nodeId)
    {
        Intent intent = new Intent(SearchActivity.this, ImageViewerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }


    private void playAudio(long parentId, long nodeId)
    {
        Intent intent = new Intent(SearchActivity.this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }


    /**
     * First sends the PAUSE action to PlayerService, then starts the video player with the node id
     * under "VideoNode".
     */
    private void playVideo(long nodeId)
    {
        Intent intent = new Intent(SearchActivity.this, PlayerService.class);
        intent.setAction("de.m.net.action.PAUSE");
        startService(intent);

        Intent videoViewIntent = new Intent(this, VideoPlayerActivity.class).putExtra("VideoNode", nodeId);
        startActivity(videoViewIntent);
    }
}
