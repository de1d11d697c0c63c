/*
 * Keeps a NumberPickerView in step with typed text. On each change the text is parsed as an
 * integer and applied only within the picker's inclusive min–max range.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.evrorio.loc.ui.NumberPickerView;

import kotlin.text.StringsKt;

public final class NumberPickerTextWatcher implements TextWatcher {
    public final NumberPickerView numberPicker;

    public NumberPickerTextWatcher(NumberPickerView numberPickerView) {
        this.numberPicker = numberPickerView;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Integer parsed = StringsKt.toIntOrNull(charSequence.toString());
        // Empty or non-numeric text is ignored, and so is an out-of-range value such as 12 when
        // the max is 10. The picker keeps its old value.
        if (parsed != null) {
            int intValue = parsed.intValue();
            int min = this.numberPicker.getMinValue();
            int max = this.numberPicker.getMaxValue();
            if (min <= intValue && max >= intValue) {
                this.numberPicker.setValue(intValue);
            }
        }
    }
}
