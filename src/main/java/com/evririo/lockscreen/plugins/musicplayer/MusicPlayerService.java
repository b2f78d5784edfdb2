/*
 * A bound Android service that wraps one ExoPlayer instance. Clients bind, take the service
 * through PlayerBinder.getService as IMusicPlayerService, and call init first, since the other
 * methods use exoPlayer, and prepare also uses dataSource, both of which init sets. prepare loads
 * a URI as an extractor media source, and play and pause switch play-when-ready. Removing the
 * app's task clears the player widgets and stops the service, and onDestroy releases the player.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class MusicPlayerService extends Service implements IMusicPlayerService {

    private static final String TAG = MusicPlayerService.class.getSimpleName();

    /**
     * The same binder instance is returned for every bind.
     */
    private final IBinder playerBind= new PlayerBinder();
    private SimpleExoPlayer exoPlayer;    //player
    private DataSource.Factory dataSource;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return playerBind;
    }

    class PlayerBinder extends Binder implements KeepClass {
        IMusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void setPlayerListener(ExoPlayer.EventListener listener){
        // Each call adds another listener; nothing here removes one.
        exoPlayer.addListener(listener);
    }

    @Override
    public void pause(){
        Logger.d(TAG, "pause");
        // Clearing play-when-ready pauses playback while keeping the prepared source and position.
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void play(){
        Logger.d(TAG, "play");
        // Playback proceeds once the player is ready; if it is still buffering, it starts when
        // buffering completes.
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void seekTo(long i){
        // The position is in milliseconds within the current source.
        exoPlayer.seekTo(i);
    }

    @Override
    public void init(){
        // The player is created only once; later init calls reuse it and keep its listeners.
        if (exoPlayer == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
            DefaultTrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);
            exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        }

        // Replaced on every init call; later prepare calls use the newest factory.
        dataSource = new DefaultDataSourceFactory(this.getApplicationContext(),
                getUserAgent(this, "Start"), null);
    }

    @Override
    public void reset(){
        // Stops playback, then rewinds the position to zero.
        exoPlayer.stop();
        exoPlayer.seekTo(0);
    }

    @Override
    public void prepare(Uri uri){
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The null handler and listener mean the source reports no load events here.
        ExtractorMediaSource audioSource = new ExtractorMediaSource(uri,
                dataSource, extractorsFactory, null, null);
        // Preparing replaces whatever source was loaded before.
        exoPlayer.prepare(audioSource);
    }

    @Override
    public long getProgressMillis() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public void setVolumn(float volumn) {
       // ExoPlayer volume is a gain from 0 to 1.
       exoPlayer.setVolume(volumn);
    }

    @Override
    public float getVolumn(){
        return exoPlayer.getVolume();
    }

    /**
     * Builds the agent from the given label, the app version and the Android release: label
     * "Start", version "1.0" and release "8.0" give "Start/1.0 (Linux;Android 8.0) " followed by
     * the fixed library suffix.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName = Application.getInstance().getAppInfo().getVersionName();

        return applicationName + "/" + versionName + " (Linux;" + "Android " + Build.VERSION.RELEASE + ") "
                + "ExoPlayerLib/2.4.4";
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the widget and notification are cleared and the service
        // stops itself, which leads to onDestroy releasing the player.
        MusicPlayer.getInstance().notifier.removeWidgets();
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        // The null check lets the service be destroyed before init or after an earlier release.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

}
