/*
 * Ends the continuous stepping that PickerRepeatLongClickListener starts: on up, outside or cancel
 * it clears the picker's incrementing flag for type 0 or its decrementing flag for type 1.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.evrorio.loc.ui.NumberPickerView;

public final class PickerTouchListener implements View.OnTouchListener {
    public final int type;
    public final NumberPickerView picker;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Stop repeating once the finger is lifted or the gesture ends.
        if (this.type != 0) {
            if (this.type != 1) {
                // Types other than 0 and 1 throw a NullPointerException, as in the other picker
                // listeners.
                throw null;
            }
            // ACTION_UP, ACTION_OUTSIDE and ACTION_CANCEL each end the repeat.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (picker.decrementing) {
                    picker.decrementing = false;
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click and long-click
            // handling still run.
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (picker.incrementing) {
                picker.incrementing = false;
            }
        }
        return false;
    }

    public PickerTouchListener(int type, NumberPickerView picker) {
        this.type = type;
        this.picker = picker;
    }
}
