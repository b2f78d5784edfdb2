/*
 * Singleton controller that plays a playlist of tracks through a bound player service and keeps
 * the system controls in step with it. init binds the service and builds a media session on the UI
 * thread. Until the binder hands back the service that becomes playerService, playback calls do
 * nothing. Track changes go through prepareTrack, which gets the current track via
 * whenCurrentTrackReady (loading the playlist in a background task when it is empty), resets the
 * service and prepares the track after a delay. ExoPlayer state callbacks set playingState, drive
 * the elapsed-tick timer and the stall check, publish the media session state and refresh the
 * widgets and state listeners.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.PlayingList;
import com.evririo.lockscreen.utils.Logger;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple local media player.  Wrapper around an concrete player service.
 */
public class MusicPlayer implements AudioManager.OnAudioFocusChangeListener, MusicPlayerDao.MediaListener, ExoPlayer.EventListener {
    private static final String TAG = MusicPlayer.class.getSimpleName();
    private static MusicPlayer instance;
    private IMusicPlayerService playerService;

    private TrackItem currentTrack;           // keeping a reference to current track even if its removed from playlist
    /**
     * Callbacks queued while the playlist loads. They are added under loadLock and drained in
     * order by LoadPlaylistTask.onPostExecute.
     */
    private List<TrackReadyCallback> pendingCallbacks;
    /**
     * True while a LoadPlaylistTask runs, so a concurrent whenCurrentTrackReady call queues its
     * callback instead of starting a second load.
     */
    private boolean loading = false;
    private final Object loadLock = new Object();
    /**
     * Set by shutdown so the next state notification removes the widgets instead of redrawing
     * them. notifyStateChanged clears it again, so only one notification is affected.
     */
    private boolean suppressNotification = false;
    /**
     * True while a buffering stall timeout is scheduled. cancelStallCheck clears it, which makes a
     * timeout that still runs do nothing.
     */
    private AtomicBoolean stallPending = new AtomicBoolean(false);
    /**
     * Receives the binder after init. Only a MusicPlayerService.PlayerBinder is accepted, and its
     * service is initialised and given this player as listener before it is stored, so
     * isInitialized turns true only once the service is ready.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            if (service instanceof MusicPlayerService.PlayerBinder) {
                IMusicPlayerService playerService =
                        ((MusicPlayerService.PlayerBinder)service).getService();
                playerService.init();
                playerService.setPlayerListener(MusicPlayer.this);
                MusicPlayer.this.playerService = playerService;

            } else {
                Logger.w(TAG,
                        "onServiceConnected - invalid binder: binder=" + service);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Dropping the reference turns every playback method that checks playerService into a
            // no-op until the service connects again.
            MusicPlayer.this.playerService = null;
        }
    };

    private ComponentName receiverComponent;

    /**
     * UI-thread handler that runs the delayed prepare and the stall timeout.
     */
    private final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;
    private PlayingState playingState = PlayingState.Stopped;

    private MediaSessionCompat mediaSession;
    private ShuffleState shuffleState = ShuffleState.Off;
    private final ElapsedTimer elapsedTimer =
            new ElapsedTimer();

    private RepeatState repeatState = RepeatState.Off;

    private final List<StateListener> stateListeners = new ArrayList<StateListener>();

    private PlaylistListener playlistListener;
    private ElapsedListener elapsedListener;

    /**
     * uptimeMillis of the latest prepareTrack call. The delayed prepare runnable compares against
     * it to drop track changes that a newer one has replaced.
     */
    private long lastTrackChangeTime;

    private Context context;

    private PlayingList playlist = new PlayingList();

    /**
     * The latest stall-check runnable, kept so cancelStallCheck can remove it from the handler.
     */
    private Runnable mRunnable;
    private AudioManager mAudioManager;

    /**
     * True while the volume is lowered for a duckable focus loss. adjustVolumeForDuck reads it to
     * pick the direction of the volume step.
     */
    private boolean ducked;

    MusicPlayerWidgetController notifier;


    public enum PlayingState {
        Playing, Paused, Stopped
    }

    public enum RepeatState {
        Off, Once, All
    }

    public enum ShuffleState {
        Off, On
    }

    /**
     * Receives whatever the playlist reports as current, either at once or after the playlist has
     * loaded.
     */
    public interface TrackReadyCallback {
        void onTrackReady(TrackItem track);
    }

    public interface ElapsedListener {
        void onElapsedTick();
    }

