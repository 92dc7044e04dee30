/*
 * Checks the viewer image download, thumbnail creation for a folder's files, and CacheService
 * clearing both, through provider rows, files under files/images and files/thumbnails, and
 * broadcasts. The order matters: the photo is downloaded before thumbnails are made from
 * downloads, and the cache is deleted before the thumbnails so each action's effect on the shared
 * node row can be seen on its own.
 */
package eu.symevia.sds.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.service.download.ImageDownloadService;
import eu.symevia.sds.client.service.download.ThumbnailService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageAndThumbnailTest extends TransferSupport {

    @Test
    public void viewerImageFolderThumbnailsAndClearingThem() throws Exception {
        fetch("Team", "Documents");
        long photo = id("photo.png");
        start(intent(ImageDownloadService.class, ImageDownloadService.ACTION_DOWNLOAD)
                .putExtra(ImageDownloadService.EXTRA_NODE_ID, photo));
        waitFor(() -> !broadcasts(ImageDownloadService.EVENT_FINISHED).isEmpty());
        // The viewer image is stored under files/images by node ID.
        assertTrue(file("images", photo).length() > 0);
        assertEquals("5", row(ImageDownloads.buildUri(photo), "status").get(0));
        assertEquals("5", row(Nodes.buildUri(photo), "download_status").get(0));

        // On mobile data (Robolectric's network), as allowed in the settings.
        mApp.getSettings().setThumbnailDownloadMobile(true);
        // Given the Documents folder ID, the service makes thumbnails for its children; the wait
        // is on the photo's has_thumbnail flag turning "1".
        start(intent(ThumbnailService.class, ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD)
                .putExtra(ThumbnailService.EXTRA_NODE_ID, id("Documents")));
        waitFor(() -> "1".equals(row(Nodes.buildUri(photo), "has_thumbnail").get(0)));
        assertTrue(file("thumbnails", photo).length() > 0);
        // notes.txt, in the same folder, gets no thumbnail and keeps "0".
        assertEquals("0", row(Nodes.buildUri(id("notes.txt")), "has_thumbnail").get(0));

        start(intent(CacheService.class, CacheService.ACTION_DELETE_CACHE));
        // Checked right after start without waitFor, so the deletion is finished when start
        // returns.
        assertFalse(file("images", photo).exists());
        // row returns an empty list when the query finds no row, so the image download row is
        // gone.
        assertEquals(Collections.emptyList(), row(ImageDownloads.buildUri(photo), "status"));
        start(intent(CacheService.class, CacheService.ACTION_DELETE_THUMBNAILS));
        assertFalse(file("thumbnails", photo).exists());
        // After both deletions the node shows neither a download nor a thumbnail.
        assertEquals(Arrays.asList("0", "0"), row(Nodes.buildUri(photo), "download_status", "has_thumbnail"));
        // Each delete action broadcasts exactly once.
        assertEquals(1, broadcasts(CacheService.EVENT_CACHE_DELETED).size());
        assertEquals(1, broadcasts(CacheService.EVENT_THUMBNAILS_DELETED).size());
    }
}
