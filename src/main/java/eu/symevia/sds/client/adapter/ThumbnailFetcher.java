package eu.symevia.sds.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import eu.symevia.sds.client.util.MemCache;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads node thumbnails into image views from files in the app's thumbnails folder. Decoded
 * drawables are kept in a MemCache created per instance, so each adapter gets its own cache.
 */
public class ThumbnailFetcher {

    // <editor-fold desc="Static fields">

    /**
     * Logging tag.
     */
    private static final String LOG_TAG = ThumbnailFetcher.class.getSimpleName();

    // </editor-fold>


    // <editor-fold desc="Fields">

    private Context mContext;
    private MemCache mThumbnailCache;

    // </editor-fold>


    // <editor-fold desc="Constructors">

    /**
     * Initializes a new instance of the class.
     *
     * @param context Application context.
     */
    public ThumbnailFetcher(Context context) {
        this.mContext = context;
        this.mThumbnailCache = new MemCache();
    }

    // </editor-fold>


    // <editor-fold desc="Public methods">

    /**
     * Fetches the thumbnail for a specific file or folder node. The thumbnail
     * is either taken from the {@link MemCache} or loaded from the file system
     * in the background.
     *
     * @param view   Image view to set the thumbnail.
     * @param nodeId Database identifier of node.
     */
    public void fetchThumbnail(ImageView view, long nodeId) {

        // Check cache for thumbnail.
        final BitmapDrawable bitmapDrawable = mThumbnailCache.getBitmapFromMemCache(nodeId);
        // A cache hit replaces the view's AsyncDrawable, so a task still running for this view no
        // longer matches in onPostExecute and its result is dropped.
        if (bitmapDrawable != null) {
            // Return cached thumbnail.
            view.setImageDrawable(bitmapDrawable);

        } else if (this.cancelPotentialWork(view, nodeId)) {
            // Create async task to fetch the thumbnail.
            final FetcherTask task = new FetcherTask(view, nodeId);
            // The placeholder links the view to its task. It is set before the task starts so that
            // later binds and onPostExecute can find the task through the view.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
            // Tasks run on the parallel pool, so they may finish in any order; the check in
            // onPostExecute keeps a late result from landing on a rebound view.
            view.setImageDrawable(asyncDrawable);
            // Use parallel executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // </editor-fold>


    // <editor-fold desc="Private helpers">

    /**
     * Cancels potential thumbnail fetching for a node. Either there is no
     * current async task fetching a thumbnail or the current async task is for
     * another node.
     *
     * @param imageView Image view to fill with thumbnail fetched.
     * @param nodeId    Database identifier of node.
     * @return A value indicating whether a new fetcher task can start
     * fetching for the node specified.
     */
    private boolean cancelPotentialWork(ImageView imageView, long nodeId) {
        // Returns true when the view has no live task or its task is for another node. Returns
        // false only when the same node is already loading, so no duplicate task starts.
        boolean result = true;
        final FetcherTask fetcherTask = getFetcherTask(imageView);

        if (fetcherTask != null) {
            // An id of 0 counts as unset and is always cancelled.
            long loadingNodeId = fetcherTask.getNodeId();
            // If nodeId was not set or not the same, cancel the async task.
            if (loadingNodeId == 0L || loadingNodeId != nodeId) {
                // A cancelled task never sets its result on the view.
                fetcherTask.cancel(true);
                Log.d(LOG_TAG, String.format("Canceled fetch of thumbnail for node '%d'.", nodeId));
            } else {
                // The same work is already in progress.
                result = false;
            }
        }
        return result;
    }

    /**
     * Associates a new drawable with the current fetcher task. To prevent
     * possible memory leaks a weak reference is used.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<FetcherTask> fetcherTaskReference;

        public AsyncDrawable(FetcherTask fetcherTask) {
            // The reference is weak so the drawable held by the view does not keep a task alive.
            // Once the task is collected, the view counts as having no task.
            fetcherTaskReference = new WeakReference<>(fetcherTask);
        }

        public FetcherTask getFetcherTask() {
            return fetcherTaskReference.get();
        }
    }

    /**
     * Returns the associated fetcher task of an image view.
     *
     * @param imageView Image view.
     * @return The fetcher task of the image view or null.
     */
    private static FetcherTask getFetcherTask(ImageView imageView) {
        // A null view, or a view without an AsyncDrawable, yields null.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getFetcherTask();
            }
        }
        return null;
    }

    // </editor-fold>


    // <editor-fold desc="Inner classes">

    /**
     * This class fetches a thumbnail in the background and sets it to an image
     * view. The fetched thumbnail is also cached. Finding the bitmap is done
     * in the {@link #doInBackground} method while setting the bitmap to the
     * image view is done in the {@link #onPostExecute} method.
     */
    private class FetcherTask extends AsyncTask<Void, Void, Drawable> {

        private final WeakReference<ImageView> mImageViewWeakReference;
        private final long mNodeId;

        /**
         * Initializes a new instance of the class.
         *
         * @param imageView Image view to fill with thumbnail fetched.
         * @param nodeId    Database identifier of node.
         */
        public FetcherTask(ImageView imageView, long nodeId) {
            // Use weak reference to prevent memory leaks.
            mImageViewWeakReference = new WeakReference<>(imageView);
            mNodeId = nodeId;
        }

        /**
         * Returns the database identifier of the node.
         *
         * @return Database identifier of the node.
         */
        public long getNodeId() {
            return mNodeId;
        }

        /**
         * Decodes the thumbnail file to a bitmap drawable. The file is located
         * in the applications thumbnail folder with a predetermined file path.
         * Additionally memory caching is used for the thumbnail.
         *
         * @param params No parameters. All parameters are passed in the
         *               constructor.
         * @return The thumbnail drawable, or null if the file could not be
         * decoded.
         */
        @Override
        protected Drawable doInBackground(Void... params) {
            // Generate thumbnail file path.
            File rootFolder = new File(mContext.getFilesDir().getAbsolutePath() + "/thumbnails");
            // The file name is the node id; for example, node 42 reads <files dir>/thumbnails/42.
            File thumbnailFile = new File(rootFolder, Long.toString(mNodeId));
            String filePath = thumbnailFile.getAbsolutePath();

            // Decode the thumbnail bitmap.
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // decodeFile yields null for a missing or undecodable file. Nothing is then cached,
            // and the view keeps its placeholder.
            if (bitmap != null) {
                // Add thumbnail to cache.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(null, bitmap);
                if (mThumbnailCache != null) {
                    mThumbnailCache.addBitmapToMemoryCache(mNodeId, bitmapDrawable);
                }

                return bitmapDrawable;
            }
            return null;
        }

        /**
         * Called once the thumbnail has been loaded. If the image view is
         * still bound to this task, the thumbnail is added to the image view.
         *
         * @param drawable Thumbnail drawable loaded in the background.
         */
        @Override
        protected void onPostExecute(Drawable drawable) {
            // Drops the result of a cancelled task.
            if (isCancelled()) {
                drawable = null;
            }

            if (drawable != null) {
                final ImageView imageView = mImageViewWeakReference.get();
                final FetcherTask fetcherTask = ThumbnailFetcher.getFetcherTask(imageView);
                // The view may have been rebound to another node in the meantime; only the task
                // still attached to the view may set the image.
                if (this == fetcherTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    // </editor-fold>
}
