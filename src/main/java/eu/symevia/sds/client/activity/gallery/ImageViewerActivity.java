/*
 * Shows the images of one folder in a swipeable pager, starting at a chosen image, and routes
 * image download requests and results between the fragments and ImageDownloadService. A cursor
 * loader queries nodes under the parent id whose extension is a supported image type, sorted by
 * the user's sort method, and hands the cursor to the pager adapter. Page fragments ask for
 * downloads through onStartImageDownload and onCancelImageDownload, which send intents to the
 * service. Download finished and failed broadcasts come back through a receiver registered from
 * onStart to onStop, which passes them to the fragment showing that node. Tapping an image toggles
 * the toolbar and low-profile system UI.
 */
package eu.symevia.sds.client.activity.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.SdsGlobals;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.adapter.GalleryPagerAdapter;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.ImageDownloadService;
import eu.symevia.sds.client.util.DbUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.List;

/**
 * This activity lets the user view a set of images in a swipeable gallery.
 */
public class ImageViewerActivity extends AppLockSecuredActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Folder whose images are listed; -1 is used when the extra is missing.
     */
    public static final String EXTRA_PARENT_ID = "parent_id";
    /**
     * Image to show first; -1 when missing, which matches no row and so starts at position 0.
     */
    public static final String EXTRA_NODE_ID = "node_id";

    private static final int LOADER_DIRECTORY_ITEMS = 1;

    private View mRootContainer;
    private Toolbar mToolbar;

    private SdsApplication mApplication;
    private SdsConstants.SortMethod mSortMethod;

    private long mParentId;
    private long mNodeId;

    private ViewPager mGalleryPager;
    private GalleryPagerAdapter mGalleryPagerAdapter;

    /**
     * Ensures only the first load moves the pager to mNodeId; later reloads keep the page the user
     * is on.
     */
    private boolean mFirstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences.
        mApplication = (SdsApplication) getApplication();
        SdsGlobals globals = mApplication.getGlobals();
        // Read once here, so a sort change made elsewhere takes effect only when the activity is
        // recreated.
        mSortMethod = globals.getSortMethod();

        // Get intent extras.
        mParentId = getIntent().getLongExtra(EXTRA_PARENT_ID, -1L);
        mNodeId = getIntent().getLongExtra(EXTRA_NODE_ID, -1L);

        setContentView(R.layout.activity_image_viewer);

        mRootContainer = findViewById(android.R.id.content);
        // Set up the toolbar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starts with no cursor; onLoadFinished supplies the data.
        mGalleryPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), null);
        mGalleryPager = (ViewPager) findViewById(R.id.view_gallery_pager);
        mGalleryPager.setAdapter(mGalleryPagerAdapter);
        // Keeps two pages on each side of the current one alive, so their fragments can still
        // receive download broadcasts.
        mGalleryPager.setOffscreenPageLimit(2);

        // Start in low profile mode with the toolbar hidden.
        mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();

        // Start loading gallery images.
        getSupportLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();

        // Stop loading gallery images.
        getSupportLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    @Override
    public void onClick(View v) {
        final int flags = mRootContainer.getSystemUiVisibility();
        // Low profile on means the toolbar is hidden, so the tap reveals it; otherwise the tap
        // hides it again.
        if ((flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mToolbar.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing node id reads as 0 and a missing error code as 0 before conversion.
            long nodeId = intent.getLongExtra("NODE_ID", 0);
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra(
                    "ERROR_CODE", 0));

            // Broadcasts for nodes with no live fragment are ignored, as are actions other than
            // the two handled below.
            ImageViewerFragment imageViewerFragment = findImageViewerFragment(nodeId);
            if (imageViewerFragment != null) {
                final String action = intent.getAction();
                switch (action) {
                    case "de.m.net.event.IMAGE_DOWNLOAD_FINISHED":
                        imageViewerFragment.onImageDownloadSuccess();
                        break;
                    case "de.m.net.event.IMAGE_DOWNLOAD_FAILED":
                        imageViewerFragment.onImageDownloadError(errorCode);
                        break;
                }
            }
        }

        // Scans the fragments currently held by the fragment manager, matching the exact
        // ImageViewerFragment class and returning the first with the given node id, or null.
        private ImageViewerFragment findImageViewerFragment(long nodeId) {
            ImageViewerFragment imageViewerFragment;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.getClass().equals(ImageViewerFragment.class)) {
                    imageViewerFragment = (ImageViewerFragment) fragment;
                    if (imageViewerFragment.getNodeId() == nodeId) {
                        return imageViewerFragment;
                    }
                }
            }
            return null;
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.m.net.event.IMAGE_DOWNLOAD_FINISHED");
        filter.addAction("de.m.net.event.IMAGE_DOWNLOAD_FAILED");
        // Registered on start and removed on stop, so broadcasts sent while stopped are not
        // delivered here.
        registerReceiver(mReceiver, filter);
        mIsReceiverRegistered = true;
    }

    /**
     * Checked by unregisterReceiver so it only unregisters after registerReceiver has run.
     */
    private boolean mIsReceiverRegistered = false;

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    // Callback overrides for loaders.

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_DIRECTORY_ITEMS) {
            // Selects nodes with parent_id equal to mParentId whose extension is in the supported
            // image list; rows sort by type descending first, then by the user's method, e.g. NAME
            // gives "type DESC, name ASC".
            loader = new CursorLoader(this,
                    SdsProviderContract.Nodes.CONTENT_URI,
                    SdsProviderContract.Nodes.PROJECTION_BASIC,
                    "parent_id = " + mParentId
                            + " AND extension IN ("
                            + DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE) + ")",
                    null,
                    "type DESC, " + getSortOrderString(mSortMethod));
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            // Passes the new cursor to the adapter, which builds a page for each row.
            mGalleryPagerAdapter.swapCursor(data);

            if (mFirstStart) {
                int imagePosition = determineImagePosition(data);
                mGalleryPager.setCurrentItem(imagePosition);
            }
            mFirstStart = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            mGalleryPagerAdapter.swapCursor(null);
        }
    }

    /**
     * Determines the position of the first displayed image in the pager.
     *
     * @param cursor The cursor.
     * @return The position of the image.
     */
    private int determineImagePosition(Cursor cursor) {
        // moveToFirst followed by moveToNext begins comparing at position 1, so row 0 is never
        // checked; a match there or no match both give 0. Example: node ids [5, 8, 3] with mNodeId
        // 3 check 8, then 3, and return 2. Column 0 is read as the node id.
        int position = 0;
        cursor.moveToFirst();
        while (cursor.moveToNext()) {
            long nodeId = cursor.getLong(0);
            if (nodeId == mNodeId) {
                position = cursor.getPosition();
                break;
            }
        }

        return position;
    }

    /**
     * Converts the specified sorting method into a formatted String which can be used as sort order
     * in a database query.
     *
     * @param method The sorting method.
     * @return The sorting method as formatted String.
     */
    private String getSortOrderString(SdsConstants.SortMethod method) {
        String sortOrderString;
        // The default label sits before NAME with no break, so any other method falls through to
        // sorting by name.
        switch (method) {
            default:
            case NAME:
                sortOrderString = "name ASC";
                break;
            case EXTENSION:
                sortOrderString = "extension ASC";
                break;
            case LAST_MODIFIED:
                sortOrderString = "changed_at DESC";
                break;
            case SIZE_USED:
                sortOrderString = "size DESC";
                break;
        }

        return sortOrderString;
    }

    // Image download handling.

    public void onStartImageDownload(long nodeId) {
        // The result returns as a broadcast handled by mReceiver.
        executeImageDownload(nodeId);
    }

    public void onCancelImageDownload(long nodeId) {
        cancelImageDownload(nodeId);
    }

    /**
     * Download and cancel use the same service and NODE_ID extra and differ only by action; each
     * call starts the service with a new intent.
     */
    private void executeImageDownload(long nodeId) {
        Intent intent = new Intent(this, ImageDownloadService.class);
        intent.setAction("de.m.net.action.DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void cancelImageDownload(long nodeId) {
        Intent intent = new Intent(this, ImageDownloadService.class);
        intent.setAction("de.m.net.action.CANCEL");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }
}
