package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerTouchListener implements View.OnTouchListener {
    public final int type;
    public final Object target;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Stop repeating once the finger is lifted or the gesture ends.
        int type = this.type;
        if (type != 0) {
            if (type != 1) {
                throw null;
            }
            // Actions 1, 4 and 3 are ACTION_UP, ACTION_OUTSIDE and ACTION_CANCEL; any of them ends
            // the repeat.
            if (motionEvent.getAction() == 1 || motionEvent.getAction() == 4 || motionEvent.getAction() == 3) {
                NumberPickerView picker = (NumberPickerView) this.target;
                if (picker.decrementing) {
                    picker.decrementing = false;
                }
            }
            // Returning false leaves the event unconsumed, so the view's click and long-click
            // handling still run.
            return false;
        }
        // Type 0 clears the flag that PickerRepeatLongClickListener type 0 sets.
        if (motionEvent.getAction() == 1 || motionEvent.getAction() == 4 || motionEvent.getAction() == 3) {
            NumberPickerView picker = (NumberPickerView) this.target;
            if (picker.incrementing) {
                picker.incrementing = false;
            }
        }
        return false;
    }

    public PickerTouchListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
