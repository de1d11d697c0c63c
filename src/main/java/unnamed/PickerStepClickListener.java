package unnamed;

import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerStepClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    @Override
    public final void onClick(View view) {
        // Type 0 steps up, type 1 steps down.
        int type = this.type;
        if (type != 0) {
            if (type != 1) {
                throw null;
            }
            NumberPickerView picker = (NumberPickerView) this.target;
            // A step that would cross minValue is skipped, not clamped: value 3, step 5, min 0
            // gives -2, so nothing changes.
            int newValue = picker.getValue() - picker.getStep();
            if (newValue >= picker.getMinValue()) {
                picker.setValue(newValue);
                return;
            }
            return;
        }
        NumberPickerView picker = (NumberPickerView) this.target;
        int newValue = picker.getValue() + picker.getStep();
        // Same rule at the top: the step applies only if the result stays within maxValue.
        if (newValue <= picker.getMaxValue()) {
            picker.setValue(newValue);
        }
    }

    public PickerStepClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
