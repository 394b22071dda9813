/*
 * Shows one download's details in an alert dialog. newInstance puts the item into the fragment's
 * arguments, and onCreateDialog reads it back and builds one "label: value" line per field. The
 * arguments bundle survives when the fragment is recreated, so the dialog can be built again from
 * the same item.
 */
package com.soltara.sdownloader.ui.frag.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.music.video.player.hdxo.R
import com.soltara.sdownloader.sql.DownloadItem
import com.soltara.sdownloader.sql.DownloadStatus
import java.text.DateFormat
import java.util.Date

/**
 * The details of one download: file, link, size, duration, date, source and status.
 */
class InfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when no arguments were set. If the bundle lacks ARG_ITEM, the
        // cast of the null result throws instead.
        val item = requireArguments().getSerializable(ARG_ITEM) as DownloadItem
        // Null text fields show as empty text. The duration is stored in milliseconds and divided
        // down to seconds, so 125000 becomes 125 and shows as 02:05. The date is milliseconds
        // since the epoch, formatted in the default locale.
        val lines = listOf(
            getString(R.string.title) to (item.fileName ?: ""),
            getString(R.string.path) to (item.path ?: ""),
            getString(R.string.download_info_link) to (item.url ?: ""),
            getString(R.string.download_info_size) to Formatter.formatFileSize(requireContext(), item.size),
            getString(R.string.duration) to DateUtils.formatElapsedTime(item.duration / 1000),
            getString(R.string.download_info_date) to DateFormat.getDateTimeInstance().format(Date(item.date)),
            getString(R.string.download_info_source) to (item.social ?: ""),
            getString(R.string.download_info_status) to statusText(item)
        )
        return AlertDialog.Builder(requireContext())
            .setTitle(item.title)
            .setMessage(lines.joinToString("\n") { (label, value) -> "$label: $value" })
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    /**
     * Only DOWNLOADED, FAILED and CANCEL have texts of their own. Every other state is shown as
     * downloading.
     */
    private fun statusText(item: DownloadItem): String = getString(
        when (item.state) {
            DownloadStatus.DOWNLOADED -> R.string.download_status_downloaded
            DownloadStatus.FAILED -> R.string.download_status_failed
            DownloadStatus.CANCEL -> R.string.download_status_cancel
            else -> R.string.download_status_downloading
        }
    )

    companion object {
        private const val ARG_ITEM = "arg_item"

        fun newInstance(item: DownloadItem): InfoDialog {
            val dialog = InfoDialog()
            // This is the only place the argument is written, and onCreateDialog depends on it.
            dialog.arguments = Bundle().apply { putSerializable(ARG_ITEM, item) }
            return dialog
        }
    }
}
