/*
 * Starts continuous stepping on a NumberPickerView by setting its incrementing or decrementing
 * flag and posting its repeat runnable; PickerTouchListener clears the flag when the touch ends.
 */
package unnamed;

import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerRepeatLongClickListener implements View.OnLongClickListener {
    public final int type;
    public final NumberPickerView picker;

    @Override
    public final boolean onLongClick(View view) {
        // Type 0 starts repeated incrementing, type 1 repeated decrementing.
        if (this.type != 0) {
            if (this.type != 1) {
                // Any type other than 0 or 1 throws a NullPointerException.
                throw null;
            }
            picker.decrementing = true;
            picker.post(picker.repeatRunnable);
            // Returning true consumes the long click, so no ordinary click follows it.
            return true;
        }
        picker.incrementing = true;
        picker.post(picker.repeatRunnable);
        return true;
    }

    public PickerRepeatLongClickListener(int type, NumberPickerView picker) {
        this.type = type;
        this.picker = picker;
    }
}
