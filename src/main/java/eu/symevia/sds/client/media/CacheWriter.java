/*
 * Stores downloaded media bytes as files/downloads/<nodeId> on a background thread and then checks
 * them against the hash stored for that node in the content provider. If the hash matches, the
 * Downloads and Nodes rows are marked FINISHED, the file's tags are read and PlayerService is sent
 * a metadata intent. If the hash does not match or the write fails, the file is deleted. Tags are
 * read only for nodes that have a Downloads row and a file on disk.
 */
package eu.symevia.sds.client.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CacheWriter
{

    private Context mContext;

    public CacheWriter(Context context)
    {
        mContext = context;
    }

    /**
     * Returns at once; writing, the hash check, the database updates and the service intent all
     * run on a new thread. Null or empty data writes nothing.
     */
    public void writeToCache(final long nodeId, final byte[] data)
    {
        File path = new File(mContext.getFilesDir().getAbsolutePath() + "/downloads");
        final File file = new File(path, Long.toString(nodeId));
        if (data != null && data.length != 0)
        {
            final long bytesTotal = data.length;
            Log.i("CacheWriter", "write file " + nodeId);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    OutputStream os = null;
                    try
                    {
                        os = new FileOutputStream(file.getAbsolutePath());
                        os.write(data);
                        os.close();
                        // The hash check starts only after the stream is closed, so it reads the
                        // complete file.
                        checkFile(nodeId, file, bytesTotal);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        if (os != null)
                        {
                            try
                            {
                                os.close();
                            } catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // Any write failure removes the partial file, and the log records whether
                        // the delete succeeded.
                        Log.e("CacheWriter", "failed to write " + nodeId + " ->" + (deleteFileFromCache(nodeId)?"":"not ") + "deleted");
                    }
                }
            }).start();
        }
    }



    private void checkFile(long nodeId, File file, long bytesTotal)
    {
        String dbChecksum = getMd5fromDb(nodeId);
        compareMd5(nodeId, file, dbChecksum, bytesTotal);
    }


    public boolean deleteFileFromCache(long nodeId)
    {
        File path = new File(mContext.getFilesDir().getAbsolutePath() + "/downloads");
        File file = new File(path, Long.toString(nodeId));
        return file.delete();
    }

    /**
     * Returns null when the node has no Downloads row, the file is missing or the retriever cannot
     * open it; otherwise returns title, artist, album, embedded picture and the audio and video
     * flags.
     */
    public MetaTags fetchTags(long nodeId)
    {
        MetaTags tags = null;
        if (isInDB(nodeId))
        {
            File path = new File(mContext.getFilesDir().getAbsolutePath() + "/downloads");
            File file = new File(path, Long.toString(nodeId));
            if (file.exists())
            {
                String filePath = file.getAbsolutePath();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try
                {
                    mmr.setDataSource(filePath);
                } catch (IllegalArgumentException e)
                {
                    // can happen if there is no MediaContent, return here
                    e.printStackTrace();
                    try
                    {
                        mmr.release();
                    } catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    return tags;
                }
                tags = new MetaTags();
                tags.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.picture = mmr.getEmbeddedPicture();
                String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // The retriever returns null for this key when the stream has no audio, so a
                // non-null value counts as present.
                tags.hasAudio = (hasAudio != null);
                String hasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                tags.hasVideo = (hasVideo != null);

                Log.d("CacheWriter", "title " + tags.title + " artist " + tags.artist);
                Log.d("CacheWriter", "audio " + hasAudio + " video " + hasVideo);
                try
                {
                    mmr.release();
                } catch (IOException e)
                {
                    // thrown from API 29 on; the tags are read already
                    e.printStackTrace();
                }
            }
        }
        return tags;
    }

    public void updateTags(long nodeId)
    {
        // A node without readable tags sends no intent, so the service gets metadata only for
        // files it can parse.
        MetaTags tags = fetchTags(nodeId);
        if (tags != null)
        {
            Log.d("CacheWriter", "inform service");
            Intent intent = new Intent(mContext, PlayerService.class);
            intent.setAction("de.m.net.event.META_DATA");
            intent.putExtra("NODE_ID", nodeId);
            intent.putExtra("TITLE", tags.title);
            intent.putExtra("ARTIST", tags.artist);
            intent.putExtra("ALBUM", tags.album);
            intent.putExtra("PICTURE", tags.picture);
            mContext.startService(intent);
        }
    }

    private void compareMd5(long nodeId, File localFile, String remote, long bytesTotal)
    {
        // Only a matching hash promotes the file to a finished download; a mismatch just deletes
        // it and leaves the database rows as they were.
        if (MD5.checkMD5(remote, localFile))
        {
            Log.v("MD5", "valid file " + nodeId);
            notifyStateCompleted(nodeId, bytesTotal);
            updateTags(nodeId);
        }
        else
        {
            Log.i("CacheWriter", nodeId + " " + (deleteFileFromCache(nodeId)?"":"not ") + "deleted");
        }

    }

    /**
     * Writes the same FINISHED row values twice, once through an insert on the Downloads table and
     * once through an update on the node's downloads URI. It then sets download_status to FINISHED
     * on the node row. created_at is in seconds.
     */
    private void notifyStateCompleted(long nodeId, long bytesTotal)
    {
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("created_at", System.currentTimeMillis()/1000);
        values.put("status", SdsConstants.DownloadStatus.FINISHED);
        values.put("bytes_read", bytesTotal);
        values.put("bytes_total", bytesTotal);
        values.putNull("error_code");
        mContext.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, values);

        mContext.getContentResolver().update(SdsProviderContract.Downloads.buildUri(nodeId), values, "_id", new String[]{String.valueOf(nodeId)});

        values = new ContentValues();
        values.put("download_status", SdsConstants.DownloadStatus.FINISHED);
        mContext.getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, "_id", new String[]{String.valueOf(nodeId)});
    }

    /**
     * Returns the node's stored hash, or null when there is no row; the cursor is closed on both
     * paths.
     */
    private String getMd5fromDb(long nodeId)
    {
        Cursor nodeCursor = mContext.getContentResolver()
                .query(SdsProviderContract.Nodes.buildUri(nodeId), new String[]{"hash"}, null, null, null);
        String hash;
        if (nodeCursor != null && nodeCursor.moveToNext())
        {
            hash = nodeCursor.getString(0);
            nodeCursor.close();
            return hash;
        }
        else
        {
            if (nodeCursor != null) nodeCursor.close();
            return null;
        }
    }


    /**
     * True when the provider returns at least one Downloads row for the node.
     */
    private boolean isInDB(long nodeId)
    {
        Cursor downloadCursor = mContext.getContentResolver()
                .query(SdsProviderContract.Downloads.buildUri(nodeId), SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        if (downloadCursor != null && downloadCursor.moveToNext())
        {
            downloadCursor.close();
            return true;
        }
        else
        {
            if (downloadCursor != null) downloadCursor.close();
            return false;
        }
    }
}
