package app.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog click handler that applies the trimmed text as a tag, either to the rows listed in
 * selectedIds or, when selectedIds is null, through the DAO's updateTag.
 */
class TagSaveListener(private val fragment: HistoryFragment,
                      private val tagInput: TextInputEditText,
                      private val initialTag: String?,
                      private val selectedIds: List<Int>?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val tag = tagInput.text.toString().trim()
        // Trimming runs first, so input of only spaces counts as blank; blank or unchanged input
        // writes nothing and only shows a snackbar.
        if (tag == "" || tag == initialTag) {
            fragment.activity?.let {
                // Any exception while finding the coordinator view or styling the snackbar is
                // swallowed, so no message appears in that case.
                try {
                    Snackbar.make(it.findViewById(R.id.coordinator_for_snackbar),
                        R.string.no_text, Snackbar.LENGTH_SHORT).apply {
                        view.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.colorPrimaryRipple)
                        )
                        ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).apply {
                            messageView.setTextColor(Color.WHITE)
                        }
                    }.show()
                } catch (_: Exception) {
                }
            }
            return
        }

        selectedIds?.let { ids ->
            if (ids.isEmpty())
                // An empty but non-null list returns without writing, unlike null, which takes the
                // DAO branch below.
                return
            val sql = StringBuilder().apply {
                append("update loc set tag = ").append('?').append(" where _id in (")
                // One placeholder per id, separated by commas: for three ids the SQL ends with
                // "where _id in (?,?,?)", and placeholder 1 holds the tag.
                for (i in 0 until ids.size) {
                    append('?')
                    if (i < ids.size - 1)
                        append(',')
                }
                append(")")
            }.toString()

            // The coroutine belongs to the fragment's lifecycle scope, and the database work runs
            // on the IO dispatcher, off the main thread.
            fragment.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val db = LocDb.companion.getDatabase(fragment.requireContext())
                    db.assertNotSuspendingTransaction()
                    val statement = db.compileStatement(sql)
                    statement.bindString(1, tag)
                    // ids are bound after the tag, starting at index 2
                    var index = 2
                    for (id in ids) {
                        statement.bindLong(index, id.toLong())
                        index++
                    }
                    // Values are bound before the transaction starts; the finally block ends the
                    // transaction and closes the statement even if the update throws.
                    db.beginTransaction()
                    try {
                        statement.executeUpdateDelete()
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                        statement.close()
                    }
                }
            }
        } ?: run {
            fragment.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // With no id list, updateTag receives the new tag together with initialTag,
                    // which may be null.
                    LocDb.companion.getDatabase(fragment.requireContext()).locDao().updateTag(tag, initialTag)
                }
            }
        }
    }

}
