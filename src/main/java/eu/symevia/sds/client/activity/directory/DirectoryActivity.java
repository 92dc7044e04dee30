/*
 * Lets the user browse a server-side tree of rooms, folders and files one level at a time. The
 * path from the root node to the shown node is kept in a stack, and each level is a
 * DirectoryFragment pushed onto the fragment back stack. Menu choices, dialog buttons and fragment
 * callbacks become intents for background services (fetch, sync, node, download, upload, player).
 * The services report back through broadcasts, which the inner receiver hands to handlers that
 * update progress dialogs, snackbars, error dialogs and the audio overlay, open downloaded files
 * or share links. Node and transfer metadata are read from content providers by column index.
 * Path, selection and transfer ids are saved in the instance state so a recreated activity resumes
 * the same flow.
 */
package eu.symevia.sds.client.activity.directory;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.SdsGlobals;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.activity.crypto.EncryptSetupActivity;
import eu.symevia.sds.client.activity.gallery.ImageViewerActivity;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.activity.search.SearchActivity;
import eu.symevia.sds.client.activity.setting.SettingsActivity;
import eu.symevia.sds.client.data.FilesProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.media.AudioPlayerActivity;
import eu.symevia.sds.client.media.PlayerService;
import eu.symevia.sds.client.media.VideoPlayerActivity;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.client.service.upload.UploadService;
import eu.symevia.sds.client.task.LogoutTask;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.client.view.AppUpdateDialogFragment;
import eu.symevia.sds.client.view.CreateDialogFragment;
import eu.symevia.sds.client.view.CreateDownloadShareDialogFragment;
import eu.symevia.sds.client.view.CreateFolderDialogFragment;
import eu.symevia.sds.client.view.CreateRoomDialogFragment;
import eu.symevia.sds.client.view.DeleteDialogFragment;
import eu.symevia.sds.client.view.DownloadDialogFragment;
import eu.symevia.sds.client.view.EditFileDialogFragment;
import eu.symevia.sds.client.view.EditRoomDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.client.view.LogoutDialogFragment;
import eu.symevia.sds.client.view.NodeDetailsDialogFragment;
import eu.symevia.sds.client.view.RenameFolderDialogFragment;
import eu.symevia.sds.client.view.SwipeDismissTouchListener;
import eu.symevia.sds.client.view.UploadDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements the listener of every dialog it shows, so each dialog button lands back here. The
 * handlers act on ids stored before the dialog opened (mSelectedNodeId, mSelectedNodeIds,
 * mDownloadNodeId, mUploadBatchId), not on anything the dialog passes back.
 */
