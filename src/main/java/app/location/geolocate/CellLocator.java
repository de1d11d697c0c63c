package app.location.geolocate;

import android.content.Context;
import android.database.Cursor;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.util.Log;

import app.history.model.LocDao;
import app.history.model.LocationDao;
import app.history.model.LocEntry;

import app.location.model.LatLngAccuracy;

import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;

import g.q.k_2;

import h.m.b.e;

import i.b0;
import i.c0;
import i.e0;
import i.f0;
import i.h0;
import i.j0;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class CellLocator {
    public static final CellLocator Companion = null;

    /**
     * Both web lookups take their client from this field through getValue().
     */
    public static final h.a httpClientLazy = c.c.a.b.a.R(HttpClientFactory.instance);

    // Looks the cell up in the local cache first, then Mozilla, then Yandex; returns null if nothing was found
    public static final LatLngAccuracy locateCell(Context context, LocEntry entry, boolean dbWrite) {
        double accuracy;
        double d3;
        e.e(context, "context");
        e.e(entry, "entry");
        LocDao d2 = LocDb.Companion.getInstance(context).locDao();
        String mcc = entry.mcc;
        // The entry must carry mcc, mnc, cid and lac, because cid and lac are unboxed below and a
        // null one fails before any lookup.
        h.m.b.e.c(mcc);
        String mnc = entry.mnc;
        h.m.b.e.c(mnc);
        Long l = entry.cid;
        h.m.b.e.c(l);
        long longValue = l.longValue();
        Integer num = entry.lac;
        h.m.b.e.c(num);
        LocationDao locDao = (LocationDao) d2;
        // Only rows with lookupdone = -2 count as cached, and that is the value written below
        // after a successful lookup. Rows marked -1 (looked up, no position) never match, so those
        // cells are asked online again. With duplicate rows, limit 1 takes an arbitrary one.
        final k_2 q = k_2.h("select * from loc where mcc = ? and mnc = ? and cid = ? and lac = ? and lookupdone = -2 limit 1", 4);
        q.n(1, mcc);
        q.n(2, mnc);
        q.i(3, longValue);
        q.i(4, num.intValue());
        locDao.database.b();
        Cursor cursorQuery = g.q.q.b.a(locDao.database, q, false, null);
        LocEntry e3 = null;
        try {
            int iX = g.h.b.e.x(cursorQuery, "_id");
            int iX2 = g.h.b.e.x(cursorQuery, "time");
            int iX3 = g.h.b.e.x(cursorQuery, "tag");
            int iX4 = g.h.b.e.x(cursorQuery, "cid");
            int iX5 = g.h.b.e.x(cursorQuery, "lac");
            int iX6 = g.h.b.e.x(cursorQuery, "mcc");
            int iX7 = g.h.b.e.x(cursorQuery, "mnc");
            int iX8 = g.h.b.e.x(cursorQuery, "type");
            int iX9 = g.h.b.e.x(cursorQuery, "lati");
            int iX10 = g.h.b.e.x(cursorQuery, "longi");
            int iX11 = g.h.b.e.x(cursorQuery, "radius");
            int iX12 = g.h.b.e.x(cursorQuery, "lookupdone");
            if (cursorQuery.moveToFirst()) {
                e3 = new LocEntry(
                        cursorQuery.getInt(iX),
                        cursorQuery.getLong(iX2),
                        cursorQuery.getString(iX3),
                        (Long) (cursorQuery.isNull(iX4) ? null : Long.valueOf(cursorQuery.getLong(iX4))),
                        (Integer) (cursorQuery.isNull(iX5) ? null : Integer.valueOf(cursorQuery.getInt(iX5))),
                        cursorQuery.getString(iX6),
                        cursorQuery.getString(iX7),
                        cursorQuery.getString(iX8),
                        (Double) (cursorQuery.isNull(iX9) ? null : Double.valueOf(cursorQuery.getDouble(iX9))),
                        (Double) (cursorQuery.isNull(iX10) ? null : Double.valueOf(cursorQuery.getDouble(iX10))),
                        (Double) (cursorQuery.isNull(iX11) ? null : Double.valueOf(cursorQuery.getDouble(iX11))),
                        cursorQuery.getInt(iX12)
                );
            }
        } finally {
            // Runs even if reading a column throws, so the cursor is always closed.
            cursorQuery.close();
            q.r();
        }
        LatLngAccuracy dbLoc = null;
        if (e3 != null) {
            // A -2 row always had lati, longi and radius written together, so none of them should
            // be null here.
            Double d = e3.lati;
            h.m.b.e.c(d);
            Double longi = e3.longi;
            h.m.b.e.c(longi);
            Double radius = e3.radius;
            h.m.b.e.c(radius);
            dbLoc = new LatLngAccuracy(d.doubleValue(), longi.doubleValue(), radius.doubleValue());
        } else {
            HttpClientHolder client = (HttpClientHolder) httpClientLazy.getValue();
            String key1 = context.getString(R.string.google_maps_key4);
            h.m.b.e.d(key1, "context.getString(R.string.google_maps_key4)");
            h.m.b.e.e(entry, "entry");
            h.m.b.e.e(key1, "apiKey");
            String mcc2 = entry.mcc;
            String mnc2 = entry.mnc;
            Integer lac = entry.lac;
            Long cid = entry.cid;
            String type = entry.type;
            // The radio type is wcdma for CellInfoWcdma, lte for CellInfoLte or "CellInfoNr", and
            // gsm for anything else. mcc and mnc are spliced in unquoted as JSON numbers, so they
            // must be plain digits. Both fallbacks are off, so the answer has to match the cell
            // itself.
            String json = "{\n    \"cellTowers\": [\n        {\n            \"radioType\": \"" + (h.m.b.e.a(type, CellInfoWcdma.class.getSimpleName()) ? "wcdma" : h.m.b.e.a(type, CellInfoLte.class.getSimpleName()) || h.m.b.e.a(type, "CellInfoNr") ?"lte" : "gsm") + "\",\n            \"mobileCountryCode\": " + mcc2 + ",\n            \"mobileNetworkCode\": " + mnc2 + ",\n            \"locationAreaCode\": " + lac + ",\n            \"cellId\": " + cid + "\n        }\n    ],\n    \"fallbacks\": {\n        \"lacf\": false,\n        \"ipf\": false\n    }\n}";
            b0 mediaType = b0.b("application/json");
            Charset charset = h.r.a.a;
            Charset contentCharset = mediaType.a(null);
            if (contentCharset == null) {
                // no charset given: send UTF-8 and say so in the content type
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = b0.b(withCharset);
                } catch (IllegalArgumentException ignored) {
                    // invalid content type: the body goes without one
                }
            } else {
                charset = contentCharset;
            }
            byte[] bytes = json.getBytes(charset);
            int length = bytes.length;
            i.m0.c_2.b(bytes.length, 0L, length);
            f0 requestBodyX = new f0(bytes, mediaType, length, 0);
            e0.a b02 = new e0.a();
            b02.e("https://location.services.mozilla.com/v1/geolocate?key=" + key1);
            b02.c("POST", requestBodyX);
            e0 request = b02.a();
            try {
                c0 c0Var = client.client;
                h.m.b.e.e(request, "request");
                i.m0.g.e eVar = new i.m0.g.e(c0Var, request, false);
                final h0 response = eVar.d();
                // Only 2xx answers are parsed. Other status codes are logged, and the Yandex
                // lookup is tried next.
                if (200 <= response.h_3 && response.h_3 <= 299) {
                    j0 body = response.k;
                    h.m.b.e.c(body);
                    JSONObject jSONObject = new JSONObject(body.i());
                    response.close();
                    JSONObject optJSONObject = jSONObject.optJSONObject("location");
                    if (optJSONObject != null) {
                        // A location without lat or lng throws JSONException, which is caught
                        // below, so dbLoc stays null.
                        double d6 = optJSONObject.getDouble("lat");
                        double d_d = optJSONObject.getDouble("lng");
                        accuracy = jSONObject.getDouble("accuracy");
                        // Accuracy is divided by 1000 and kept to four decimals, for example
                        // 1234.56 gives rint(12345.6) / 10000 = 1.2346.
                        dbLoc = new LatLngAccuracy(d6, d_d, ((double) Math.rint(accuracy * ((double) 10))) / 10000);

                    }
                } else {
                    String s = "HTTP error:" + response.h_3;
                    h.m.b.e.e(s, "s");
                    Log.w("OLT", s);
                }
            } catch (JSONException unused) {
                String s5 = "jsonException";
                h.m.b.e.e(s5, "s");
                Log.w("OLT", s5);
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
        // Reached on a cache miss when the Mozilla lookup failed, returned an error or had no
        // location.
        if (dbLoc == null) {
            HttpClientHolder client2 = (HttpClientHolder) httpClientLazy.getValue();
            // The key is the two string resources joined in this order.
            String key2 = context.getString(R.string.google_maps_key3) + context.getString(R.string.google_maps_key2);
            h.m.b.e.e(entry, "entry");
            h.m.b.e.e(key2, "apiKey");
            String mcc3 = entry.mcc;
            String mnc3 = entry.mnc;
            Integer lac2 = entry.lac;
            Long cid2 = entry.cid;
            // The body is the text json= followed by the request. countrycode and operatorid go as
            // strings, lac and cellid as numbers, and no radio type is sent.
            String str6 = "json={\"common\":{\"version\":\"1.0\",\"api_key\":\"" + key2 + "\"},\"gsm_cells\":[{\"countrycode\":\"" + mcc3 + "\",\"operatorid\":\"" + mnc3 + "\",\"lac\":" + lac2 + ",\"cellid\":" + cid2 + "}]}";
            b0 mediaType2 = b0.b("application/json");
            Charset charset2 = h.r.a.a;
            Charset contentCharset2 = mediaType2.a(null);
            if (contentCharset2 == null) {
                // no charset given: send UTF-8 and say so in the content type
                String withCharset2 = mediaType2 + "; charset=utf-8";
                mediaType2 = null;
                try {
                    mediaType2 = b0.b(withCharset2);
                } catch (IllegalArgumentException ignored) {
                    // invalid content type: the body goes without one
                }
            } else {
                charset2 = contentCharset2;
            }
            byte[] bytes2 = str6.getBytes(charset2);
            int length2 = bytes2.length;
            i.m0.c_2.b(bytes2.length, 0L, length2);
            f0 body2 = new f0(bytes2, mediaType2, length2, 0);
            e0.a b03 = new e0.a();
            b03.e("https://api.lbs.yandex.net/geolocation");
            b03.c("POST", body2);
            e0 request2 = b03.a();
            try {
                c0 c0Var2 = client2.client;
                h.m.b.e.e(request2, "request");
                i.m0.g.e eVar2 = new i.m0.g.e(c0Var2, request2, false);

                h0 response2 = eVar2.d();
                if (200 <= response2.h_3 && response2.h_3 <= 299) {
                    j0 responseBody = response2.k;
                    h.m.b.e.c(responseBody);
                    JSONObject jSONObject2 = new JSONObject(responseBody.i());
                    response2.close();
                    JSONObject optJSONObject2 = jSONObject2.optJSONObject("position");
                    if (optJSONObject2 != null) {
                        String location = "ip";
                        // An IP-based answer is turned into an all-zero location, so the check
                        // below marks the cell as -1 instead of caching a coarse position.
                        if (h.m.b.e.a(optJSONObject2.optString("type"), location)) {
                            String s6 = "got ip";
                            h.m.b.e.e(s6, "s");
                            Log.w("OLT", s6);
                            dbLoc = new LatLngAccuracy(0.0d, 0.0d, 0.0d, 7);
                        } else {
                            d3 = optJSONObject2.getDouble("latitude");
                            double d4 = 1000000;
                            double d_d2 = optJSONObject2.getDouble("longitude");
                            double d5 = optJSONObject2.getDouble("precision");
                            // Coordinates are rounded to six decimals, for example 55.7558261
                            // gives 55.755826. Precision is scaled the same way as the Mozilla
                            // accuracy.
                            dbLoc = new LatLngAccuracy(((double) Math.rint(d3 * d4)) / d4, ((double) Math.rint(d_d2 * d4)) / d4, ((double) Math.rint(d5 * ((double) 10))) / 10000);
                        }


                    }
                } else {
                    String errorMsg = "HTTP error:" + response2.h_3;
                    h.m.b.e.e(errorMsg, "s");
                    Log.w("OLT", errorMsg);
                }
            } catch (JSONException unused2) {
                String s8 = "jsonException";
                h.m.b.e.e(s8, "s");
                Log.w("OLT", s8);
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
        // When no source answered, the entry is left as it was, nothing is written, and null is
        // returned.
        if (dbLoc != null) {
            double lati = dbLoc.latitude;
            // All three values at zero mean looked up but no position, which gives -1. Any other
            // result is stored with -2 so the cache query finds it next time. A cache hit passes
            // through here too and writes back the same values.
            if (lati != 0.0d || dbLoc.longitude != 0.0d || dbLoc.accuracy != 0.0d) {
                entry.lati = lati;
                entry.longi = dbLoc.longitude;
                entry.radius = dbLoc.accuracy;
                entry.lookupdone = -2;
            } else {
                entry.lookupdone = -1;
            }
            // The update runs only when the caller asks for it. The finally block runs whether or
            // not the update throws.
            if (dbWrite) {
                d2 = LocDb.Companion.getInstance(context).locDao();
                locDao = (LocationDao) d2;
                locDao.database.b();
                locDao.database.c();
                try {
                    g.q.b adapter = locDao.updateAdapter;
                    g.s.a.f.f_2 statement = adapter.a();
                    try {
                        adapter.d(statement, entry);
                        statement.a();
                    } catch (Throwable t) {
                        adapter.c(statement);
                        throw t;
                    }
                    // hand the shared statement back for reuse
                    if (statement == adapter.c) {
                        adapter.a.set(false);
                    }
                    locDao.database.k();
                } finally {
                    locDao.database.g();
                }
            }
        }
        return dbLoc;
    }
}
