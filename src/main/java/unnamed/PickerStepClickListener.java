/*
 * Moves a NumberPickerView one step up or down, skipping any step that would leave the min-max
 * range instead of clamping to it.
 */
package unnamed;

import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerStepClickListener implements View.OnClickListener {
    public final int type;
    public final NumberPickerView picker;

    @Override
    public final void onClick(View view) {
        // Type 0 steps up, type 1 steps down.
        if (this.type != 0) {
            if (this.type != 1) {
                throw null;
            }
            // Example: with value 3, step 5 and min 0 this gives -2, below min, so the value stays
            // 3.
            int newValue = picker.getValue() - picker.getStep();
            if (newValue >= picker.getMinValue()) {
                picker.setValue(newValue);
                return;
            }
            return;
        }
        int newValue = picker.getValue() + picker.getStep();
        if (newValue <= picker.getMaxValue()) {
            picker.setValue(newValue);
        }
    }

    public PickerStepClickListener(int type, NumberPickerView picker) {
        this.type = type;
        this.picker = picker;
    }
}
