/*
 * A list screen fed by DownloadRepository and kept current by EventBus download events while its
 * view exists. The adapter is created with the fragment and survives view recreation.
 * onViewCreated reattaches it, registers for events and loads the list, and onDestroyView
 * unregisters before the view goes. Rows read live percentages from DownloadActivity.progressMap
 * when they are bound, so a redraw is all a progress event needs. The host, given through
 * newInstance or found from the attaching context, receives add requests, the ad views and files
 * that are not media.
 */
package com.music.video.player.hdxo.fragment.download

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.activity.DownloadActivity
import com.music.video.player.hdxo.activity.MediaPlayerActivity
import com.music.video.player.hdxo.service.MyDownloadService
import com.music.video.player.hdxo.utils.DownloadRepository
import com.soltara.exoplayer.model.MediaItem
import com.soltara.sdownloader.DownloadManagerService
import com.soltara.sdownloader.Downloader
import com.soltara.sdownloader.sql.DownloadItem
import com.soltara.sdownloader.sql.DownloadStatus
import com.soltara.sdownloader.ui.frag.DownloaderHost
import com.soltara.sdownloader.utils.DownloadUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * The list of downloads kept in the database, newest first, with each one's status; a running
 * download shows its progress (DownloadActivity.progressMap) and a stop button. A finished audio
 * or video file plays in MediaPlayerActivity, any other file opens through the host.
 */
class DownloadFragment : Fragment() {
    /**
     * onAttach fills this only when newInstance has not, so a host passed in wins over the
     * activity.
     */
    private var downloaderHost: DownloaderHost? = null
    /**
     * Built once per fragment, so the loaded list outlives a destroyed view and is reattached in
     * onViewCreated.
     */
    private val adapter = DownloadAdapter()
    private var emptyView: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (downloaderHost == null) downloaderHost = context as? DownloaderHost
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_downloads)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        emptyView = view.findViewById(R.id.text_no_download)
        view.findViewById<View>(R.id.btn_add_download).setOnClickListener {
            downloaderHost?.showDownloadOptions(true)
        }
        downloaderHost?.showAds(
            this,
            view.findViewById<FrameLayout>(R.id.ad_container),
            view.findViewById<ShimmerFrameLayout>(R.id.shimmer_ad)
        )
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists. EventBus rejects a second register of the same subscriber, and this pairing
        // never does one.
        EventBus.getDefault().register(this)
        reload()
    }

    override fun onDestroyView() {
        // Unregistered before the view goes, so no later event redraws or reloads a list that is
        // no longer shown.
        EventBus.getDefault().unregister(this)
        emptyView = null
        super.onDestroyView()
    }

    /**
     * Replaces the whole list with the repository's rows and shows the empty text when there are
     * none.
     */
    private fun reload() {
        DownloadRepository.load(requireContext().applicationContext) { items ->
            if (view == null) return@load
            adapter.setItems(items)
            emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Progress of a listed download redraws its row; a new download, an end, a failure or a cancel
     * reloads the list, whose statuses are written before the event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadManagerService.DownloadEvent) {
        // Rows are matched by save path. A result of -1 means the event's download is not in the
        // loaded list, so only a reload can show it.
        val position = adapter.indexOf(event.pathSave)
        // Only an event for a listed path, of type TYPE_COMPLETE, with a code other than
        // CODE_COMPLETE redraws just its row. Any other type, or a finished download, reloads the
        // list.
        if (position == -1 || event.type != DownloadManagerService.DownloadEvent.TYPE_COMPLETE
            || event.code == Downloader.CODE_COMPLETE
        ) {
            reload()
        } else {
            adapter.notifyItemChanged(position)
        }
    }

    private fun open(item: DownloadItem) {
        // A row without a path cannot be opened, and the click does nothing.
        val path = item.path ?: return
        // Video is checked first and passed to MediaItem, so the player knows which kind it plays.
        // A file that is neither video nor audio goes to the host instead.
        val isVideo = DownloadUtils.isVideoFile(item.fileName)
        if (isVideo || DownloadUtils.isAudioFile(item.fileName)) {
            MediaPlayerActivity.launch(
                requireContext(),
                MediaItem(item.title, path, item.uri, item.duration, isVideo = isVideo)
            )
        } else {
            downloaderHost?.openFile(File(path))
        }
    }

    private inner class DownloadAdapter : RecyclerView.Adapter<DownloadHolder>() {
        private var items: List<DownloadItem> = emptyList()

        fun setItems(items: List<DownloadItem>) {
            // The new list is kept as given and every row is redrawn, since old and new lists are
            // not compared.
            this.items = items
            notifyDataSetChanged()
        }

        /**
         * Returns the first row whose path equals the given one, or -1. A path listed twice
         * resolves to its earliest row.
         */
        fun indexOf(path: String): Int = items.indexOfFirst { it.path == path }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadHolder {
            return DownloadHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false))
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            val item = items[position]
            holder.name.text = item.fileName
            // Only DOWNLOADING rows show the bar and stop button. The status text uses the
            // progress branch for this state and for any other state not named below.
            val downloading = item.state == DownloadStatus.DOWNLOADING
            // Read at bind time from the shared map keyed by path; null when nothing is stored for
            // this path.
            val progress = DownloadActivity.progressMap[item.path]
            holder.status.text = when (item.state) {
                DownloadStatus.DOWNLOADED -> getString(R.string.download_status_downloaded)
                DownloadStatus.FAILED -> getString(R.string.download_status_failed)
                DownloadStatus.CANCEL -> getString(R.string.download_status_cancel)
                else -> if (progress != null && progress >= 0) getString(R.string.download_status_progress, progress)
                else getString(R.string.download_status_downloading)
            }
            holder.progress.visibility = if (downloading) View.VISIBLE else View.GONE
            // A missing or negative value makes the bar spin. For example, 42 shows a 42 percent
            // bar and the formatted text, while -1 shows a spinning bar and the plain downloading
            // text.
            holder.progress.isIndeterminate = progress == null || progress < 0
            holder.progress.progress = progress ?: 0
            holder.stop.visibility = if (downloading) View.VISIBLE else View.GONE
            // Listeners are set on every bind because holders are reused, and each closure
            // captures this row's item.
            holder.stop.setOnClickListener {
                MyDownloadService.cancelDownload(requireContext(), item.toModel())
            }
            holder.itemView.setOnClickListener {
                // Only finished downloads open; clicking any other row does nothing.
                if (item.state == DownloadStatus.DOWNLOADED) open(item)
            }
        }
    }

    /**
     * Looks the row's views up once, so each bind only sets values.
     */
    private class DownloadHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.download_name)
        val status: TextView = view.findViewById(R.id.download_status)
        val progress: ProgressBar = view.findViewById(R.id.download_progress)
        val stop: Button = view.findViewById(R.id.btn_stop_download)
    }

    companion object {
        /**
         * The host goes in a field, not in arguments, so it is not restored with the fragment.
         * After recreation, onAttach takes it from the context if that is a DownloaderHost.
         */
        fun newInstance(host: DownloaderHost): DownloadFragment {
            val fragment = DownloadFragment()
            fragment.downloaderHost = host
            return fragment
        }
    }
}
