/*
 * Builds the chat screen's quick-reply bottom sheet and the contact-tag strip and dialog, with the
 * create, edit and delete flows for quick replies. The sheet's state (mode, group filter, expanded
 * flag, render and reload callbacks) lives in Ref boxes created in showQuickReplies; every
 * listener, fetch action and list renderer receives the same boxes, so a change made in one place
 * is seen by all the others. The flow runs from a mode pick to refreshQuickReplies, which redraws
 * the buttons, the group row and renderQuickReplyList. The edit dialog saves through
 * saveQuickEdit, which picks the team or personal endpoint and reloads through the activity's
 * quickReload.
 */
package com.selrovel.scrm

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnNextLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 聊天页的快捷回复与联系人标签。 */
internal fun ChatActivity.bindQuickReplies() {
    findViewById<View>(R.id.btn_quick).setOnClickListener { showQuickReplies() }
    findViewById<View>(R.id.head_tags_scroll).setOnClickListener { showTagsDialog() }
    renderHeadTags()
    // The strip is drawn first from whatever TagsRepo already holds. When the fetch succeeds it is
    // drawn again on the UI thread, but only if the activity still exists.
    if (token.isNotEmpty()) TagsRepo.fetch(token) { ok -> if (ok) runOnUiThread { if (!isDestroyed) renderHeadTags() } }
}

// 面板的两种模式
private const val TEAM = "team"
/**
 * Mode values are compared by equality with mode.element throughout the file; any value other than
 * TEAM is treated as personal.
 */
private const val MINE = "mine"
/** 个人分组下拉的首项：不归入任何分组。 */
private const val UNGROUPED = "未分组"

// ---- 联系人标签 ----

/** 顶栏的标签条：联系人的标签，没有则整条隐去。 */
internal fun ChatActivity.renderHeadTags() {
    val row = findViewById<LinearLayout>(R.id.head_tags)
    row.removeAllViews()
    for (t in TagsRepo.tagsOf(accountId, contactKey)) {
        val (fg, bg) = TagsRepo.colorFor(this, t.id)
        row.addView(Chips.tagChip(this, t.name, fg, bg))
    }
    // The horizontal scroll wrapper is hidden rather than the inner row, so a contact with no tags
    // takes no header space.
    findViewById<View>(R.id.head_tags_scroll).visibility = if (row.childCount > 0) View.VISIBLE else View.GONE
}

