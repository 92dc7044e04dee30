/*
 * Hosts the audio player screen: it binds to PlayerService in onStart, registers itself as that
 * service's AudioPlayerListener and unbinds in onStop. Service callbacks refresh one of two
 * fragments in R.id.container_image: a cover/info fragment or a playlist fragment. listShown
 * selects which one is attached, randomized mirrors the service's shuffle state, and error holds
 * the last error text. All three are kept across recreation through the saved instance state.
 * Player commands reach the service as started intents carrying an action, while the media
 * controller is attached to the service's player control only when it is not downloading.
 */
package eu.symevia.sds.client.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.rest.SdsResponseCode;

public class AudioPlayerActivity extends AppLockSecuredActivity implements AudioPlayerListener
{
    public static final String TAG = "AudioPlayerActivity";

    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";

    private static final String ACTIVE_FRAGMENT = "fragment_to_be_shown";
    private static final String RANDOM_ENABLED = "random_enabled";
    private static final String ERROR_OCCURRED = "error_occurred";

    /**
     * True while the playlist fragment is the one attached; onResume and the toggle button both
     * read it to decide which fragment to show.
     */
    private boolean listShown = false;
    private boolean randomized = false;

    /**
     * Text of the last error; non-null makes the cover fragment show the error instead of track
     * info, and onMediaChanged clears it.
     */
    private String error = null;

    private SdsApplication mApplication;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every use is guarded
     * by a null check.
     */
    private PlayerService playerService;
    private MediaController mediaController;
    private PlayListFragment mListFragment;
    private PlayImageFragment mImageFragment;

