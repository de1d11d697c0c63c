/*
 * Resolves a cell tower identity (country code, network code, area code, cell id) to a position
 * with an accuracy figure. locateCell first reads a previously resolved row from the local Room
 * table. On a miss it sends an HTTP geolocation request, and it falls back to a second service
 * when that yields nothing. Both requests share one lazily built OkHttp client. The result is
 * written back onto the caller's entry and, when save is true, persisted, so later lookups for the
 * same cell hit the cache. The method blocks the calling thread on both the database and the
 * network.
 */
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
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class CellLocator {
    /**
     * Built on the first getValue call and then reused for every request in the process; Kotlin's
     * default lazy mode synchronizes that first construction across threads.
     */
    public static final Lazy<HttpClientHolder> httpClientLazy = LazyKt.lazy(HttpClientFactory.instance);

    // Looks the cell up in the local cache first, then Mozilla, then Yandex; returns null if nothing was found
    public static final LatLngAccuracy locateCell(Context context, LocEntry entry, boolean save) {
        double accuracy;
        double latitude;
        LocDao dao = LocDb.companion.getDatabase(context).locDao();
        // Every identity field is required: a null mcc, mnc, cid or lac throws
        // NullPointerException before any lookup starts.
        String mcc = entry.mcc;
        Objects.requireNonNull(mcc);
        String mnc = entry.mnc;
        Objects.requireNonNull(mnc);
        Long cid = entry.cid;
        Objects.requireNonNull(cid);
        long cidValue = cid.longValue();
        Integer lac = entry.lac;
        Objects.requireNonNull(lac);
        // The DAO is cast to LocationDao to reach its database, so the query can be run by hand
        // below.
        LocationDao locDao = (LocationDao) dao;
        // Only rows marked lookupdone = -2, the marker this method sets after a successful
        // resolve, count as a cache hit, and at most one row is read.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select * from loc where mcc = ? and mnc = ? and cid = ? and lac = ? and lookupdone = -2 limit 1", 4);
        query.bindString(1, mcc);
        query.bindString(2, mnc);
        query.bindLong(3, cidValue);
        query.bindLong(4, lac.intValue());
        locDao.database.assertNotSuspendingTransaction();
        // Passing false means the cursor is not copied into memory, so it stays open until the
        // finally block closes it and releases the pooled query.
        Cursor cursor = DBUtil.query(locDao.database, query, false, null);
        LocEntry cached = null;
        try {
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int timeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int tagColumn = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            int cidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "cid");
            int lacColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lac");
            int mccColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mcc");
            int mncColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mnc");
            int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int latitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lati");
            int longitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "longi");
            int radiusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
            int lookupDoneColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone");
            // An empty result leaves cached null, which sends control to the network lookup.
            if (cursor.moveToFirst()) {
                cached = new LocEntry(
                        cursor.getInt(idColumn),
                        cursor.getLong(timeColumn),
                        cursor.getString(tagColumn),
                        cursor.isNull(cidColumn) ? null : Long.valueOf(cursor.getLong(cidColumn)),
                        cursor.isNull(lacColumn) ? null : Integer.valueOf(cursor.getInt(lacColumn)),
                        cursor.getString(mccColumn),
                        cursor.getString(mncColumn),
                        cursor.getString(typeColumn),
                        cursor.isNull(latitudeColumn) ? null : Double.valueOf(cursor.getDouble(latitudeColumn)),
                        cursor.isNull(longitudeColumn) ? null : Double.valueOf(cursor.getDouble(longitudeColumn)),
                        cursor.isNull(radiusColumn) ? null : Double.valueOf(cursor.getDouble(radiusColumn)),
                        cursor.getInt(lookupDoneColumn)
                );
            }
        } finally {
            cursor.close();
            query.release();
        }
        LatLngAccuracy dbLoc = null;
        // A cached row must carry latitude, longitude and radius; if any is null the method throws
        // instead of falling through to the network.
        if (cached != null) {
            Double lati = cached.lati;
            Objects.requireNonNull(lati);
            Double longi = cached.longi;
            Objects.requireNonNull(longi);
            Double radius = cached.radius;
            Objects.requireNonNull(radius);
            dbLoc = new LatLngAccuracy(lati.doubleValue(), longi.doubleValue(), radius.doubleValue());
        } else {
            HttpClientHolder clientHolder = httpClientLazy.getValue();
            String mozillaKey = context.getString(R.string.google_maps_key4);
            String type = entry.type;
            // The radio type comes from the entry's type name: the WCDMA class name maps to wcdma,
            // the LTE class name or CellInfoNr maps to lte, and anything else, including null,
            // maps to gsm. The codes are spliced in unquoted, as JSON numbers.
            String json = "{\n    \"cellTowers\": [\n        {\n            \"radioType\": \"" + (Objects.equals(type, CellInfoWcdma.class.getSimpleName()) ? "wcdma" : Objects.equals(type, CellInfoLte.class.getSimpleName()) || Objects.equals(type, "CellInfoNr") ?"lte" : "gsm") + "\",\n            \"mobileCountryCode\": " + mcc + ",\n            \"mobileNetworkCode\": " + mnc + ",\n            \"locationAreaCode\": " + lac + ",\n            \"cellId\": " + cid + "\n        }\n    ],\n    \"fallbacks\": {\n        \"lacf\": false,\n        \"ipf\": false\n    }\n}";
            MediaType mediaType = MediaType.get("application/json");
            RequestBody requestBody = RequestBody.create(json, mediaType);
            Request.Builder requestBuilder = new Request.Builder();
            // The system property geolocate.base, when set, replaces the base address of both services.
            requestBuilder.url(System.getProperty("geolocate.base", "https://location.services.mozilla.com") + "/v1/geolocate?key=" + mozillaKey);
            requestBuilder.method("POST", requestBody);
            Request request = requestBuilder.build();
            try {
                final Response response = clientHolder.client.newCall(request).execute();
                // Any 2xx status counts as success; other statuses are logged and the response is
                // closed, leaving dbLoc null.
                if (200 <= response.code() && response.code() <= 299) {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body);
                    // The body is read in full before the response is closed, because its content
                    // cannot be read after closing.
                    JSONObject responseJson = new JSONObject(body.string());
                    response.close();
                    JSONObject location = responseJson.optJSONObject("location");
                    // A reply without a location object leaves dbLoc null, so the second service
                    // is tried.
                    if (location != null) {
                        double lat = location.getDouble("lat");
                        double lng = location.getDouble("lng");
                        accuracy = responseJson.getDouble("accuracy");
                        // Accuracy is divided by 1000 and rounded to four decimals: for example,
                        // 1234.56 gives rint(12345.6) = 12346, then 1.2346. Coordinates are kept
                        // exactly as returned.
                        dbLoc = new LatLngAccuracy(lat, lng, Math.rint(accuracy * 10.0d) / 10000);

                    }
                } else {
                    Log.w("OLT", "HTTP error:" + response.code());
                    response.close();
                }
            } catch (JSONException e) {
                // Parse errors are logged and any other failure, such as an I/O error, is printed;
                // either way dbLoc stays null and the second service is tried.
                Log.w("OLT", "jsonException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on a cache miss when the first request failed or found no location; a cache hit
        // always skips this block.
        if (dbLoc == null) {
            HttpClientHolder clientHolder = httpClientLazy.getValue();
            // The key is the two string resources joined together. The payload is a json= field
            // that carries the country and operator codes as quoted strings.
            String yandexKey = context.getString(R.string.google_maps_key3) + context.getString(R.string.google_maps_key2);
            String payload = "json={\"common\":{\"version\":\"1.0\",\"api_key\":\"" + yandexKey + "\"},\"gsm_cells\":[{\"countrycode\":\"" + mcc + "\",\"operatorid\":\"" + mnc + "\",\"lac\":" + lac + ",\"cellid\":" + cid + "}]}";
            MediaType mediaType = MediaType.get("application/json");
            RequestBody requestBody = RequestBody.create(payload, mediaType);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(System.getProperty("geolocate.base", "https://api.lbs.yandex.net") + "/geolocation");
            requestBuilder.method("POST", requestBody);
            Request request = requestBuilder.build();
            try {
                Response response = clientHolder.client.newCall(request).execute();
                if (200 <= response.code() && response.code() <= 299) {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body);
                    JSONObject responseJson = new JSONObject(body.string());
                    response.close();
                    JSONObject position = responseJson.optJSONObject("position");
                    if (position != null) {
                        // A position of type ip becomes an all-zero result, which the save step
                        // below records as a failed lookup rather than a location.
                        if (Objects.equals(position.optString("type"), "ip")) {
                            Log.w("OLT", "got ip");
                            dbLoc = new LatLngAccuracy(0.0d, 0.0d, 0.0d, 7);
                        } else {
                            latitude = position.getDouble("latitude");
                            double scale = 1000000;
                            double longitude = position.getDouble("longitude");
                            double precision = position.getDouble("precision");
                            // Coordinates are rounded to six decimals, so 55.7512345678 becomes
                            // 55.751235, and precision gets the same divide-by-1000 rounding as
                            // the first service.
                            dbLoc = new LatLngAccuracy(Math.rint(latitude * scale) / scale, Math.rint(longitude * scale) / scale, Math.rint(precision * 10.0d) / 10000);
                        }


                    }
                } else {
                    Log.w("OLT", "HTTP error:" + response.code());
                    response.close();
                }
            } catch (JSONException e) {
                Log.w("OLT", "jsonException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dbLoc != null) {
            double lati = dbLoc.latitude;
            // A result counts as found unless latitude, longitude and accuracy are all zero; found
            // results are copied onto the entry and marked -2, so the cache query above matches
            // them next time.
            if (lati != 0.0d || dbLoc.longitude != 0.0d || dbLoc.accuracy != 0.0d) {
                entry.lati = lati;
                entry.longi = dbLoc.longitude;
                entry.radius = dbLoc.accuracy;
                entry.lookupdone = -2;
            } else {
                // The all-zero case keeps the entry's old coordinates and marks it -1, which the
                // cache query never matches, so a later call asks the services again.
                entry.lookupdone = -1;
            }
            // The update runs only when the caller asks for it.
            if (save) {
                LocDb.companion.getDatabase(context).locDao().update(entry);
            }
        }
        // Returns null when every source failed, and the entry is then left untouched; the
        // all-zero ip result is returned as is rather than as null.
        return dbLoc;
    }
}
