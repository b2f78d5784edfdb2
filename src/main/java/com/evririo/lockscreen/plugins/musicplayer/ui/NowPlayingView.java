/*
 * Shows the player's current track and forwards the on-screen controls to the MusicPlayer
 * singleton. While attached, the view listens for player state changes and elapsed ticks. Each
 * state change re-requests the current track through whenCurrentTrackReady, whose callback fills
 * in the text, seek range and cover, then refreshes progress and the toggle buttons. The options
 * button opens a playlist menu whose data is read off the UI thread before the dialog is shown.
 * Menu choices add the track to a playlist, act on a listed playlist, or confirm a delete that
 * calls reportCurrentTrack. Only the one-argument constructor inflates the layout and stores the
 * context that the menus use.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.dialog.CreatePlaylistDialog;
import com.evririo.lockscreen.plugins.musicplayer.ui.dialog.MusicPlayerAlertDialogBuilder;
import com.evririo.lockscreen.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NowPlayingView extends LinearLayout implements MusicPlayer.ElapsedListener, MusicPlayer.StateListener, MusicPlayer.TrackReadyCallback {
    private       ImageView              coverView;
    private       TextView               artistView, albumView, trackView, totalTimeView, elapsedView;
    private       MultiStateToggleButton repeatButton, shuffleButton, playPauseButton;
    private       SeekBar                seekBar;
    private       ImageButton            previousButton, nextButton;

    private View optionsView;
    /**
     * Image indices for playPauseButton: 1 while playing, 0 while paused or stopped.
     */
    private final int playingValue = 1;
    private final int pausedValue  = 0;

    private final MusicPlayer musicPlayer;
    /**
     * The cover listener for the last track shown. It is kept so the next track can pass it to
     * cancelImageLoad before a new listener replaces it.
     */
    private ImageSearchCache.SearchListener coverListener;
    /**
     * Assigned only by the one-argument constructor. It is used to inflate the layout and to read
     * the menu strings.
     */
    private Context context;


    public NowPlayingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        musicPlayer = MusicPlayer.getInstance();
    }

    public NowPlayingView(Context context) {
        super(context);
        this.context = context;
        musicPlayer = MusicPlayer.getInstance();
        initialize();
    }

    private void initialize(){
        // Inflates into this layout. The lookups below require the layout to hold each id with the
        // view type it is cast to.
        inflate(context, R.layout.music_player_now_playing, this);
        optionsView = findViewById(R.id.music_player_now_playing_options);
        optionsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlaylistMenu();
            }
        });

        artistView      = (TextView)                 findViewById(R.id.music_player_now_playing_artist_name);
        albumView       = (TextView)                 findViewById(R.id.music_player_now_playing_album_name);
        trackView       = (TextView)                 findViewById(R.id.music_player_now_playing_track_name);
        coverView       = (ImageView)                findViewById(R.id.music_player_now_playing_track_image);
        totalTimeView   = (TextView)                 findViewById(R.id.music_player_total_time);
        elapsedView     = (TextView)                 findViewById(R.id.music_player_elapsed_time);
        playPauseButton = (MultiStateToggleButton)   findViewById(R.id.music_player_play_pause);
        seekBar         = (SeekBar)                  findViewById(R.id.music_player_seek_bar);
        nextButton      = (ImageButton)              findViewById(R.id.music_player_next);
        previousButton  = (ImageButton)              findViewById(R.id.music_player_previous);
        repeatButton    = (MultiStateToggleButton)   findViewById(R.id.music_player_repeat);
        shuffleButton   = (MultiStateToggleButton)   findViewById(R.id.music_player_shuffle);

        // Screens denser than DENSITY_DEFAULT (160 dpi) give the track title two lines. A 240 dpi
        // screen gets 2 lines, and a 160 dpi screen keeps the layout's default.
        if(getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEFAULT )
            trackView.setLines(2);

        setupClickListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        musicPlayer.addStateListener(this);
        musicPlayer.setElapsedListener(this);
        // Calling onStateChanged right away fills the view with the player's current track and
        // state, without waiting for the next event.
        onStateChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering first stops the player from calling back into a view that is leaving the
        // window.
        musicPlayer.removeStateListener( this);
        musicPlayer.clearElapsedListener(this);
        super.onDetachedFromWindow();
    }

    private void setupClickListeners() {
        previousButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                musicPlayer.previous();
            }
        });

        repeatButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The button advances before its index is mapped, so RepeatState.values()[i]
                // selects the new mode. The button's image order must follow the enum's
                // declaration order.
                repeatButton.advanceState();
                musicPlayer.setRepeatState(MusicPlayer.RepeatState.values()[repeatButton.getState()]);
                showRepeatToast();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                musicPlayer.next();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Only user drags seek. Progress set from ticks arrives with fromUser false. The bar
            // value is multiplied by 1000 before seekTo, so 75 becomes 75000.
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    musicPlayer.seekTo(value*1000);
                }
            }
        });

        playPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                musicPlayer.togglePlayPause();
            }
        });

        shuffleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The player and the button are toggled separately. The toast then reads the
                // player's state, not the button's.
                musicPlayer.toggleShuffle();
                shuffleButton.advanceState();
                showShuffleToast();
            }
        });

    }

    private void showPlaylistMenu() {

        // Runs on QUEUE_EXECUTOR because it reads playlists from the DAO. Only the show step is
        // posted to the activity's UI thread.
        final Runnable playlistMenuTask = new Runnable() {
            @Override
            public void run() {

                LockerActivity activity = LockerActivity.getCurrentActivity();
                if (activity == null) {
                    return;
                }

                // The cast requires getAllPlaylists to return an ArrayList. Any other Collection
                // throws ClassCastException here.
                ArrayList<Playlist> playlists = (ArrayList<Playlist>) MusicPlayerDao.getInstance().getAllPlaylists();

                final MusicPlayerAlertDialogBuilder playListMenu = new MusicPlayerAlertDialogBuilder(activity);

                final String addToPlayListString        = context.getString(R.string.music_player_add_to_playlist);
                final String deleteFromPlayListString   = context.getString(R.string.music_player_playlist_delete);
                final String removeFromPlayListString   = context.getString(R.string.music_player_remove_from_playlist);

                // Menu order is the add entry, then one formatted entry per playlist in DAO order,
                // then the delete entry. With 2 playlists there are 4 rows.
                final List<String> menuItems = new ArrayList<>();

                menuItems.add(addToPlayListString);

                for (Playlist pl : playlists)
                    menuItems.add(String.format(removeFromPlayListString, pl.getName()));

                menuItems.add(deleteFromPlayListString);

                playListMenu.setTitle(R.string.music_player_playlist_menu);
                playListMenu.setItems(menuItems.toArray(new String[menuItems.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int itemPosition) {
                        // Positions are matched with indexOf, which returns the first equal
                        // string. A playlist entry whose formatted text equals the add or delete
                        // text is therefore taken as that entry.
                        if(itemPosition == menuItems.indexOf(deleteFromPlayListString)) {
                            showDeleteTrackDialog();
                        } else if (itemPosition == menuItems.indexOf(addToPlayListString)) {
                            showAddToPlaylistDialog();
                        } else {
                            final String selectedItem = menuItems.get(itemPosition);
                            // The chosen row is mapped back to its playlist by formatting each
                            // name again. If two playlists share a name, the first one wins.
                            for (Playlist pl : playlists) {
                                if (String.format(removeFromPlayListString, pl.getName()).equals(selectedItem)) {
                                    removeTrack(pl);
                                    break;
                                }
                            }
                        }
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showDialogSafe(playListMenu);
                    }
                });

            }
        };

        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(playlistMenuTask);
    }

    private void removeTrack(final Playlist playlist) {
        musicPlayer.whenCurrentTrackReady(new MusicPlayer.TrackReadyCallback() {
            @Override
            public void onTrackReady(TrackItem track) {
                ToastHelper.show(getContext().getString(R.string.music_player_track_has_been_removed));
                playlist.addTrack(track);
            }
        });
    }

    private void showAddToPlaylistDialog() {
        // The DAO read runs in doInBackground. onPostExecute then builds and shows the picker on
        // the UI thread.
        new AsyncTask<Void, Void, ArrayList<Playlist>>() {

            @Override
            protected ArrayList<Playlist> doInBackground(Void... params) {
                return loadPlaylists(params);
            }

            @Override
            protected void onPostExecute(ArrayList<Playlist> playlists) {
                showPlaylistPicker(playlists);
            }

            protected ArrayList<Playlist> loadPlaylists(Void... params) {
                Collection<Playlist> values = MusicPlayerDao.getInstance().getAllPlaylists();
                ArrayList<Playlist> playlists = new ArrayList<>(values);
                return playlists;
            }

            protected void showPlaylistPicker(final ArrayList<Playlist> playlists) {
                LockerActivity activity = LockerActivity.getCurrentActivity();
                if (activity == null) {
                    return;
                }

                final MusicPlayerAlertDialogBuilder picker = new MusicPlayerAlertDialogBuilder(activity);
                picker.setTitle(R.string.music_player_select_playlist);

                int i = 0;
                // Holds one slot per playlist plus a final "create new" slot. With 2 playlists the
                // array has length 3, and index 2 opens CreatePlaylistDialog.
                final String[] items = new String[playlists.size() + 1];

                for (Playlist pl : playlists) {
                    items[i++] = pl.getName();
                }

                items[i] = context.getString(R.string.music_player_create_new_playlist);

                picker.setItems(items, new DialogInterface.OnClickListener() {

                    // Set by both branches before their callbacks run, so each callback adds to
                    // the playlist chosen by this click.
                    Playlist selectedPlaylist;

                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == items.length - 1) {
                            new CreatePlaylistDialog(context, new CreatePlaylistDialog.PlaylistCreatedListener() {
                                @Override
                                public void onPlaylistCreated(Playlist playlist) {
                                    selectedPlaylist = playlist;
                                    musicPlayer.whenCurrentTrackReady(new MusicPlayer.TrackReadyCallback() {

                                        @Override
                                        public void onTrackReady(TrackItem track) {
                                            // addTrackToPlaylist returns false when the track is
                                            // already in the playlist, which picks the "already
                                            // exist" toast. Both toasts format in the playlist
                                            // name.
                                            final int res = MusicPlayerDao.getInstance()
                                                    .addTrackToPlaylist(selectedPlaylist, track)
                                                    ? R.string.music_player_toast_track_was_added
                                                    : R.string.music_player_toast_track_already_exist;

                                            ToastHelper.show(String.format(getContext().getString(res), selectedPlaylist.getName()));
                                        }
                                    });
                                }
                            });
                        } else {
                            selectedPlaylist = playlists.get(i);
                            musicPlayer.whenCurrentTrackReady(new MusicPlayer.TrackReadyCallback() {

                                @Override
                                public void onTrackReady(TrackItem track) {
                                    final int res = MusicPlayerDao.getInstance()
                                            .addTrackToPlaylist(selectedPlaylist, track)
                                            ? R.string.music_player_toast_track_was_added
                                            : R.string.music_player_toast_track_already_exist;

                                    ToastHelper.show(String.format(getContext().getString(res), selectedPlaylist.getName()));
                                }
                            });
                        }
                    }
                });
                AppUtils.showDialogSafe(picker);
            }
        }.execute();
    }

    private void showDeleteTrackDialog() {
        // The builder is created straight away, but it is filled and shown only once the current
        // track is ready, because the prompt includes the track name.
        final MusicPlayerAlertDialogBuilder dialog = new MusicPlayerAlertDialogBuilder(LockerActivity.getCurrentActivity());
        dialog.setTitle(R.string.music_player_delete_track);

        musicPlayer.whenCurrentTrackReady(new MusicPlayer.TrackReadyCallback() {
            @Override
            public void onTrackReady(TrackItem track) {
                String message = String.format(getResources().getString(R.string.music_player_permanently_delete_prompt), track.getName());
                dialog.setMessage(message);
                dialog.setPositiveButton(R.string.music_player_playlist_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentTrack();
                    }
                });
                dialog.setNegativeButton(R.string.music_player_cancel, null);
                AppUtils.showDialogSafe(dialog);
            }
        });

    }

    private void deleteCurrentTrack() {
        // Deleting the current track is carried out through the player's reportCurrentTrack.
        musicPlayer.reportCurrentTrack();
    }

    private void registerTrackListener() {
        // Asks the player to deliver the current track to this view's onTrackReady.
        musicPlayer.whenCurrentTrackReady(this);
    }

    private void updateControls() {
        // Next is enabled only while the player reports a following track.
        nextButton.setEnabled(musicPlayer.hasNext());
        // Button indices come from the enum ordinals, so the repeat and shuffle images must follow
        // each enum's order.
        repeatButton.setState(musicPlayer.getRepeatState().ordinal());
        shuffleButton.setState(musicPlayer.getShuffleState().ordinal());
        playPauseButton.setState(getPlayPauseState());
    }

    /**
     * Play/pause, previous and next are left untouched, so they stay usable with no track loaded.
     */
    private void setControlsEnabled(boolean isEnabled) {
        seekBar.setEnabled(isEnabled);
        repeatButton.setEnabled(isEnabled);
        shuffleButton.setEnabled(isEnabled);
        optionsView.setEnabled(isEnabled);
    }

    private void showShuffleToast() {
        MusicPlayer.ShuffleState st = musicPlayer.getShuffleState();
        switch (st) {

            case On:
                ToastHelper.show(getContext().getString(R.string.music_player_toast_shuffle_is_on ));
                break;
            case Off:
                ToastHelper.show(getContext().getString(R.string.music_player_toast_shuffle_is_off));
                break;
        }
    }

    private void showRepeatToast(){
        MusicPlayer.RepeatState st = musicPlayer.getRepeatState();
        switch (st) {
            case Off:
                ToastHelper.show(getContext().getString(R.string.music_player_toast_repeat_is_off));
                break;
            case Once:
                ToastHelper.show(getContext().getString(R.string.music_player_toast_repeat_this_track));
                break;
            case All:
                ToastHelper.show(getContext().getString(R.string.music_player_toast_repeat_all_tracks));
                break;
        }
        // Changing the repeat mode can change whether a next track exists, so the next button is
        // checked again.
        nextButton.setEnabled(musicPlayer.hasNext());
    }


    @Override
    public void onElapsedTick() {
        // post runs the update on the view's UI thread, whichever thread sent the tick.
        // formatElapsedTime turns 75 into 01:15.
        post(new Runnable() {
            public void run() {
                seekBar.setProgress(musicPlayer.getProgressSeconds());
                elapsedView.setText(android.text.format.DateUtils.formatElapsedTime(musicPlayer.getProgressSeconds()));
            }
        });
    }

    @Override
    public void onStateChanged() {
        // Order: request the track details, refresh progress, then sync the buttons with the
        // player's modes.
        registerTrackListener();
        onElapsedTick();
        updateControls();
    }

    /**
     * Stopped shares the paused image. Any other value returns -1.
     */
    private int getPlayPauseState(){
        MusicPlayer.PlayingState state = musicPlayer.getPlayingState();
        switch (state){
            case Playing:
                return playingValue;
            case Paused:
                return pausedValue;
            case Stopped:
                return pausedValue;
            default:
                return -1;
        }
    }

    @Override
    public void onTrackReady(TrackItem track) {

        // A null track resets the view. The text becomes "---" and "00:00", the seek range becomes
        // 0, a default icon is shown, and the controls are disabled.
        if(track!=null) {
            setControlsEnabled(true);
            albumView   .setText(track.getArtistName());
            artistView  .setText(track.getArtist());
            trackView   .setText(track.getName());
            totalTimeView.setText(track.getDurationText());

            // The seek range is the track duration truncated to int, and progress is compared
            // against it in the same units as getProgressSeconds.
            seekBar.setMax((int)track.getDuration());
            seekBar.setProgress(musicPlayer.getProgressSeconds());

            // placeholder until we get a cover image
            coverView.setImageResource(track.getPlaceholderIcon());

            // cancel previous cover load
            if (coverListener != null)
                track.cancelImageLoad(coverListener);

            // load track cover
            coverListener = new ImageSearchCache.SearchListener() {
                // Replaces the placeholder once the image search completes.
                public void onComplete(Bitmap bmp) {
                    coverView.setImageBitmap(bmp);
                }
            };

            track.loadImage(coverListener);
        }else{
            albumView    .setText("---");
            artistView   .setText("---");
            trackView    .setText("---");
            totalTimeView.setText("00:00");

            seekBar.setMax(0);
            seekBar.setProgress(0);
            coverView.setImageResource(R.drawable.music_player_tracks_icon1);
            setControlsEnabled(false);
        }
    }
}
