package app.location.geolocate;

import android.content.Context;
import android.database.Cursor;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.util.Log;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.history.model.LocDao;
import app.history.model.LocationDao;
import app.history.model.LocEntry;

import app.location.model.LatLngAccuracy;

import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class CellLocator {
    public static final CellLocator Companion = null;

    /**
     * Both web lookups take their client from this field through getValue().
     */
    public static final Lazy<HttpClientHolder> httpClientLazy = LazyKt.lazy(HttpClientFactory.instance);

    // Looks the cell up in the local cache first, then Mozilla, then Yandex; returns null if nothing was found
    public static final LatLngAccuracy locateCell(Context context, LocEntry entry, boolean save) {
        double accuracy;
        double d3;
        LocDao d2 = LocDb.companion.getDatabase(context).locDao();
        String mcc = entry.mcc;
        // The entry must carry mcc, mnc, cid and lac, because cid and lac are unboxed below and a
        // null one fails before any lookup.
        Objects.requireNonNull(mcc);
        String mnc = entry.mnc;
        Objects.requireNonNull(mnc);
        Long l = entry.cid;
        Objects.requireNonNull(l);
        long longValue = l.longValue();
        Integer num = entry.lac;
        Objects.requireNonNull(num);
        LocationDao locDao = (LocationDao) d2;
        // Only rows with lookupdone = -2 count as cached, and that is the value written below
        // after a successful lookup. Rows marked -1 (looked up, no position) never match, so those
        // cells are asked online again. With duplicate rows, limit 1 takes an arbitrary one.
        final RoomSQLiteQuery q = RoomSQLiteQuery.acquire("select * from loc where mcc = ? and mnc = ? and cid = ? and lac = ? and lookupdone = -2 limit 1", 4);
        q.bindString(1, mcc);
        q.bindString(2, mnc);
        q.bindLong(3, longValue);
        q.bindLong(4, num.intValue());
        locDao.database.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(locDao.database, q, false, null);
        LocEntry e3 = null;
        try {
            int iX = CursorUtil.getColumnIndexOrThrow(cursorQuery, "_id");
            int iX2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "time");
            int iX3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "tag");
            int iX4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "cid");
            int iX5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "lac");
            int iX6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "mcc");
            int iX7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "mnc");
            int iX8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "type");
            int iX9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "lati");
            int iX10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "longi");
            int iX11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "radius");
            int iX12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "lookupdone");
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
            q.release();
        }
        LatLngAccuracy dbLoc = null;
        if (e3 != null) {
            // A -2 row always had lati, longi and radius written together, so none of them should
            // be null here.
            Double d = e3.lati;
            Objects.requireNonNull(d);
            Double longi = e3.longi;
            Objects.requireNonNull(longi);
            Double radius = e3.radius;
            Objects.requireNonNull(radius);
            dbLoc = new LatLngAccuracy(d.doubleValue(), longi.doubleValue(), radius.doubleValue());
        } else {
            HttpClientHolder client = (HttpClientHolder) httpClientLazy.getValue();
            String key1 = context.getString(R.string.google_maps_key4);
            String mcc2 = entry.mcc;
            String mnc2 = entry.mnc;
            Integer lac = entry.lac;
            Long cid = entry.cid;
            String type = entry.type;
            // The radio type is wcdma for CellInfoWcdma, lte for CellInfoLte or "CellInfoNr", and
            // gsm for anything else. mcc and mnc are spliced in unquoted as JSON numbers, so they
            // must be plain digits. Both fallbacks are off, so the answer has to match the cell
            // itself.
            String json = "{\n    \"cellTowers\": [\n        {\n            \"radioType\": \"" + (Objects.equals(type, CellInfoWcdma.class.getSimpleName()) ? "wcdma" : Objects.equals(type, CellInfoLte.class.getSimpleName()) || Objects.equals(type, "CellInfoNr") ?"lte" : "gsm") + "\",\n            \"mobileCountryCode\": " + mcc2 + ",\n            \"mobileNetworkCode\": " + mnc2 + ",\n            \"locationAreaCode\": " + lac + ",\n            \"cellId\": " + cid + "\n        }\n    ],\n    \"fallbacks\": {\n        \"lacf\": false,\n        \"ipf\": false\n    }\n}";
            MediaType mediaType = MediaType.get("application/json");
            RequestBody requestBodyX = RequestBody.create(json, mediaType);
            Request.Builder b02 = new Request.Builder();
            // The system property geolocate.base, when set, replaces the base address of both services.
            b02.url(System.getProperty("geolocate.base", "https://location.services.mozilla.com") + "/v1/geolocate?key=" + key1);
            b02.method("POST", requestBodyX);
            Request request = b02.build();
            try {
                OkHttpClient c0Var = client.client;
                final Response response = c0Var.newCall(request).execute();
                // Only 2xx answers are parsed. Other status codes are logged, and the Yandex
                // lookup is tried next.
                if (200 <= response.code() && response.code() <= 299) {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body);
                    JSONObject jSONObject = new JSONObject(body.string());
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
                    String s = "HTTP error:" + response.code();
                    Log.w("OLT", s);
                    response.close();
                }
            } catch (JSONException unused) {
                String s5 = "jsonException";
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
            String mcc3 = entry.mcc;
            String mnc3 = entry.mnc;
            Integer lac2 = entry.lac;
            Long cid2 = entry.cid;
            // The body is the text json= followed by the request. countrycode and operatorid go as
            // strings, lac and cellid as numbers, and no radio type is sent.
            String str6 = "json={\"common\":{\"version\":\"1.0\",\"api_key\":\"" + key2 + "\"},\"gsm_cells\":[{\"countrycode\":\"" + mcc3 + "\",\"operatorid\":\"" + mnc3 + "\",\"lac\":" + lac2 + ",\"cellid\":" + cid2 + "}]}";
            MediaType mediaType2 = MediaType.get("application/json");
            RequestBody body2 = RequestBody.create(str6, mediaType2);
            Request.Builder b03 = new Request.Builder();
            b03.url(System.getProperty("geolocate.base", "https://api.lbs.yandex.net") + "/geolocation");
            b03.method("POST", body2);
            Request request2 = b03.build();
            try {
                OkHttpClient c0Var2 = client2.client;

                Response response2 = c0Var2.newCall(request2).execute();
                if (200 <= response2.code() && response2.code() <= 299) {
                    ResponseBody responseBody = response2.body();
                    Objects.requireNonNull(responseBody);
                    JSONObject jSONObject2 = new JSONObject(responseBody.string());
                    response2.close();
                    JSONObject optJSONObject2 = jSONObject2.optJSONObject("position");
                    if (optJSONObject2 != null) {
                        String location = "ip";
                        // An IP-based answer is turned into an all-zero location, so the check
                        // below marks the cell as -1 instead of caching a coarse position.
                        if (Objects.equals(optJSONObject2.optString("type"), location)) {
                            String s6 = "got ip";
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
                    String errorMsg = "HTTP error:" + response2.code();
                    Log.w("OLT", errorMsg);
                    response2.close();
                }
            } catch (JSONException unused2) {
                String s8 = "jsonException";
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
            // The update runs only when the caller asks for it.
            if (save) {
                d2 = LocDb.companion.getDatabase(context).locDao();
                d2.update(entry);
            }
        }
        return dbLoc;
    }
}
