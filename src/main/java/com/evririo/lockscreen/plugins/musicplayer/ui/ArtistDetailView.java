/*
 * Shows one artist: a header with the artist's name and picture, Play all and Shuffle buttons, and
 * a vertical track list. It uses the same layout as the album view, but the description line is
 * hidden and the title is left-aligned. setArtistData fills the header and starts the picture
 * load. It then attaches a new ArtistTracksAdapter to the list right away and runs a LoadTask that
 * refreshes the adapter when loading completes. Header clicks go to the page through
 * onHeaderClick.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.adapter.ArtistTracksAdapter;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache.SearchListener;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.List;

public class ArtistDetailView extends LinearLayout {

    private MusicPlayerListView trackList;
    private TextView headerTitle;
    private ImageView headerImage;
    private View headerContainer;

    private final Context context;
    private final MusicPlayerPage listener;
    private ArtistTracksAdapter adapter;

	public ArtistDetailView(Context context, MusicPlayerPage page) {
		super(context);
		this.context = context;
		this.listener = page;
		initialize();
	}

	private void initialize() {
		View view = inflate(context, R.layout.music_player_specific_view, this);

		LinearLayoutManager llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		trackList = (MusicPlayerListView) view.findViewById(R.id.music_player_track_list);
		trackList.setLayoutManager(llm);

		llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		headerContainer = view.findViewById(R.id.music_player_header_container);
		headerTitle = (TextView) view.findViewById(R.id.music_player_header_title);
		// Replaces the layout's title gravity once, for every artist this view later shows.
		headerTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        (view.findViewById(R.id.music_player_header_description)).setVisibility(GONE);
		headerImage = (ImageView) view.findViewById(R.id.music_player_header_image);

		headerContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onHeaderClick();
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

	/**
	 * Starts no playback when the adapter's artist track list is null or empty. Otherwise it plays
	 * the list from index 0 with the given shuffle flag.
	 */
	private void playTracks(boolean shuffle) {
		List<TrackItem> tracks = adapter.getArtistTracks();
		if (tracks != null && !tracks.isEmpty()) {
			MusicPlayer.getInstance().playList(tracks, 0, shuffle);
		}
	}

	public void setArtistData(final ArtistItem artist) {

		headerTitle.setText(artist.getName());
		// The generic artist drawable shows until the picture arrives. The tag records which
		// artist the image view currently belongs to.
		headerImage.setImageResource(R.drawable.music_player_artist);
		headerImage.setTag(artist);

		artist.loadImage(new SearchListener() {

			@Override
			public void onComplete(Bitmap bmp) {
				// Compares the tag by identity, so a picture that finishes loading after
				// setArtistData was called with a different artist is discarded.
				if (headerImage.getTag() == artist) {
					headerImage.setImageBitmap(bmp);
				}
			}
		});
		adapter = new ArtistTracksAdapter(context, artist);
		// Unlike the album view, this attaches the adapter before loading. onLoaded then only
		// tells the adapter its data changed, so the list redraws.
		trackList.setAdapter(adapter);
		LoadTask loadTask = new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				adapter.notifyDataSetChanged();
			}
		});
		loadTask.execute();
	}
}