public class DirectoryActivity extends AppLockSecuredActivity implements NavigationView.OnNavigationItemSelectedListener,
        CreateDialogFragment.CreateDialogListener, CreateRoomDialogFragment.CreateRoomDialogListener,
        CreateFolderDialogFragment.CreateFolderDialogListener, DownloadDialogFragment.DownloadDialogListener,
        UploadDialogFragment.UploadDialogListener, EditRoomDialogFragment.EditRoomDialogListener,
        RenameFolderDialogFragment.RenameFolderDialogListener, EditFileDialogFragment.EditFileDialogListener,
        DeleteDialogFragment.DeleteDialogListener, CreateDownloadShareDialogFragment.CreateDownloadShareDialogListener,
        AppUpdateDialogFragment.UpdateDialogListener, LogoutDialogFragment.LogoutDialogListener,
        ErrorDialogFragment.ErrorDialogListener {

    private static final String LOG_TAG = DirectoryActivity.class.getSimpleName();

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult switch on; each value
     * must stay distinct. The photo-upload permission code is also used when the plain file upload
     * asks for storage access.
     */
    private static final int REQUEST_CODE_PICK_FILE = 0;
    private static final int REQUEST_CODE_PICK_IMAGE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_PICK_COPY_TARGET = 3;
    private static final int REQUEST_CODE_PICK_MOVE_TARGET = 4;
    private static final int REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS = 5;

    /**
     * Dialog and fragment tags. The activity uses them to find fragments again after recreation,
     * and showErrorDialog uses them to tell whether a blocking dialog is already showing.
     */
    private static final String FRAGMENT_TAG_CREATE = "create_fragment";
    private static final String FRAGMENT_TAG_CREATE_ROOM = "create_room_fragment";
    private static final String FRAGMENT_TAG_CREATE_FOLDER = "create_folder_fragment";
    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_UPLOAD = "upload_fragment";
    private static final String FRAGMENT_TAG_EDIT = "edit_fragment";
    private static final String FRAGMENT_TAG_DELETE = "delete_fragment";
    private static final String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private static final String FRAGMENT_TAG_UPDATE = "update_fragment";
    private static final String FRAGMENT_TAG_LOGOUT = "logout_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same key for each value.
     */
    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_DOWNLOAD_NODE_ID = "download_node_id";
    private static final String STATE_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String STATE_SELECTED_NODE_ID = "selected_node_id";
    private static final String STATE_SELECTED_NODE_IDS = "selected_node_ids";
    private static final String STATE_TAKE_PHOTO_NAME = "take_photo_name";

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts sent while the activity is
     * stopped are missed. onResume makes up for this by reading download and upload state from the
     * provider and replaying the player's last event.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string. An action only gets here if registerReceiver also
            // adds it to the filter, so a new event needs a case here and an entry there.
            switch (intent.getAction()) {
                case "de.m.net.event.AUTH_FAILED": {
                    handleAuthEvents(intent);
                    break;
                }
                case "de.m.net.event.NODES_COPIED":
                case "de.m.net.event.NODES_MOVED":
                case "de.m.net.event.SHARE_CREATED":
                case "de.m.net.event.UPDATE_FAILED": {
                    handleNodeEvents(intent);
                    break;
                }
                case "de.m.net.event.NODE_FETCH_FAILED": {
                    handleNodeSyncEvents(intent);
                    break;
                }
                case "de.m.net.event.DOWNLOAD_STARTED":
                case "de.m.net.event.DOWNLOAD_PROGRESS":
                case "de.m.net.event.DOWNLOAD_FINISHED":
                case "de.m.net.event.DOWNLOAD_CANCELED":
                case "de.m.net.event.DOWNLOAD_FAILED": {
                    handleDownloadEvents(intent);
                    break;
                }
                case "de.m.net.event.UPLOAD_STARTED":
                case "de.m.net.event.UPLOAD_PROGRESS":
                case "de.m.net.event.UPLOAD_FINISHED":
                case "de.m.net.event.UPLOAD_CANCELED":
                case "de.m.net.event.UPLOAD_FAILED": {
                    handleUploadEvents(intent);
                    break;
                }
                case "de.m.net.event.START":
                case "de.m.net.event.PAUSE":
                case "de.m.net.event.STOP":
                case "de.m.net.event.DOWNLOAD":
                case "de.m.net.event.META_DATA":
                case "de.m.net.event.FAILED":
                    handlePlayerEvents(intent);
            }
        }

        // A missing ERROR_CODE defaults to 0 before mapping. A server-updated code offers the
        // update dialog and a network error shows only a snackbar. Every other code opens the
        // logout dialog, so a failed authentication leads the user out of the session.
        private void handleAuthEvents(Intent intent) {
            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);
            switch (responseCode) {
                case SERVER_UPDATED:
                    AppUpdateDialogFragment.newInstance(R.string.title_update, responseCode.getTextResId(), false)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);
                    break;
                case NETWORK_COMMUNICATION_ERROR:
                    showError(getString(responseCode.getTextResId()));
                    break;
                default:
                    LogoutDialogFragment.newInstance(R.string.title_error, responseCode.getTextResId(), false)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;
            }

        }

        // Reports the results of copy, move, share and update requests started by the execute
        // methods further down.
        private void handleNodeEvents(Intent intent) {
            switch (intent.getAction()) {
                case "de.m.net.event.NODES_COPIED": {
                    showInfo(getString(R.string.message_i_copied));
                    break;
                }
                case "de.m.net.event.NODES_MOVED": {
                    showInfo(getString(R.string.message_i_moved));
                    break;
                }
                case "de.m.net.event.SHARE_CREATED": {
                    // The access key becomes the last path segment of the link that shareLink
                    // builds.
                    String accessKey = intent.getStringExtra("ACCESS_KEY");
                    shareLink(accessKey);
                    break;
                }
                // Network errors get a short snackbar and other errors get a dialog. A code that
                // is neither is ignored without any message.
                case "de.m.net.event.UPDATE_FAILED": {
                    int errorCode = intent.getIntExtra("ERROR_CODE", 0);
                    SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);
                    if (responseCode.isNetworkError()) {
                        // a problem with server communication occurred
                        showError(getString(responseCode.getTextResId()));
                    } else if (responseCode.isError()) {
                        // unknown error
                        showErrorDialog(getString(R.string.title_error),
                                getString(responseCode.getTextResId()));
                    }
                    break;
                }
            }
        }

        // NODE_ID defaults to 0 when missing. That id is what the retry action of the snackbar
        // fetches again.
        private void handleNodeSyncEvents(Intent intent) {
            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);
            long nodeId = intent.getLongExtra("NODE_ID", 0);
            if (responseCode.isNetworkError()) {
                // a problem with server communication occurred
                showNodeSyncError(nodeId);
            } else if (responseCode.isError()) {
                // unknown error
                showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
            }
        }

        // Works in two steps: first map the action string to a local code, then act on it. The
        // code starts at -1, so an unexpected action matches no case and nothing happens.
        private void handleDownloadEvents(Intent intent) {

            final int START = 0;
            final int PROGRESS = 1;
            final int FINISH = 2;
            final int CANCEL = 3;
            final int FAIL = 4;
            int action = -1;

            // Byte counts default to 0 when the service leaves them out.
            long bytesRead = intent.getLongExtra("BYTES_READ", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);

            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);

            switch (intent.getAction()) {
                case "de.m.net.event.DOWNLOAD_STARTED":
                    action = START;
                    break;
                case "de.m.net.event.DOWNLOAD_PROGRESS":
                    action = PROGRESS;
                    break;
                case "de.m.net.event.DOWNLOAD_FINISHED":
                    action = FINISH;
                    break;
                case "de.m.net.event.DOWNLOAD_CANCELED":
                    action = CANCEL;
                    break;
                case "de.m.net.event.DOWNLOAD_FAILED":
                    action = FAIL;
                    break;
            }
            switch (action) {
                case START: {
                    // The dialog reference can be null, for example after recreation when no
                    // fragment with the download tag was found, so every branch checks it first.
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                }
                case PROGRESS: {
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;
                }
                // Opens the node stored in mDownloadNodeId by onFileClicked, not a node id from
                // the broadcast. The field is then reset to 0 so updateDownloadDialog in onResume
                // does not act on it again.
                case FINISH: {
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    // => start file viewer/editor
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0;
                    break;
                }
                case CANCEL: {
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    break;
                }
                // Failures also clear the remembered node so the file is not opened later. The
                // message choice is the same as for node updates, except the snackbar text is
                // prefixed with the download-failed message.
                case FAIL: {
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    if (responseCode.isNetworkError()) {
                        // a problem with server communication occurred
                        showError(getString(R.string.message_e_download_failed) + " " + getString(responseCode.getTextResId()));
                    } else if (responseCode.isError()) {
                        // unknown error
                        showErrorDialog(getString(R.string.title_error_download),
                                getString(responseCode.getTextResId()));
                    }
                    break;
                }
            }
        }

        // UPLOAD_POS and UPLOAD_TOTAL default to 1. A broadcast without them is therefore treated
        // as the last upload of a single-file batch.
        private void handleUploadEvents(Intent intent) {
            int uploadNumber = intent.getIntExtra("UPLOAD_POS", 1);
            int uploadTotal = intent.getIntExtra("UPLOAD_TOTAL", 1);
            long bytesSend = intent.getLongExtra("BYTES_SEND", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            String fileName = intent.getStringExtra("FILE_NAME");
            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);

            switch (intent.getAction()) {
                case "de.m.net.event.UPLOAD_STARTED": {
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateStart(uploadNumber, uploadTotal, bytesTotal);
                    }
                    break;
                }
                case "de.m.net.event.UPLOAD_PROGRESS": {
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateProgress(uploadNumber, uploadTotal, bytesSend,
                                bytesTotal);
                    }
                    break;
                }
                // In a batch of 3, finishing upload 1 fills its progress bar (bytesTotal of
                // bytesTotal) and keeps the dialog open. Finishing upload 3 dismisses the dialog,
                // and only then is the batch id cleared.
                case "de.m.net.event.UPLOAD_FINISHED": {
                    if (mUploadDialogFragment != null) {
                        if (uploadNumber < uploadTotal) {
                            mUploadDialogFragment.updateProgress(uploadNumber, uploadTotal, bytesTotal,
                                    bytesTotal);
                        } else {
                            mUploadDialogFragment.dismiss();
                        }
                    }
                    if (uploadNumber == uploadTotal) {
                        mUploadBatchId = 0;
                    }
                    break;
                }
                // A cancel or a failure ends the whole batch: the dialog closes and the batch id
                // goes back to 0. The file name is formatted into the message.
                case "de.m.net.event.UPLOAD_CANCELED": {
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadBatchId = 0;
                    showInfo(getString(R.string.message_e_upload_canceled, fileName));
                    break;
                }
                case "de.m.net.event.UPLOAD_FAILED": {
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadBatchId = 0;
                    showErrorDialog(getString(R.string.title_error_upload),
                            getString(responseCode.getTextResId(), fileName));
                    break;
                }
            }

        }
    };

    /**
     * The application object holds settings, globals, states, user data and the encryption
     * password that the code below reads.
     */
    private SdsApplication mApplication;
    private SdsConstants.LayoutType mLayoutType;
    private SdsConstants.SortMethod mSortMethod;
    private SdsConstants.FileFilter mFileFilter;
    private CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawer;
    private View mFilterContainer;
    private Toolbar mToolbar;
    private SwipeRefreshLayout mRefreshContainer;
    private TextView mFilterTextView;
    /**
     * Filled by registerCallback and emptied by unregisterCallback. Layout, sort and filter
     * changes are pushed to every fragment in it.
     */
    private List<DirectoryFragment> mDirectoryFragments = new ArrayList<>();
    private boolean mIsReceiverRegistered = false;
    /**
     * Node ids from the root (bottom) to the shown directory (top). peek() is the current
     * directory, and the handlers expect at least the root entry to be present.
     */
    private Stack<Long> mPathNodeIds = new Stack<>();
    private DownloadDialogFragment mDownloadDialogFragment;
    private UploadDialogFragment mUploadDialogFragment;
    private View mEncryptionInfoContainer;
    /**
     * 0 means no download is waiting to be opened. Otherwise it holds the node to open when
     * DOWNLOAD_FINISHED arrives.
     */
    private long mDownloadNodeId = 0;
    /**
     * 0 means no upload batch is being watched. Otherwise it holds the batch the upload dialog
     * tracks.
     */
    private int mUploadBatchId = 0;
    private long mSelectedNodeId = 0;
    /**
     * Node ids chosen for copy, move or delete, kept until the picker result or the dialog button
     * arrives.
     */
    private long[] mSelectedNodeIds = new long[0];
    /**
     * Name of the temp file the camera writes into. It must survive recreation because the result
     * comes back later in handleTakePhoto.
     */
    private String mTakePhotoName = null;
    /**
     * Time in milliseconds of the last back press at the root that showed the leave toast; 0 means
     * none is pending.
     */
    private long mLeaveAppTime = 0;
    private View mAudioPlayerOverlay;
    private ImageView mPlayButton;
    private ProgressBar mAudioProgress;
    private TextView mAudioText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        // Layout type comes from persistent settings, while sort method and filter come from the
        // globals. Both are read again in onRestart.
        mApplication = (SdsApplication) getApplication();
        mLayoutType = mApplication.getSettings().getLayoutType();
        SdsGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        // The root is pushed only on a fresh start. On recreation the stack is refilled by
        // onRestoreInstanceState, which runs after onCreate and before onResume calls peek().
        if (savedInstanceState == null) {
            // set root node id as first ("home") node (which never changes)
            mPathNodeIds.push(SdsConstants.NodeIds.ROOT);
        }

        setContentView(R.layout.activity_directory);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);

        mDrawer = (DrawerLayout) findViewById(R.id.container_drawer);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Links the toolbar's navigation button to the drawer; syncState sets the icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.nav_open,
                R.string.nav_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        mFilterContainer = findViewById(R.id.container_filter_status);
        ImageView filterImageView = (ImageView) findViewById(R.id.image_filter_status);
        if (filterImageView != null) {
            // Tapping the filter badge resets the filter to NONE by the same path as choosing the
            // none item in the options menu.
            filterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, SdsConstants.FileFilter.NONE);
                }
            });
        }
        mFilterTextView = (TextView) findViewById(R.id.view_filter_status);

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        if (navView != null) {
            navView.setNavigationItemSelectedListener(this);
            // The header shows "first last" and the e-mail of the logged-in user.
            View navHeaderLayout = navView.getHeaderView(0);
            TextView userNameTextView = (TextView) navHeaderLayout.findViewById(R.id.view_name);
            TextView userEMailTextView = (TextView) navHeaderLayout.findViewById(R.id.view_email);
            UserData userData = mApplication.getUserData();
            userNameTextView.setText(String.format("%s %s", userData.getFirstName(), userData.getLastName()));
            userEMailTextView.setText(userData.getEMail());

            // Whether the help and feedback entry appears is set by a boolean resource.
            boolean showHelpFeedback = getResources().getBoolean(R.bool.nav_help_feedback_enabled);
            MenuItem helpFeedbackItem = navView.getMenu().findItem(R.id.nav_help_feedback);
            helpFeedbackItem.setVisible(showHelpFeedback);
        }

        // Banner asking the user to set up encryption. updateEncryptionInfo shows it only for
        // encrypted nodes when no encryption password is available.
        mEncryptionInfoContainer = findViewById(R.id.container_info);
        if (mEncryptionInfoContainer != null) {
            TextView textView = (TextView) mEncryptionInfoContainer.findViewById(R.id.view_info_text);
            textView.setText(R.string.encrypt_info_text);
            Button button = (Button) mEncryptionInfoContainer.findViewById(R.id.button_info_action);
            button.setText(R.string.encrypt_info_action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(DirectoryActivity.this, EncryptSetupActivity.class));
                }
            });
        }

        mRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            // A pull to refresh re-fetches the directory that is currently on top of the path
            // stack.
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    handleRefreshNode(mPathNodeIds.peek());
                }
            });
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the root (stack size 1) only rooms can be created, so the room dialog
                    // opens directly. Deeper down, the generic create dialog opens and is told
                    // whether the current node is a room.
                    if (mPathNodeIds.size() > 1) {
                        Bundle args = new Bundle();
                        args.putBoolean("show_create_room_view", isNodeARoom(mPathNodeIds.peek()));
                        CreateDialogFragment fragment = new CreateDialogFragment();
                        fragment.setArguments(args);
                        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE);

                    } else {
                        onCreateRoom();
                    }
                }
            });
        }

        mAudioPlayerOverlay = findViewById(R.id.container_audio_overlay);
        View audioControlsContainer = findViewById(R.id.container_audio_controls);
        if (audioControlsContainer != null) {
            // One listener is shared by all audio controls. Swiping the controls away hides the
            // overlay and sends STOP to PlayerService. Taps on text, previous, pause, resume and
            // next either open the audio player or send the matching action to the service.
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    audioControlsContainer,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public void onDismiss(View view) {
                            mAudioPlayerOverlay.setVisibility(View.GONE);
                            Intent stopIntent = new Intent(DirectoryActivity.this, PlayerService.class);
                            stopIntent.setAction("de.m.net.action.STOP");
                            startService(stopIntent);
                        }

                        @Override
                        public void onTextClicked() {
                            startActivity(new Intent(DirectoryActivity.this, AudioPlayerActivity.class));
                        }

                        @Override
                        public void onPreviousClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.m.net.action.PREVIOUS");
                            startService(intent);
                        }

                        @Override
                        public void onPauseClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.m.net.action.PAUSE");
                            startService(intent);
                        }

                        @Override
                        public void onResumeClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.m.net.action.RESUME");
                            startService(intent);
                        }

                        @Override
                        public void onNextClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.m.net.action.NEXT");
                            startService(intent);
                        }
                    }
            );

            mAudioText = (TextView) audioControlsContainer.findViewById(R.id.view_player_text);
            mAudioText.setOnTouchListener(touchListener);

            mPlayButton = (ImageView) audioControlsContainer.findViewById(R.id.image_player_play);
            // The tag holds the drawable id currently shown on the play button. handlePlayerEvents
            // updates tag and image together so they stay in step.
            mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
            mPlayButton.setOnTouchListener(touchListener);

            mAudioProgress = (ProgressBar) audioControlsContainer.findViewById(R.id.spinner_player);

            View previousButton = audioControlsContainer.findViewById(R.id.image_player_previous);
            previousButton.setOnTouchListener(touchListener);

            View nextButton = audioControlsContainer.findViewById(R.id.image_player_next);
            nextButton.setOnTouchListener(touchListener);

            audioControlsContainer.setOnTouchListener(touchListener);
        }

        // The root fragment is added only on a fresh start. After recreation the fragment manager
        // restores the fragments and the back stack itself.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("node_id", SdsConstants.NodeIds.ROOT);
            DirectoryFragment fragment = new DirectoryFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment,
                    FRAGMENT_TAG_DIRECTORY).commit();
        }
    }

    /**
     * Rebuilds the path stack by pushing the saved ids in order. A saved array [ROOT, 12, 40]
     * gives peek() == 40, matching the bottom-to-top order written by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        long[] nodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
        if (nodeIds != null) {
            for (long nodeId : nodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }
        mDownloadNodeId = savedInstanceState.getLong(STATE_DOWNLOAD_NODE_ID, 0);
        mUploadBatchId = savedInstanceState.getInt(STATE_UPLOAD_BATCH_ID, 0);
        mSelectedNodeId = savedInstanceState.getLong(STATE_SELECTED_NODE_ID, 0);
        // Restores the ids needed by dialogs and pickers that may still return after recreation.
        mSelectedNodeIds = savedInstanceState.getLongArray(STATE_SELECTED_NODE_IDS);
        mTakePhotoName = savedInstanceState.getString(STATE_TAKE_PHOTO_NAME);

        // download/upload dialog fragments have to be retrieved (re-initialized)!
        mDownloadDialogFragment = (DownloadDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
        mUploadDialogFragment = (UploadDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_UPLOAD);
    }

    /**
     * Settings and globals may have changed in another activity. Each changed value is taken over,
     * and the options menu is rebuilt so onCreateOptionsMenu checks the right items.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");

        SdsConstants.LayoutType layoutType = mApplication.getSettings().getLayoutType();
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            invalidateOptionsMenu();
        }

        SdsConstants.SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
        if (sortMethod != mSortMethod) {
            mSortMethod = sortMethod;
            invalidateOptionsMenu();
        }

        SdsConstants.FileFilter fileFilter = mApplication.getGlobals().getFileFilter();
        if (fileFilter != mFileFilter) {
            mFileFilter = fileFilter;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        registerReceiver();
    }

    /**
     * The receiver was not registered while the activity was stopped. These calls rebuild the
     * title, filter bar, banner, transfer dialogs and player overlay from stored state, then fetch
     * the current directory again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");

        // update ui based on changes while this activity was not active!
        // => See "register/unregisterReceiver()" ...

        updateTitle(mPathNodeIds.peek());

        updateFileFilterText(mFileFilter);

        updateEncryptionInfo(mPathNodeIds.peek());

        updateDownloadDialog();

        updateUploadDialog();

        updateAudioPlayerOverlay();

        executeNodeFetch(mPathNodeIds.peek());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");

        // Stack.get(i) counts from the bottom, so the array lists the path from the root to the
        // current node. onRestoreInstanceState relies on that order.
        long[] nodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, nodeIds);
        outState.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);
        outState.putInt(STATE_UPLOAD_BATCH_ID, mUploadBatchId);
        outState.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);
        outState.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);
        outState.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);

        // The state is written before calling super, in the same bundle the framework then saves.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop");

        unregisterReceiver();
    }

    /**
     * An open drawer is closed first. At the root, a press shows the leave toast unless the
     * previous toast was less than 10000 ms ago. Example: press at t=0 shows the toast; a press at
     * t=4000 fails 0+10000 < 4000 and exits through super.
     */
    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");

        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mPathNodeIds.size() == 1 && mLeaveAppTime + 10000 < System.currentTimeMillis()) {
            Toast.makeText(this, R.string.message_i_leave_app, Toast.LENGTH_SHORT).show();
            mLeaveAppTime = System.currentTimeMillis();
        } else {
            // Inside a subfolder, super pops the fragment back stack entry added by
            // onDirectoryChanged. The path stack is popped here as well so both stay in step, and
            // the parent is then retitled and fetched again.
            mLeaveAppTime = 0;
            super.onBackPressed();
            if (mPathNodeIds.size() > 1) {
                mPathNodeIds.pop();
                updateTitle(mPathNodeIds.peek());
                updateEncryptionInfo(mPathNodeIds.peek());
                executeNodeFetch(mPathNodeIds.peek());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS: {
                // Only one permission is requested, so exactly one granted result is expected. A
                // denial, or an empty array from a cancelled request, shows the read-permission
                // error instead of opening the picker.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // all permissions have been granted => continue upload ...
                    onChooseUploadFile();
                } else {
                    // not all permissions have been granted => error
                    showError(getResources().getString(SdsResponseCode.PERMISSION_NO_READ_EXTERNAL.getTextResId()));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Results other than RESULT_OK, such as a cancelled picker or camera, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE:
                case REQUEST_CODE_PICK_IMAGE_VIDEO: {
                    ArrayList<Uri> uris = new ArrayList<>();
                    // Multiple selections arrive as ClipData items; a single selection arrives as
                    // the intent's data URI.
                    ClipData clipData = returnIntent.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item clipDataItem = clipData.getItemAt(i);
                            uris.add(clipDataItem.getUri());
                        }
                    } else {
                        uris.add(returnIntent.getData());
                    }
                    handlePickFile(uris);
                    break;
                }
                case REQUEST_CODE_TAKE_PHOTO: {
                    handleTakePhoto();
                    break;
                }
                case REQUEST_CODE_PICK_COPY_TARGET: {
                    // The picker returns the chosen target in target_node_id; it defaults to 0 if
                    // missing.
                    long targetNodeId = returnIntent.getLongExtra("target_node_id", 0);
                    handlePickCopyTarget(targetNodeId);
                    break;
                }
                case REQUEST_CODE_PICK_MOVE_TARGET: {
                    long targetNodeId = returnIntent.getLongExtra("target_node_id", 0);
                    handlePickMoveTarget(targetNodeId);
                    break;
                }
            }
        }
    }

    /**
     * The dialog is in multi-file mode when more than one URI was picked. It is shown before the
     * service starts, so the first broadcasts find it. The batch id comes from the application's
     * state object and is stored so progress and cancel refer to it.
     */
    private void handlePickFile(ArrayList<Uri> uris) {
        mUploadDialogFragment = UploadDialogFragment.newInstance(uris.size() > 1);
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        executeFileUpload(mUploadBatchId, mPathNodeIds.peek(), uris);
    }

    /**
     * Uploads the single file the camera wrote. It uses the name stored by onTakePhoto, which is
     * kept in the saved state because the camera may cause this activity to be recreated.
     */
    private void handleTakePhoto() {
        mUploadDialogFragment = UploadDialogFragment.newInstance(false);
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        executePhotoUpload(mUploadBatchId, mPathNodeIds.peek(), uri);
    }

    /**
     * Copying is allowed only when the current directory and the target have the same encryption
     * flag. Copying between an encrypted and a plain node is refused with a dialog.
     */
    private void handlePickCopyTarget(long targetNodeId) {
        // check if source and target folder are both encrypted or not ...
        if (isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId)) {
            executeNodeCopy(targetNodeId, mSelectedNodeIds);
            // The selection is cleared right after the request is sent, without waiting for the
            // copy to finish.
            uncheckItems();
        } else {
            showErrorDialog(getString(R.string.title_error),
                    getString(SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED.getTextResId()));
        }
    }

    /**
     * Same encryption check as copy. The move request also carries the current directory as its
     * source.
     */
    private void handlePickMoveTarget(long targetNodeId) {
        // check if source and target folder are both encrypted or not ...
        if (isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId)) {
            executeNodeMove(mPathNodeIds.peek(), targetNodeId, mSelectedNodeIds);
            uncheckItems();
        } else {
            showErrorDialog(getString(R.string.title_error),
                    getString(SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED.getTextResId()));
        }
    }

    /**
     * Reads column 1 of the basic projection as the node type string. No row, or a null cursor,
     * gives false.
     */
    private boolean isNodeARoom(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isRoom = false;
        if (cursor != null && cursor.moveToNext()) {
            isRoom = cursor.getString(1).equals("room");
        }
        if (cursor != null) {
            cursor.close();
        }

        return isRoom;
    }

    /**
     * Column 9 of the basic projection is treated as the encryption flag: any positive value means
     * encrypted. No row gives false.
     */
    private boolean isNodeEncrypted(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            if (cursor.getInt(9) > 0) {
                isEncrypted = true;
            } else {
                isEncrypted = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * The root uses a fixed title. Other nodes show column 2 (the name), or a "gone" title when
     * the provider has no row for the id.
     */
    private void updateTitle(long nodeId) {
        if (nodeId == SdsConstants.NodeIds.ROOT) {
            mToolbar.setTitle(R.string.activity_title_node_root);
        } else {
            Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                    SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                mToolbar.setTitle(cursor.getString(2));
                cursor.close();
            } else {
                mToolbar.setTitle(R.string.activity_title_node_gone);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Only the four media filters get a topic. NONE falls through with a null topic, which hides
     * the filter bar.
     */
    private void updateFileFilterText(SdsConstants.FileFilter fileFilter) {
        String topic = null;
        switch (fileFilter) {
            case DOCUMENT:
                topic = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                topic = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                topic = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                topic = getString(R.string.action_menu_filter_video);
                break;
        }

        if (topic != null) {
            mFilterContainer.setVisibility(View.VISIBLE);
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, topic));
        } else {
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The banner appears only for an encrypted node while the application holds no encryption
     * password.
     */
    private void updateEncryptionInfo(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            isEncrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean show = isEncrypted && mApplication.getEncryptionPassword() == null;
        mEncryptionInfoContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * PlayerService keeps its last broadcast. Replaying it here restores the overlay, and a null
     * event (nothing has played) hides it.
     */
    private void updateAudioPlayerOverlay() {
        // Restore the state if there is a currently playing song
        Intent intent = PlayerService.getLastEvent();
        handlePlayerEvents(intent);
    }

    /**
     * Checks a download that was remembered before the activity stopped. Column 2 of the download
     * row is its status. Any status other than RUNNING, including a missing row, closes the dialog
     * and forgets the node, so a download that finished while stopped is not opened automatically.
     */
    private void updateDownloadDialog() {
        if (mDownloadNodeId != 0) {
            Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(mDownloadNodeId),
                    SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
            int downloadState = SdsConstants.DownloadStatus.NONE;
            if (cursor != null && cursor.moveToNext()) {
                downloadState = cursor.getInt(2);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (downloadState != SdsConstants.DownloadStatus.RUNNING) {
                // isAdded guards against a restored reference whose fragment is no longer
                // attached.
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0;
            }
        }
    }

    /**
     * Checks the watched upload batch. Rows come in id order; the loop keeps the last row's status
     * but stops at the first CANCELED or FAILED row. Example: FINISHED, FAILED, RUNNING stops at
     * FAILED, so the dialog closes and the error names the second file. FINISHED, RUNNING leaves
     * RUNNING and the dialog stays.
     */
    private void updateUploadDialog() {
        if (mUploadBatchId != 0) {
            Cursor cursor = getContentResolver().query(SdsProviderContract.Uploads.CONTENT_URI,
                    SdsProviderContract.Uploads.PROJECTION_ALL, "batch_id = ?",
                    new String[]{Integer.toString(mUploadBatchId)}, "_id ASC", null);
            String name = "";
            int uploadState = SdsConstants.UploadStatus.NONE;
            SdsResponseCode responseCode = SdsResponseCode.UNKNOWN;
            // Columns used: 4 is the file name, 6 the status and 9 the error code. With no rows,
            // the status stays NONE and nothing changes.
            while (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(4);
                uploadState = cursor.getInt(6);
                responseCode = SdsResponseCode.getErrorCode(cursor.getInt(9));
                if (uploadState == SdsConstants.UploadStatus.CANCELED
                        || uploadState == SdsConstants.UploadStatus.FAILED) {
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if ((uploadState == SdsConstants.UploadStatus.CANCELED)
                    || (uploadState == SdsConstants.UploadStatus.FINISHED)
                    || (uploadState == SdsConstants.UploadStatus.FAILED)) {
                if (mUploadDialogFragment != null && mUploadDialogFragment.isAdded()) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadBatchId = 0;
            }
            if (uploadState == SdsConstants.UploadStatus.FAILED) {
                showErrorDialog(getString(R.string.title_error_upload), getString(responseCode.getTextResId(), name));
            }
        }
    }

    /**
     * The getters give fragments the current layout, sort method and filter when they build their
     * views.
     */
    public SdsConstants.LayoutType getLayoutType() {
        return mLayoutType;
    }

    public SdsConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }

    public SdsConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }

    /**
     * DirectoryFragment instances register here to receive layout, sort and filter changes through
     * the update methods below.
     */
    public void registerCallback(DirectoryFragment callback) {
        mDirectoryFragments.add(callback);
    }

    public void unregisterCallback(DirectoryFragment callback) {
        mDirectoryFragments.remove(callback);
    }

    /**
     * Lets a fragment turn pull-to-refresh on or off.
     */
    public void setRefreshEnabled(boolean enable) {
        mRefreshContainer.setEnabled(enable);
    }

    /**
     * Uncheck all checked items in the current file directory.
     */
    private void uncheckItems() {
        // Looks up the current directory fragment by its shared tag and clears its checked items.
        ListFragment fragment = (ListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIRECTORY);
        fragment.uncheckItems();
    }

    /**
     * Every action that the receiver's switch handles must be listed here, or it never reaches the
     * receiver. The flag is then set for unregisterReceiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.m.net.event.AUTH_FAILED");
        intentFilter.addAction("de.m.net.event.NODES_COPIED");
        intentFilter.addAction("de.m.net.event.NODES_MOVED");
        intentFilter.addAction("de.m.net.event.SHARE_CREATED");
        intentFilter.addAction("de.m.net.event.UPDATE_FAILED");
        intentFilter.addAction("de.m.net.event.NODE_FETCH_FAILED");
        intentFilter.addAction("de.m.net.event.DOWNLOAD_STARTED");
        intentFilter.addAction("de.m.net.event.DOWNLOAD_PROGRESS");
        intentFilter.addAction("de.m.net.event.DOWNLOAD_FINISHED");
        intentFilter.addAction("de.m.net.event.DOWNLOAD_CANCELED");
        intentFilter.addAction("de.m.net.event.DOWNLOAD_FAILED");
        intentFilter.addAction("de.m.net.event.UPLOAD_STARTED");
        intentFilter.addAction("de.m.net.event.UPLOAD_PROGRESS");
        intentFilter.addAction("de.m.net.event.UPLOAD_FINISHED");
        intentFilter.addAction("de.m.net.event.UPLOAD_CANCELED");
        intentFilter.addAction("de.m.net.event.UPLOAD_FAILED");
        intentFilter.addAction("de.m.net.event.START");
        intentFilter.addAction("de.m.net.event.PAUSE");
        intentFilter.addAction("de.m.net.event.DOWNLOAD");
        intentFilter.addAction("de.m.net.event.STOP");
        intentFilter.addAction("de.m.net.event.META_DATA");
        intentFilter.addAction("de.m.net.event.FAILED");
        registerReceiver(mReceiver, intentFilter);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * The switch matches by case label, so the leading default applies only to ids that are not
     * listed. Settings closes the drawer and opens SettingsActivity. Help opens the URL from a
     * string resource. Logout asks for confirmation before onLogoutDialogOk runs.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean handled = true;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.container_drawer);
        if (drawer != null) {
            switch (item.getItemId()) {
                default:
                    drawer.closeDrawer(GravityCompat.START);
                    break;
                case R.id.nav_settings:
                    drawer.closeDrawer(GravityCompat.START);
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
                case R.id.nav_help_feedback:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.nav_help_feedback_url)));
                    startActivity(intent);
                    break;
                case R.id.nav_logout:
                    LogoutDialogFragment.newInstance(R.string.title_logout, R.string.message_q_logout, true)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;

            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * The layout item shows the layout the user would switch to: in LIST mode it shows the grid
     * icon and title, and the other way round. The items for the current sort method and filter
     * are then checked, with name and none as fallbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_directory_action, menu);

        // setup layout type
        MenuItem item = menu.findItem(R.id.action_change_layout);
        int iconResId = mLayoutType == SdsConstants.LayoutType.LIST ? R.drawable.ic_view_grid_white_24dp :
                R.drawable.ic_view_list_white_24dp;
        int titleResId = mLayoutType == SdsConstants.LayoutType.LIST ? R.string.action_change_layout_grid :
                R.string.action_change_layout_list;
        item.setIcon(iconResId);
        item.setTitle(titleResId);

        // setup sort method
        switch (mSortMethod) {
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

        // setup filter
        switch (mFileFilter) {
            case DOCUMENT:
                item = menu.findItem(R.id.action_filter_text);
                break;
            case IMAGE:
                item = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                item = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                item = menu.findItem(R.id.action_filter_video);
                break;
            case NONE:
                item = menu.findItem(R.id.action_filter_none);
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
     * Each sort and filter item goes to a helper with its enum value. Unknown ids are left to
     * super, which handles the Up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_search: {
                startSearch(mPathNodeIds.peek());
                handled = true;
                break;
            }
            case R.id.action_change_layout: {
                handleLayoutItemSelected(item);
                handled = true;
                break;
            }
            case R.id.action_sort_name: {
                handleSortItemSelected(item, SdsConstants.SortMethod.NAME);
                handled = true;
                break;
            }
            case R.id.action_sort_extension: {
                handleSortItemSelected(item, SdsConstants.SortMethod.EXTENSION);
                handled = true;
                break;
            }
            case R.id.action_sort_last_modified: {
                handleSortItemSelected(item, SdsConstants.SortMethod.LAST_MODIFIED);
                handled = true;
                break;
            }
            case R.id.action_sort_size: {
                handleSortItemSelected(item, SdsConstants.SortMethod.SIZE_USED);
                handled = true;
                break;
            }
            case R.id.action_filter_none: {
                handleFilterItemSelected(item, SdsConstants.FileFilter.NONE);
                handled = true;
                break;
            }
            case R.id.action_filter_text: {
                handleFilterItemSelected(item, SdsConstants.FileFilter.DOCUMENT);
                handled = true;
                break;
            }
            case R.id.action_filter_image: {
                handleFilterItemSelected(item, SdsConstants.FileFilter.IMAGE);
                handled = true;
                break;
            }
            case R.id.action_filter_audio: {
                handleFilterItemSelected(item, SdsConstants.FileFilter.AUDIO);
                handled = true;
                break;
            }
            case R.id.action_filter_video: {
                handleFilterItemSelected(item, SdsConstants.FileFilter.VIDEO);
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Toggles between LIST and GRID. Example: LIST becomes GRID, and the item then shows the list
     * icon and title for switching back. Registered fragments are told before the choice is saved
     * in settings, which onCreate and onRestart read.
     */
    private void handleLayoutItemSelected(MenuItem item) {
        mLayoutType = mLayoutType == SdsConstants.LayoutType.LIST ?
                SdsConstants.LayoutType.GRID : SdsConstants.LayoutType.LIST;
        int iconResId = mLayoutType == SdsConstants.LayoutType.LIST ? R.drawable.ic_view_grid_white_24dp :
                R.drawable.ic_view_list_white_24dp;
        int titleResId = mLayoutType == SdsConstants.LayoutType.LIST ? R.string.action_change_layout_grid :
                R.string.action_change_layout_list;
        item.setIcon(iconResId);
        item.setTitle(titleResId);
        updateNodesLayout(mLayoutType);

        // store selection persistent ...
        mApplication.getSettings().setLayoutType(mLayoutType);
    }

    /**
     * Updates the field, checks the item, notifies the registered fragments and saves the sort
     * method in the globals.
     */
    private void handleSortItemSelected(MenuItem item, SdsConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
        item.setChecked(true);
        updateSortMethod(mSortMethod);

        // store selection persistent ...
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    /**
     * Same pattern for the filter; it also refreshes the filter bar text.
     */
    private void handleFilterItemSelected(MenuItem item, SdsConstants.FileFilter filter) {
        mFileFilter = filter;
        item.setChecked(true);
        updateFileFilterText(mFileFilter);
        updateFileFilter(mFileFilter);

        // store selection persistent ...
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    /**
     * Starts the fetch and stops the refresh spinner after SdsConstants.SECOND, whether or not the
     * fetch has finished.
     */
    public void handleRefreshNode(long nodeId) {
        executeNodeFetch(nodeId);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshContainer.setRefreshing(false);
            }
        }, SdsConstants.SECOND);
    }

    /**
     * Drives the audio overlay from player broadcasts or the replayed last event; null means
     * nothing to show.
     */
    private void handlePlayerEvents(Intent intent) {
        if (intent == null) {
            mAudioPlayerOverlay.setVisibility(View.GONE);
        } else {
            Log.d(LOG_TAG, "handle Player Event " + intent.getAction());
            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            SdsResponseCode responseCode = SdsResponseCode.getErrorCode(errorCode);
            String title = intent.getStringExtra("TITLE");

            switch (intent.getAction()) {
                // A failure hides the loading spinner and brings back the play button, but leaves
                // the overlay's visibility as it was.
                case "de.m.net.event.FAILED":
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    if (responseCode != null)
                        showError(getString(responseCode.getTextResId()));
                    break;
                // START shows the pause icon because audio is now playing; PAUSE switches back to
                // the play icon. Both keep the button tag in step with the image.
                case "de.m.net.event.START":
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_pause_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mAudioText.setText(title);
                    break;
                case "de.m.net.event.PAUSE":
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    mAudioText.setText(title);
                    break;
                // While the audio file loads, the play button is INVISIBLE rather than GONE, so it
                // keeps its space while the spinner is shown.
                case "de.m.net.event.DOWNLOAD":
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mAudioProgress.setIndeterminate(true);
                    mAudioProgress.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mAudioText.setText("Loading File: " + title);
                    break;
                case "de.m.net.event.STOP":
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    break;
                case "de.m.net.event.META_DATA":
                    mAudioText.setText(title);
                    break;
            }
        }
    }

    /**
     * Each push here pairs with one fragment back stack entry, so the pop in onBackPressed and the
     * back stack stay aligned. The new level is then retitled, its banner updated and its children
     * fetched.
     */
    public void onDirectoryChanged(long nodeId) {
        mPathNodeIds.push(nodeId);
        Bundle args = new Bundle();
        args.putLong("node_id", nodeId);
        DirectoryFragment baseFragment = new DirectoryFragment();
        baseFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_content, baseFragment,
                FRAGMENT_TAG_DIRECTORY).addToBackStack(null).commit();
        updateTitle(nodeId);
        updateEncryptionInfo(nodeId);
        executeNodeFetch(nodeId);
    }

    /**
     * A finished local copy is opened at once. Otherwise the node is remembered, the progress
     * dialog is shown and the download starts; DOWNLOAD_FINISHED later opens it.
     */
    public void onFileClicked(long nodeId) {
        if (!checkIsDownloadCompleted(nodeId)) {
            mDownloadNodeId = nodeId; // remember node id to open file after download
            mDownloadDialogFragment = DownloadDialogFragment.newInstance();
            mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);
            executeFileDownload(nodeId);
        } else {
            openFile(nodeId);
        }
    }

    /**
     * The image viewer and the audio player get the current directory as parent along with the
     * clicked node.
     */
    public void onImageClicked(long nodeId) {
        openImage(mPathNodeIds.peek(), nodeId);
    }

    public void onAudioClicked(long nodeId) {
        playAudio(mPathNodeIds.peek(), nodeId);
    }

    public void onVideoClicked(long nodeId) {
        playVideo(nodeId);
    }

    /**
     * The displayed name is name plus "." plus extension. For example "report" with "pdf" gives
     * "report.pdf", and a null extension gives the name alone. Rooms, folders and files each get
     * their own dialog under the same tag. Any other type throws IllegalStateException, and a
     * missing row shows nothing.
     */
    public void onNodeEdit(long nodeId) {
        Log.d(LOG_TAG, "onNodeEdit: " + nodeId);

        mSelectedNodeId = nodeId; // remember selected node

        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // extract extras ...
            String type = cursor.getString(1);
            String name = cursor.getString(2);
            String extension = cursor.getString(3);
            cursor.close();
            String nameAndExtension = extension != null ? name + "." + extension : name;
            // add extras to fragment as arguments ...
            Bundle args = new Bundle();
            String fragmentTag;
            DialogFragment fragment;
            switch (type) {
                case "room":
                    args.putString("name", nameAndExtension);
                    fragment = new EditRoomDialogFragment();
                    fragmentTag = FRAGMENT_TAG_EDIT;
                    break;
                case "folder":
                    args.putString("name", nameAndExtension);
                    fragment = new RenameFolderDialogFragment();
                    fragmentTag = FRAGMENT_TAG_EDIT;
                    break;
                case "file":
                    args.putString("name", nameAndExtension);
                    fragment = new EditFileDialogFragment();
                    fragmentTag = FRAGMENT_TAG_EDIT;
                    break;
                default:
                    throw new IllegalStateException("Invalid node type!");
            }
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), fragmentTag);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Opens the picker for a copy target. The selection is stored so handlePickCopyTarget can use
     * it, even after recreation.
     */
    public void onNodeCopy(long[] nodeIds) {
        mSelectedNodeIds = nodeIds; // remember selected nodes

        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_copy);
        intent.putExtra("action_drawable_id", R.drawable.ic_copy_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
    }

    /**
     * Unlike copy, the move picker also receives the source directory and the selected ids.
     */
    @SuppressWarnings("ConstantConditions")
    public void onNodeMove(long[] nodeIds) {
        mSelectedNodeIds = nodeIds; // remember selected nodes

        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_move);
        intent.putExtra("action_drawable_id", R.drawable.ic_move_white_24dp);
        intent.putExtra("source_node_id", mPathNodeIds.peek());
        intent.putExtra("node_ids", nodeIds);
        startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
    }

    /**
     * The delete dialog gets no arguments; onDeleteDialogOk deletes the ids stored here.
     */
    public void onNodeDelete(long[] nodeIds) {
        mSelectedNodeIds = nodeIds; // remember selected nodes

        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    /**
     * The share dialog's create button shares the node stored here.
     */
    public void onNodeShare(long nodeId) {
        Log.d(LOG_TAG, "onNodeShare: " + nodeId);

        mSelectedNodeId = nodeId; // remember selected node

        CreateDownloadShareDialogFragment fragment = new CreateDownloadShareDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
    }

    /**
     * Uses the full projection, whose column indices differ from the basic one. Here column 9 is
     * the path, while in the basic projection column 9 is read as the encryption flag.
     */
    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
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
            NodeDetailsDialogFragment fragment = new NodeDetailsDialogFragment();
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onCreateRoom() {
        CreateRoomDialogFragment fragment = new CreateRoomDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_ROOM);
    }

    @Override
    public void onCreateFolder() {
        CreateFolderDialogFragment fragment = new CreateFolderDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_FOLDER);
    }

    /**
     * Without read access to external storage, the runtime permission is requested on API 23 and
     * later. The answer arrives in onRequestPermissionsResult, which then opens the file picker.
     */
    @Override
    public void onUploadFile() {
        // another permission check for reading the file data from device's external storage ...
        if (!mApplication.hasReadExternalStoragePermission()) {
            // calling system dialog ...
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS);
                    }
                }
            }).start();
        } else {
            // all permissions granted
            onChooseUploadFile();
        }

    }

    /**
     * Any openable content type can be picked; selecting several files is allowed on API 18 and
     * later. The result is handled under REQUEST_CODE_PICK_FILE.
     */
    private void onChooseUploadFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        // add category that is requested (we know that we can open it!)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // allow user to select multiple files, if device is on API 18+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    /**
     * Photo and video picks share one request code, so both go through handlePickFile.
     */
    @Override
    public void onUploadPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        // allow user to select multiple photos, if device is on API 18+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    @Override
    public void onUploadVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");

        // allow user to select multiple video clips, if device is on API 18+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    /**
     * The temp file is created in the "uploads" directory under the app's files dir. Its name
     * starts with a yyyy-MM-dd_HH-mm-ss timestamp, gets a suffix from createTempFile and ends in
     * ".jpg". If creation throws IOException, the camera is not started and only a log line is
     * written.
     */
    @Override
    public void onTakePhoto() {
        // create temporary file to store captured photo
        File tempFile;
        try {
            String dateTimePart = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                    Locale.getDefault()).format(new Date());
            File directory = new File(getFilesDir().getAbsolutePath() + "/uploads");
            tempFile = File.createTempFile(dateTimePart, ".jpg", directory);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Creation of camera temp file failed! ('" + e.getMessage() + "')");
            return; // stop, we can't provide a valid file target ...
        }

        // create intent for taking photo and pass previously created temp file for
        // camera provider and save its name for later use ...
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes through the provider URI built from this name, and handleTakePhoto
        // rebuilds the same URI for the upload.
        mTakePhotoName = tempFile.getName(); // create name
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName); // build uri to file
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // put uri into intent

        // With no activity to handle the capture intent, an error dialog is shown instead of
        // starting the camera.
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            Log.e(LOG_TAG, "Could not find a camera application!");
            showErrorDialog(getString(R.string.title_error),
                    getString(R.string.message_e_unknown_application));
        } else {
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public void onCreateRoomDialogCreate(String name) {
        // The new room is created in the current node; at the root that is ROOT.
        executeRoomCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateRoomDialogCancel() {
    }

    @Override
    public void onCreateFolderDialogCreate(String name) {
        executeFolderCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateFolderDialogCancel() {
    }

    @Override
    public void onDownloadDialogCancel() {
        // Cancel uses the node or batch stored when the transfer started, so the service can match
        // it.
        cancelFileDownload(mDownloadNodeId);
    }

    @Override
    public void onUploadDialogCancel() {
        cancelFileUpload(mUploadBatchId);
    }

    @Override
    public void onEditRoomDialogOk(String name) {
        Log.d(LOG_TAG, "onEditRoomDialogOk");
        // The edit and rename handlers use the node stored by onNodeEdit. Like the other
        // confirmations, they clear the selection right after sending the request.
        executeRoomUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onEditRoomDialogCancel() {
    }

    @Override
    public void onRenameFolderDialogOk(String name) {
        Log.d(LOG_TAG, "onRenameFolderDialogOk");
        executeFolderUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onRenameFolderDialogCancel() {
    }

    @Override
    public void onEditFileDialogOk(String name) {
        Log.d(LOG_TAG, "onEditFileDialogOk");
        executeFileUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onEditFileDialogCancel() {
    }

    @Override
    public void onDeleteDialogOk() {
        Log.d(LOG_TAG, "onDeleteDialogOk");
        executeNodeDeletion(mSelectedNodeIds);
        uncheckItems();
    }

    @Override
    public void onDeleteDialogCancel() {
    }

    @Override
    public void onCreateDownloadShareDialogCreate() {
        Log.d(LOG_TAG, "onCreateDownloadShareDialogCreate");
        executeNodeShare(mSelectedNodeId);
        uncheckItems();
    }

    @Override
    public void onCreateDownloadShareDialogCancel() {
    }

    @Override
    public void onUpdateDialogUpdate() {
        // The update dialog's confirm button opens the app's store page.
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {
    }

    @Override
    public void onLogoutDialogOk() {
        executeLogout();
    }

    @Override
    public void onLogoutDialogCancel() {
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
    }

    // following methods execute actions by starting Sds Service with the required
    // details to perform them

    private void executeLogout() {
        // The logout task runs in the background while StartActivity opens. finish() removes this
        // activity, so back does not return to it.
        new LogoutTask(mApplication).execute();

        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Two services are started: one fetches the node's children and creates thumbnails, the other
     * syncs the node tree. A fetch failure comes back as NODE_FETCH_FAILED.
     */
    private void executeNodeFetch(long nodeId) {
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction("de.m.net.action.FETCH_CHILDREN");
        fetchIntent.putExtra("NODE_ID", nodeId);
        fetchIntent.putExtra("CREATE_THUMBNAILS", true);
        startService(fetchIntent);

        // sync node tree state
        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction("de.m.net.action.SYNC");
        startService(syncIntent);
    }

    /**
     * Create a room in the given parent node.
     */
    private void executeRoomCreation(long nodeId, String name) {
        // Each execute method below only starts a service with an action and extras. Results and
        // errors come back through the broadcasts that the receiver handles.
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.CREATE_ROOM");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    /**
     * Create a folder in the given parent node.
     */
    private void executeFolderCreation(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.CREATE_FOLDER");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.m.net.action.DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void cancelFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.m.net.action.CANCEL");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void executeFileUpload(int uploadBatchId, long parentNodeId, ArrayList<Uri> uris) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.m.net.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        // Intent extras cannot hold the URI list directly, so the URIs are converted to strings.
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));
        startService(intent);
    }

    private void cancelFileUpload(int uploadBatchId) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.m.net.action.CANCEL");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        startService(intent);
    }

    /**
     * Same action and extras as a file upload, but with one URI and the IS_PHOTO_UPLOAD flag set.
     */
    private void executePhotoUpload(int uploadId, long parentNodeId, Uri uri) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.m.net.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));
        intent.putExtra("IS_PHOTO_UPLOAD", true);
        startService(intent);
    }

    private void executeRoomUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.UPDATE_ROOM");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFolderUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.UPDATE_FOLDER");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFileUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.UPDATE_FILE");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeNodeCopy(long targetNodeId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.COPY_NODES");
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeMove(long sourceNodeId, long targetNodeId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.MOVE_NODES");
        intent.putExtra("SOURCE_NODE_ID", sourceNodeId);
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeDeletion(long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.UPDATE_NODES");
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeShare(long nodeId) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.m.net.action.SHARE_NODE");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    /**
     * Info and error messages both use the same long snackbar on the coordinator layout.
     */
    private void showInfo(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The snackbar stays until the user acts or another one replaces it. Retry fetches the node
     * that failed, which may no longer be the current directory.
     */
    private void showNodeSyncError(final long nodeId) {
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, R.string.message_e_node_sync_failed,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeNodeFetch(nodeId);
            }
        });
        snackbar.show();
    }

    /**
     * A new error dialog opens only when no update, logout or error dialog is showing. So at most
     * one of them is visible, and later errors are dropped while one is open.
     */
    private void showErrorDialog(String title, String message) {
        // check if an error dialog fragment is already added to the backstack ...
        Fragment updateFragment =
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_UPDATE);
        Fragment logoutFragment =
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGOUT);
        Fragment errorFragment =
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (updateFragment == null && logoutFragment == null && errorFragment == null) {
            // invoke new error dialog fragment ...
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(title, message);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    /**
     * The three update methods pass the new value to every registered fragment in the order they
     * registered.
     */
    private void updateNodesLayout(SdsConstants.LayoutType layoutType) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onLayoutChange(layoutType);
        }
    }

    private void updateSortMethod(SdsConstants.SortMethod sortMethod) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onSortMethodChange(sortMethod);
        }
    }

    private void updateFileFilter(SdsConstants.FileFilter fileFilter) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onFileFilterChange(fileFilter);
        }
    }

    /**
     * Takes the MIME type from the extension in column 3; a missing row leaves an empty extension.
     * With no MIME type, or no app for it, an error dialog is shown. Otherwise the local copy is
     * opened through the downloads provider URI.
     */
    private void openFile(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        String extension = "";
        if (cursor != null && cursor.moveToNext()) {
            extension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            Log.e(LOG_TAG, "Could not find MIME type for + '" + extension + "'!");
            showErrorDialog(getString(R.string.title_error),
                    getString(R.string.message_e_unknown_file));
        } else {
            Uri uri = FilesProviderContract.Downloads.buildUri(nodeId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Could not find application for + '" + type + "'!");
                showErrorDialog(getString(R.string.title_error),
                        getString(R.string.message_e_unknown_file));
            }
        }
    }

    private void openImage(long parentId, long imageId) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", imageId);
        startActivity(intent);
    }

    private void playAudio(long parentId, long audioId) {
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", audioId);
        startActivity(intent);
    }

    /**
     * Audio playback is paused and its overlay hidden before the video player opens, so the two do
     * not play at once.
     */
    private void playVideo(long videoNodeId) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("de.m.net.action.PAUSE");
        startService(intent);

        mAudioPlayerOverlay.setVisibility(View.GONE);
        startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("VideoNode", videoNodeId));
    }

    /**
     * Builds the link as the server name, then the fixed public share path, then "/" and the
     * access key. The text is offered through a chooser to any app that accepts plain text.
     */
    private void shareLink(String accessKey) {
        String serverName = mApplication.getSettings().getServerName();
        String downloadUrl = "/#/public/shares-downloads";
        String shareLink = serverName + downloadUrl + "/" + accessKey;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareLink);
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_link)));
    }

    private void startSearch(long nodeId) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }

    /**
     * Opens a market details URI for a fixed package id through ACTION_VIEW.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=de.m.net"));
        startActivity(intent);
    }

    /**
     * Check download state of a file that is specified by its node identifier.
     *
     * @param nodeId Node identifier.
     * @return True if download is completed, false otherwise.
     */
    private boolean checkIsDownloadCompleted(long nodeId) {
        // Column 2 of the download row is its status. Only FINISHED counts as complete; a missing
        // row reads as NONE and so triggers a new download.
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        int downloadState = SdsConstants.DownloadStatus.NONE;
        if (cursor != null && cursor.moveToNext()) {
            downloadState = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        return downloadState == SdsConstants.DownloadStatus.FINISHED;
    }
}
