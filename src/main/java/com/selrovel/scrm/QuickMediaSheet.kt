/*
 * Shows one account's media library in a full-height bottom sheet and lets the user pick items to
 * send. Opening the sheet paints any cached snapshot at once, then reload fetches a fresh one;
 * each fetch carries a generation number, so only the newest response repaints the sheet, and none
 * does after dismissal. The render helpers read shared state (snapshot, kind, groupFilter, the
 * search text, selected, hostOnline) and set mode and visible, which the inner Adapter reads for
 * its item count and view types. Taps go through toggle, which edits the insertion-ordered
 * selection and rebinds only the check badges with a payload. Grid covers are decoded on a
 * background executor and handed back to the UI thread, which caches them in memory and applies
 * them to every attached cell still tagged with the same key.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale

/**
 * Quick-Media sheet: a full-height bottom sheet with segment tabs
 * (image · video · file), a search bar, group tag chips, a 3-column square
 * grid for image/video, a single-column list for files, and a send bar.
 * While the relay socket or the host is offline it shows a banner, dims the
 * cells, ignores taps and hides the send bar. Data comes from [QuickMediaRepo];
 * ChatActivity forwards host events via [onQuickMediaUpdated] / [onHostStatus].
 */
class QuickMediaSheet(
    private val activity: AppCompatActivity,
    private val accountId: String,
    private val onSend: (List<QuickMediaRepo.Item>) -> Unit,
) {
    /**
     * The dialog and root are created with the object, so every findViewById below runs at
     * construction; show() only attaches root to the dialog.
     */
    private val dialog = BottomSheetDialog(activity)
    private val root = activity.layoutInflater.inflate(R.layout.sheet_quick_media, null)
    /**
     * Pixels per dp, used to turn the dp sizes below (corner radius, gaps, skeleton row height,
     * text shadow) into pixels.
     */
    private val density = activity.resources.displayMetrics.density

    private val clearButton: TextView = root.findViewById(R.id.btn_qm_clear)
    private val segImage: TextView = root.findViewById(R.id.btn_qm_image)
    private val segVideo: TextView = root.findViewById(R.id.btn_qm_video)
    private val segFile: TextView = root.findViewById(R.id.btn_qm_file)
    private val search: EditText = root.findViewById(R.id.input_qm_search)
    private val banner: View = root.findViewById(R.id.qm_offline_banner)
    private val bannerText: TextView = root.findViewById(R.id.text_qm_offline)
    private val tagsScroll: View = root.findViewById(R.id.qm_tags_scroll)
    private val tags: LinearLayout = root.findViewById(R.id.qm_tags)
    private val list: RecyclerView = root.findViewById(R.id.qm_list)
    private val empty: View = root.findViewById(R.id.qm_empty)
    private val emptyIconWrap: View = root.findViewById(R.id.qm_empty_icon_wrap)
    private val emptyIcon: ImageView = root.findViewById(R.id.qm_empty_icon)
    private val emptyTitle: TextView = root.findViewById(R.id.qm_empty_title)
    private val emptyBody: TextView = root.findViewById(R.id.qm_empty_body)
    private val sendBar: View = root.findViewById(R.id.qm_send_bar)
    private val selectedText: TextView = root.findViewById(R.id.text_qm_selected)
    private val sendButton: TextView = root.findViewById(R.id.btn_qm_send)

    /**
     * Together with RtHub.connected this decides offline(). It is seeded from the snapshot, then
     * changed by onHostStatus or by a successful fetch.
     */
    private var hostOnline = false

    /**
     * Null until a cached or fetched library exists. While it is null, renderList shows the
     * skeleton or the load-failed state, and a failed fetch never replaces a non-null value.
     */
    private var snapshot: QuickMediaRepo.Snapshot? = null
    /**
     * Set only when a fetch fails with nothing on screen; cleared when a new fetch starts on a
     * blank sheet or when a fetch succeeds.
     */
    private var loadFailed = false
    /**
     * Any value other than "file" gets the grid, and any value other than image or video gets the
     * file label and icon.
     */
    private var kind = "image"
    /**
     * Empty means all groups. Reset by switchKind, and by renderTags whenever the id is no longer
     * among the current page's visible groups.
     */
    private var groupFilter = ""

    // Insertion-ordered: the check badge shows each item's pick order. Entries
    // are refreshed (or dropped when gone) whenever a new snapshot lands.
    private val selected = linkedMapOf<String, QuickMediaRepo.Item>()
    /**
     * The adapter indexes straight into this list, so it must be replaced before any notify call.
     */
    private var visible: List<QuickMediaRepo.Item> = emptyList()

    // Thumbnails: in-memory LruCache on top of the disk cache (ImageDisk).
    private val thumbMemory = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024) / 16).toInt().coerceAtLeast(1024)) {
        // Sizes are in KB to match the capacity above, which is a sixteenth of the max heap in KB
        // with a floor of 1024. For a 256 MB heap that is 262144 / 16 = 16384 KB of bitmaps before
        // the least recently used ones are evicted.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * HashSet.add returns false for a key already present, so a second bind of the same cover
     * starts no second load while one is pending.
     */
    private val thumbLoading = HashSet<String>()
    /**
     * bindThumb skips these keys, so a cover that produced no bitmap is not fetched again on every
     * bind. Only onQuickMediaUpdated clears the set.
     */
    private val thumbFailed = HashSet<String>()

    /**
     * Adapter is an inner class that reads mode, kind and visible, so those must be set before the
     * adapter is notified.
     */
    private val adapter = Adapter()

    // 0 skeleton loading / 1 real items / 2 full-state (loadFailed · empty
    // library · old host · no match).
    private var mode = MODE_SKELETON
    // Stale-response guard: every fetch captures a generation number, and a
    // response from an older generation must not repaint the sheet. Bumped by
    // the dismiss listener so a closed sheet ignores late responses.
    private var fetchGen = 0

    /**
     * The public refresh methods return early while the dialog is not showing, so they only take
     * effect after this call. It wires the listeners, paints from the cache, then starts a fetch.
     */
    fun show(onDismiss: () -> Unit) {
        dialog.setContentView(root)
        // Full-height sheet.
        (root.parent as View).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down dismisses it instead of stopping at a peek
        // height.
        dialog.behavior.skipCollapsed = true
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        root.findViewById<View>(R.id.btn_qm_close).setOnClickListener { dialog.dismiss() }
        clearButton.setOnClickListener {
            selected.clear()
            // A payload rebind changes only badges, overlays, alpha and click listeners; covers
            // and titles are kept.
            adapter.notifyItemRangeChanged(0, adapter.itemCount, PAYLOAD_CHECK)
            renderSelection()
        }
        segImage.setOnClickListener { switchKind("image") }
        segVideo.setOnClickListener { switchKind("video") }
        segFile.setOnClickListener { switchKind("file") }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit filters the current snapshot again and jumps to the top so the first
                // match is in view.
                renderList(); list.scrollToPosition(0)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        sendButton.setOnClickListener { send() }

        // Item changes never change the size of the RecyclerView itself.
        list.setHasFixedSize(true)
        list.addItemDecoration(Spacing())
        list.adapter = adapter

        // Show the cached snapshot at once; without one the skeleton stays
        // until the fetch lands.
        snapshot = QuickMediaRepo.cached(accountId)
        // Until a fetch lands, the online flag comes from the cached snapshot. With no cache it
        // stays false, which has no visible effect because the banner and send bar both also need
        // a snapshot.
        hostOnline = snapshot?.hostOnline ?: false
        render()
        // Bumping fetchGen here makes any response still in flight fail the generation check in
        // reload.
        dialog.setOnDismissListener { fetchGen++; onDismiss() }
        TapGuard.show(dialog)
        // Comes last because reload returns early unless the dialog reports that it is showing.
        reload()
    }

    /** Id of the host whose library is shown, or empty. */
    val hostId: String
        get() = snapshot?.hostId.orEmpty()
    fun isShowing(): Boolean = dialog.isShowing

    /**
     * The isShowing guard makes a call on a closed sheet do nothing.
     */
    fun dismiss() { if (dialog.isShowing) dialog.dismiss() }

    /** Fetches the library again; only the newest response is applied. */
    fun reload() {
        // Nothing happens while the sheet is closed or without a session token, which the fetch
        // needs.
        if (!dialog.isShowing) return
        val token = Session.token(activity)
        if (token.isEmpty()) return
        // Pre-increment: this fetch now holds the newest number, so responses to earlier calls are
        // ignored.
        val gen = ++fetchGen
        // With nothing on screen, clear an earlier failure so the skeleton replaces the error
        // state while this fetch runs, as after a retry tap.
        if (snapshot == null) {
            loadFailed = false
            renderList()
        }
        // The result is moved to the UI thread before any view or shared state is touched.
        QuickMediaRepo.fetch(accountId, token) { snap, err ->
            activity.runOnUiThread {
                // Drop a stale or late answer: if reloads numbered 3 and 4 are in flight and 3
                // answers last, fetchGen is 4 and 3 is ignored.
                if (gen != fetchGen || !dialog.isShowing) return@runOnUiThread
                if (snap == null) {
                    // Only the first 8 characters of the account id and 60 of the error text are
                    // logged.
                    BlackBox.log(
                        "quickmedia.load-fail",
                        "acct=" + accountId.take(8) + " err=" + (err ?: "?").take(60),
                        true,
                    )
                    // Keep showing an older snapshot; only a blank sheet turns into the error state.
                    if (snapshot == null) {
                        loadFailed = true
                        renderList()
                    }
                    return@runOnUiThread
                }
                loadFailed = false
                snapshot = snap
                hostOnline = snap.hostOnline
                // Items of all three kinds are indexed, because switchKind keeps the selection and
                // picks from other tabs must be matched too.
                val byId = HashMap<String, QuickMediaRepo.Item>()
                for (k in listOf("image", "video", "file")) {
                    for (item in snap.kind(k).items) byId[item.id] = item
                }
                // Refresh selected items; drop the ones no longer in the library.
                val entries = selected.entries.iterator()
                while (entries.hasNext()) {
                    val entry = entries.next()
                    val fresh = byId[entry.key]
                    // Removing through the iterator keeps the survivors' order, so pick numbers
                    // close up: picks A, B, C with B gone show A as 1 and C as 2.
                    if (fresh == null) entries.remove() else entry.setValue(fresh)
                }
                // A new snapshot can change counts, groups, items and online state, so every part
                // is repainted.
                render()
            }
        }
    }

    /** Background refresh. Only pushes for the host we show repaint; an
     *  empty host id on either side matches permissively. */
    fun onQuickMediaUpdated(pushHostId: String) {
        if (!dialog.isShowing) return
        val shown = snapshot?.hostId.orEmpty()
        // Skip only when both ids are known and differ; a shown id of "" with a push for any host
        // still reloads.
        if (shown.isNotEmpty() && pushHostId.isNotEmpty() && shown != pushHostId) return
        // A push means the library changed — drop the failed marks so updated
        // covers actually get a fetch this time.
        thumbFailed.clear()
        // reload itself drops any older response this one overtakes.
        reload()
    }

    /** The relay reported the shown host going offline/online: offline locks
     *  the sheet immediately; online unlocks and refetches. No-op when
     *  unchanged or for another host. */
    fun onHostStatus(pushHostId: String, online: Boolean) {
        if (!dialog.isShowing) return
        val shown = snapshot?.hostId.orEmpty()
        // Unlike onQuickMediaUpdated, an empty shown id never matches here, and a status equal to
        // the current one is ignored.
        if (shown.isNotEmpty() && shown == pushHostId && online != hostOnline) {
            hostOnline = online
            // Going online refetches, and the fresh snapshot's own hostOnline then replaces this
            // value; going offline only repaints.
            if (online) reload() else onConnectionChanged()
        }
    }

    /** Repaints the offline state (banner, dimmed cells, send bar). */
    fun onConnectionChanged() {
        if (!dialog.isShowing) return
        // notifyDataSetChanged rebinds every cell so the 0.5 alpha dim follows the new offline()
        // value.
        renderBanner(); adapter.notifyDataSetChanged(); renderSelection()
    }

    private fun send() {
        if (selected.isEmpty()) return
        // Checked again at send time, since the connection may have dropped after the send bar was
        // last painted.
        if (RtHub.connected && hostOnline) {
            // Copied before clear, in pick order: the item showing badge 1 is first in the list
            // given to onSend.
            val picked = selected.values.toList()
            selected.clear()
            dialog.dismiss()
            onSend(picked)
        } else {
            // The selection is kept; the repaint hides the send bar and dims the cells.
            onConnectionChanged() // refresh the lock state
        }
    }

    /**
     * Offline when either the relay socket is down or the shown host reports offline.
     */
    private fun offline(): Boolean = !RtHub.connected || !hostOnline

    // ---- rendering ---------------------------------------------------------

    private fun render() {
        // Tags render before the list because renderTags may reset a stale groupFilter that
        // renderList filters by.
        renderSegments()
        renderTags()
        renderBanner()
        renderList()
        renderSelection()
    }

    /**
     * Anything other than image or video falls through to the file label.
     */
    private fun kindLabel(k: String): String = activity.getString(
        when (k) {
            "image" -> R.string.quick_media_kind_image
            "video" -> R.string.quick_media_kind_video
            else -> R.string.quick_media_kind_file
        },
    )

    /**
     * Same fallback as kindLabel: any other kind gets the document icon.
     */
    private fun typeIcon(k: String): Int = when (k) {
        "image" -> R.drawable.ic_pick_image
        "video" -> R.drawable.ic_pick_video
        else -> R.drawable.ic_doc
    }

    private fun switchKind(k: String) {
        // Tapping the active segment keeps the scroll position and group filter.
        if (kind == k) return
        kind = k
        // Group ids come from one kind's page, so the filter resets; the search text and the
        // selection carry over.
        groupFilter = ""
        renderSegments(); renderTags(); renderList()
        list.scrollToPosition(0)
    }

    private fun renderSegments() {
        val snap = snapshot
        // Each segment shows its label in bold and, once a snapshot exists, that kind's total item
        // count, regardless of the group or search filter.
        listOf(segImage to "image", segVideo to "video", segFile to "file").forEach { (tv, k) ->
            val active = (kind == k)
            val textColor = activity.getColor(if (active) R.color.lw_surface else R.color.lw_ink_2)
            tv.setTextColor(textColor)
            tv.background = GradientDrawable().apply {
                cornerRadius = 9 * density
                setColor(activity.getColor(if (active) R.color.lw_accent else R.color.lw_surface_2))
            }
            val label = kindLabel(k)
            tv.text = SpannableStringBuilder(label).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (snap != null) { // no count before the snapshot lands
                    val start = length
                    append(" ").append(snap.kind(k).items.size.toString())
                    // The count is drawn slightly smaller than the label.
                    setSpan(RelativeSizeSpan(0.88461536f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The count is the label color at ~0.72 alpha.
                    setSpan(
                        ForegroundColorSpan((textColor and 0x00FFFFFF) or 0xB8000000.toInt()),
                        start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
    }

    private fun renderTags() {
        // Chips are rebuilt from scratch on every call, including after a chip tap, so each one's
        // selected state is fixed when it is created.
        tags.removeAllViews()
        val snap = snapshot
        val page = snap?.kind(kind)
        // System groups stay hidden; their items remain reachable through the
        // "all" chip.
        val groups = page?.groups?.filter { !it.isSystem }.orEmpty()
        // A filter that points at a group no longer listed, for example after a refresh, falls
        // back to all.
        if (groupFilter.isNotEmpty() && groups.none { it.id == groupFilter }) groupFilter = ""

        // The chip whose id equals groupFilter is drawn selected; the all chip uses the empty id.
        fun add(label: String, id: String) {
            tags.addView(Chips.filterChip(activity, label, groupFilter == id).apply {
                setOnClickListener {
                    // Tapping the already selected chip does nothing.
                    if (groupFilter == id) return@setOnClickListener
                    groupFilter = id
                    renderTags(); renderList(); list.scrollToPosition(0)
                }
            })
        }

        // The bar shows only when the account has groups to switch between.
        if (page == null || page.items.isEmpty() || groups.isEmpty()) {
            // Hidden when there is no page, no items, or no visible groups; in the last case any
            // groupFilter was already cleared above.
            tagsScroll.visibility = View.GONE
            return
        }
        tagsScroll.visibility = View.VISIBLE
        add(activity.getString(R.string.quick_media_tag_all), "")
        groups.forEach { g -> add(g.name, g.id) }
    }

    private fun renderBanner() {
        // The banner needs a snapshot: before the first load, the skeleton or the error state
        // shows instead.
        val show = snapshot != null && offline()
        banner.visibility = if (show) View.VISIBLE else View.GONE
        // The text is built once and kept; later calls only toggle visibility. The lead part is
        // bold.
        if (show && bannerText.text.isNullOrEmpty()) {
            val lead = activity.getString(R.string.quick_media_offline_lead)
            bannerText.text = SpannableStringBuilder(lead)
                .append(activity.getString(R.string.quick_media_offline_rest))
                .apply { setSpan(StyleSpan(Typeface.BOLD), 0, lead.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }

    /** The adapter's shape follows [mode]; the LayoutManager follows [kind]
     *  (3-column grid vs single column). */
    private fun renderList() {
        // The layout manager is swapped before the notify below so the new view types are laid out
        // in the right shape.
        ensureLayoutManager()
        val snap = snapshot
        // With no snapshot the list is empty, and mode is either the load-failed state or the
        // skeleton.
        if (snap == null) {
            visible = emptyList()
            if (loadFailed) {
                mode = MODE_NONE
                showEmpty(null,
                    activity.getString(R.string.quick_media_load_failed), "", retry = true)
            } else {
                mode = MODE_SKELETON; empty.visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
            return
        }
        val items = snap.kind(kind).items
        // Trimmed, so a query of only spaces matches everything.
        val q = search.text.toString().trim()
        // Both filters apply; the query matches the title or the file name, ignoring case, so
        // "rep" matches a file named Report.pdf.
        visible = items.filter {
            (groupFilter.isEmpty() || it.groupId == groupFilter) &&
                (q.isEmpty() || it.title.contains(q, ignoreCase = true) ||
                    it.fileName.contains(q, ignoreCase = true))
        }
        when {
            // An empty list from a host without support gets the upgrade hint.
            items.isEmpty() && !snap.supported -> {
                mode = MODE_NONE
                // The body names the minimum version only when the snapshot supplies one;
                // otherwise the title stands alone.
                val body = if (snap.minVersion.isNotEmpty())
                    activity.getString(R.string.quick_media_old_body, snap.minVersion) else ""
                showEmpty(null,
                    activity.getString(R.string.quick_media_old_title), body, retry = false)
            }
            items.isEmpty() -> {
                // An empty kind shows its own icon with a title and body naming the kind.
                mode = MODE_NONE
                val label = kindLabel(kind)
                showEmpty(typeIcon(kind),
                    activity.getString(R.string.quick_media_empty_title, label),
                    activity.getString(R.string.quick_media_empty_body, label),
                    retry = false)
            }
            visible.isEmpty() -> {
                // Items exist, but the group or search filter excludes all of them.
                mode = MODE_NONE
                showEmpty(null,
                    activity.getString(R.string.quick_media_no_match), "", retry = false)
            }
            else -> { mode = MODE_ITEMS; empty.visibility = View.GONE }
        }
        // Every branch ends with one notify; getItemCount then follows the new mode.
        adapter.notifyDataSetChanged()
    }

    private fun showEmpty(iconRes: Int?, title: String, body: String, retry: Boolean) {
        empty.visibility = View.VISIBLE
        // Titles without an icon, such as the load-failed and no-match states, hide the icon
        // wrapper entirely.
        emptyIconWrap.visibility = if (iconRes != null) View.VISIBLE else View.GONE
        if (iconRes != null) emptyIcon.setImageResource(iconRes)
        emptyTitle.text = title
        emptyTitle.setTextColor(activity.getColor(
            if (retry) R.color.lw_accent_ink else R.color.lw_ink_2))
        emptyBody.text = body
        // An empty body is hidden instead of leaving a blank line.
        emptyBody.visibility = if (body.isNotEmpty()) View.VISIBLE else View.GONE
        // The load-failed state is the one interactive full-state: tap to retry.
        if (retry) empty.setOnClickListener { reload() }
        else { empty.setOnClickListener(null); empty.isClickable = false }
    }

    private fun renderSelection() {
        // The clear button shows with any selection, but the send bar also needs a snapshot and a
        // connected, online host.
        val n = selected.size
        clearButton.visibility = if (n > 0) View.VISIBLE else View.GONE
        sendBar.visibility = if (n > 0 && snapshot != null && !offline()) View.VISIBLE else View.GONE
        selectedText.text = activity.getString(R.string.quick_media_selected, n)
        sendButton.text = activity.getString(R.string.quick_media_send, n)
    }

    private fun toggle(item: QuickMediaRepo.Item) {
        // Taps are ignored while offline, matching the dimmed cells.
        if (offline()) return
        // remove returns null when the id was absent, so one call both tests and deselects; a new
        // pick goes to the end of the order.
        if (selected.remove(item.id) == null) selected[item.id] = item
        // Re-bind only the check badges (pick order can shift for every cell).
        adapter.notifyItemRangeChanged(0, adapter.itemCount, PAYLOAD_CHECK)
        renderSelection()
    }

    private fun ensureLayoutManager() {
        // Image and video use a 3-column grid; files use a single column.
        val wantGrid = kind != "file"
        val current = list.layoutManager
        when {
            wantGrid && current !is GridLayoutManager ->
                list.layoutManager = GridLayoutManager(activity, 3)
            // current == null covers the first call when the kind is already file.
            !wantGrid && (current == null || current is GridLayoutManager) ->
                list.layoutManager = LinearLayoutManager(activity)
        }
    }

    // ---- binding -----------------------------------------------------------

    private fun bindGrid(h: GridHolder, item: QuickMediaRepo.Item, redrawVisuals: Boolean) {
        // Recorded so onThumbLoaded knows which item a recycled cell now shows.
        h.boundItem = item
        h.itemView.alpha = if (offline()) 0.5f else 1f // dimmed while offline
        // indexOf walks the keys in pick order and gives -1 when the item is not picked; the badge
        // is 1-based, so the third pick shows 3.
        val pos = selected.keys.indexOf(item.id)
        h.overlay.visibility = if (pos >= 0) View.VISIBLE else View.GONE
        if (pos >= 0) {
            h.check.text = (pos + 1).toString()
            h.check.setBackgroundResource(R.drawable.bg_qm_check_on)
        } else {
            h.check.text = ""
            h.check.setBackgroundResource(R.drawable.bg_qm_check_off)
        }
        // The listener is set on every bind, payload binds included, so it always captures the
        // item now bound.
        h.itemView.setOnClickListener { toggle(item) }
        // Payload binds stop here: title, duration and cover stay as they were.
        if (!redrawVisuals) return
        h.title.text = item.title.ifEmpty { item.fileName }
        val sec = item.durationSec
        // Duration shows only for videos with a positive length; 75 s reads 1:15.
        h.duration.text = if (item.kind == "video" && sec != null && sec > 0)
            formatDuration(sec) else ""
        h.duration.visibility = if (h.duration.text.isNotEmpty()) View.VISIBLE else View.GONE
        bindThumb(h, item)
    }

    private fun bindThumb(h: GridHolder, item: QuickMediaRepo.Item) {
        val thumbUrl = item.thumbUrl
        // The key is the URL with a qm| prefix; items without a URL get an empty key that is never
        // looked up or loaded.
        val key = if (thumbUrl != null) "qm|$thumbUrl" else ""
        // The tag records which key this cell wants now; a recycled cell gets a new tag, so a late
        // load for its old item does not land on it.
        h.thumb.tag = key
        val cached = if (key.isNotEmpty()) thumbMemory.get(key) else null
        if (cached != null) {
            showThumb(h, item, cached)
            return
        }
        // The placeholder goes in first so a recycled cell never keeps the previous item's cover
        // while its own loads.
        showPlaceholder(h, item)
        // No URL / failed before / already in flight: nothing to load.
        if (thumbUrl != null && key !in thumbFailed && thumbLoading.add(key)) {
            val ctx = activity.applicationContext
            val url = ApiClient.BASE_URL + thumbUrl
            ImageDisk.executor.execute {
                // Runs on the executor; the key is also passed to MediaLoader for its cache.
                val bytes = MediaLoader.bytesCached(ctx, url, key)
                // Corrupt bytes just become a miss instead of crashing the executor.
                val bmp = if (bytes != null) {
                    try {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch (e: Throwable) {
                        null
                    }
                } else null
                // Back on the UI thread, the only thread that touches thumbLoading, thumbFailed
                // and the views.
                activity.runOnUiThread { onThumbLoaded(key, bmp) }
            }
        }
    }

    private fun onThumbLoaded(key: String, bmp: Bitmap?) {
        // Cleared either way so a later bind may load again unless the key is marked failed below.
        thumbLoading.remove(key)
        if (bmp == null) { thumbFailed.add(key); return }
        thumbMemory.put(key, bmp)
        // Only cells still bound to this key take the cover.
        for (i in 0 until list.childCount) {
            val vh = list.getChildViewHolder(list.getChildAt(i)) as? GridHolder ?: continue
            val item = vh.boundItem
            // A cell that now shows another item has another tag and is skipped.
            if (item != null && vh.thumb.tag == key) showThumb(vh, item, bmp)
        }
    }

    /**
     * Cover mode: white text over the gradient, and the play glyph only for videos.
     */
    private fun showThumb(h: GridHolder, item: QuickMediaRepo.Item, bmp: Bitmap) {
        h.thumb.setImageBitmap(bmp)
        h.typeIcon.visibility = View.GONE
        h.gradient.visibility = View.VISIBLE
        h.play.visibility = if (item.kind == "video") View.VISIBLE else View.GONE
        h.title.setTextColor(Color.WHITE)
        h.duration.setTextColor(Color.WHITE)
        h.duration.setShadowLayer(2 * density, 0f, 1 * density, 0x99000000.toInt())
    }

    /**
     * Resets every field showThumb sets, so a recycled cell fully returns to the type icon and ink
     * colors.
     */
    private fun showPlaceholder(h: GridHolder, item: QuickMediaRepo.Item) {
        h.thumb.setImageDrawable(null)
        h.typeIcon.visibility = View.VISIBLE
        h.typeIcon.setImageResource(typeIcon(item.kind))
        h.gradient.visibility = View.GONE
        h.play.visibility = View.GONE
        val ink = activity.getColor(R.color.lw_ink_2)
        h.title.setTextColor(ink)
        h.duration.setTextColor(ink)
        h.duration.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
    }

    /**
     * Same pick badge as the grid, but with the card-style off background and no selected overlay.
     */
    private fun bindFile(h: FileHolder, item: QuickMediaRepo.Item, redrawVisuals: Boolean) {
        h.itemView.alpha = if (offline()) 0.5f else 1f
        val pos = selected.keys.indexOf(item.id)
        if (pos >= 0) {
            h.check.text = (pos + 1).toString()
            h.check.setBackgroundResource(R.drawable.bg_qm_check_on)
        } else {
            h.check.text = ""
            h.check.setBackgroundResource(R.drawable.bg_qm_check_off_card)
        }
        h.itemView.setOnClickListener { toggle(item) }
        if (!redrawVisuals) return
        // The file name is preferred here; the grid prefers the title.
        val name = item.fileName.ifEmpty { item.title }
        h.name.text = name
        // Text after the last dot, at most 4 characters; a name without a dot gives empty and the
        // tag reads FILE. "Q3.xlsx" gives xlsx, shown as XLSX in the second palette.
        val extRaw = name.substringAfterLast('.', "").take(4)
        val (clr, bgc) = extColors(extRaw)
        h.ext.text = extRaw.uppercase().ifEmpty { "FILE" }
        h.ext.setTextColor(activity.getColor(clr))
        h.ext.background = GradientDrawable().apply {
            cornerRadius = 9 * density
            setColor(activity.getColor(bgc))
        }
        val snap = snapshot
        // The group name is looked up in the file page and is empty when the item's group is not
        // listed.
        val groupName = snap?.kind("file")?.groups
            ?.firstOrNull { it.id == item.groupId }?.name.orEmpty()
        // Size and group are joined with a middle dot, skipping empty parts: 2,500,000 bytes in
        // group Sales gives "2.4 MB · Sales".
        h.meta.text = listOf(formatSize(item.size), groupName)
            .filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /** Tag palette by file extension (tag-fg-N / tag-bg-N pairs). */
    private fun extColors(ext: String): Pair<Int, Int> = when (ext.lowercase()) {
        "pdf" -> R.color.lw_tag_fg_1 to R.color.lw_tag_bg_1
        "xls", "xlsx", "csv" -> R.color.lw_tag_fg_2 to R.color.lw_tag_bg_2
        "doc", "docx" -> R.color.lw_tag_fg_3 to R.color.lw_tag_bg_3
        "ppt", "pptx" -> R.color.lw_tag_fg_4 to R.color.lw_tag_bg_4
        "zip", "rar" -> R.color.lw_tag_fg_6 to R.color.lw_tag_bg_6
        else -> R.color.lw_ink_2 to R.color.lw_line_2 // other: surface tokens
    }

    /**
     * Binary units, so 1536 gives "2 KB" because %.0f rounds; 0 or negative gives empty, which the
     * meta line then drops.
     */
    private fun formatSize(n: Long): String = when {
        n >= 1_073_741_824 -> String.format(Locale.US, "%.1f GB", n / 1_073_741_824.0)
        n >= 1_048_576 -> String.format(Locale.US, "%.1f MB", n / 1_048_576.0)
        n >= 1024 -> String.format(Locale.US, "%.0f KB", n / 1024.0)
        n > 0 -> "$n B"
        else -> ""
    }

    /**
     * 3725 s gives 1:02:05; under an hour the minutes are not padded, so 59 s gives 0:59.
     */
    private fun formatDuration(sec: Int): String =
        if (sec >= 3600) String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
        else String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)

    // ---- adapter -----------------------------------------------------------

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Full-state modes report 0 so only the empty view shows.
        override fun getItemCount(): Int = when (mode) {
            // Skeleton: six file rows or a 3×4 grid.
            MODE_SKELETON -> if (kind == "file") 6 else 12
            MODE_ITEMS -> visible.size
            else -> 0
        }

        // Skeleton and real rows use different view types, so holders from one mode are never
        // reused for the other.
        override fun getItemViewType(position: Int): Int = when (mode) {
            MODE_SKELETON -> if (kind == "file") TYPE_SKEL_FILE else TYPE_SKEL_GRID
            else -> if (kind == "file") TYPE_FILE else TYPE_GRID
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return when (viewType) {
                TYPE_GRID -> GridHolder(inf.inflate(R.layout.item_quick_media_grid, parent, false)).apply {
                    itemView.clipToOutline = true // the cell's rounded outline also clips the cover + gradient
                }
                TYPE_FILE -> FileHolder(inf.inflate(R.layout.item_quick_media_file, parent, false))
                // Skeleton cells are built in code with only the cell background; the grid one is
                // a SquareFrameLayout with wrap height.
                TYPE_SKEL_GRID -> SimpleHolder(
                    SquareFrameLayout(parent.context).apply {
                        setBackgroundResource(R.drawable.bg_qm_cell)
                        layoutParams = RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    },
                )
                else -> SimpleHolder(
                    View(parent.context).apply {
                        setBackgroundResource(R.drawable.bg_qm_cell)
                        // File skeleton rows have a fixed height of 58 dp.
                        layoutParams = RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (58 * density).toInt())
                    },
                )
            }
        }

        // A bind without payloads redraws everything.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bind(holder, position, redrawVisuals = true)

        // Binds carrying PAYLOAD_CHECK refresh only the badge, overlay, alpha and click listener;
        // an empty payload list or one without it redraws fully.
        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>,
        ) = bind(holder, position, redrawVisuals = PAYLOAD_CHECK !in payloads)

        // No item or a skeleton holder: nothing to bind.
        private fun bind(holder: RecyclerView.ViewHolder, position: Int, redrawVisuals: Boolean) {
            // getOrNull skips positions past the end of visible.
            when (holder) {
                is GridHolder -> bindGrid(holder, visible.getOrNull(position) ?: return, redrawVisuals)
                is FileHolder -> bindFile(holder, visible.getOrNull(position) ?: return, redrawVisuals)
                else -> Unit
            }
        }
    }

    private class SimpleHolder(v: View) : RecyclerView.ViewHolder(v)

    private class GridHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Null until the first bind; compared with the thumb tag when a cover arrives.
         */
        var boundItem: QuickMediaRepo.Item? = null
        val thumb: ImageView = v.findViewById(R.id.qm_thumb)
        val typeIcon: ImageView = v.findViewById(R.id.qm_type_icon)
        val gradient: View = v.findViewById(R.id.qm_gradient)
        val play: View = v.findViewById(R.id.qm_play)
        val duration: TextView = v.findViewById(R.id.qm_duration)
        val title: TextView = v.findViewById(R.id.qm_title)
        val overlay: View = v.findViewById(R.id.qm_selected_overlay)
        val check: TextView = v.findViewById(R.id.qm_check)
    }

    private class FileHolder(v: View) : RecyclerView.ViewHolder(v) {
        val check: TextView = v.findViewById(R.id.qm_file_check)
        val ext: TextView = v.findViewById(R.id.qm_file_ext)
        val name: TextView = v.findViewById(R.id.qm_file_name)
        val meta: TextView = v.findViewById(R.id.qm_file_meta)
    }

    /** 7dp gaps between cells, no outer padding. */
    private inner class Spacing : RecyclerView.ItemDecoration() {
        /**
         * Splits each gap between neighbours so every column gets the same inset: with 3 columns
         * and a 21 px gap, columns get left/right 0/14, 7/7 and 14/0, which leaves 21 px between
         * each pair.
         */
        override fun getItemOffsets(
            out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State,
        ) {
            val pos = parent.getChildAdapterPosition(view)
            // A view being removed has no adapter position and gets no offsets.
            if (pos == RecyclerView.NO_POSITION) return
            val gap = (7 * density).toInt()
            val lm = parent.layoutManager
            if (lm is GridLayoutManager) {
                val span = lm.spanCount
                val col = pos % span
                out.left = col * gap / span
                out.right = gap - (col + 1) * gap / span
                // The first row has no top gap, so the grid sits flush with the top edge.
                out.top = if (pos < span) 0 else gap
            } else {
                // In the file list, every row but the first gets the gap above it.
                out.top = if (pos > 0) gap else 0
            }
        }
    }

    /**
     * Modes and view types are separate number spaces; PAYLOAD_CHECK is the marker that makes a
     * rebind skip visuals.
     */
    private companion object {
        const val MODE_SKELETON = 0
        const val MODE_ITEMS = 1
        const val MODE_NONE = 2
        const val TYPE_GRID = 1
        const val TYPE_FILE = 2
        const val TYPE_SKEL_GRID = 3
        const val TYPE_SKEL_FILE = 4
        const val PAYLOAD_CHECK = "check"
    }
}
