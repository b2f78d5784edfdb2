/*
 * Shows one album: a header with its name, artist and cover, Play all and Shuffle buttons, and a
 * vertical track list. The owning page builds the view, then calls setAlbumData, which fills the
 * header, starts the cover load and creates a fresh AlbumTracksAdapter. A LoadTask fills that
 * adapter and only then attaches it to the list. Header clicks go to the page through
 * onHeaderClick, and both buttons pass the adapter's tracks to the shared MusicPlayer, starting at
 * index 0.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.adapter.AlbumTracksAdapter;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache.SearchListener;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;

public class AlbumDetailView extends LinearLayout {

    private MusicPlayerListView trackList;
    private TextView headerTitle;
    private TextView headerDescription;
    private ImageView headerImage;
	private View headerContainer;

    private AlbumTracksAdapter adapter;
	private Button playAllButton;
	private Button playShuffleButton;
	private Context context;
	private final MusicPlayerPage listener;
	/**
	 * Album most recently passed to setAlbumData. Image callbacks compare against it so that a
	 * result for a replaced album is dropped.
	 */
	private AlbumItem currentAlbum;

	public AlbumDetailView(Context context, MusicPlayerPage page) {
		super(context);
		this.context = context;
		this.listener = page;
		initialize();
	}

	private void initialize() {
		// Inflating with this view as parent attaches the layout and returns this view, so every
		// lookup below searches inside it.
		View view = inflate(context, R.layout.music_player_specific_view, this);

		LinearLayoutManager llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		trackList = (MusicPlayerListView) view.findViewById(R.id.music_player_track_list);
		trackList.setLayoutManager(llm);

		headerContainer = view.findViewById(R.id.music_player_header_container);
		headerTitle = (TextView) view.findViewById(R.id.music_player_header_title);
		headerDescription = (TextView) view.findViewById(R.id.music_player_header_description);
		headerImage = (ImageView) view.findViewById(R.id.music_player_header_image);

		headerContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onHeaderClick();
			}
		});

		playAllButton = (Button) view.findViewById(R.id.music_player_play_all_button);
		playShuffleButton = (Button) view.findViewById(R.id.music_player_play_shuffle_button);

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

	/**
	 * Passes the adapter's tracks and the shuffle flag to MusicPlayer, starting at index 0. It
	 * needs setAlbumData to have created the adapter first.
	 */
	private void playTracks(boolean shuffle) {
		MusicPlayer.getInstance().playList(adapter.getTracks(), 0, shuffle);
	}

	public void setAlbumData(final AlbumItem album) {
		currentAlbum = album;

		headerTitle.setText(album.getName());
		headerDescription.setText(album.getArtist());
		// The placeholder shows at once. The loaded cover replaces it only if the album is still
		// current when the load finishes.
		headerImage.setImageResource(album.getPlaceholderIcon());

		album.loadImage(new SearchListener() {

			@Override
			public void onComplete(Bitmap bmp) {
				// Identity check: if setAlbumData has since been called with another album, this
				// late bitmap is ignored and cannot overwrite the newer cover.
				if (album != currentAlbum) {
					return;
				}
				headerImage.setImageBitmap(bmp);
			}
		});
		// A new adapter for each album. The list keeps showing the previous adapter until this one
		// has loaded, because setAdapter runs only in onLoaded.
		adapter = new AlbumTracksAdapter(getContext(), album);
		LoadTask loadTask = new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				trackList.setAdapter(adapter);
			}
		});
		loadTask.execute();
	}
}
