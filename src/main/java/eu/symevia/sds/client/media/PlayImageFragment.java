/*
 * Shows the current item's name, meta text and cover image, a download progress bar, or an error
 * message in place of the info area. Each update first stores its value in a field and then pushes
 * it to the views through helpers that check each view for null. Values set before onCreateView
 * are therefore kept and applied once the view is created. Text, bitmap and progress updates hide
 * a shown error, and showError empties the name and image before showing its message.
 */
package eu.symevia.sds.client.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.symevia.sds.client.R;

public class PlayImageFragment extends Fragment {
    private static final String TAG = "PlayImageFragment";
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mMetaTextView;
    private Bitmap bitmap;
    private String text = "";
    private String metaText = "";
    /**
     * Null or empty means no error is shown.
     */
    private String errorString = null;
    private FrameLayout mInfoData;
    private LinearLayout mErrorLayout;
    private TextView mErrorText;
    private ProgressBar mProgressBar;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_play_image, container, false);
        mImageView = (ImageView) view.findViewById(R.id.image_cover);
        mTextView = (TextView) view.findViewById(R.id.view_name);
        mMetaTextView = (TextView) view.findViewById(R.id.view_meta_information);
        mInfoData = (FrameLayout) view.findViewById(R.id.container_meta_data);
        mErrorLayout = (LinearLayout) view.findViewById(R.id.container_error);
        mErrorText = (TextView) view.findViewById(R.id.view_error_message);
        mProgressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
        // Applies text, image and error set before the view was created.
        setText();
        setImageView();
        setErrorView();
        return view;
    }

    public void updateText(String name, String meta) {
        resetErrorView();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (name != null) {
            text = name;
        } else {
            text = "";
        }

        // A null meta keeps the previous meta text, whereas a null name blanks the name.
        if (meta != null) {
            metaText = meta;
        }


        setText();
    }

    public void updateBitmap(Bitmap bitmap) {
        resetErrorView();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        this.bitmap = bitmap;
        setImageView();
    }

    public void showError(String error) {
        // Name and image are cleared before the message is stored, because both updates also reset
        // the error state.
        updateText(null, null);
        updateBitmap(null);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        this.errorString = error;
        setErrorView();
    }

    public void updateProgress(int progress) {
        resetErrorView();
        if (progress > 0) {
            // Example: progress 42 shows "Download 42 %" with a determinate bar at 42; 0 or less
            // leaves the meta text as it is and makes the bar indeterminate.
            metaText = "Download " + progress + " %";
            setText();
        }
        // The cover is hidden while a download is in progress.
        updateBitmap(null);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (progress > 0) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            } else {
                mProgressBar.setIndeterminate(true);
            }

        }
    }

    public void cancelDownload() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Only meta text written by updateProgress is removed; other meta text stays.
            if (metaText.contains("Download ")) {
                metaText = "";
                setText();
            }
        }
    }

    private void setText() {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        if (mMetaTextView != null) {
            mMetaTextView.setText(metaText);
        }
    }

    private void setImageView() {
        if (mImageView != null) {
            mImageView.setImageBitmap(bitmap);
            if (bitmap != null) {
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the image's layout space.
                mImageView.setVisibility(View.INVISIBLE);
            }

            mImageView.invalidate();
        }
    }

    private void setErrorView() {
        if (errorString != null && errorString.length() > 0 && mErrorText != null
                && mErrorLayout != null && mInfoData != null) {
            mErrorText.setText(errorString);
            mErrorLayout.setVisibility(View.VISIBLE);
            mInfoData.setVisibility(View.INVISIBLE);
        }
    }

    private void resetErrorView() {
        // Before the views exist this does nothing, so an error set earlier is not cleared and
        // onCreateView still shows it.
        if (mInfoData != null && mErrorLayout != null) {
            mInfoData.setVisibility(View.VISIBLE);
            errorString = null;
            mErrorLayout.setVisibility(View.GONE);
        }
    }
}
