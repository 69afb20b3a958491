/*
 * Builds and shows a bottom sheet for managing one account's tag definitions: creating, renaming
 * and deleting custom tags, while system tags are listed as read-only. The list is drawn by a
 * local render lambda from TagsRepo.defsFor, and every create, rename or delete goes through
 * TagsRepo.defsOp with a completion callback. Each callback hops to the UI thread, drops the
 * result if the activity is finishing or destroyed, and otherwise redraws the list and calls
 * onChanged on success or onError with a message on failure. The token and density are read once
 * when the sheet opens and shared by all of these paths.
 */
package com.selrovel.scrm

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog

/** 「管理标签」BottomSheet
 *  新建标签 / 重命名 / 删除（确认）。系统标签只读。
 *  操作成功后重渲列表并回调 onChanged，失败回调 onError。
 */
object TagManagerSheet {

    /**
     * onChanged runs after each successful operation, once the list has been redrawn. onError gets
     * either the message from defsOp or a generic fallback string, and it also gets the empty-name
     * message when creating.
     */
    fun show(
            activity: Activity,
            accountId: String,
            onChanged: () -> Unit,
            onError: (String) -> Unit,
    ) {
        val sheet = BottomSheetDialog(activity)
        val v = activity.layoutInflater.inflate(R.layout.sheet_tag_manager, null)
        sheet.setContentView(v)

        val input = v.findViewById<EditText>(R.id.input_new_tag)
        val addBtn = v.findViewById<TextView>(R.id.btn_add_tag)
        val listContainer = v.findViewById<LinearLayout>(R.id.tag_defs_container)

        // Read once here and reused for every create, rename and delete started from this sheet,
        // however long it stays open.
        val token = Session.token(activity)
        // Converts dp values to pixels for the padding below, for example 8 dp at density 2.75
        // gives 22 px.
        val density = activity.resources.displayMetrics.density

        // 重渲：系统标签只读 / 自定义（chip + 重命名 + 删除）
        lateinit var render: () -> Unit
        // Declared as lateinit var so that the lambda's own rename and delete callbacks can call
        // render() again, which a local val could not do from inside its own initializer. Each
        // call clears the container and rebuilds every row from the current defsFor result.
        render = {
            listContainer.removeAllViews()
            val defs = TagsRepo.defsFor(accountId)
            if (defs.isEmpty()) {
                // Shown only when there are no definitions; the forEach below then adds nothing.
                // At density 3, the 36 dp top and bottom padding becomes 108 px.
                val empty = TextView(activity).apply {
                    text = activity.getString(R.string.tags_manager_empty)
                    setTextColor(activity.getColor(R.color.lw_ink_3))
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(0, (36 * density).toInt(), 0, (36 * density).toInt())
                }
                listContainer.addView(empty)
            }
            defs.forEach { def ->
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
                }
                // colorFor returns a pair that is destructured into background and text colour hex
                // strings for the chip.
                val (bgHex, textHex) = TagsRepo.colorFor(activity, def.id)
                row.addView(Chips.tagChip(activity, def.name, bgHex, textHex, sizeSp = 12f))

                val spacer = View(activity).apply {
                    // A width of 0 with weight 1 makes the spacer take all the leftover width,
                    // which pushes the system label or the action buttons to the right end of the
                    // row.
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                }
                row.addView(spacer)

                // System tags get only a static label, so no rename or delete action can start for
                // them from this sheet.
                if (def.isSystem) {
                    row.addView(
                            TextView(activity).apply {
                                text = activity.getString(R.string.tag_system)
                                textSize = 11f
                                setTextColor(activity.getColor(R.color.lw_ink_3))
                            },
                    )
                } else {
                    row.addView(
                            actionText(
                                    activity,
                                    density,
                                    activity.getString(R.string.tag_rename),
                                    activity.getColor(R.color.lw_accent_ink),
                            ) {
                                // The field is prefilled with the current name, and the cursor is
                                // placed after its last character.
                                val edit = EditText(activity).apply {
                                    setText(def.name)
                                    setSelection(def.name.length)
                                }
                                AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.tag_rename_title))
                                        .setView(edit)
                                        .setNegativeButton(
                                                activity.getString(R.string.dialog_cancel),
                                                null,
                                        )
                                        .setPositiveButton(
                                                activity.getString(R.string.dialog_save),
                                        ) { _, _ ->
                                            val newName = edit.text.toString().trim()
                                            // A name that is blank after trimming sends no request
                                            // and shows no error. There is no comparison with the
                                            // old name, so saving an unchanged name still sends a
                                            // rename.
                                            if (newName.isEmpty()) return@setPositiveButton
                                            // The tag is identified by def.id, and the trimmed new
                                            // name is sent with it.
                                            TagsRepo.defsOp(
                                                    token = token,
                                                    accountId = accountId,
                                                    action = "rename",
                                                    tagId = def.id,
                                                    name = newName,
                                            ) { ok, msg ->
                                                activity.runOnUiThread {
                                                    // By the time the callback runs, the user may have
                                                    // left the screen. In that case the result is
                                                    // dropped, so no row is rebuilt and neither
                                                    // onChanged nor onError runs.
                                                    if (activity.isFinishing ||
                                                                    activity.isDestroyed
                                                    )
                                                            return@runOnUiThread
                                                    // On success the sheet's own list is redrawn first,
                                                    // and then the caller is notified.
                                                    if (ok) {
                                                        render()
                                                        onChanged()
                                                    } else {
                                                        onError(
                                                                msg
                                                                        ?: activity.getString(
                                                                                R.string.login_error_generic,
                                                                        ),
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        .show()
                            },
                    )
                    row.addView(
                            actionText(
                                    activity,
                                    density,
                                    activity.getString(R.string.tag_delete),
                                    activity.getColor(R.color.lw_danger),
                            ) {
                                // Deletion always goes through this confirmation dialog, whose
                                // message includes the tag's name. Cancel does nothing.
                                AlertDialog.Builder(activity)
                                        .setMessage(
                                                activity.getString(
                                                        R.string.tag_delete_confirm,
                                                        def.name,
                                                ),
                                        )
                                        .setNegativeButton(
                                                activity.getString(R.string.dialog_cancel),
                                                null,
                                        )
                                        .setPositiveButton(
                                                activity.getString(R.string.tag_delete),
                                        ) { _, _ ->
                                            TagsRepo.defsOp(
                                                    token = token,
                                                    accountId = accountId,
                                                    action = "delete",
                                                    tagId = def.id,
                                                    name = "",
                                            ) { ok, msg ->
                                                activity.runOnUiThread {
                                                    // This is the same guard as the rename path: a
                                                    // result that arrives after the activity is
                                                    // finishing or destroyed is ignored.
                                                    if (activity.isFinishing ||
                                                                    activity.isDestroyed
                                                    )
                                                            return@runOnUiThread
                                                    if (ok) {
                                                        render()
                                                        onChanged()
                                                    } else {
                                                        onError(
                                                                msg
                                                                        ?: activity.getString(
                                                                                R.string.login_error_generic,
                                                                        ),
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        .show()
                            },
                    )
                }
                // The row is added only after its chip, spacer and actions are attached, so the
                // rows keep the order of defsFor.
                listContainer.addView(row)
            }
        }

        // 新建：create
        addBtn.setOnClickListener {
            // Surrounding whitespace is trimmed, so input that is only spaces counts as empty.
            val name = input.text.toString().trim()
            // Unlike rename, an empty name is reported through onError here rather than ignored
            // silently.
            if (name.isEmpty()) {
                onError(activity.getString(R.string.tag_name_empty))
                return@setOnClickListener
            }
            // Create passes an empty tagId because the new tag has no id yet; only the trimmed
            // name is supplied.
            TagsRepo.defsOp(
                    token = token,
                    accountId = accountId,
                    action = "create",
                    tagId = "",
                    name = name,
            ) { ok, msg ->
                activity.runOnUiThread {
                    // If the activity is gone, the input field is not cleared and no callback
                    // fires.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    if (ok) {
                        // The input is cleared only on success, so after a failure the typed name
                        // stays in the field and can be retried.
                        input.setText("")
                        render()
                        onChanged()
                    } else {
                        onError(msg ?: activity.getString(R.string.login_error_generic))
                    }
                }
            }
        }

        // The first render fills the list before the sheet is passed to TapGuard.show, so it opens
        // already populated.
        render()
        TapGuard.show(sheet)
    }

    /** 文字按钮：无边框 / padding 点击热区 */
    private fun actionText(
            activity: Activity,
            density: Float,
            label: String,
            colorInt: Int,
            onClick: () -> Unit,
    ): TextView =
            TextView(activity).apply {
                text = label
                textSize = 12f
                setTextColor(colorInt)
                typeface = Typeface.DEFAULT_BOLD
                // The padding, 10 dp horizontally and 6 dp vertically (30 px by 18 px at density
                // 3), enlarges the tap area around the short label.
                setPadding(
                        (10 * density).toInt(),
                        (6 * density).toInt(),
                        (10 * density).toInt(),
                        (6 * density).toInt(),
                )
                // Each tap calls onClick directly, so every tap on a rename or delete label opens
                // a new dialog.
                setOnClickListener { onClick() }
            }
}