/** 设置标签：本账号的标签逐个勾选，保存即整体替换；“管理标签”打开 TagManagerSheet。 */
internal fun ChatActivity.showTagsDialog() {
    val defs = TagsRepo.defsFor(accountId)
    val ids = TagsRepo.idsOf(accountId, contactKey)
    // Each dialog index lines up with defs: checked[i] starts true when defs[i].id is already
    // assigned and is flipped by the multi-choice callback.
    val checked = BooleanArray(defs.size) { defs[it].id in ids }
    val b = AlertDialog.Builder(this).setTitle(R.string.tags_dialog_title)
    // With no tag definitions the dialog only shows a message and has no save button. Cancel and
    // "manage" are still added below.
    if (defs.isEmpty()) b.setMessage(R.string.tags_manager_empty)
    else b.setMultiChoiceItems(defs.map { it.name }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
        .setPositiveButton(R.string.dialog_save) { _, _ ->
            TagsRepo.assign(token, accountId, contactKey, contactTitle, defs.filterIndexed { i, _ -> checked[i] }.map { it.id }, TagSaveCallback(this))
        }
    // The negative and neutral buttons are chained onto the builder in both branches. The manager
    // sheet redraws the header tags through the first callback and reports errors through the
    // second.
    b.setNegativeButton(R.string.dialog_cancel, null)
        .setNeutralButton(R.string.tags_manage) { _, _ -> TagManagerSheet.show(this, accountId, { renderHeadTags() }, { toastError(it) }) }
        .show()
}

// ---- 快捷回复面板 ----

/** 快捷回复面板（sheet_quick_replies）：团队 / 我的、分组行、搜索、列表；先显已有的，再重新拉取。 */
internal fun ChatActivity.showQuickReplies() {
    val dialog = BottomSheetDialog(this)
    val v = layoutInflater.inflate(R.layout.sheet_quick_replies, null)
    dialog.setContentView(v)
    val density = resources.displayMetrics.density
    // Ref boxes let the closures and helper objects below share mutable state by reference. The
    // panel opens in team mode with no group filter and the group row collapsed.
    val mode = Ref.ObjectRef<String>().apply { element = TEAM }
    val groupFilter = Ref.ObjectRef<String>().apply { element = "" }
    val expanded = Ref.BooleanRef()
    val renderGroups = Ref.ObjectRef<() -> Unit>().apply { element = NoOpRenderGroups }
    val reload = Ref.ObjectRef<() -> Unit>()
    val team = v.findViewById<TextView>(R.id.btn_qr_team)
    val mine = v.findViewById<TextView>(R.id.btn_qr_mine)
    val newBtn = v.findViewById<TextView>(R.id.btn_qr_new)
    val container = v.findViewById<LinearLayout>(R.id.qr_container)
    val search = v.findViewById<EditText>(R.id.input_qr_search)
    // The fetch action gets the renderGroups box, not its current value, so it sees the
    // QuickRepliesRefresher that is assigned on the next statement.
    reload.element = QuickRepliesFetchAction(token, this, renderGroups, team, mine, newBtn, mode, density, container, search, groupFilter, input, dialog, reload)
    renderGroups.element = QuickRepliesRefresher(groupFilter, v.findViewById(R.id.qr_groups), v.findViewById(R.id.qr_groups_wrap),
        v.findViewById(R.id.qr_groups_bar), v.findViewById(R.id.qr_groups_panel), this, expanded, v.findViewById(R.id.text_qr_groups_title),
        v.findViewById(R.id.btn_qr_groups_more), mode, container.parent as View, renderGroups, container, search, density, input, dialog,
        token, reload, v.findViewById(R.id.qr_groups_scroll))
    // The search watcher receives the same groupFilter and mode boxes, so typing filters within
    // the current mode and group.
    search.addTextChangedListener(QuickRepliesSearchWatcher(container, search, groupFilter, this, mode, density, input, dialog, token, reload))
    val refresh = {
        ChatActivity.refreshQuickReplies(renderGroups, team, mine, newBtn, mode, this, density, container, search, groupFilter, input, dialog, token, reload)
    }
    fun pick(m: String) {
        // Group keys differ between modes (team group names versus personal group ids), so a
        // filter carried across a mode switch would match nothing. It is cleared only when the
        // mode actually changes.
        if (mode.element != m) groupFilter.element = ""
        mode.element = m
        refresh()
    }
    team.setOnClickListener { pick(TEAM) }
    mine.setOnClickListener { pick(MINE) }
    // A new reply is created in whichever mode is showing. The edit dialog hides the spinner that
    // belongs to the other mode.
    newBtn.setOnClickListener { showQuickEdit(null, mode.element == TEAM) }
    v.findViewById<View>(R.id.btn_qr_groups_more).setOnClickListener { expanded.element = true; renderGroups.element() }
    v.findViewById<View>(R.id.btn_qr_groups_less).setOnClickListener { expanded.element = false; renderGroups.element() }
    v.findViewById<View>(R.id.btn_qr_close).setOnClickListener { dialog.dismiss() }
    // 编辑对话框保存后经它重载
    quickReload = reload.element
    // Drawing first shows whatever QuickRepliesRepo currently holds; the reload call that follows
    // starts the fetch that replaces it.
    refresh()
    reload.element()
    TapGuard.show(dialog)
}

/** 拉取之后重绘整个面板：模式按钮、“新建”（团队须 canEditTeam）、分组行、列表。 */
internal fun ChatActivity.Companion.refreshQuickReplies(
    renderGroups: Ref.ObjectRef<() -> Unit>, teamButton: TextView, mineButton: TextView, newButton: TextView,
    mode: Ref.ObjectRef<String>, activity: ChatActivity, density: Float, container: LinearLayout, search: EditText,
    groupFilter: Ref.ObjectRef<String>, input: EditText, dialog: BottomSheetDialog, token: String, reload: Ref.ObjectRef<() -> Unit>,
) {
    // The fetch can finish after the activity is gone; returning early avoids touching the views
    // of a destroyed activity.
    if (activity.isDestroyed) return
    val team = mode.element == TEAM
    for ((b, on) in listOf(teamButton to team, mineButton to !team)) {
        b.setTextColor(activity.getColor(if (on) R.color.lw_ink else R.color.lw_ink_3))
        b.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    // Personal mode always offers "new". Team mode offers it only when
    // QuickRepliesRepo.canEditTeam is true.
    newButton.visibility = if (!team || QuickRepliesRepo.canEditTeam) View.VISIBLE else View.GONE
    renderGroups.element()
    renderQuickReplyList(container, search, groupFilter, activity, mode, density, input, dialog, token, reload)
}

/** 列表：当前模式的回复，按分组（"" = 全部）和搜索词（标题或内容）筛；点一条 = 填进输入框并关面板。 */
internal fun ChatActivity.Companion.renderQuickReplyList(
    container: LinearLayout, search: EditText, groupFilter: Ref.ObjectRef<String>, activity: ChatActivity,
    mode: Ref.ObjectRef<String>, density: Float, input: EditText, dialog: BottomSheetDialog, token: String,
    reload: Ref.ObjectRef<() -> Unit>,
) {
    container.removeAllViews()
    // The query is trimmed, and matching ignores case (the true argument). For example, " Hi "
    // becomes "Hi", which matches a body of "say hi there". An empty query or an empty group
    // filter lets every reply through.
    val q = search.text.toString().trim()
    val items = quickRepliesOf(mode).filter {
        (groupFilter.element.isEmpty() || quickReplyGroupKey(mode, it) == groupFilter.element) &&
            (q.isEmpty() || it.title.contains(q, true) || it.body.contains(q, true))
    }
    // pad is 10dp in pixels. At density 2.0 it is 20px, so the empty-state text gets 60px above
    // and below.
    val pad = (10 * density).toInt()
    if (items.isEmpty()) {
        container.addView(TextView(activity).apply {
            setText(R.string.quick_empty)
            gravity = Gravity.CENTER
            setTextColor(activity.getColor(R.color.lw_ink_3))
            setPadding(0, pad * 3, 0, pad * 3)
        })
        return
    }
    // Edit and delete links follow the same rule as the "new" button: always shown for personal
    // replies, and shown for team replies only with canEditTeam.
    val editable = mode.element != TEAM || QuickRepliesRepo.canEditTeam
    // Builds one right-aligned text link at 12sp. Its only padding is on the left and top, which
    // spaces it from the previous link and the body.
    fun action(label: Int, color: Int, onClick: () -> Unit) = TextView(activity).apply {
        setText(label)
        textSize = 12f
        setTextColor(activity.getColor(color))
        setPadding(pad, pad / 2, 0, 0)
        setOnClickListener { onClick() }
    }
    for (qr in items) {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, pad, 0, pad) }
        if (qr.title.isNotEmpty()) row.addView(TextView(activity).apply {
            text = qr.title
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(activity.getColor(R.color.lw_ink))
        })
        row.addView(TextView(activity).apply {
            text = qr.body
            textSize = 13f
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(activity.getColor(R.color.lw_ink_2))
        })
        // Edit and delete sit in their own horizontal row aligned to the end.
        if (editable) row.addView(LinearLayout(activity).apply {
            gravity = Gravity.END
            // The team flag is read from mode.element when the link is tapped, not when the row is
            // built.
            addView(action(R.string.quick_edit, R.color.lw_accent_ink) { activity.showQuickEdit(qr, mode.element == TEAM) })
            addView(action(R.string.quick_delete, R.color.lw_danger) { activity.confirmQuickDelete(qr, reload.element) })
        })
        row.setOnClickListener {
            // The body fills the chat input, replacing any draft there, and the cursor is moved to
            // the end of the text before the sheet closes.
            input.setText(qr.body)
            input.setSelection(input.text.length)
            dialog.dismiss()
        }
        container.addView(row)
    }
}

