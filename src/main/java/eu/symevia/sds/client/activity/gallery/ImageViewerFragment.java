/*
 * Shows one gallery image, chosen by the node id in its arguments, and tracks that image's
 * download state. On start it reads the stored download row for the node and either asks the host
 * activity to download, shows the file through an ImageFetcher, or shows the stored error. The
 * activity's broadcast receiver calls onImageDownloadSuccess or onImageDownloadError to move the
 * status on and update the view. Status and error code are saved across recreation, and destroying
 * the fragment cancels both the local fetch and the service download.
 */
package eu.symevia.sds.client.activity.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.view.ScalableImageView;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * This fragment displays an image in full screen mode in order to let the user zoom it.
 */
public class ImageViewerFragment extends Fragment {
    public static final String BUNDLE_KEY_NODE_ID = "node_id";
    private static final String LOG_TAG = ImageViewerFragment.class.getSimpleName();

    private static final String STATE_DOWNLOAD_STATUS = "download_status";
    private static final String STATE_ERROR_CODE = "error_code";

    private View mErrorMessageContainer;
    private TextView mErrorMessageText;
    private ProgressBar mProgressBar;
    private ScalableImageView mImageView;

    private ImageViewerActivity mActivity;
    private ImageFetcher mImageFetcher;

    /**
     * Set from the arguments in onCreate; getNodeId lets the activity match broadcasts to this
     * fragment.
     */
    private Long mNodeId;
    private int mDownloadStatus = SdsConstants.DownloadStatus.NONE;
    private SdsResponseCode mErrorCode = SdsResponseCode.UNKNOWN;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be ImageViewerActivity, which starts downloads and handles image taps;
            // any other host fails here with a clearer message.
            mActivity = (ImageViewerActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ImageViewerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load bundle.
        Bundle extras = getArguments();
        if (extras != null) {
            // getLong gives 0 when the key is missing from the arguments.
            mNodeId = extras.getLong(BUNDLE_KEY_NODE_ID);
        }
        // Restores state so a failure that happened before recreation is shown again.
        if (savedInstanceState != null) {
            mDownloadStatus = savedInstanceState.getInt(STATE_DOWNLOAD_STATUS,
                    SdsConstants.DownloadStatus.NONE);
            final int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mErrorCode = SdsResponseCode.getErrorCode(errorCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each view gets its own fetcher and so its own memory cache.
        mImageFetcher = new ImageFetcher(mActivity);

        View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.view_progress_bar);
        mProgressBar.setIndeterminate(true);

        mErrorMessageContainer = rootView.findViewById(R.id.container_error);
        mErrorMessageText = (TextView) rootView.findViewById(R.id.view_error_message);

        final Button downloadAgainBtn = (Button) rootView.findViewById(R.id.button_retry);
        downloadAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageDownload();
            }
        });

        mImageView = (ScalableImageView) rootView.findViewById(R.id.view_image);
        // Taps on the image reach the activity's onClick, which toggles the toolbar.
        mImageView.setOnClickListener(mActivity);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A saved failure is shown without querying again; the retry button is then the way to
        // start a new download.
        if (mDownloadStatus == SdsConstants.DownloadStatus.FAILED) {
            showError();
        } else {
            // With no stored row this reads NONE, so the download starts.
            mDownloadStatus = getImageDownloadStatus(mNodeId);

            switch (mDownloadStatus) {
                case SdsConstants.DownloadStatus.NONE:
                // NONE and CANCELED both lead to a new download; a status outside these four cases
                // leaves the view as inflated.
                case SdsConstants.DownloadStatus.CANCELED:
                    startImageDownload();
                    break;
                case SdsConstants.DownloadStatus.FINISHED:
                    fetchImage();
                    break;
                case SdsConstants.DownloadStatus.FAILED:
                    mErrorCode = getErrorCode(mNodeId);
                    showError();
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DOWNLOAD_STATUS, mDownloadStatus);
        // Stored as its number and turned back into a code by SdsResponseCode.getErrorCode in
        // onCreate.
        outState.putInt(STATE_ERROR_CODE, mErrorCode.getNumber());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs for every destroyed page, including ones the pager drops as the user swipes away.
        cancelImageDownload();
    }

    public long getNodeId() {
        return mNodeId;
    }

    public void onImageDownloadSuccess() {
        mDownloadStatus = SdsConstants.DownloadStatus.FINISHED;
        mErrorCode = SdsResponseCode.SUCCESS;
        fetchImage();
    }

    public void onImageDownloadError(SdsResponseCode errorCode) {
        mDownloadStatus = SdsConstants.DownloadStatus.FAILED;
        mErrorCode = errorCode;
        showError();
    }

    // Internal logic.

    private int getImageDownloadStatus(long nodeId) {
        // 0 (undefined) is returned when image_downloads has no row for the node; the status
        // is read from column 2.
        int downloadStatus = SdsConstants.DownloadStatus.NONE;
        // Only the first row is read; a null cursor or an empty result keeps NONE.
        Cursor cursor = mActivity.getContentResolver().query(
                SdsProviderContract.ImageDownloads.buildUri(nodeId),
                SdsProviderContract.ImageDownloads.PROJECTION_ALL,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToNext()) {
            downloadStatus = cursor.getInt(2);
        }

        if (cursor != null) {
            cursor.close();
        }

        return downloadStatus;
    }

    /**
     * Reads column 5 of the same row; with no row the code is built from 0.
     */
    private SdsResponseCode getErrorCode(long nodeId) {
        int errorCode = 0;
        Cursor cursor = mActivity.getContentResolver().query(
                SdsProviderContract.ImageDownloads.buildUri(nodeId),
                SdsProviderContract.ImageDownloads.PROJECTION_ALL,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToNext()) {
            errorCode = cursor.getInt(5);
        }

        if (cursor != null) {
            cursor.close();
        }

        return SdsResponseCode.getErrorCode(errorCode);
    }

    // Download handling.

    private void startImageDownload() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Error state is reset before the request, so a later onSaveInstanceState does not save a
        // stale failure.
        mErrorCode = SdsResponseCode.UNKNOWN;
        mDownloadStatus = SdsConstants.DownloadStatus.NONE;
        mErrorMessageContainer.setVisibility(View.INVISIBLE);
        mActivity.onStartImageDownload(mNodeId);
    }

    private void cancelImageDownload() {
        // The view is null if onCreateView never ran; the service cancel below is sent in either
        // case.
        if (mImageView != null) {
            mImageFetcher.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
        mActivity.onCancelImageDownload(mNodeId);
    }

    private void fetchImage() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorMessageContainer.setVisibility(View.INVISIBLE);
        // Called only once the download is finished, so the file is expected in the images folder.
        mImageFetcher.fetchImage(mImageView, mNodeId);
    }

    private void showError() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorMessageContainer.setVisibility(View.VISIBLE);
        // The message comes from the resource id held by the current error code.
        mErrorMessageText.setText(mErrorCode.getTextResId());
    }
}
