/*
 * Callbacks through which PlayerService reports playback, media metadata, download progress,
 * cancellation and errors to the player activity.
 */
package eu.symevia.sds.client.media;

import android.graphics.Bitmap;

import eu.symevia.sds.rest.SdsResponseCode;

interface AudioPlayerListener
{

    void onUpdateController();
    void onMediaChanged(String title, String artistAndAlbum, Bitmap bitmap);
    void onReceivedInfo(String title, String artistAndAlbum, Bitmap bitmap);
    void onDownloadProgress(int percent);
    void onDownloadCanceled();
    void onError(SdsResponseCode errorCode);
}
