package app.location;

import android.content.Context;
import android.text.format.DateFormat;

import c.b.a.a.a;

import com.evrorio.loc.R;

import java.util.Date;

public final class DateRangeFormatter {
    public static final DateRangeFormatter instance = new DateRangeFormatter();

    /**
     * Returns a pair of start text and end text, each written as "time, date". When both fall on
     * the same formatted date, the end text keeps only its time.
     */
    public final h.c_2<String, String> formatRange(Context context, long from, long to) {
        h.m.b.e.e(context, "context");
        String fromDate = DateFormat.getMediumDateFormat(context).format(new Date(from));
        String fromTime = DateFormat.getTimeFormat(context).format(new Date(from));
        String toDate = DateFormat.getMediumDateFormat(context).format(new Date(to));
        String fromText = a.g(fromTime, ", ", fromDate);
        String toText = a.g(DateFormat.getTimeFormat(context).format(new Date(to)), ", ", toDate);
        // The comparison uses formatted strings, so "same day" follows the device's locale and
        // time zone.
        if (h.m.b.e.a(fromDate, toDate)) {
            toText = DateFormat.getTimeFormat(context).format(new Date(to));
        }
        String string = context.getString(R.string.to_b, toText);
        h.m.b.e.d(string, "context.getString(R.stri\u2026Str, $tDateStr\"\n        )");
        return new h.c_2<>(fromText, string);
    }
}