/** 当前模式的分组 (key, 名字)：团队按组名，个人按分组 id。 */
internal fun quickReplyGroups(mode: Ref.ObjectRef<String>): List<Pair<String, String>> =
    if (mode.element == TEAM) QuickRepliesRepo.team.map { it.group }.distinct().map { it to it }
    else QuickRepliesRepo.personalGroups.map { it.id to it.name }

/**
 * Returns the reply list for the current mode. Its items are filtered by comparing
 * quickReplyGroupKey against the keys from quickReplyGroups.
 */
internal fun quickRepliesOf(mode: Ref.ObjectRef<String>): List<QuickRepliesRepo.QR> =
    if (mode.element == TEAM) QuickRepliesRepo.team else QuickRepliesRepo.mine

/**
 * The group key must use the same scheme as quickReplyGroups, or group chips would filter out
 * every reply.
 */
internal fun quickReplyGroupKey(mode: Ref.ObjectRef<String>, qr: QuickRepliesRepo.QR): String =
    if (mode.element == TEAM) qr.group else qr.groupId

/** 一个分组 chip（“名字 条数”）；点了即按它筛、重绘分组行与列表、列表回到顶部。 */
internal fun quickReplyGroupChip(
    activity: ChatActivity, groupFilter: Ref.ObjectRef<String>, groupsExpanded: Ref.BooleanRef, listScroll: View,
    renderGroups: Ref.ObjectRef<() -> Unit>, container: LinearLayout, search: EditText, mode: Ref.ObjectRef<String>,
    density: Float, input: EditText, dialog: BottomSheetDialog, token: String, reload: Ref.ObjectRef<() -> Unit>,
    key: String, name: String, count: Int, expanded: Boolean,
): View = Chips.filterChip(activity, "$name $count", key == groupFilter.element).apply {
    // When the group row is expanded, chips wrap and get a 6dp bottom gap. This assumes filterChip
    // has already given the chip LinearLayout.LayoutParams.
    if (expanded) (layoutParams as LinearLayout.LayoutParams).bottomMargin = (6 * density).toInt()
    // The tap sets the filter before redrawing, so the chips show the new selection and the list
    // shows only that group. The list then scrolls back to the top.
    setOnClickListener {
        groupFilter.element = key
        renderGroups.element()
        ChatActivity.renderQuickReplyList(container, search, groupFilter, activity, mode, density, input, dialog, token, reload)
        listScroll.scrollTo(0, 0)
    }
}

