package com.music.video.player.hdxo.fragment.download

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.service.MyDownloadService
import com.soltara.sdownloader.fb.FbModel
import com.soltara.sdownloader.fb.SModel
import com.soltara.sdownloader.ui.frag.DownloaderHost
import com.soltara.sdownloader.utils.DownloadStorage
import java.io.File

/**
 * Takes a media link and starts its download: the model gets the MIME type the link's extension
 * names, the link (which names the file), and a destination in the app's Download folder; the
 * download is recorded, then handed to MyDownloadService. Once the download has started it goes
 * back to the list it was opened over (addToBackStack), or puts the list in its place.
 * A name a file or a recorded download already has gets a number, "track (1).mp3".
 */
class DownloadOptionsFragment : Fragment() {
    /**
     * Same host rule as DownloadFragment: set by newInstance, or the attaching activity after
     * recreation.
     */
    private var downloaderHost: DownloaderHost? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (downloaderHost == null) downloaderHost = context as? DownloaderHost
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val urlView = view.findViewById<EditText>(R.id.edit_download_url)
        view.findViewById<View>(R.id.btn_start_download).setOnClickListener { startDownload(urlView) }
    }

    private fun startDownload(urlView: EditText) {
        val url = urlView.text.toString().trim()
        // Only http and https links pass. Anything else marks the field and starts nothing.
        if (!URLUtil.isNetworkUrl(url)) {
            urlView.error = getString(R.string.download_invalid_url)
            return
        }
        val context = requireContext()
        val model = FbModel()
        model.setType(SModel.facebookName)
        // Set before the url: setPlayableUrl names the file after the MIME type.
        model.setMimeType(mimeTypeOf(SModel.getFileName(url)))
        model.setPlayableUrl(url)
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The model may leave the title null; the name from the link is used then.
        val name = model.getTitle() ?: SModel.getFileName(url)
        // "track.mp3" gives "track". A name without a dot keeps itself whole, so its numbered form
        // is "track (1)".
        val stem = name.substringBeforeLast('.')
        // Read after every earlier add, the rows hold a name before its download writes the file.
        DownloadStorage.load(context) { items ->
            var file = File(folder, name)
            var n = 0
            // Both the disk and the recorded rows are checked. With track.mp3 and track (1).mp3
            // taken, the loop stops at track (2).mp3.
            while (file.exists() || items.any { it.path == file.path }) {
                // What follows the stem is the extension with its dot, e.g. ".mp3".
                file = File(folder, "$stem (${++n})${name.removePrefix(stem)}")
            }
            model.setDstPath(file.path)
            // Recorded before the start, so the next collision check and the list both see this
            // name.
            DownloadStorage.add(context, model)
            MyDownloadService.startDownload(context, model)
        }
        // Runs without waiting for the load callback.
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
        // requireArguments throws unless the fragment was built by newInstance.
        if (requireArguments().getBoolean(ARG_ADD_TO_BACK_STACK)) {
            parentFragmentManager.popBackStack()
        } else {
            // With no host the screen stays as it is.
            downloaderHost?.let { it.replaceContainerFragment(DownloadFragment.newInstance(it), false) }
        }
    }

    /** The inverse of BaseModel.extension: the MIME type for a file name's extension, mp4 if unknown. */
    private fun mimeTypeOf(fileName: String): String {
        // No dot gives "" and so mp4. Matching ignores case, so "Song.MP3" maps to audio mpeg.
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg", "png" -> SModel.imageWildcardMime
            "gif" -> SModel.gifMime
            "webm" -> SModel.videoWebmMime
            "m4a" -> SModel.audioMp4Mime
            "mp3" -> SModel.audioMpegMime
            else -> SModel.videoMp4Mime
        }
    }

    companion object {
        private const val ARG_ADD_TO_BACK_STACK = "arg_add_to_back_stack"

        fun newInstance(addToBackStack: Boolean, host: DownloaderHost): DownloadOptionsFragment {
            val fragment = DownloadOptionsFragment()
            fragment.arguments = Bundle().apply { putBoolean(ARG_ADD_TO_BACK_STACK, addToBackStack) }
            fragment.downloaderHost = host
            return fragment
        }
    }
}