    public interface PlaylistListener {
        void onPlaybackStarted();

    }

    public interface StateListener {
        void onStateChanged();
    }




    /**
     * This is a singleton  constructor
     */
    private MusicPlayer() {
        // Registers for media-change events; no service binding happens until init.
        MusicPlayerDao.getInstance().addMediaListener(this);
        this.notifier = new MusicPlayerWidgetController(this);

    }

    /**
     * False before binding completes and again after a disconnect.
     */
    public boolean  isInitialized(){
        boolean ret = true;
        ret = playerService!= null;
        return ret;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public synchronized static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }


    /**
     * Must run before playback. It stores the context used for preferences, the load task and the
     * media session, starts binding and builds the session. A failed bind is logged and reported
     * while the session is still set up, and playerService then stays null.
     */
    public synchronized void init(Context context) {
        this.context = context;

        // bind to the player service
        Intent intent = new Intent(context, MusicPlayerService.class);
        try {
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e(TAG,"Caught exception - "+e.getMessage());
            Crashlytics.logException(e);
        }

        setupMediaSession();


    }

    /**
     * Does nothing without a track or a service. Playing pauses and releases audio focus, and
     * Paused resumes after regaining focus. Stopped resumes and then prepares the current track
     * again with autoPlay true, because stop has reset the service.
     */
    public synchronized void togglePlayPause() {
        if (currentTrack != null && playerService != null) {
            if (playingState == PlayingState.Playing) {
                pause();
                abandonFocus();
            } else if (playingState == PlayingState.Paused) {
                resumePlayback();
            } else {
                resumePlayback();
                prepareTrack(true);
            }
        }
    }

    /**
     * Tells the service to play unless the player is already Playing. Audio focus is not requested
     * here, so callers that need it go through resumePlayback.
     */
    public synchronized void play() {
        if (currentTrack != null && playerService != null) {
            if (playingState == PlayingState.Paused || playingState != PlayingState.Playing) {
                playerService.play();
            }
        }
    }

    public synchronized void pause() {
        if (currentTrack != null && playerService != null 
        		&& playingState == PlayingState.Playing) {
            playerService.pause();
        }
    }

    /**
     * Not synchronized; milliseconds go straight to the service.
     */
    public void seekTo(long milliseconds) {
        if (currentTrack != null && playerService != null) {
            playerService.seekTo(milliseconds);
        }

    }


    /**
     * Moves the playlist according to repeatState. All wraps to the first track after the last,
     * and Off moves forward. Once leaves the position unchanged, so the same track is prepared
     * again. The prepared track keeps playing only if the player is Playing.
     */
    public synchronized void next() {
        if (currentTrack == null) {
            return;
        }

        if (repeatState == RepeatState.All) {
            if (!playlist.moveToNext()) {
                playlist.moveToFirst();
            }
        } else if (repeatState == RepeatState.Off) {
            playlist.moveToNext();
        }

        prepareTrack(false);
    }

    public synchronized void previous() {
        if (currentTrack == null) {
            return;
        }

        // When there is no earlier track, the current one restarts from 0 ms instead.
        if (playlist.moveToPrevious()) {
            prepareTrack(false);
        } else {
            seekTo(0);
        }
    }

    public synchronized void setRepeatState(RepeatState repeatState) {
        this.repeatState = repeatState;
    }

    /**
     * Needs a current track. On reorders the playlist while keeping the current track, and Off
     * restores the order. The playing track is not prepared again.
     */
    public synchronized void toggleShuffle() {
        if (currentTrack == null) {
            return;
        }

        if (shuffleState == ShuffleState.Off) {
            shuffleState = ShuffleState.On;
            playlist.shuffleKeepingCurrent();
        } else {
            shuffleState = ShuffleState.Off;
            playlist.unshuffle();
        }
    }

    /**
     * Stops playback, removes the widgets and sets suppressNotification, so the next state
     * callback does not redraw them.
     */
    public void shutdown() {
        stop();
        // all the widgets should go away
        notifier.removeWidgets();
        suppressNotification = true;
    }