/**
 * Runs block once, after the view's next layout pass, using doOnNextLayout from androidx core.
 */
internal fun afterNextLayout(view: View, block: () -> Unit) = view.doOnNextLayout { block() }

// ---- 新建 / 编辑 / 删除 ----

/** 新建（[reply] 为空）或编辑一条：标题、内容、分组下拉（团队或个人各显一个，末项“新建分组”；个人的首项“未分组”）。 */
internal fun ChatActivity.showQuickEdit(reply: QuickRepliesRepo.QR?, team: Boolean) {
    val density = resources.displayMetrics.density
    val pad = (20 * density).toInt()
    val newTag = getString(R.string.quick_tag_new)
    // With no reply, an empty QR is edited. saveQuickEdit later tells "add" from "edit" by that
    // object's teamId and personalId.
    val qr = reply ?: QuickRepliesRepo.QR("", "", "")
    val titleInput = EditText(this).apply { hint = getString(R.string.quick_name_hint); setText(qr.title); isSingleLine = true }
    val bodyInput = EditText(this).apply { hint = getString(R.string.quick_body_hint); setText(qr.body); minLines = 3; gravity = Gravity.TOP }
    val groups = QuickRepliesRepo.personalGroups
    // The personal spinner lists "ungrouped" at index 0, then the personal group names, then the
    // "new group" label last. For groups [A, B] that gives [未分组, A, B, new].
    val tagNames = ArrayList(listOf(UNGROUPED) + groups.map { it.name }).apply { add(newTag) }
    val tagAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tagNames)
    val tagSpinner = Spinner(this).apply { adapter = tagAdapter }
    // indexOfFirst returns -1 when the reply's groupId matches no group, so +1 yields 0
    // ("ungrouped"). A match at index i selects i+1 because of the leading entry.
    val preselect = groups.indexOfFirst { it.id == qr.groupId } + 1
    // The flag records whether the user has touched the spinner. The touch listener returns false,
    // so the spinner still opens normally. The flag and the preselected index go to
    // TagSpinnerListener.
    val tagTouched = Ref.BooleanRef()
    tagSpinner.setSelection(preselect)
    tagSpinner.setOnTouchListener { _, _ -> tagTouched.element = true; false }
    tagSpinner.onItemSelectedListener = TagSpinnerListener(tagTouched, tagNames, newTag, this, pad, density, tagSpinner, preselect, tagAdapter)
    val teamNames = ArrayList(QuickRepliesRepo.team.map { it.group }.distinct()).apply { add(newTag) }
    val teamSpinner = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, teamNames) }
    // indexOf gives -1 for a group not in the list, which is coerced to 0. With no team groups at
    // all, teamNames is just [new], so index 0 is the "new group" label.
    val teamPreselect = teamNames.indexOf(qr.group).coerceAtLeast(0)
    val teamTouched = Ref.BooleanRef()
    teamSpinner.setSelection(teamPreselect)
    teamSpinner.setOnTouchListener { _, _ -> teamTouched.element = true; false }
    teamSpinner.onItemSelectedListener = TeamTagSelectionListener(teamTouched, teamNames, newTag, this, pad, density, teamSpinner, teamPreselect)
    // 只显本模式的分组下拉；保存时据此分辨新建的是团队还是个人
    (if (team) tagSpinner else teamSpinner).visibility = View.GONE
    // Both spinners are added to the layout, and only the visibility set above decides which one
    // the user sees.
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, (8 * density).toInt(), pad, 0)
        addView(titleInput); addView(bodyInput)
        addView(TextView(context).apply { setText(R.string.quick_tag_label); setTextColor(getColor(R.color.lw_ink_3)) })
        addView(tagSpinner); addView(teamSpinner)
    }
    // The final lambda notifies tagAdapter, whose backing list is tagNames, so entries changed in
    // tagNames appear in the spinner.
    val confirm = QuickEditConfirmListener(titleInput, bodyInput, this, "", tagSpinner, tagNames, newTag, qr, teamSpinner, teamNames,
        ArrayList<JSONObject>(), sns) { tagAdapter.notifyDataSetChanged() }
    val d = AlertDialog.Builder(this).setTitle(if (reply == null) R.string.quick_new_title else R.string.quick_edit_title).setView(box)
        .setNegativeButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_save, null).create()
    // getButton only returns the button after show(), so the positive click is replaced after the
    // dialog is shown. This keeps AlertDialog from dismissing automatically.
    d.show()
    // 保存键自己接管：内容为空时对话框留着
    d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { confirm.onClick(d, DialogInterface.BUTTON_POSITIVE) }
}

