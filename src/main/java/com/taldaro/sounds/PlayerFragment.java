package com.taldaro.sounds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The player panel: the now-playing titles of a downloaded file (titleView) and of a result
 * (resultTitleView); a tap on the panel pauses the player.
 */
public class PlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        MainActivity.titleView = new TextView(getContext());
        MainActivity.resultTitleView = new TextView(getContext());
        panel.addView(MainActivity.titleView);
        panel.addView(MainActivity.resultTitleView);
        panel.setOnClickListener(v -> ((MainActivity) getActivity()).pausePlaybackAndReset(true));
        return panel;
    }

    void removeAudio(String id) {
        remove(id, true);
    }

    void removeVideo(String id) {
        remove(id, false);
    }

    /**
     * Drops the deleted file from the playlist and from the player's queue.
     */
    private void remove(String id, boolean audio) {
        for (int i = 0; i < PlaybackService.playlist.size(); i++) {
            DownloadItem item = PlaybackService.playlist.get(i);
            if (item.id.equals(id) && (audio ? item.audioPath : item.videoPath) != null) {
                PlaybackService.playlist.remove(i);
                if (PlaybackService.player != null && i < PlaybackService.player.getMediaItemCount())
                    PlaybackService.player.removeMediaItem(i);
                return;
            }
        }
    }
}
