/*
 * Loads a node's image file from an "images" folder under the app's private files directory,
 * decodes it off the main thread and shows it in an ImageView, keeping decoded drawables in a
 * memory cache keyed by node id. On a cache hit fetchImage sets the drawable at once; otherwise it
 * places an AsyncDrawable placeholder on the view that weakly refers to a new FetcherTask, then
 * starts that task. The placeholder is the only link between a view and its pending task:
 * getFetcherTask reads it back, cancelWork and cancelPotentialWork cancel through it, and
 * onPostExecute writes its result only if the view still carries that same task's placeholder.
 */
package eu.symevia.sds.client.activity.gallery;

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
 * This class fetches the images, which are stored in the app's internal storage.
 */
public class ImageFetcher {
    private static final String LOG_TAG = ImageFetcher.class.getSimpleName();

    /**
     * Used only by FetcherTask to locate the app's files directory.
     */
    private Context mContext;
    /**
     * Created once per fetcher; fetchImage reads it on the calling thread and FetcherTask adds to
     * it from its background thread.
     */
    private MemCache mImageCache;

    /**
     * Constructs a new {@link ImageFetcher} instance.
     *
     * @param context The context.
     */
    public ImageFetcher(Context context) {
        mContext = context;
        mImageCache = new MemCache();
    }

    /**
     * Fetches a specified image from local storage and writes it on the provided {@link ImageView}.
     *
     * @param imageView The image view.
     * @param nodeId    The node identifier of the image.
     */
    public void fetchImage(ImageView imageView, long nodeId) {
        BitmapDrawable cachedDrawable = mImageCache.getBitmapFromMemCache(nodeId);

        if (cachedDrawable != null) {
            imageView.setImageDrawable(cachedDrawable);
        } else {
            // Must run before the new placeholder is set, because the earlier task is found
            // through the drawable the view shows now.
            cancelPotentialWork(imageView, nodeId);
            final FetcherTask task = new FetcherTask(imageView, nodeId);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
            // The placeholder goes on the view before execute, so onPostExecute can tell by
            // identity whether this task is still the view's current one.
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Cancels an ongoing image fetch request for a specified image view.
     *
     * @param imageView The image view.
     */
    public void cancelWork(ImageView imageView) {
        FetcherTask fetcherTask = getFetcherTask(imageView);
        if (fetcherTask != null) {
            // Cancelling also means the task's onPostExecute is skipped, so the view is not
            // overwritten later.
            fetcherTask.cancel(true);
        }
    }

    /**
     * Empty drawable shown while a task runs; the weak reference lets the task be collected
     * without the view's drawable holding it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<FetcherTask> fetcherTaskReference;

        public AsyncDrawable(FetcherTask fetcherTask) {
            fetcherTaskReference = new WeakReference<>(fetcherTask);
        }

        public FetcherTask getFetcherTask() {
            return fetcherTaskReference.get();
        }
    }

    /**
     * Returns whether a new fetch is needed. Example: if the view's task is for node 7 and nodeId
     * is 7, nothing is cancelled and false is returned; with nodeId 9 the node 7 task is cancelled
     * and true is returned. A pending task whose node id is 0 is cancelled in every case.
     */
    private boolean cancelPotentialWork(ImageView imageView, long nodeId) {
        final FetcherTask fetcherTask = getFetcherTask(imageView);
        boolean doFetch = true;

        if (fetcherTask != null) {
            final long fetchNodeId = fetcherTask.getNodeId();
            if (fetchNodeId == 0 || fetchNodeId != nodeId) {
                fetcherTask.cancel(true);
                Log.d(LOG_TAG, String.format("Canceled fetch of image for node '%d'.", nodeId));
            } else {
                // The same image is already being fetched.
                doFetch = false;
            }
        }
        return doFetch;
    }

    /**
     * Returns null when the view is null, its drawable is not an AsyncDrawable, or the task has
     * already been collected.
     */
    private static FetcherTask getFetcherTask(ImageView imageView) {
        FetcherTask task = null;
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                task = asyncDrawable.getFetcherTask();
            }
        }
        return task;
    }

    /**
     * Inner class so it can reach the outer mContext and mImageCache; it holds the view weakly so
     * a pending task does not keep it alive.
     */
    private class FetcherTask extends AsyncTask<Void, Void, Drawable> {
        private final WeakReference<ImageView> mImageViewWeakReference;
        private final long mNodeId;

        /**
         * Constructs a new {@link FetcherTask} instance.
         *
         * @param imageView The image view.
         * @param nodeId    The node identifier.
         */
        public FetcherTask(ImageView imageView, long nodeId) {
            mImageViewWeakReference = new WeakReference<>(imageView);
            mNodeId = nodeId;
        }

        public long getNodeId() {
            return mNodeId;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            File path = new File(mContext.getFilesDir().getAbsolutePath()
                    .concat("/images"));
            // The file is named by the node id alone, e.g. node 42 reads <filesDir>/images/42.
            File file = new File(path, Long.toString(mNodeId));
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
            // decodeFile yields null for a missing or undecodable file; the drawable built first
            // is then returned without a bitmap and nothing is cached, so a later fetch reads the
            // file again.
            if (bitmap != null) {
                drawable = new BitmapDrawable(null, bitmap);
                if (mImageCache != null) {
                    mImageCache.addBitmapToMemoryCache(mNodeId, drawable);
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // The result is dropped when the task was cancelled, the view was collected, or the
            // view now shows another task's placeholder.
            if (!isCancelled() && drawable != null) {
                ImageView imageView = mImageViewWeakReference.get();
                FetcherTask fetcherTask = getFetcherTask(imageView);

                if (this == fetcherTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}
