package unnamed;

import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerRepeatLongClickListener implements View.OnLongClickListener {
    public final int type;
    public final Object target;

    @Override
    public final boolean onLongClick(View view) {
        // Type 0 starts repeated incrementing, type 1 repeated decrementing.
        int type = this.type;
        if (type != 0) {
            if (type != 1) {
                throw null;
            }
            NumberPickerView picker = (NumberPickerView) this.target;
            // This flag stays set until PickerTouchListener with the same type clears it on
            // release.
            picker.decrementing = true;
            picker.post(picker.repeatRunnable);
            // Returning true consumes the long press, so no ordinary click follows.
            return true;
        }
        NumberPickerView picker = (NumberPickerView) this.target;
        picker.incrementing = true;
        picker.post(picker.repeatRunnable);
        return true;
    }

    public PickerRepeatLongClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
