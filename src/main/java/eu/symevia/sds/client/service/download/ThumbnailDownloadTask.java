/*
 * Generates missing thumbnails for the image and video children of folder nodes, working through a
 * stack of folder ids with the most recently pushed one first. For each folder it queries the
 * local provider for media children without a thumbnail, then picks a path: if the server returns
 * a media token for an image child, it fetches server-scaled thumbnails by token, otherwise it
 * downloads each full image or takes a video frame and scales it locally. Both paths store the
 * bitmap, update the node's thumbnail status and retry network errors with growing delays. A
 * folder is left unfinished when a different folder reaches the top of the stack or the sort
 * setting changes, and the outer loop then restarts with the new top. Interruption, or a switch to
 * mobile data while mobile thumbnail downloads are off, ends the whole run with
 * InterruptedException.
 */
package eu.symevia.sds.client.service.download;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.DbUtils;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.DownloadToken;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class ThumbnailDownloadTask extends ThumbnailTask {
    private static final String LOG_TAG = ThumbnailDownloadTask.class.getSimpleName();

    /**
     * Number of tokens the media queue must hold before downloadThumbnails starts working on its
     * head, as long as nodes remain to be resolved.
     */
    private static final int PENDING_MIN_COUNT = 3;

    /**
     * Skips a pending token must have had before it may be dropped; it also needs
     * PENDING_DROP_INTERVAL of waiting.
     */
    private static final int PENDING_DROP_COUNT = 4;

    /**
     * Milliseconds a token must have been pending, counted from its first time at the queue head,
     * before a not-ready check moves it to the tail.
     */
    private static final long PENDING_SKIP_INTERVAL = 5000L;

    /**
     * Milliseconds of pending time after which a token with enough skips is dropped from the queue
     * without a thumbnail.
     */
    private static final long PENDING_DROP_INTERVAL = 20000L;

    /**
     * Milliseconds to sleep after a not-ready check when no unresolved nodes are left, so repeated
     * checks of the same few tokens are spaced out.
     */
    private static final long PENDING_SLEEP_INTERVAL = 500L;

    /**
     * Retries after a network error per item; the delays grow 0, 1, 2 seconds, so one item is
     * tried at most four times.
     */
    private static final int DOWNLOAD_RETRY = 3;

    /**
     * Read buffer of 8 KiB; interruption is checked after each block.
     */
    private static final int DOWNLOAD_BLOCK_SIZE = 8 * 1024;

    private SdsService mService;

    /**
     * Folder ids still to process; the top is the one worked on. Ids leave the stack only when a
     * folder finishes, is encrypted or is dequeued.
     */
    private Stack<Long> mNodeIds;

    /**
     * Sort method read when the current folder started; a different global value later makes the
     * folder loops return unfinished, so the folder is re-queried in the new order.
     */
    private SdsConstants.SortMethod mSortMethod;

    public ThumbnailDownloadTask(SdsApplication application, Callback callback) {
        super(application, callback);
        mService = application.getSdsService();
        mNodeIds = new Stack<>();
    }

    /**
     * Pushing puts this folder on top, so the current folder loop returns unfinished at its next
     * stack check. Duplicate ids are not filtered.
     */
    public void enqueueNodeId(long nodeId) {
        mNodeIds.push(nodeId);
    }

    /**
     * The argument is boxed to Long, so Stack.remove(Object) removes the first matching id rather
     * than an element by index.
     */
    public void dequeueNodeId(long nodeId) {
        mNodeIds.remove(nodeId);
    }

    @Override
    public void createThumbnails() throws InterruptedException, ThumbnailException {
        // Runs until the stack is empty; a folder that returns unfinished stays on the stack and
        // the loop takes whatever is now on top.
        while (!mNodeIds.isEmpty()) {
            boolean finished;
            long nodeId = mNodeIds.peek();
            // Folders for which isNodeEncrypted is true are removed at once, without any thumbnail
            // work.
            if (isNodeEncrypted(nodeId)) {
                mNodeIds.remove(nodeId);
                continue;
            }

            SdsConstants.SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
            mSortMethod = sortMethod;
            List<MediaNode> mediaIds = getMediaIds(nodeId, sortMethod);

            // The path is chosen once per folder pass from a single probe; see
            // isMediaServerAvailable.
            boolean useMediaServer = isMediaServerAvailable(mediaIds);
            if (useMediaServer) {
                finished = downloadThumbnails(nodeId, mediaIds);
            } else {
                finished = createThumbnails(nodeId, mediaIds);
            }
            // An unfinished folder is kept; an exception escaping this method also leaves the id
            // on the stack.
            if (finished) {
                mNodeIds.remove(nodeId);
            }
        }
    }

    /**
     * Returns children of the folder with a supported image or video extension and has_thumbnail =
     * 0, in the order of the current sort method. A null cursor yields an empty list.
     */
    private List<MediaNode> getMediaIds(long parentNodeId, SdsConstants.SortMethod sortMethod) {
        String selection = "parent_id = " + parentNodeId + " AND extension IN (" +
                DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE) + "," +
                DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.VIDEO) + ") AND has_thumbnail = 0";
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC, selection, null, getSortOrderString(sortMethod));

        List<MediaNode> mediaNodes = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            // Columns 0 and 3 are read by position, so this relies on the order of
            // PROJECTION_BASIC.
            long nodeId = cursor.getLong(0);
            String extension = cursor.getString(3);
            SdsConstants.FileType fileType = FileUtils.getFileTypeFromExtension(extension);
            mediaNodes.add(new MediaNode(nodeId, fileType));
        }
        if (cursor != null) {
            cursor.close();
        }

        return mediaNodes;
    }

    /**
     * Maps the sort method to an ORDER BY clause; NAME and any unlisted value sort by name
     * ascending.
     */
    private String getSortOrderString(SdsConstants.SortMethod sortMethod) {
        String sortOrder;
        switch (sortMethod) {
            case LAST_MODIFIED:
                sortOrder = "changed_at DESC";
                break;
            case SIZE_USED:
                sortOrder = "size DESC";
                break;
            case EXTENSION:
                sortOrder = "extension ASC";
                break;
            case NAME:
            default:
                sortOrder = "name ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Probes the server with one image child: the loop keeps the last image id in the list, and a
     * media token for it is taken to mean scaled thumbnails can be served for the whole folder.
     * With no image child, or no token (including a 404), the result is false and thumbnails are
     * made locally. Errors from the probe propagate to the caller.
     */
    private boolean isMediaServerAvailable(List<MediaNode> mediaIds) throws ThumbnailException, InterruptedException {
        boolean ready = false;
        long nodeId = 0L;
        for (MediaNode mediaNode : mediaIds) {
            if (mediaNode.fileType == SdsConstants.FileType.IMAGE) {
                nodeId = mediaNode.nodeId;
            }
        }

        if (nodeId != 0L) {
            MediaToken mediaToken = getMediaToken(nodeId);
            if (mediaToken != null) {
                ready = true;
            }
        }

        return ready;
    }

    /**
     * Handles items in list order and returns false as soon as another folder is on top of the
     * stack or the sort method changed; true only after every item has been handled.
     */
    private boolean createThumbnails(long nodeId, List<MediaNode> mediaIds) throws ThumbnailException, InterruptedException {
        boolean finished;
        for (MediaNode mediaNode : mediaIds) {
            createThumbnail(mediaNode);

            if (interrupted()) {
                throw new InterruptedException();
            }

            // Checked after each item so that switching to mobile data with mobile downloads
            // disabled stops the run between items.
            if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
                    !mApplication.getSettings().isThumbnailDownloadMobile()) {
                Log.d(LOG_TAG, "Connectivity or setting changed.");
                throw new InterruptedException();
            }

            if (nodeId != mNodeIds.peek()) {
                finished = false;
                return finished;
            }

            SdsConstants.SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
            if (sortMethod != mSortMethod) {
                finished = false;
                return finished;
            }
        }

        finished = true;
        return finished;
    }

    /**
     * Fetches raw image bytes or a video frame, scales them with the inherited scaleImage, stores
     * the result and marks the node HAS_THUMBNAIL. Nodes of any other type return without a
     * database change.
     */
    private void createThumbnail(MediaNode mediaNode) throws ThumbnailException, InterruptedException {
        long nodeId = mediaNode.nodeId;
        SdsConstants.FileType fileType = mediaNode.fileType;

        // Space is checked once before the first attempt, not before each retry.
        if (!checkIsSpaceAvailable()) {
            throw new ThumbnailException("Not enough free space!", nodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        int retries = 0;
        byte[] fileStream;
        Bitmap bitmap;
        while (true) {
            try {
                if (fileType == SdsConstants.FileType.IMAGE) {
                    fileStream = downloadImage(nodeId);
                } else if (fileType == SdsConstants.FileType.VIDEO) {
                    fileStream = downloadVideoFrame(nodeId);
                } else {
                    return;
                }

                bitmap = scaleImage(nodeId, fileStream);
                break;
            } catch (ThumbnailException e) {
                // Example: the first network error sleeps 0 s, the second 1 s, the third 2 s; a
                // fourth error is rethrown since retries has reached 3.
                if (e.getCode().isNetworkError() && retries < DOWNLOAD_RETRY) {
                    Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retries));
                    Thread.sleep(retries * 1000L);
                    retries++;
                    continue;
                }
                // A corrupt file is final for this node: it is marked CORRUPTED_IMAGE and not
                // rethrown, so the folder goes on with the next item.
                if (e.getCode() == SdsResponseCode.FS_FILE_CORRUPT) {
                    updateDatabase(nodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
                    return;
                }
                throw e;
            }
        }

        storeFile(nodeId, bitmap);
        updateDatabase(nodeId, SdsConstants.ThumbnailStatus.HAS_THUMBNAIL);
    }

    /**
     * Reads the whole original file into memory using the session auth token. API errors become
     * ThumbnailException with the parsed response code, and IO errors become
     * NETWORK_COMMUNICATION_ERROR for the caller's retry check.
     */
    private byte[] downloadImage(long nodeId) throws ThumbnailException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        Call<ResponseBody> downloadCall = mService.downloadFile(authToken, null, nodeId);

        byte[] fileStream = null;
        ByteArrayOutputStream byteStream = null;
        BufferedInputStream responseStream = null;
        try {
            Response<ResponseBody> response = downloadCall.execute();
            if (!response.isSuccessful()) {
                SdsResponseCode responseCode = SdsErrorParser.parseFileDownloadError(response);
                Log.e(LOG_TAG, String.format("Download of image '%d' failed with '%d'!",
                        nodeId, responseCode.getNumber()));
                throw new ThumbnailException(String.format("API error '%d'!", response.code()), nodeId, responseCode);
            }
            Log.d(LOG_TAG, String.format("Started download of image '%d'.", nodeId));

            responseStream = new BufferedInputStream(response.body().byteStream());
            byteStream = new ByteArrayOutputStream();
            int readBytes;
            byte[] data = new byte[DOWNLOAD_BLOCK_SIZE];
            while ((readBytes = responseStream.read(data)) != -1) {
                byteStream.write(data, 0, readBytes);
                // Checked per block so a large download can be abandoned between reads.
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
            }
            Log.d(LOG_TAG, String.format("Successfully downloaded image '%d'.", nodeId));

            fileStream = byteStream.toByteArray();
        } catch (InterruptedIOException e) {
            throw new InterruptedException();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error at download of image '%d'!", nodeId));
            throw new ThumbnailException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        } finally {
            // Close errors are ignored; the bytes, if any, were already copied out.
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException ignore) { }
        }

        return fileStream;
    }

    /**
     * Gets a download token, builds the download URL from it and lets MediaMetadataRetriever read
     * the video over HTTP to take a frame, which is returned as PNG bytes for scaleImage.
     */
    private byte[] downloadVideoFrame(long nodeId) throws ThumbnailException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        Call<DownloadToken> tokenCall = mService.getDownloadToken(authToken, nodeId);

        Response<DownloadToken> tokenResponse;
        try {
            tokenResponse = tokenCall.execute();
        } catch (InterruptedIOException e) {
            throw new InterruptedException();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error occurred at creation of download token for video '%d'!", nodeId));
            throw new ThumbnailException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!tokenResponse.isSuccessful()) {
            SdsResponseCode responseCode = SdsErrorParser.parseFileDownloadError(tokenResponse);
            Log.e(LOG_TAG, String.format("Creation of download token for video '%d' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            throw new ThumbnailException(String.format("API error '%d'!", tokenResponse.code()), nodeId, responseCode);
        }

        DownloadToken downloadToken = tokenResponse.body();
        String videoUrl = mApplication.buildApiUrl("downloads", downloadToken.token);

        Bitmap frameBitmap;
        Log.d(LOG_TAG, String.format("Started download of frame from video '%d'.", nodeId));
        MediaMetadataRetriever mediaRetriever = null;
        try {
            mediaRetriever = new MediaMetadataRetriever();
            mediaRetriever.setDataSource(videoUrl, new HashMap<String, String>());

            // A frame is requested only when the metadata reports a video track; otherwise
            // frameBitmap stays null and the node is treated as corrupt below.
            String videoMetadata = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            frameBitmap = null;
            if (ObjectUtils.equals(videoMetadata, "yes")) {
                frameBitmap = mediaRetriever.getFrameAtTime();
            }
        } catch (Exception e) {
            // Any retriever failure maps to UNKNOWN, which the caller rethrows unless that code
            // counts as a network error.
            Log.e(LOG_TAG, String.format("Unknown error while retrieving frame from video '%d'!", nodeId), e);
            throw new ThumbnailException("Unknown error!", nodeId, SdsResponseCode.UNKNOWN);
        } finally {
            if (mediaRetriever != null) {
                try { mediaRetriever.release(); } catch (IOException ignore) { }
            }
        }
        // Marks the node CORRUPTED_IMAGE here and throws FS_FILE_CORRUPT, so createThumbnail
        // records the same status again and moves on.
        if (frameBitmap == null) {
            Log.e(LOG_TAG, String.format("Network IO error while retrieving frame of video '%d'!", nodeId));
            updateDatabase(nodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
            throw new ThumbnailException("Network error!", nodeId, SdsResponseCode.FS_FILE_CORRUPT);
        }
        Log.d(LOG_TAG, String.format("Successfully downloaded frame from video '%d'.", nodeId));

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bytes are decoded again by
        // scaleImage.
        frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return byteStream.toByteArray();
    }

    /**
     * Runs two queues: unknownQueue holds children not yet resolved to a media token, mediaQueue
     * holds tokens awaiting a ready thumbnail. Each pass resolves at most one node, then, once
     * mediaQueue holds PENDING_MIN_COUNT tokens or no nodes are left, works on the head token:
     * downloads it when the server reports it ready, otherwise rotates or drops it by its pending
     * time. Returns false as soon as another folder is on top of the stack or the sort changes.
     */
    private boolean downloadThumbnails(long nodeId, List<MediaNode> mediaIds) throws ThumbnailException, InterruptedException {
        Queue<MediaNode> unknownQueue = new LinkedList<>(mediaIds);
        Queue<MediaToken> mediaQueue = new LinkedList<>();

        boolean finished;
        while (!unknownQueue.isEmpty() || !mediaQueue.isEmpty()) {
            if (!unknownQueue.isEmpty()) {
                MediaNode mediaNode = unknownQueue.poll();
                MediaToken mediaToken = getMediaToken(mediaNode.nodeId);
                // A node without a token (404 or none given) is skipped with no status change. The
                // first check result is ignored; the token is queued either way.
                if (mediaToken != null) {
                    checkThumbnail(mediaToken);
                    mediaQueue.add(mediaToken);
                }

                // While fewer than three tokens are queued and nodes remain, resolving continues;
                // these passes skip the interrupt, network and stack checks below.
                int mediaCount = mediaQueue.size();
                if (mediaCount < PENDING_MIN_COUNT) {
                    continue;
                }
            }

            // mediaQueue cannot be empty here: if unknownQueue was empty the loop condition needs
            // mediaQueue non-empty, and otherwise at least PENDING_MIN_COUNT tokens are queued.
            MediaToken mediaToken = mediaQueue.peek();
            // pendingTime is set only the first time a token reaches the head, so intervals count
            // from then and do not restart after rotation.
            if (mediaToken.pendingTime == 0L) {
                mediaToken.pendingTime = System.currentTimeMillis();
            }

            if (checkThumbnail(mediaToken)) {
                boolean downloaded = tryThumbnailDownload(mediaToken);
                // False means the download answered with a success code other than 200; the token
                // stays at the head and is checked again on the next pass.
                if (downloaded) {
                    mediaQueue.remove(mediaToken);
                }
            } else {
                // Thumbnail not ready yet: drop it after repeated skips, otherwise move it to the end of the queue
                long pendingInterval = System.currentTimeMillis() - mediaToken.pendingTime;
                // Example: a token first at the head at t = 0 that never becomes ready stays at
                // the head until 5 s, then is moved to the tail each time it is seen, raising
                // skipCount; once skipCount is 4 and 20 s have passed, it is dropped with no
                // status change.
                if (mediaToken.skipCount >= PENDING_DROP_COUNT && pendingInterval >= PENDING_DROP_INTERVAL) {
                    mediaQueue.remove(mediaToken);
                } else if (pendingInterval >= PENDING_SKIP_INTERVAL) {
                    mediaToken.skipCount++;
                    mediaQueue.remove(mediaToken);
                    mediaQueue.add(mediaToken);
                }
                if (unknownQueue.isEmpty()) {
                    Thread.sleep(PENDING_SLEEP_INTERVAL);
                }
            }

            if (interrupted()) {
                throw new InterruptedException();
            }

            if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
                    !mApplication.getSettings().isThumbnailDownloadMobile()) {
                Log.d(LOG_TAG, "Connectivity or setting changed.");
                throw new InterruptedException();
            }

            if (nodeId != mNodeIds.peek()) {
                finished = false;
                return finished;
            }

            SdsConstants.SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
            if (sortMethod != mSortMethod) {
                finished = false;
                return finished;
            }
        }

        finished = true;
        return finished;
    }

    /**
     * Fetches the node from the server and wraps its media token. A 404 and a node without a token
     * both return null; other failures throw with the parsed code, and an IOException becomes a
     * network error.
     */
    private MediaToken getMediaToken(long nodeId) throws ThumbnailException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        Call<Node> nodeCall = mService.getNode(authToken, nodeId);

        Response<Node> nodeResponse;
        try {
            nodeResponse = HttpUtils.executeHttpRequest(LOG_TAG, nodeCall);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error occurred at retrieval of media token for node '%d'!", nodeId));
            throw new ThumbnailException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        MediaToken mediaToken = null;
        if (!nodeResponse.isSuccessful()) {
            if (nodeResponse.code() != HttpStatus.NOT_FOUND.value()) {
                SdsResponseCode responseCode = SdsErrorParser.parseNodesQueryError(nodeResponse);
                Log.e(LOG_TAG, String.format("Retrieval of media token for node '%d' failed with '%d'!",
                        nodeId, responseCode.getNumber()));
                throw new ThumbnailException(String.format("API error '%d'!", nodeResponse.code()), nodeId, responseCode);
            }
        } else {
            Node node = nodeResponse.body();
            if (node.mediaToken != null) {
                mediaToken = new MediaToken(node.id, node.mediaToken);
            }
        }

        return mediaToken;
    }

    /**
     * Asks the server whether a THUMBNAIL_SIZE square thumbnail exists for the token. Only HTTP
     * 200 counts as ready; another success code returns false, and a failure throws.
     */
    private boolean checkThumbnail(MediaToken mediaToken) throws ThumbnailException, InterruptedException {
        Call<Void> checkCall = mService.checkImage(mediaToken.token, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

        Response<Void> checkResponse;
        try {
            checkResponse = HttpUtils.executeHttpRequest(LOG_TAG, checkCall);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error occurred at check of thumbnail for node '%d'!",
                    mediaToken.nodeId));
            throw new ThumbnailException("Network error!", mediaToken.nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!checkResponse.isSuccessful()) {
            SdsResponseCode responseCode = SdsErrorParser.parseFileDownloadError(checkResponse);
            Log.e(LOG_TAG, String.format("Check of thumbnail for node '%d' failed with '%d'!",
                    mediaToken.nodeId, responseCode.getNumber()));
            throw new ThumbnailException(String.format("API error '%d'!", checkResponse.code()), mediaToken.nodeId, responseCode);
        }

        boolean available = checkResponse.code() == HttpStatus.OK.value();
        return available;
    }

    /**
     * Returns true when the token is finished, either stored or marked corrupt, and false when the
     * server is not yet ready to deliver, so the caller keeps the token. Retries follow the same
     * 0, 1, 2 second schedule as createThumbnail.
     */
    private boolean tryThumbnailDownload(MediaToken mediaToken) throws ThumbnailException, InterruptedException {
        if (!checkIsSpaceAvailable()) {
            throw new ThumbnailException("Not enough free space!", mediaToken.nodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        int retries = 0;
        Bitmap bitmap;
        while (true) {
            try {
                bitmap = downloadThumbnail(mediaToken);
                if (bitmap == null) {
                    return false;
                }
                break;
            } catch (ThumbnailException e) {
                if (e.getCode().isNetworkError() && retries < DOWNLOAD_RETRY) {
                    Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retries));
                    Thread.sleep(retries * 1000L);
                    retries++;
                    continue;
                }
                // Returning true here removes the corrupt token from the queue instead of retrying
                // it.
                if (e.getCode() == SdsResponseCode.FS_FILE_CORRUPT) {
                    updateDatabase(mediaToken.nodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
                    return true;
                }
                throw e;
            }
        }

        storeFile(mediaToken.nodeId, bitmap);
        updateDatabase(mediaToken.nodeId, SdsConstants.ThumbnailStatus.HAS_THUMBNAIL);
        return true;
    }

    /**
     * Downloads the server-scaled thumbnail and decodes it directly, without local scaling. A
     * success code other than 200 closes the body and returns null; a body that does not decode is
     * marked CORRUPTED_IMAGE and reported as FS_FILE_CORRUPT.
     */
    private Bitmap downloadThumbnail(MediaToken mediaToken) throws ThumbnailException, InterruptedException {
        Call<ResponseBody> downloadCall = mService.downloadImage(mediaToken.token, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

        Bitmap bitmap;
        ByteArrayOutputStream byteStream = null;
        BufferedInputStream responseStream = null;
        try {
            Response<ResponseBody> response = downloadCall.execute();
            if (!response.isSuccessful()) {
                SdsResponseCode responseCode = SdsErrorParser.parseFileDownloadError(response);
                Log.e(LOG_TAG, String.format("Download of thumbnail for node '%d' failed with '%d'!",
                        mediaToken.nodeId, responseCode.getNumber()));
                throw new ThumbnailException(String.format("API error '%d'!", response.code()), mediaToken.nodeId, responseCode);
            }
            if (response.code() != HttpStatus.OK.value()) {
                if (response.body() != null) {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                }
                return null;
            }
            Log.d(LOG_TAG, String.format("Started download of thumbnail for node '%d'.", mediaToken.nodeId));

            responseStream = new BufferedInputStream(response.body().byteStream());
            byteStream = new ByteArrayOutputStream();
            int readBytes;
            byte[] data = new byte[DOWNLOAD_BLOCK_SIZE];
            while ((readBytes = responseStream.read(data)) != -1) {
                byteStream.write(data, 0, readBytes);
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
            }
            Log.d(LOG_TAG, String.format("Successfully downloaded thumbnail for node '%d'.", mediaToken.nodeId));

            byte[] imageArray = byteStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
            if (bitmap == null) {
                Log.e(LOG_TAG, String.format("Decoding of thumbnail for node '%d' failed!", mediaToken.nodeId));
                updateDatabase(mediaToken.nodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
                throw new ThumbnailException("File error!", mediaToken.nodeId, SdsResponseCode.FS_FILE_CORRUPT);
            }
        } catch (InterruptedIOException e) {
            throw new InterruptedException();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error at download of thumbnail for node '%d'!", mediaToken.nodeId));
            throw new ThumbnailException("Network error!", mediaToken.nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException ignore) { }
        }

        return bitmap;
    }

    /**
     * Server handle for one node's thumbnail plus the polling state used by downloadThumbnails;
     * pendingTime 0 means the token has not yet reached the queue head.
     */
    private static class MediaToken {
        public long nodeId;
        public String token;

        public long pendingTime;
        public int skipCount;

        public MediaToken(long nodeId, String token) {
            this.nodeId = nodeId;
            this.token = token;
        }
    }

    /**
     * Node id and file type from the local query; the type selects whether createThumbnail
     * downloads image bytes or a video frame.
     */
    private static class MediaNode {
        public long nodeId;
        public SdsConstants.FileType fileType;

        public MediaNode(long nodeId, SdsConstants.FileType fileType) {
            this.nodeId = nodeId;
            this.fileType = fileType;
        }
    }
}
