/*
 * Robolectric tests of NumberPickerView set to the range 0 to 10, step 3 and value 5. Each test
 * presses the plus or minus button, types into the value field or long-presses, and checks that
 * the value stays within the range.
 */
package com.evrorio.loc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evrorio.loc.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerViewTest {
    private NumberPickerView picker;
    private View plus;
    private View minus;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new NumberPickerView(activity);
        activity.setContentView(picker); // attached, so post() reaches the main looper
        picker.setMinValue(0);
        picker.setMaxValue(10);
        picker.setStep(3);
        picker.setValue(5);
        plus = picker.findViewById(R.id.picker_plus);
        minus = picker.findViewById(R.id.picker_minus);
    }

    @Test
    public void stepsStayWithinMinAndMax() {
        plus.performClick();
        assertEquals(8, picker.getValue());
        plus.performClick(); // 11 would pass max: skipped, not clamped
        assertEquals(8, picker.getValue());
        // From 8 the first two presses give 5 and then 2.
        minus.performClick();
        minus.performClick();
        minus.performClick(); // -1 would pass min
        assertEquals(2, picker.getValue());
        assertEquals("2", ((EditText) picker.findViewById(R.id.picker_value)).getText().toString());
    }

    @Test
    public void typedTextAppliesOnlyInRange() {
        EditText text = picker.findViewById(R.id.picker_value);
        text.setText("7");
        assertEquals(7, picker.getValue());
        // 11 is above the max and "-" is not a number, so the value stays 7 in both cases.
        text.setText("11");
        assertEquals(7, picker.getValue());
        text.setText("-");
        assertEquals(7, picker.getValue());
    }

    @Test
    public void longPressRepeatsUntilRelease() {
        // Idling runs the posted repeats: 5 goes to 2, and the next step, -1, is below the min.
        minus.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, picker.getValue());
        long now = SystemClock.uptimeMillis();
        // Lifting the finger ends the repeat; a further second of idle time leaves the value at 2.
        minus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, picker.getValue());

        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(8, picker.getValue()); // 2 -> 5 -> 8, then 11 is skipped while it repeats
    }
}
