package com.music.video.player.hdxo.utils

import android.content.Context
import android.content.res.Configuration
import com.music.video.player.hdxo.media.AppUtils
import java.util.Locale

/**
 * Applies the language chosen in the settings (pref_language, a language code from
 * entries_list_language) to an activity's base context. With no choice saved, the context is
 * returned as it is and the device language applies.
 */
object LocaleWrapper {
    fun wrap(context: Context): Context {
        val language = AppUtils.getPreferences(context).getString("pref_language", null)
            ?: return context
        // A copy, so the configuration of the passed context is not changed.
        val configuration = Configuration(context.resources.configuration)
        // A bare language code such as "fr" gives a locale with no country.
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
