/*
 * Advances the stored map type on each click, applies it to the map and saves it back under
 * "map_type".
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class MapTypeToggleListener implements View.OnClickListener {
    public final SharedPreferences preferences;
    public final GoogleMap map;

    public MapTypeToggleListener(SharedPreferences sharedPreferences, GoogleMap map) {
        this.preferences = sharedPreferences;
        this.map = map;
    }

    @Override
    public final void onClick(View view) {
        // Cycles through the map types 1 to 4
        int mapType = preferences.getInt("map_type", 1);
        mapType = mapType + 1;
        // Wraps past 4 back to 1: stored 4 becomes 5, 5 % 5 is 0, so 1; stored 2 gives 3.
        if ((mapType %= 5) == 0) {
            mapType = 1;
        }
        map.setMapType(mapType);
        preferences.edit().putInt("map_type", mapType).apply();
    }
}
