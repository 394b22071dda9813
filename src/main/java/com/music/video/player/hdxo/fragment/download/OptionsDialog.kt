/*
 * A menu dialog whose state is one flag and two callbacks passed to newInstance. The flag starts
 * in the arguments, is kept through onSaveInstanceState and picks the title. The list is read once
 * each time the dialog is built, and each choice or dismissal is handed back through the
 * callbacks.
 */
package com.music.video.player.hdxo.fragment.download

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.utils.DownloadRepository
import com.soltara.sdownloader.sql.DownloadItem

/**
 * The player's menu: the downloads (DownloadRepository), choosing one plays it. Its title says
 * whether the player is playing or paused, and follows setPlaying.
 */
class OptionsDialog : DialogFragment() {
    private var isPlaying = true
    private var selectCallback: ((DownloadItem) -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so a title changed by setPlaying survives
        // recreation. requireArguments throws for an instance built without arguments.
        isPlaying = savedInstanceState?.getBoolean(ARG_IS_PLAYING) ?: requireArguments().getBoolean(ARG_IS_PLAYING)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Labels and the click index come from the same snapshot, so which always points at the
        // row shown. A row with neither title nor file name shows as an empty line.
        val items = DownloadRepository.all()
        return AlertDialog.Builder(requireContext())
            .setTitle(titleText())
            .setItems(items.map { it.title ?: it.fileName ?: "" }.toTypedArray()) { _, which ->
                selectCallback?.invoke(items[which])
            }
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current flag, not the one first passed in.
        outState.putBoolean(ARG_IS_PLAYING, isPlaying)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
    }

    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        // dialog is null before onCreateDialog runs; the stored flag is then used when the dialog
        // is built.
        dialog?.setTitle(titleText())
    }

    private fun titleText(): String =
        getString(if (isPlaying) R.string.download_options_playing else R.string.download_options_paused)

    companion object {
        private const val ARG_IS_PLAYING = "arg_is_playing"

        fun newInstance(isPlaying: Boolean, onSelect: (DownloadItem) -> Unit, onDismiss: () -> Unit): OptionsDialog {
            val dialog = OptionsDialog()
            dialog.arguments = Bundle().apply { putBoolean(ARG_IS_PLAYING, isPlaying) }
            dialog.selectCallback = onSelect
            dialog.dismissCallback = onDismiss
            return dialog
        }
    }
}
