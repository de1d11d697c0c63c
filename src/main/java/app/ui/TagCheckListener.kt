/*
 * Toggles the tag field: checking stores the field's current text in its view tag and shows the
 * given tag, and unchecking puts the stored text back.
 */
package app.ui

import android.view.View
import android.widget.CheckBox
import app.ui.binding.DialogTagBinding

class TagCheckListener(
    private val tagBinding: DialogTagBinding,
    private val tag: String?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val isChecked = (v as CheckBox).isChecked
        if (isChecked) {
            tagBinding.tagName.tag = tagBinding.tagName.text
            tagBinding.tagName.setText(tag)
        } else {
            tagBinding.tagName.setText(tagBinding.tagName.tag.toString())
        }
    }
}
