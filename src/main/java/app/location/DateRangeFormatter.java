/*
 * Turns two epoch-millisecond timestamps into two display strings using the device's medium date
 * and time formats. The start reads "time, date" and the end goes into the to_b string resource.
 */
package app.location;

import android.content.Context;
import android.text.format.DateFormat;

import com.evrorio.loc.R;

import java.util.Date;

import kotlin.Pair;

public final class DateRangeFormatter {
    public static final DateRangeFormatter instance = new DateRangeFormatter();

    public static Pair<String, String> formatRange(Context context, long from, long to) {
        String fromDate = DateFormat.getMediumDateFormat(context).format(new Date(from));
        String fromTime = DateFormat.getTimeFormat(context).format(new Date(from));
        String toDate = DateFormat.getMediumDateFormat(context).format(new Date(to));
        String fromText = fromTime + ", " + fromDate;
        String toText = DateFormat.getTimeFormat(context).format(new Date(to)) + ", " + toDate;
        // When both ends format to the same date, the end shows only its time and drops its date.
        if (fromDate.equals(toDate)) {
            toText = DateFormat.getTimeFormat(context).format(new Date(to));
        }
        return new Pair<>(fromText, context.getString(R.string.to_b, toText));
    }
}
