package com.evrorio.loc.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import app.ui.NumberPickerTextWatcher
import com.evrorio.loc.R
import unnamed.PickerRepeatLongClickListener
import unnamed.PickerStepClickListener
import unnamed.PickerTouchListener

/**
 * A whole-number picker: a text field between a minus and a plus button. A long press on a button
 * keeps stepping until the finger is lifted.
 */
class NumberPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var minValue = 0
    var maxValue = 99
    var step = 1

    @JvmField var incrementing = false
    @JvmField var decrementing = false

    private val text: EditText

    var value = 0
        set(value) {
            field = value
            // Only a differing text is replaced, so a typed value does not echo back into the field.
            if (text.text.toString() != value.toString())
                text.setText(value.toString())
        }

    private val stepUp = PickerStepClickListener(0, this)
    private val stepDown = PickerStepClickListener(1, this)

    /** Steps once and comes back while the long-press flag of its direction is set. */
    @JvmField val repeatRunnable: Runnable = object : Runnable {
        override fun run() {
            if (incrementing) stepUp.onClick(this@NumberPickerView)
            else if (decrementing) stepDown.onClick(this@NumberPickerView)
            else return
            postDelayed(this, 100)
        }
    }

    init {
        orientation = HORIZONTAL
        inflate(context, R.layout.number_picker, this)
        text = findViewById(R.id.picker_value)
        val plus = findViewById<android.view.View>(R.id.picker_plus)
        val minus = findViewById<android.view.View>(R.id.picker_minus)
        plus.setOnClickListener(stepUp)
        minus.setOnClickListener(stepDown)
        plus.setOnLongClickListener(PickerRepeatLongClickListener(0, this))
        minus.setOnLongClickListener(PickerRepeatLongClickListener(1, this))
        plus.setOnTouchListener(PickerTouchListener(0, this))
        minus.setOnTouchListener(PickerTouchListener(1, this))
        text.setText(value.toString())
        text.addTextChangedListener(NumberPickerTextWatcher(this))
    }
}