/** 编辑对话框的保存：空内容不收；团队回复走 editTeam，个人走 editPersonal（已有分组 → groupId，新起的名字 → newGroupName，未分组 → 都空）。 */
internal fun ChatActivity.saveQuickEdit(
    titleInput: EditText, bodyInput: EditText, lang: String, tagSpinner: Spinner, tagNames: ArrayList<String>, newTagLabel: String,
    reply: QuickRepliesRepo.QR, teamTagSpinner: Spinner, teamNames: List<String>, accessGroups: ArrayList<JSONObject>, sns: String,
    refreshTagSpinner: () -> Unit, dialog: DialogInterface, which: Int,
) {
    val title = titleInput.text.toString().trim()
    val body = bodyInput.text.toString().trim()
    // Returning before dismiss leaves the dialog open with the user's text when the body is blank.
    // An empty title is accepted.
    if (body.isEmpty()) return toastError(getString(R.string.quick_body_empty))
    dialog.dismiss()
    // The reload registered by the most recently opened quick-reply sheet is captured and passed
    // to the save handlers.
    val reload = quickReload
    // Team path: an existing team reply (teamId != 0), or a new reply (no personalId) while the
    // team spinner is the visible one. An existing personal reply always goes to the personal
    // path.
    if (reply.teamId != 0 || (reply.personalId.isEmpty() && teamTagSpinner.visibility == View.VISIBLE)) {
        // The "new group" label or an out-of-range position is sent as an empty group name.
        val group = teamNames.getOrNull(teamTagSpinner.selectedItemPosition)?.takeIf { it != newTagLabel }.orEmpty()
        QuickRepliesRepo.editTeam(token, if (reply.teamId != 0) "edit" else "add", reply.teamId, group, title, body, TeamQuickEditSaveHandler(this, reload))
        return
    }
    // 首项“未分组”：groupId 与 newGroupName 都空
    val at = tagSpinner.selectedItemPosition
    // Position 0 ("ungrouped") and the "new group" label both give an empty picked name.
    val picked = tagNames.getOrNull(at)?.takeIf { at > 0 && it != newTagLabel }.orEmpty()
    // The name is mapped back to an id, and the first group with that name wins. A name with no
    // matching group leaves gid empty and is sent as newGroupName. For example, with tagNames
    // [未分组, A, X, new] and only group A existing, picking X sends newGroupName "X".
    val gid = QuickRepliesRepo.personalGroups.firstOrNull { it.name == picked }?.id.orEmpty()
    QuickRepliesRepo.editPersonal(token, if (reply.personalId.isNotEmpty()) "edit" else "add", reply.personalId, title, body,
        groupId = gid, newGroupName = if (gid.isEmpty()) picked else "", done = QuickEditSaveHandler(this, reload))
}

/** 删除前确认（quick_delete_confirm），成功后重载。 */
private fun ChatActivity.confirmQuickDelete(qr: QuickRepliesRepo.QR, reload: () -> Unit) {
    // The prompt names the reply by its title, or by the first 20 characters of its body when the
    // title is empty.
    AlertDialog.Builder(this).setMessage(getString(R.string.quick_delete_confirm, qr.title.ifEmpty { qr.body.take(20) }))
        .setNegativeButton(R.string.dialog_cancel, null)
        .setPositiveButton(R.string.quick_delete) { _, _ ->
            if (qr.teamId != 0) QuickRepliesRepo.editTeam(token, "delete", qr.teamId, "", "", "", TeamDeleteResultHandler(this, reload))
            else QuickRepliesRepo.editPersonal(token, "delete", qr.personalId, "", "", done = DeleteResultHandler(this, reload))
        }
        .show()
}
