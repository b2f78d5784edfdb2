/*
 * Builds and shows a dialog that asks for a playlist name. The hint is pre-filled with "my
 * playlist N+1", where N is the playlist count at construction time. On the create button, getName
 * takes the typed text, or the hint when the field is empty, and createPlaylist asks
 * MusicPlayerDao for an id by that name. Only an id other than -1 reaches the listener, together
 * with a confirmation toast. The constructor does all the setup and shows the dialog itself, so
 * creating an instance is the whole usage.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.ui.ToastHelper;
import com.evririo.lockscreen.utils.AppUtils;

public class CreatePlaylistDialog {

    private EditText playlistNameEdit;
    private PlaylistCreatedListener playlistListener;
    private Context context;

    /**
     * Creates dialog, dismisses itself on "create/cancel" button click
     */
    public CreatePlaylistDialog(Context context, PlaylistCreatedListener listener) {
        playlistListener = listener;
        this.context = context;

        //setup custom widget layout
        View v = View.inflate(context, R.layout.music_player_create_dialog, null);
        playlistNameEdit = (EditText) v.findViewById(R.id.music_player_playlist_name_edit_text);
        String defaultPlaylistName = defaultPlaylistName();
        Spannable text = Spannable.Factory.getInstance().newSpannable(defaultPlaylistName);//for playlist creating
        int myColor = ContextCompat.getColor(context, R.color.music_player_cell_list_selected);
        // The span covers the whole default name, so the hint is drawn with a highlighted
        // background; getName later reads it back with toString, which keeps only the plain
        // characters.
        text.setSpan(new BackgroundColorSpan(myColor), 0, defaultPlaylistName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        playlistNameEdit.setHint(text);

        // The dialog is built on the current LockerActivity rather than the passed context; that
        // context is used only for inflating, the colour and the toast string.
        MusicPlayerAlertDialogBuilder builder = new CreatePlaylistDialogBuilder(LockerActivity.getCurrentActivity());
        builder.setTitle(R.string.music_player_create_new_playlist_title);
        builder.setView(v);

        //setup standard buttons
        builder.setPositiveButton(R.string.music_player_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                createPlaylist(getName());
            }
        });

        // A null listener means cancel just closes the dialog and nothing else runs.
        builder.setNegativeButton(R.string.music_player_cancel, null);

        //show the dialog
        AppUtils.showDialogSafe(builder);
    }

    /**
     * Falls back to the hint when the field is empty, e.g. an untouched field with 2 existing
     * playlists yields "my playlist 3".
     */
    public String getName() {
        String value = playlistNameEdit.getText().toString();
        if(TextUtils.isEmpty(value)) {
            value = playlistNameEdit.getHint().toString();
        }
        return value;
    }

    private String defaultPlaylistName() {
        // The count is read once here, so the suggested name does not change while the dialog
        // stays open.
        int playlistCount = MusicPlayerDao.getInstance().getPlaylistCount();
        return "my playlist " + (playlistCount + 1);
    }

    private void createPlaylist(String newPlaylistName) {

        Long newPlaylistId = MusicPlayerDao.getInstance().getPlaylistIdByName(newPlaylistName);

        // -1 means no id was found; in that case the listener is not called and no toast is shown.
        if (newPlaylistId != -1) {
            Playlist playlist = new Playlist(newPlaylistId, newPlaylistName);
            playlistListener.onPlaylistCreated(playlist);
            ToastHelper.show(String.format(context.getString(R.string.music_player_toast_playlist_created), newPlaylistName));
        }
    }

    public interface PlaylistCreatedListener {
        public void onPlaylistCreated(Playlist newPlaylist);
    }
}
