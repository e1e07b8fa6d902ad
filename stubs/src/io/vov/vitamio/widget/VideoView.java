// Stand-in for Vitamio's VideoView: the platform VideoView, with Vitamio's listener types.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

/**
 * Each listener is wrapped so callers get Vitamio types; the prepared player is kept, so
 * getVideoWidth returns 0 until preparation.
 */
public class VideoView extends android.widget.VideoView {
    private android.media.MediaPlayer player;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                player = mp;
                listener.onPrepared(new MediaPlayer(getContext(), mp));
            }
        });
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(new MediaPlayer(getContext(), mp));
            }
        });
    }

    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(new MediaPlayer(getContext(), mp), what, extra);
            }
        });
    }

    public int getVideoWidth() {
        return player == null ? 0 : player.getVideoWidth();
    }
}
