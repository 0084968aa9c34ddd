/*
 * A Robolectric shadow of MediaPlayer that lets playback-rate calls run under ShadowMediaPlayer's
 * state checks.
 */
package ir.tapsell.plus

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/** Keeps a player's playback params, and starts playback when a non-zero speed is set, as a device does. */
@Implements(MediaPlayer::class)
class PlaybackParamsShadow : ShadowMediaPlayer() {
    /**
     * Starts with default params until a caller sets new ones.
     */
    private var params = PlaybackParams().allowDefaults()

    @Implementation
    protected fun getPlaybackParams() = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
        // A zero speed stores the params without changing the player's state.
        if (params.speed != 0f) start()
    }
}
