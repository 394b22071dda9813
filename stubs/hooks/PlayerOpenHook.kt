// Stands in for hooks.PlayerOpenHook, an ad hook outside the project (no registry serves it): opening the player shows no ad.
package hooks

import android.content.Context

object PlayerOpenHook {
    /** Called when the media player is opened, unless AppConfig.playerOpenHookDisabled; no ad network here. */
    fun onPlayerOpened(context: Context) {
    }
}
