/*
 * Shows one playlist's tracks with drag reordering, Play all and Shuffle buttons, and an options
 * menu to clear, edit, rename or delete the playlist. setData stores the playlist, hands it to a
 * long-lived PlaylistAdapter and reloads. While attached to a window, the view also listens to
 * MusicPlayerDao and reloads on each playlist change. An ItemTouchHelper performs drags; when the
 * finger lifts after a move, onTouch writes changed positions back into the playlist. Navigation
 * back to the playlist list and to the editor goes through MusicPlayerRouter.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.adapter.PlaylistAdapter;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.PlaylistDatabase.PlaylistChangeListener;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.PlaylistTrack;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.dialog.MusicPlayerAlertDialogBuilder;
import com.evririo.lockscreen.plugins.musicplayer.ui.dialog.RenamePlaylistDialogBuilder;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.util.List;

public class PlaylistDetailView extends LinearLayout implements View.OnTouchListener, PlaylistChangeListener {
	private static final String TAG = PlaylistDetailView.class.getSimpleName();

	/**
	 * One adapter for the view's whole lifetime. setData swaps the playlist inside it, so the list
	 * and the touch helper keep using the same adapter.
	 */
	private final PlaylistAdapter adapter;
	private final MusicPlayerRouter listener;
	private MusicPlayerListView trackList;
	private Context context;
	private TextView headerTitle;

	/**
	 * Set by setData. The menu, dialog and touch handlers all read it, so setData must run before
	 * any of them fire.
	 */
	private Playlist playlist;
	/**
	 * Shared DAO used to clear, rename and delete playlists and to register for change
	 * notifications.
	 */
	private final MusicPlayerDao playlistManager = MusicPlayerDao.getInstance();

	public PlaylistDetailView(Context context, MusicPlayerRouter page) {
		super(context);
		this.context = context;
		this.listener = page;
		this.adapter = new PlaylistAdapter(context);
		initialize();
	}

	private void initialize() {
		View view = inflate(context, R.layout.music_player_playlist_view, this);

		LinearLayoutManager llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		trackList = (MusicPlayerListView) view.findViewById(R.id.music_player_track_list);
		trackList.setLayoutManager(llm);
		trackList.setAdapter(adapter);

		// The callback works on the adapter. The new order is saved later in onTouch, once the
		// adapter reports that an item moved.
		ItemTouchHelper.Callback callback = new ItemMoveCallback(adapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(trackList);

		View headerContainer = view.findViewById(R.id.music_player_header_container);
		headerTitle = (TextView) view.findViewById(R.id.music_player_header_title);
		ImageButton moreActions = (ImageButton) view.findViewById(R.id.music_player_now_playing_options);


        // The dialogs below need an Activity. If execution continues past a failed assertion,
        // activity stays null and the options button only logs an error.
        Assert.assertTrue("should initialize by a activity context", context instanceof Activity);
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

		moreActions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                if (activity == null) {
                    Logger.e(TAG, "onClick - did not handle, no activity context");
                } else {
                    // A playlist with id 0 gets only the clear option. Every other playlist gets
                    // edit, rename and delete.
                    if (playlist.getPlaylistId().longValue() == 0L) {
                        showClearDialog(activity);
                    } else {
                        showOptionsDialog(activity);
                    }
                }
			}
		});

		headerContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.returnToPlaylists();
			}
		});

		Button playAllButton = (Button) view.findViewById(R.id.music_player_play_all_button);
		Button playShuffleButton = (Button) view.findViewById(R.id.music_player_play_shuffle_button);

		playAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playTracks(false);
			}
		});

		playShuffleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playTracks(true);
			}
		});

	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for DAO changes only while attached, and reloads once on attach so that changes
        // made while detached appear.
        this.playlistManager.addPlaylistListener(this);
        onPlaylistChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener before detaching stops change callbacks from reloading a view that
        // is no longer shown.
        this.playlistManager.removePlaylistListener(this);
        super.onDetachedFromWindow();
    }

    private void showClearDialog(final Activity activity) {
		MusicPlayerAlertDialogBuilder builder = new MusicPlayerAlertDialogBuilder(activity);

		String clearPlaylist = getContext().getString(R.string.music_player_playlist_clear);
		builder.setTitle(R.string.music_player_playlist_menu);
		builder.setItems(new String[]{clearPlaylist},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
            				case 0:
            					// Clearing runs directly in the click handler, unlike deletion,
            					// which uses a background task. The view then returns to the
            					// playlist list and confirms with a toast.
            					playlistManager.clearPlaylist(playlist);
            					listener.returnToPlaylists();
            					ToastHelper.show(getContext().getString(R.string.music_player_toast_playlist_cleared));
            					break;
						}
					}
				}
		);

        AppUtils.showDialogSafe(builder);
	}

	/**
	 * Starts no playback when the adapter holds no tracks. Otherwise it plays them from index 0
	 * with the shuffle flag.
	 */
	private void playTracks(boolean shuffle) {
		List<TrackItem> tracks = adapter.getTracks();
		if (tracks != null && !tracks.isEmpty()) {
			MusicPlayer.getInstance().playList(tracks, 0, shuffle);
		}
	}

    private void showOptionsDialog(final Activity activity) {
		MusicPlayerAlertDialogBuilder builder = new MusicPlayerAlertDialogBuilder(activity);

		String editPlaylist = getContext().getString(R.string.music_player_playlist_edit);
		String renamePlaylist = getContext().getString(R.string.music_player_playlist_rename);
		String deletePlaylist = getContext().getString(R.string.music_player_playlist_delete);
		builder.setTitle(R.string.music_player_playlist_menu);
		builder.setItems(new String[]{editPlaylist, renamePlaylist, deletePlaylist},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
            				// These case numbers must match the order of the string array above: 0
            				// is edit, 1 is rename, 2 is delete.
            				case 0: 
            					listener.routePlaylist(playlist);
            					break;
            				case 1: 
            					showRenameDialog(activity);
            					break;
            				case 2: 
            					showDeleteDialog(activity);
            					break;
						}
					}
				}
		);

        AppUtils.showDialogSafe(builder);
	}

    private void showDeleteDialog(final Activity activity) {
		MusicPlayerAlertDialogBuilder builder = new MusicPlayerAlertDialogBuilder(activity);

		builder.setTitle(R.string.music_player_delete_playlist_dialog_title);
		builder.setMessage(R.string.music_player_delete_playlist_prompt);
		builder.setPositiveButton(R.string.music_player_playlist_delete,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePlaylist();
			}
		});

		builder.setNegativeButton(R.string.music_player_cancel, null);

        AppUtils.showDialogSafe(builder);
	}

	private void deletePlaylist() {
		// The delete runs on a background thread. onPostExecute, on the main thread, navigates
		// back only after the delete call has returned.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				playlistManager.deletePlaylist(playlist);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				listener.returnToPlaylists();
			}
		}.execute();
	}

	private void showRenameDialog(final Activity activity) {
		View dialogContents = inflate(context, R.layout.music_player_create_dialog, null);

		final EditText nameEdit = (EditText) dialogContents.findViewById(R.id.music_player_playlist_name_edit_text);
		View nameText = dialogContents.findViewById(R.id.music_player_playlist_dialog_text_view);
		nameText.setVisibility(View.GONE);

		// The current name becomes the field's hint, with the selection colour covering all of it.
		// For a name of nine characters, the span covers 0 to 9.
		Spannable wordtoSpan = Spannable.Factory.getInstance().newSpannable(playlist.getName());
		int selectedColor = ContextCompat.getColor(context, R.color.music_player_cell_list_selected);
		wordtoSpan.setSpan(new BackgroundColorSpan(selectedColor), 0, playlist.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		nameEdit.setHint(wordtoSpan);

		MusicPlayerAlertDialogBuilder builder = new RenamePlaylistDialogBuilder(activity);

		builder.setTitle(R.string.music_player_rename_playlist_dialog_title);
		builder.setView(dialogContents);
		builder.setPositiveButton(R.string.music_player_rename,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Whatever the field holds, including an empty string, is passed as the
						// new name. The toast and the navigation back follow immediately.
						renamePlaylist(nameEdit.getText().toString());
						ToastHelper.show(getContext().getString(R.string.music_player_toast_playlist_renamed));
						listener.returnToPlaylists();
					}
				}
		);

		builder.setNegativeButton(R.string.music_player_cancel, null);

        AppUtils.showDialogSafe(builder);
	}

	private void renamePlaylist(String name) {
		 playlistManager.renamePlaylist(playlist, name);
	}

	public void setData(Playlist playlist) {
		this.playlist = playlist;

		headerTitle.setText(playlist.getName());

		// No track reordering for the playlist with id 0.
		if (playlist.getPlaylistId().longValue() != 0L) {
			// The listener only watches gestures so that order can be saved after a drag. onTouch
			// returns false, so scrolling and the touch helper still receive every event.
			trackList.setOnTouchListener(this);
		}

		// The adapter must hold the new playlist before the reload so that LoadTask loads this
		// playlist's tracks.
		adapter.setPlaylist(playlist);
		onPlaylistChanged();
	}

	@Override
	public void onPlaylistChanged() {
		// Reload path shared by setData, attachment and DAO change callbacks. The adapter is told
		// to redraw once loading completes.
		LoadTask loadTask = new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				adapter.notifyDataSetChanged();
			}
		});
		loadTask.execute();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on finger lift after the adapter has flagged a move, so ordinary taps and
		// scrolls are ignored.
		if (adapter.isItemMoved() && event.getAction() == MotionEvent.ACTION_UP) {

			// Compares the playlist's own track list with the adapter's, and saves only if the two
			// differ.
			List<TrackItem> originalOrder = playlist.getTracks();
			List<TrackItem> newOrder = adapter.getTracks();

			if (!originalOrder.equals(newOrder)) {
				saveOrder(originalOrder, newOrder);
			}

			// The flag is reset even when the order is unchanged, so the next lift without a new
			// drag does nothing.
			adapter.setItemMoved(false);
		}

		return false;
	}

	/**
	 * Walks both lists in step. Wherever the track id at position i differs, it calls insertTrack
	 * to put the adapter's track there. For example, A,B,C dragged to C,A,B differs at all three
	 * positions, so insertTrack runs for C at 0, A at 1 and B at 2. The entries of newOrder must
	 * be PlaylistTrack, and both lists must be the same length.
	 */
	private void saveOrder(List<TrackItem> originalOrder, List<TrackItem> newOrder) {
		for (int i = 0; i < originalOrder.size(); i++) {
			TrackItem originalTrack = originalOrder.get(i);
			PlaylistTrack sortedTrack = (PlaylistTrack) newOrder.get(i);

			// if a different track is now at this position, update order
			if (originalTrack.getId() != sortedTrack.getId()) {
				playlist.insertTrack(sortedTrack, i);
			}
		}
	}

	

}
