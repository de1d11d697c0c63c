/*
 * Keeps the checkbox in step with typing: trimmed text equal to the non-null tag checks tagPrev;
 * any other text is saved in the field's view tag and unchecks it, giving TagCheckListener text to
 * restore.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import app.ui.binding.DialogTagBinding

class TagTextWatcher(private val tag: String?, private val tagBinding: DialogTagBinding) :
    TextWatcher {
    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        if (tag != null && text.toString().trim() == tag)
            tagBinding.tagPrev.isChecked = true
        else {
            tagBinding.tagName.tag = tagBinding.tagName.text
            tagBinding.tagPrev.isChecked = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }
}