    private ServiceConnection conn = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "connected: " + name.getClassName());
            // Only a PlayerService binding is handled; any other component name is logged and
            // ignored.
            if (name.getClassName().equals(PlayerService.class.getCanonicalName()))
            {
                PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
                playerService = binder.getService();
                playerService.registerListener(AudioPlayerActivity.this);
                // The shuffle state is taken from the service rather than the saved state, because
                // the service is what actually orders the playlist.
                randomized = playerService.isPlaylistShuffled();
                ImageButton shuffleButton = findViewById(R.id.button_randomize);
                if (shuffleButton != null)
                {
                    if (randomized)
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_white_24dp);
                    else
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                }
                // Three cases: a pending error is shown with download-style controls; an active
                // download resets progress to 0 and shows only the title; otherwise full track
                // info and the bitmap are shown through onMediaChanged.
                if (error != null && mImageFragment != null)
                {
                    mImageFragment.showError(error);
                    setupController(false);
                }
                else if (playerService.isDownloading() && mImageFragment != null)
                {
                    mImageFragment.updateProgress(0);
                    onMediaChanged(playerService.getTitle(), null, null);
                }
                else
                    onMediaChanged(playerService.getTitle(), playerService.getArtistAlbum(), playerService.getBitmap());

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(TAG, "onServiceDisconnected");
            playerService = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();

        setContentView(R.layout.activity_audio_player);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation only the UI flags are restored; playback is not started again, so rotating
        // the screen does not restart the track.
        if (savedInstanceState != null)
        {
            listShown = savedInstanceState.getBoolean(ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(RANDOM_ENABLED, false);
        }
        else
        {
            Intent intent = getIntent();
            // A missing extra defaults to -1, so playback is requested only when both ids are
            // present and positive, e.g. parentId 5 and nodeId 42.
            long parentId = intent.getLongExtra(EXTRA_PARENT_ID, -1);
            long nodeId = intent.getLongExtra(EXTRA_NODE_ID, -1);
            if (parentId > 0L && nodeId > 0L)
            {
                Intent i = new Intent(this, PlayerService.class);
                i.setAction("de.m.net.action.PLAY");
                i.putExtra("PARENT_NODE_ID", parentId);
                i.putExtra("NODE_ID", nodeId);
                // The service is started, not just bound, so playback can outlive this activity;
                // binding follows in onStart.
                i.putExtra("CONTINUE_PLAYBACK", true);
                startService(i);
            }
        }
        initViews();
        initMediaController();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // arrives even when no play intent was sent.
        bindService(new Intent(this, PlayerService.class), conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onStart and before onResume, so listShown is restored before onResume chooses
        // the fragment to attach.
        if (savedInstanceState != null)
        {
            listShown = savedInstanceState.getBoolean(ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(RANDOM_ENABLED, false);

            ImageButton shuffleButton = findViewById(R.id.button_randomize);
            if (shuffleButton != null)
            {
                if (randomized)
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_white_24dp);
                else
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
            }
            // The toggle shows the icon of the view it switches to: the queue icon while the cover
            // is shown, the cover icon while the list is shown.
            ImageButton toggle_list = findViewById(R.id.button_list_toggle);
            if (toggle_list != null)
            {
                if (!listShown)
                    toggle_list.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                else
                    toggle_list.setImageResource(R.drawable.ic_audio_cover_white_24dp);
            }

            error = savedInstanceState.getString(ERROR_OCCURRED);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The fragment is re-attached without animation on every resume, which also fills it from
        // the service if the service is already bound.
        if (!listShown)
        {
            setImageFragment(false);
        }
        else
        {
            setPlayListFragment(false);
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTIVE_FRAGMENT, listShown);
        outState.putBoolean(RANDOM_ENABLED, randomized);
        outState.putString(ERROR_OCCURRED, error);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unregistering before unbinding stops the service from calling back into an activity that
        // is no longer visible; the pair matches the bind in onStart.
        if (playerService != null)
            playerService.unregisterListener(this);
        unbindService(conn);
    }

    private void initViews()
    {

        final ImageButton switchList = findViewById(R.id.button_list_toggle);
        if (switchList != null)
        {
            switchList.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The icon is swapped here because setPlayListFragment and setImageFragment
                    // only change the fragment.
                    if (!listShown)
                    {
                        setPlayListFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                    }
                    else
                    {
                        setImageFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                    }
                }
            });
        }

        final ImageButton randomize = findViewById(R.id.button_randomize);
        if (randomize != null)
        {
            randomize.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps are ignored until the service is bound, so the icon never shows a
                    // shuffle state the service does not have.
                    if (playerService != null)
                    {
                        if (randomized)
                        {
                            randomized = false;
                            randomize.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                        }
                        else
                        {
                            randomized = true;
                            randomize.setImageResource(R.drawable.ic_shuffle_white_24dp);
                        }
                        playerService.shufflePlayList(randomized);
                    }
                }
            });
        }

    }

    private void initMediaController()
    {
        mediaController = new MediaController(this, MediaController.ControllerType.AudioControl);
        FrameLayout root = findViewById(R.id.container_player);
        // The anchor is set before the null check on root, so the controller gets a null anchor if
        // the layout lacks the container.
        mediaController.setAnchorView(root);
        if (root != null)
            root.addView(mediaController);
        // No-op handlers until setupController replaces them with ones that send NEXT, PREVIOUS
        // and STOP actions to the service.
        mediaController.setPrevNextListeners(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        mediaController.useStopButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        initVolumeControl();
    }

    private void initVolumeControl()
    {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar range is the stream's own volume index range, so progress maps one to one
        // to a volume step.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final SeekBar volumeSeekBar = findViewById(R.id.view_volume_bar);
        final ImageButton volumeButton = findViewById(R.id.button_volume);

        if (volumeSeekBar != null && volumeButton != null)
        {

            // The volume button and the seek bar take turns being visible: a tap on the button
            // shows the bar, and releasing the bar hides it again.
            volumeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                }
            });
            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(volume);
            // Secondary progress equal to max fills the whole track, so the unreached part is
            // shown as available volume.
            volumeSeekBar.setSecondaryProgress(maxVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    volumeSeekBar.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Each progress step sets the music stream directly, e.g. dragging to 7 on a
                    // bar with max 15 sets index 7; flags 0 asks for no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        }
    }

    private void setImageFragment(boolean animated)
    {
        // The cover fragment instance is reused across switches so it keeps its state; the list
        // fragment reference is dropped so later updates are not sent to a detached list.
        if (mImageFragment == null)
            mImageFragment = new PlayImageFragment();
        listShown = false;
        mListFragment = null;
        // When the service is not bound yet the fragment is attached empty and onServiceConnected
        // fills it later.
        if (playerService != null)
        {
            if (error != null)
                mImageFragment.showError(error);
            else
            {
                mImageFragment.updateText(playerService.getTitle(), playerService.getArtistAlbum());
                mImageFragment.updateBitmap(playerService.getBitmap());
            }
        }

        if (animated)
        {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.container_image,
                                                                                                                                     mImageFragment,
                                                                                                                                     "PlayListFragment").commit();
        }
        else getSupportFragmentManager().beginTransaction().replace(R.id.container_image, mImageFragment, "PlayListFragment").commit();
    }

    private void setPlayListFragment(boolean animated)
    {
        // A new list fragment is created after every switch back from the cover, because
        // setImageFragment nulls this reference.
        if (mListFragment == null)
        {
            mListFragment = new PlayListFragment();
        }
        listShown = true;
        if (playerService != null)
            mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());

        if (animated)
        {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                                                                               R.anim.slide_out_left).replace(R.id.container_image,
                                                                                                                       mListFragment,
                                                                                                                       "PlayListFragment").commit();
        }
        else getSupportFragmentManager().beginTransaction().replace(R.id.container_image, mListFragment, "PlayListFragment").commit();
    }

    /**
     * isPlayerControl false is used while downloading or after an error: the handlers are
     * installed, but no player control is attached to the controller.
     */
    private void setupController(boolean isPlayerControl)
    {
        if (mediaController != null && playerService != null)
        {
            Log.e(TAG, "setup Controller "+(isPlayerControl?"as Player":"as Download"));
            // The controller stays disabled while its player and handlers are swapped and is
            // re-enabled once they are in place.
            mediaController.setEnabled(false);
            if (isPlayerControl)
                mediaController.setMediaPlayer(playerService.getPlayerControl());
            mediaController.setPrevNextListeners(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Disabling the controller blocks repeated taps; it is enabled again when the
                    // next onMediaChanged runs setupController.
                    mediaController.setEnabled(false);
                    Log.d(TAG, "next");
                    sendIntent("de.m.net.action.NEXT");
                }
            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mediaController.setEnabled(false);
                    Log.d(TAG, "previous");
                    sendIntent("de.m.net.action.PREVIOUS");
                }
            });
            mediaController.useStopButton(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendIntent("de.m.net.action.STOP");
                }
            });
            mediaController.setEnabled(true);
            mediaController.show(0);
        }
    }

    /**
     * Commands go through startService with an action rather than the binder, so they are
     * delivered the same way as the play intent from onCreate.
     */
    private void sendIntent(String action)
    {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(action);
        startService(i);
    }

    @Override
    public void onUpdateController()
    {
        if (mediaController != null)
            mediaController.show(0);
    }

    @Override
    public void onMediaChanged(final String title, final String albumArtist, final Bitmap bitmap)
    {
        // Service callbacks may arrive off the main thread, so fragment and controller updates are
        // posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A media change ends any earlier error state, even when the service is not bound.
                error = null;
                if (playerService != null)
                {

                    if (mImageFragment != null)
                    {
                        mImageFragment.updateText(title, albumArtist);
                        mImageFragment.updateBitmap(bitmap);
                    }
                    if (mListFragment != null)
                        mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
                    // While downloading, the text is set again from the service title with no
                    // artist line, which replaces the albumArtist just written above.
                    if (playerService.isDownloading())
                    {
                        setupController(false);

                        if (mImageFragment != null)
                            mImageFragment.updateText(playerService.getTitle(), null);
                    }
                    else
                    {
                        setupController(true);
                    }
                }
            }
        });
    }

    @Override
    public void onReceivedInfo(String title, String artistAndAlbum, Bitmap bitmap)
    {
        if (playerService != null && mImageFragment != null)
        {
            mImageFragment.updateText(title, artistAndAlbum);
            // A null bitmap keeps the picture already shown instead of clearing it.
            if (bitmap != null)
                mImageFragment.updateBitmap(bitmap);
        }
    }

    @Override
    public void onDownloadProgress(final int progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mImageFragment != null)
                    mImageFragment.updateProgress(progress);
            }
        });
    }

    @Override
    public void onDownloadCanceled()
    {
        if (mImageFragment != null)
        {
            Log.e("AudioPlayer","onDownloadCanceled");
            mImageFragment.cancelDownload();
        }
    }

    @Override
    public void onError(final SdsResponseCode errorCode)
    {
        // The null checks run on the calling thread, but the Runnable reads playerService again
        // when it runs on the UI thread.
        if (mImageFragment != null && playerService != null)
            runOnUiThread(new Runnable()
            {
            @Override
            public void run()
            {
                // Errors are shown only when nothing is playing; the text is stored in error so it
                // survives recreation and is shown again on reconnect.
                if (!playerService.isPlaying())
                {
                    error = getText(errorCode.getTextResId()).toString();
                    mImageFragment.showError(error);
                }
            }
        });
    }


}
