/*
 * Checks the image gallery viewer with Robolectric. The test browses to a folder that holds two
 * images and opens one of them. It waits until the pager's page shows the decoded bitmap, then
 * checks that a double tap zooms, that another page starts at the fit scale, and that opening the
 * viewer a second time starts no service. The helpers shownImage, scale and tap work on the
 * fragment of the pager's current page and on its image matrix, and mViewer must be set before
 * shownImage is called. mServer, mApp and the browsing helpers come from BrowseSupport.
 */
package eu.symevia.sds.client.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.activity.directory.BrowseSupport;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.view.ScalableImageView;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest extends BrowseSupport {

    /**
     * Set by the test before shownImage is first called, because shownImage finds the pager
     * through this activity.
     */
    private ImageViewerActivity mViewer;

    /** The image view of the pager's current page, once it shows the picture (24 x 16). */
    private ScalableImageView shownImage() {
        ViewPager pager = (ViewPager) mViewer.findViewById(R.id.view_gallery_pager);
        // Asks the pager's adapter for the fragment at the current position so that its view can
        // be searched for the image.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ScalableImageView image = (ScalableImageView) page.getView().findViewById(R.id.view_image);
        Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        // Returns null while the page shows no bitmap or one of another width. Callers can
        // therefore poll it inside runServicesUntil until the real 24-pixel-wide picture is shown.
        return bitmap != null && bitmap.getWidth() == 24 ? image : null;
    }

    private static float scale(ScalableImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal factor of the image matrix, so a 24-pixel-wide bitmap drawn
        // 48 pixels wide gives 2.0.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Sends a DOWN and an UP at the same point 50 ms apart. The test calls it twice, 150 ms apart,
     * to form one double tap.
     */
    private static void tap(ScalableImageView image, long time) {
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void swipeThroughAFoldersImagesAndZoom() throws Exception {
        long documents = mServer.findNode("Documents").id;
        long photo = mServer.findNode("photo.png").id;
        // Copies the bytes of photo.png into a second file, so the folder holds two images that
        // decode to the same size.
        mServer.addFile(documents, "another.png", mServer.getFileBytes(photo));

        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list(directory)).equals("Team Vault"));
        open(directory, "Team");
        runServicesUntil(() -> names(list(directory)).startsWith("Documents"));
        open(directory, "Documents");
        // The names are listed in order, so among the images another.png comes first and photo.png
        // second.
        runServicesUntil(() -> names(list(directory)).equals("another.png notes.txt photo.png"));
        // photo.png was once downloaded as a file: the gallery still needs its own copy
        ContentValues values = new ContentValues();
        values.put("_id", photo);
        values.put("status", 5);
        values.put("created_at", "2020-01-01T00:00:00");
        mApp.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, values);
        open(directory, "photo.png");
        // This is the intent the folder screen starts for the tapped image, and it is reused below
        // to open the viewer twice.
        Intent intent = shadowOf(directory).getNextStartedActivity();

        ActivityController<ImageViewerActivity> controller =
                Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        mViewer = controller.get();
        ViewPager pager = (ViewPager) mViewer.findViewById(R.id.view_gallery_pager);
        // Index 1 is photo.png, the second image after another.png.
        runServicesUntil(() -> pager.getCurrentItem() == 1 && shownImage() != null);

        // a double tap zooms in, another one back to the fit
        ScalableImageView image = shownImage();
        float fit = scale(image);
        long now = SystemClock.uptimeMillis();
        tap(image, now);
        tap(image, now + 150);
        // The two taps form one double tap, which doubles the fit scale, for example from 0.5 to
        // 1.0.
        assertEquals(2 * fit, scale(image), 0.01);

        // Both images have the same size, so their fit scales match, and the first page must start
        // unzoomed at that scale.
        pager.setCurrentItem(0, false);
        runServicesUntil(() -> shownImage() != null);
        assertEquals(fit, scale(shownImage()), 0.01);

        // a second visit shows the stored images without downloading them again
        controller.pause().stop().destroy();
        // Empties the queue of services started so far, so the final check sees only services
        // started by the second viewer.
        while (shadowOf(mApp).getNextStartedService() != null) {
            continue;
        }
        mViewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        runServicesUntil(() -> shownImage() != null);
        // No service was started, so the second viewer read the images it had already stored.
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
