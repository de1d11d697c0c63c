package app.ui;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.View;

/**
 * Steps the stored map type on each tap.
 */
public final class MapTypeToggleListener implements View.OnClickListener {
    public final SharedPreferences preferences;
    public final c.c.a.a.f.a map;

    public MapTypeToggleListener(SharedPreferences sharedPreferences, c.c.a.a.f.a map) {
        this.preferences = sharedPreferences;
        this.map = map;
    }

    @Override
    public final void onClick(View view) {
        // Cycles through the map types 1 to 4
        int mapType = preferences.getInt("map_type", 1);
        // Goes 1, 2, 3, 4, 1. A stored 4 or 0 becomes 1.
        mapType = mapType + 1;
        if ((mapType %= 5) == 0) {
            mapType = 1;
        }
        try {
            map.a.b(mapType);
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }
        // Saved only after the map accepted the type; a throw leaves the stored value unchanged.
        preferences.edit().putInt("map_type", mapType).apply();
    }
}
