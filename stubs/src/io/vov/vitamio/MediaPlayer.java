// Stand-in for Vitamio's MediaPlayer: wraps the platform player the video view prepared.
package io.vov.vitamio;

import android.content.Context;

/**
 * Only gives the wrapped player's width/height ratio, 0 without a player or a height.
 */
public class MediaPlayer {
    private final android.media.MediaPlayer player;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, android.media.MediaPlayer player) {
        this.player = player;
    }

    public float getVideoAspectRatio() {
        if (player == null || player.getVideoHeight() == 0) {
            return 0f;
        }
        return (float) player.getVideoWidth() / player.getVideoHeight();
    }
}