    /**
     * Resolves the current track, resets the service and, 300 ms later on the UI thread, prepares
     * its data unless a newer prepareTrack happened meanwhile. Example: calls at t=0 and t=100
     * post runnables for t=300 and t=400. At 300 only 200 ms have passed since t=100, so that
     * runnable skips. At 400, 300 ms have passed (more than 250), so the last track is prepared.
     * Without a track or service the player is stopped.
     */
    private void prepareTrack(boolean autoPlay) {
        // Stops a stall timeout from the previous track from stopping the new one.
        cancelStallCheck();
        // The clock of the handler's delay below, which a change of the wall clock does not move.
        lastTrackChangeTime = SystemClock.uptimeMillis();
        whenCurrentTrackReady(new TrackReadyCallback() {
            @Override
            public void onTrackReady(TrackItem track) {
                if (currentTrack != null && playerService != null) {
                    playerService.reset();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // skip if another track change happened meanwhile
                            boolean trackChangeSettled = SystemClock.uptimeMillis() - lastTrackChangeTime > 250;
                            if (trackChangeSettled) {
                                MusicPlayerDao.getInstance().removeTrackFromPlaylists(currentTrack);
                                playerService.prepare(currentTrack.getData());
                                // Read back by PlayingList.restoreLastTrack after a restart.
                                context.getSharedPreferences("LAST_TRACK", 0).edit()
                                        .putInt("LAST_TRACK_ID", currentTrack.getId()).apply();

                                // A player that was Playing keeps playing the new track. Otherwise
                                // autoPlay false pauses it, and autoPlay true calls neither,
                                // leaving the start to the caller.
                                if (playingState == PlayingState.Playing) {
                                    resumePlayback();
                                } else if (!autoPlay) {
                                    playerService.pause();
                                }

                            }
                        }
            }, 300);
                } else {
                    stop();
                }
            }
        });
    }


    /**
     * Implementation of MusicPlayerDao.MediaListener
     *
     */
    @Override
    public void onMediaChanged() {

        playlist.removeUnavailableTracks();

        if (currentTrack != null && !currentTrack.equals(playlist.getCurrentTrack())) {
            prepareTrack(false);
        }

    }

    /**
     * Plays only after audio focus is granted, activating the media session first. If focus is
     * refused, nothing changes.
     */
    public synchronized void resumePlayback() {

        if (requestFocus()) {
            // we've obtained the permission we need
            if (mediaSession != null) {
                mediaSession.setActive(true);
            }
            play();
        }
    }

    public void playList(List<TrackItem> tracks, int position) {
        playList(tracks, position, false);
    }

    /**
     * Ignores null or empty lists. Loads the tracks starting at position, sets shuffleState from
     * the flag, prepares with autoPlay true and requests focus to play, then tells the playlist
     * listener.
     */
    public void playList(List<TrackItem> tracks, int position, boolean shuffle) {
        if (tracks != null && !tracks.isEmpty()){
            playlist.loadTracks(tracks, position, shuffle);
            if(shuffle){
                shuffleState = ShuffleState.On;
            }else{
                shuffleState = ShuffleState.Off;
            }
            // prepareTrack sets the current track at once, so that play() below has one.
            prepareTrack(true);
            resumePlayback();
            if (playlistListener != null) {
                playlistListener.onPlaybackStarted();
            }
        }
    }




    public void setPlaylistListener(PlaylistListener listener) {
        this.playlistListener = listener;
    }

    /**
     * Clears the listener only if it is the one registered, so clearing an older listener cannot
     * drop one set later.
     */
    public void clearPlaylistListener(PlaylistListener listener) {
        if (playlistListener != null && playlistListener.equals(listener)) {
            setPlaylistListener(null);
        }
    }

    /**
     * With a non-empty playlist, currentTrack is updated and the callback runs synchronously on
     * the caller's thread. Otherwise the callback is queued under loadLock and a LoadPlaylistTask
     * starts only if none is running. All queued callbacks then run on the UI thread once loading
     * ends.
     */
    public void whenCurrentTrackReady(TrackReadyCallback callback) {
        if (playlist != null && playlist.size() > 0) {
            currentTrack = playlist.getCurrentTrack();
            callback.onTrackReady(currentTrack);
        } else {
            synchronized (loadLock) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<TrackReadyCallback>();
                }
                pendingCallbacks.add(callback);
                // A load is already in flight and will deliver this callback too.
                if (loading) {
                    return;
                }
                MusicPlayer.this.loading = true;
            }
            new LoadPlaylistTask().execute();
        }
    }

    /**
     * Implementation of ExoPlayer.EventListener
     */


    @Override
    public void onTimelineChanged(final Timeline timeline, final Object manifest) {
    }

    /**
     * Track, loading, discontinuity and playback-parameter events, like timeline changes, need no
     * handling here.
     */
    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {

    }

    /**
     * Runs whenever playerstate changes.
     *
     * @param playbackStarted the player's play-when-ready flag
     */


    @Override
    public void onPlayerStateChanged(final boolean playbackStarted, final int playbackState) {
        // Maps the play-when-ready flag and ExoPlayer state to playingState. READY with the flag
        // means Playing and READY without it means Paused. ENDED moves on when hasNext allows, or
        // else resets to Stopped. BUFFERING arms a 2000 ms stall timeout. The old state is kept
        // for the widget refresh.
        PlayingState oldState = playingState;

        if (isPlaying(playbackStarted, playbackState)) {
            playingState = PlayingState.Playing;
            elapsedTimer.start();
            cancelStallCheck();
        } else if (isPaused(playbackStarted, playbackState)) {
            playingState = PlayingState.Paused;
            elapsedTimer.stop();
            cancelStallCheck();
        }  else if (isEnded(playbackState)) {
            elapsedTimer.stop();
            // With repeat Once, next() does not move the playlist, so the same track is prepared
            // again.
            if(hasNext()) {
                next();
            }else{
                if(playerService!=null)
                    playerService.reset();
                playingState = PlayingState.Stopped;
            }
        } else if (!stallPending.get()) {
            if (isBuffering(playbackState)) {
                cancelStallCheck();
                stallPending.set(true);
                mRunnable = new Runnable() {
                    @Override
                    public void run(){
                        // Still pending after 2000 ms means no Playing or Paused state cancelled
                        // the timeout, so playback is stopped.
                        if (stallPending.get()) {
                            MusicPlayer.this.stop();
                            Logger.i(TAG,
                                "--> A toast message can be sent to the user to contact support for new media files");
                        }
                        cancelStallCheck();
                }
            };
                handler.postDelayed(mRunnable, 2000);
            }
        }


        // The session state lists the transport actions that fit the current state. Position is
        // always reported as 0 and speed as 1.0.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        switch(playingState){
            case Playing:
                // Set the action(s) you want to handle in the form of a bitmask
                stateBuilder.setActions(
			        PlaybackStateCompat.ACTION_PLAY_PAUSE | 	
                    PlaybackStateCompat.ACTION_PAUSE |			
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |		
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                        0,      // Playback position in milliseconds
                        1.0f);  // Speed as a multiplier of normal speed
                mediaSession.setPlaybackState(stateBuilder.build());
		        break;
            case Paused:
                stateBuilder.setActions(
        	        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |			
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |		
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                        0,      // Playback position in milliseconds
                        1.0f);  // Speed as a multiplier of normal speed
                mediaSession.setPlaybackState(stateBuilder.build());
        	    break;
            case Stopped:
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY);
                
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                        0,      // Playback position in milliseconds
                        1.0f);  // Speed as a multiplier of normal speed
                break;
        }
       
        mediaSession.setPlaybackState(stateBuilder.build());
        notifyStateChanged(oldState);
    }

    @Override
    public void onPositionDiscontinuity() {}


    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
    }

 

    
    /**
     * Clearing the flag makes a runnable that still runs skip the stop. Removing it from the
     * handler keeps it from running at all.
     */
    private void cancelStallCheck() {
        stallPending.set(false);
        if (mRunnable != null) {
        	handler.removeCallbacks(mRunnable);
        }
    }

    /**
     * trigger is the state before the change, and the widgets refresh with true when that was
     * Stopped or Paused. Without a track, or right after shutdown, the widgets are removed
     * instead. Null listeners are skipped.
     */
    private void notifyStateChanged(PlayingState trigger) {

        // If there is a track present, we want to display, otherwise not
        if (currentTrack != null && !suppressNotification) {

        	notifier.refresh(trigger == PlayingState.Stopped || trigger == PlayingState.Paused);
        } else {
        	notifier.removeWidgets();
            suppressNotification = false;
        }

        // notify any of our listeners
        for (StateListener listener : stateListeners) {
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }



    /**
     * Resets the service, deactivates the media session, releases audio focus, and marks Stopped. The
     * current track and playlist are kept.
     */
    private void stop() {
        Logger.d(TAG, "stop()");
        if (playerService != null) {
            playerService.reset();
        }
        // The session is built once in init, so it is only deactivated here.
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }

        abandonFocus();
        playingState = PlayingState.Stopped;
    }


    /**
     * False only at the last track with repeat Off; any repeat mode counts as having a next track.
     */
    public boolean hasNext() {
        return (!playlist.isLast() || repeatState != RepeatState.Off);
    }


    private boolean isEnded(final int playbackState) {
    	return playbackState == ExoPlayer.STATE_ENDED;
    }


    private boolean isPaused(final boolean playbackStarted, final int playbackState) {
        return !playbackStarted && playbackState == ExoPlayer.STATE_READY;
    }

    private boolean isPlaying(final boolean playbackStarted, final int playbackState) {
        return playbackStarted && playbackState == ExoPlayer.STATE_READY;
    }

    private boolean isBuffering(final int playbackState) {
        return playbackState == ExoPlayer.STATE_BUFFERING;
    }

    /**
     * Errors are only logged; playingState does not change here.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Logger.e(TAG, "onPlayerError", e);
    }

    /**
     * The list allows duplicates, so a listener added twice is notified twice, and each remove
     * takes out one occurrence.
     */
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }


    /**
     * Calls elapsedListener.onElapsedTick every 500 ms, starting 500 ms after start, on a
     * java.util.Timer thread rather than the UI thread. A cancelled Timer cannot be scheduled
     * again, so start replaces it with a new one.
     */
    private class ElapsedTimer {

        private Timer timer;

        ElapsedTimer() {
            init();
        }

        void start() {
            // A running tick is dropped first, so there is never more than one.
            stop();
            init();
            timer.schedule(new TimerTask(){

                @Override
                public void run() {
                    Logger.d(TAG, "ElapsedTimer.run() called");
                    // Read once into a local, so a concurrent clear cannot null it between the
                    // check and the call.
                    ElapsedListener listener = elapsedListener;
                    if (listener != null) {
                        listener.onElapsedTick();
                    } else {
                        Logger.i(TAG, "ElapsedTimer.run - no listener");
                    }

                }
            }, 500, 500);
        }

        private void init() {
            timer = new Timer();
        }
        /**
         * The field is nulled before cancelling, so repeated stops are harmless. purge drops the
         * cancelled tasks.
         */
        void stop() {
            Timer oldTimer = timer;
            timer = null;
            if (oldTimer != null) {
                oldTimer.cancel();
                oldTimer.purge();
            }
        }
    }

    /**
     * Starts ticking at once when a listener arrives during playback, and a null listener stops
     * the timer. Otherwise the timer follows onPlayerStateChanged.
     */
    public void setElapsedListener(ElapsedListener listener) {
        this.elapsedListener = listener;
        if (elapsedListener != null && playingState == PlayingState.Playing) {
            elapsedTimer.start();
        }
        if (elapsedListener == null) {
            elapsedTimer.stop();
        }
    }

    public void clearElapsedListener(ElapsedListener listener) {
        if (elapsedListener != null && elapsedListener.equals(listener)) {
            setElapsedListener(null);
        }
    }



    /**
     * Asynch task for loading playlist.  Use when you don't know if the playlist is currently
     * loaded or not.
     *
     */

    private class LoadPlaylistTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the UI thread. The last saved track is tried first, and the full database list
         * is loaded only if that restore fails.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!playlist.restoreLastTrack(context)) {
                playlist.loadTracksFromDatabase();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. Each queued callback is removed before it is called, and all
            // of them receive the same currentTrack. loading is cleared after the queue is
            // drained.
            currentTrack = playlist.getCurrentTrack();
            if (pendingCallbacks != null) {
                while (!pendingCallbacks.isEmpty()) {
                    pendingCallbacks.remove(0).onTrackReady(currentTrack);
                }
            }
            synchronized (loadLock) {
                loading = false;
            }
        }

    }

    public ShuffleState getShuffleState() {
        return shuffleState;
    }

    public int getProgressSeconds() {
        // Whole seconds, truncated: 1999 ms gives 1. Returns 0 when there is no service.
        return (playerService==null)?0:(int)(playerService.getProgressMillis()/1000);
    }

    public PlayingState getPlayingState() {
        return playingState;
    }

    public TrackItem getCurrentTrack() {
        return currentTrack;
    }

    public Context getContext() {
        return context;
    }


    public MusicPlayerWidgetController getNotifier(){
        return notifier;
    }

    public RepeatState getRepeatState() {
        return repeatState;
    }


    public void reportCurrentTrack() {
        // Deletes the current track through the DAO on AsyncTask's default executor; the player
        // state is not changed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TrackItem item = currentTrack;
                MusicPlayerDao.getInstance().deleteTrack(item);
            }
        });
    }


    /**
     * Audio focus management
     */
    public boolean requestFocus() {
        // Registers this player as the focus listener and returns true only when focus is granted.
        // mAudioManager is set in setupMediaSession, so init must run first.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(
                        this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int currentAudioFocus) {

        // A duckable transient loss lowers the volume, and regaining focus raises it back and
        // resumes through resumePlayback. A transient loss pauses without releasing focus, and a
        // permanent loss shuts the player down.
        switch (currentAudioFocus) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                if (ducked) {
                    ducked = false;
                    adjustVolumeForDuck();
                }
                resumePlayback();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                //Lower the volume, keep playing
                ducked = true;
                adjustVolumeForDuck();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                // Pause playback
                pause();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                shutdown();
                break;
            }
        }
    }

    /**
     * Steps the service volume by 1, down while ducked and up otherwise, so one duck and one gain
     * return it to the start: 1.0 becomes 0.0, then 1.0 again.
     */
    public void adjustVolumeForDuck(){
        float volume = playerService.getVolumn();
        playerService.setVolumn(ducked?volume-1:volume+1);
    }

    private void setupMediaSession(){
        // Needs the context from init. mediaSession stays null until the UI-thread runnable below
        // has run.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The component receiving media buttons is the MusicPlayerBroadcastReceiver
        receiverComponent = new ComponentName(context, MusicPlayerBroadcastReceiver.class);
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            // Headset-hook presses counted within the current 250 ms window, shared by this
            // session's callbacks.
            int clickCount = 0;

            @Override
            public void run() {
                // Created inside the UI-thread runnable, so it posts to the UI looper.
                final Handler handler = new Handler();
                mediaSession = new MediaSessionCompat(MusicPlayer.this.context, "MusicPlayerMediaSession", receiverComponent, null);
                mediaSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                        Logger.d(TAG, "onMediaButtonEvent called: " + mediaButtonEvent.toString());
                        boolean bExplicitlyHandled = false;
                        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // The first press schedules a play/pause check 250 ms later. A second
                        // press inside that window skips to the next track and resets the count to
                        // 0, so the pending check finds 0 and does nothing. Key-up events are
                        // consumed too. Other keys get the default handling, which dispatches to
                        // the callbacks below.
                        if (KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode()) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                clickCount++;
                                Runnable pendingClick = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (clickCount == 1) {
                                            clickCount = 0;
                                            Logger.d(TAG, "onPause called (media button pressed)");
                                            MusicPlayer.this.togglePlayPause();
                                        }
                                    }
                                };
                                if (clickCount == 1) {     // Single click
                                    handler.postDelayed(pendingClick, 250);
                                } else if (clickCount == 2) {    // Double click
                                    Logger.d(TAG, "onPause called (media button pressed) double click");
                                    MusicPlayer.this.next();
                                    clickCount = 0;
                                }
                            }
                            bExplicitlyHandled = true;
                        } else {
                            bExplicitlyHandled = super.onMediaButtonEvent(mediaButtonEvent);
                        }
                        return bExplicitlyHandled;
                    }


                    // onPause and onPlay both toggle, so either button works whatever the state.
                    @Override
                    public void onPause() {
                        Logger.d(TAG, "onPause called (media button pressed)");
                        MusicPlayer.this.togglePlayPause();
                    }


                    @Override
                    public void onPlay() {
                        Logger.d(TAG, "onPlay called (media button pressed)");
                        MusicPlayer.this.togglePlayPause();
                    }


                    @Override
                    public void onStop() {
                        Logger.d(TAG, "onStop called (media button pressed)");
                        // stop keeps the track, so a later toggle prepares it again.
                        MusicPlayer.this.stop();
                    }


                    @Override
                    public void onSkipToNext() {
                        Logger.d(TAG, "onSkipToNext called (media button pressed)");
                        MusicPlayer.this.next();
                    }


                    @Override
                    public void onSkipToPrevious() {
                        Logger.d(TAG, "onSkipToPrevious called (media button pressed)");
                        MusicPlayer.this.previous();
                    }

                });

                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

                // Set the session active
                mediaSession.setActive(true);

                // route media button events to the broadcast receiver
                Intent i = new Intent(MusicPlayer.this.context, MusicPlayerBroadcastReceiver.class);
                i.setAction(Intent.ACTION_MEDIA_BUTTON);
                PendingIntent pi = PendingIntent.getBroadcast(MusicPlayer.this.context, 0, i, 0);
                mediaSession.setMediaButtonReceiver(pi);
            }
        });

    }
}
