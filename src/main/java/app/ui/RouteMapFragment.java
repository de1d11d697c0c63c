package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.history.model.HistoryChildRow;
import app.ui.binding.ChipActionsBinding;

import com.evrorio.loc.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.util.Date;
import java.util.Objects;

/**
 * Shows a route of HistoryChildRow points on a map, with buttons to change map type, open the
 * selected point in another app, and show the route, plus a title chip.
 */
public final class RouteMapFragment extends Fragment {

    /**
     * Set in L only once all four views are found, and cleared in N; the map-ready callback
     * returns early when it is null, because the map can become ready after the view is gone.
     */
    public ChipActionsBinding binding;

    /**
     * Read by the launch button when it is tapped; while this is null, a tap does nothing.
     */
    public c.c.a.a.f.g.f_2 selectedMarker;
    /**
     * Removed by RouteClearListener when it is not null.
     */
    public c.c.a.a.f.g.d routeLine;

    /**
     * Runs once the map is ready: applies the stored map type, sets up the buttons, then draws the
     * route, or calls p().V() when there are no points.
     */
    public final c.c.a.a.f.c_2 mapReadyCallback = new c.c.a.a.f.c_2() {
        @Override
        public final void a(final c.c.a.a.f.a googleMap) {
            if (binding == null)
                return;

            // Uses preferences file "r" and key "map_type" with default 1, the same key that
            // MapTypeToggleListener writes.
            final SharedPreferences pref = j0().getSharedPreferences("r", Context.MODE_PRIVATE);
            int mapType = pref.getInt("map_type", 1);
            try {
                googleMap.a.b(mapType);
            } catch (RemoteException e) {
                // Every RemoteException from the map is rethrown unchecked as j_2, so map calls
                // never fail silently.
                throw new c.c.a.a.f.g.j_2(e);
            }
            Object parcels = null;

            c.c.a.a.f.e uiSettings;
            try {
                // Created on first use and kept in googleMap.b, so later calls reuse the same
                // instance.
                if (googleMap.b == null) {
                    googleMap.b = new c.c.a.a.f.e(googleMap.a.s());
                }
                uiSettings = googleMap.b;
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
            h.m.b.e.d(uiSettings, "googleMap.uiSettings");
            try {
                uiSettings.a.w(false);
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }

            // The field is read again and checked before each use, not kept across the listener
            // setup.
            ChipActionsBinding binding = RouteMapFragment.this.binding;
            h.m.b.e.c(binding);
            binding.mapMode.setOnClickListener(new MapTypeToggleListener(pref, googleMap));

            binding = RouteMapFragment.this.binding;
            h.m.b.e.c(binding);
            binding.mapLaunch.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Read at click time, so the intent follows whatever marker is selected then.
                    c.c.a.a.f.g.f_2 marker = selectedMarker;
                    if (marker != null) {
                        Intent gmmIntentUri = new Intent(Intent.ACTION_VIEW);
                        StringBuilder data = new StringBuilder();
                        // Builds "geo:" with the two coordinates joined by a comma, for example
                        // "geo:52.5,13.4".
                        data.append("geo:");
                        data.append(marker.a().e);
                        data.append(',');
                        data.append(marker.a().f);
                        gmmIntentUri.setData(Uri.parse(data.toString()));

                        try {
                            t0(gmmIntentUri);
                        } catch (ActivityNotFoundException e) {
                            Context context = i();
                            h.m.b.e.c(context);
                            final Toast toast = Toast.makeText(context,
                                    R.string.no_maps_app, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            });

            Bundle bundle = j;
            h.m.b.e.c(bundle);
            // Arguments must be present; anything under this key that is not a HistoryChildRow[]
            // counts as missing.
            parcels = bundle.getParcelableArray("historyChildArray");
            HistoryChildRow[] hcr = (HistoryChildRow[]) (parcels instanceof HistoryChildRow[] ?
                    parcels : null);
            boolean noPoints = hcr == null || hcr.length == 0;
            if (noPoints) {
                p().V();
                return;
            }

            // Passes padding = false, so the camera update goes through g rather than h.
            showRoute(RouteMapFragment.this, googleMap, hcr, false);
        }
    };

    /**
     * Adds one marker per row, adds a polyline when there are two or more rows, registers the
     * marker listeners, and fits the camera. hcr must not be empty, because hcr[0] is read and the
     * bounds need at least one point.
     */
    public static final void showRoute(final RouteMapFragment rmf, final c.c.a.a.f.a googleMap, final HistoryChildRow[] hcr, final boolean padding) {
        final c.c.a.a.f.g.i_2 options = new c.c.a.a.f.g.i_2();
        options.g = g.h.c.a.b(rmf.j0(), R.color.colorRoute);
        final LatLngBounds.a latLngBoundBuilder = new LatLngBounds.a();

        // The three icons are built once and reused for every marker.
        final c.c.a.a.f.g.a pin_green = rmf.createMarkerIcon(R.drawable.ic_flag_green);
        h.m.b.e.c(pin_green);
        final c.c.a.a.f.g.a pin_red = rmf.createMarkerIcon(R.drawable.ic_flag_red);
        h.m.b.e.c(pin_red);
        final c.c.a.a.f.g.a pin_blue = rmf.createMarkerIcon(R.drawable.ic_circle);
        h.m.b.e.c(pin_blue);

        c.c.a.a.f.g.f_2 firstMarker = null;
        int i = 0;

        h.m.b.h_2<String> title = new h.m.b.h_2<>();
        Bundle bundle = rmf.j;
        h.m.b.e.c(bundle);
        // May be null; a null tag hides the title chip and the route button below.
        title.e = bundle.getString("tag");

        for (HistoryChildRow hc: hcr) {
            // i is 1-based, so 1 is the first row and hcr.length is the last.
            i++;
            final LatLng latLng = new LatLng(hc.lati, hc.longi);
            options.e.add(latLng);
            latLngBoundBuilder.a(latLng);
            final c.c.a.a.f.g.a icon;
            // A single point gets the circle. Otherwise the first point gets green, the last red,
            // and the rest the circle. Three points give green, circle, red.
            if (hcr.length == 1)
                icon = pin_blue;
            else if (i == 1)
                icon = pin_green;
            else if (i == hcr.length)
                icon = pin_red;
            else
                icon = pin_blue;

            final c.c.a.a.f.g.g_2 markerOptions = new c.c.a.a.f.g.g_2();
            markerOptions.e = latLng;
            markerOptions.f = "";
            markerOptions.h = icon;
            // The i/j values follow the icon kind, not the position, so a lone point takes the
            // circle values.
            if (h.m.b.e.a(icon, pin_blue)) {
                markerOptions.i = 0.5f;
                markerOptions.j = 0.5f;
            } else {
                markerOptions.i = 0.2f;
                markerOptions.j = 0.9f;
            }
            // Only the first marker of a route with fewer than 5 points gets a time title; all
            // other markers keep "".
            final boolean showTimeLabel = i == 1 && hcr.length < 5;
            if (showTimeLabel)
                markerOptions.f = rmf.formatTimeLabel(hc);
            c.c.a.a.f.g.f_2 googleMarker;
            try {
                final c.c.a.a.e.c.l markerDelegate = googleMap.a.M(markerOptions);
                if (markerDelegate != null) {
                    googleMarker = new c.c.a.a.f.g.f_2(markerDelegate);
                } else {
                    googleMarker = null;
                }
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
            h.m.b.e.d(googleMarker, "marker");
            try {
                // Each marker carries its own row, wrapped in c.c.a.a.c.d.
                googleMarker.a.y(new c.c.a.a.c.d<>(hc));
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
            // Set only when a time title was shown, so it stays null for routes of 5 or more
            // points.
            if (showTimeLabel && firstMarker == null)
                firstMarker = googleMarker;
        }
        // A single point draws only its marker, with no line.
        if(hcr.length > 1) {
            try {
                Objects.requireNonNull(googleMap.a.p(options), "null reference");
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
        }

        final MarkerSelectHandler markerSelectHandler =
                new MarkerSelectHandler(rmf, googleMap);
        final MarkerClickListener markerClickListener = new MarkerClickListener(markerSelectHandler);
        try {
            googleMap.a.A(new c.c.a.a.f.j_2(markerClickListener));
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }

        final RouteClearListener clearListener = new RouteClearListener(rmf);
        try {
            googleMap.a.n(new c.c.a.a.f.k_2(clearListener));
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }

        final MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter(rmf);
        try {
            googleMap.a.u(new c.c.a.a.f.l(infoAdapter));
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }

        // For short routes, the bounds are widened around the first point by radius × 1000 metres
        // each way. A radius of 0.5 gives 500 m.
        if (hcr.length < 5) {
            final double radius = hcr[0].radius * 1000;
            final LatLng northEast = rmf.offsetLatLng(new LatLng(hcr[0].lati, hcr[0].longi), radius);
            final LatLng southWest = rmf.offsetLatLng(new LatLng(hcr[0].lati, hcr[0].longi), -radius);
            latLngBoundBuilder.a(northEast);
            latLngBoundBuilder.a(southWest);
            if (firstMarker != null) {
                try {
                    firstMarker.a.e();
                } catch (RemoteException e) {
                    throw new c.c.a.a.f.g.j_2(e);
                }
                markerSelectHandler.e(firstMarker);
            }
        }
        // Fails when no point was included; a non-empty hcr always adds one.
        c.c.a.a.a.a.d(!Double.isNaN(latLngBoundBuilder.c), "no included points");
        final LatLngBounds latLngBounds = new LatLngBounds(
                new LatLng(latLngBoundBuilder.a, latLngBoundBuilder.c),
                new LatLng(latLngBoundBuilder.b, latLngBoundBuilder.d));
        final c.c.a.a.c.b cu;
        try {
            final c.c.a.a.f.f.a cameraUpdateFactory = c.c.a.a.a.a.d;
            c.c.a.a.a.a.c(cameraUpdateFactory, "CameraUpdateFactory is not initialized");
            // The value 50 applies in both branches; the padding flag only chooses between h and
            // g.
            cu = cameraUpdateFactory.f(latLngBounds, 50);
            Objects.requireNonNull(cu, "null reference");
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }
        if(padding) {
            try {
                googleMap.a.h(cu);
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
        } else {
            try {
                googleMap.a.g(cu);
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
        }

        // The route button stays visible only for one point that has a tag.
        if (hcr.length == 1 && (String) title.e != null) {
            rmf.binding.mapRoute.setOnClickListener(new HistoryClickListener(rmf, title, googleMap));
        } else {
            Button mapRoute = rmf.binding.mapRoute;
            h.m.b.e.d(mapRoute, "binding.mapRoute");
            mapRoute.setVisibility(View.GONE);
        }

        String str = (String) title.e;
        if (str == null) {
            CheckBox mapTitle = rmf.binding.mapTitle;
            h.m.b.e.d(mapTitle, "binding.mapTitle");
            mapTitle.setVisibility(View.GONE);
        } else {
            CheckBox mapTitle = rmf.binding.mapTitle;
            h.m.b.e.d(mapTitle, "binding.mapTitle");
            mapTitle.setText((String) title.e);
        }
    }

    @Override
    public View L(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        h.m.b.e.e(inflater, "inflater");

        final g.t.p transition = new g.t.p();
        transition.H(new g.t.c_2());
        transition.H(new g.t.i_2(Gravity.START));
        b().f = transition;

        View root = inflater.inflate(R.layout.fragment_maps, container, false);
        int i = R.id.map_launch;
        MaterialButton mapLaunch = root.findViewById(R.id.map_launch);
        if (mapLaunch != null) {
            i = R.id.map_mode;
            MaterialButton mapMode = root.findViewById(R.id.map_mode);
            if (mapMode != null) {
                i = R.id.map_route;
                MaterialButton mapRoute = root.findViewById(R.id.map_route);
                if (mapRoute != null) {
                    i = R.id.map_title;
                    Chip mapTitle = root.findViewById(R.id.map_title);
                    if (mapTitle != null) {
                        binding = new ChipActionsBinding(root, mapLaunch, mapMode, mapRoute, mapTitle);
                        h.m.b.e.d(root, "binding.root");
                        return root;
                    }
                }
            }
        }
        String missingId = root.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void N() {
        // The view is gone, so binding is dropped; every later use must expect null.
        binding = null;
        H = true;
    }

    @Override
    public void c0(View view, Bundle savedInstanceState) {
        h.m.b.e.e(view, "view");

        final SupportMapFragment mapFrag = (SupportMapFragment)
                h()
                .H(R.id.map);
        if (mapFrag != null) {
            // Registration must happen on the main thread; any other thread throws.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("getMapAsync must be called on the main thread.");
            }
            final SupportMapFragment.b fragmentDelegate = mapFrag.X;
            final c.c.a.a.c.c_2 lifecycleDelegate = fragmentDelegate.a;
            if (lifecycleDelegate != null) {
                try {
                    ((SupportMapFragment.a) lifecycleDelegate).b.k(new c.c.a.a.f.i_2(mapReadyCallback));
                    return;
                } catch (RemoteException e) {
                    throw new c.c.a.a.f.g.j_2(e);
                }
            }
            // The map is not created yet, so the callback waits for it
            fragmentDelegate.h.add(mapReadyCallback);
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap. The drawable needs a
     * positive intrinsic width and height, or createBitmap throws.
     */
    public final c.c.a.a.f.g.a createMarkerIcon(final int id) {
        final Drawable drawable = j0().getDrawable(id);
        h.m.b.e.c(drawable);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        try {
            final c.c.a.a.e.c.f_2 bitmapDescriptorFactory = c.c.a.a.a.a.e;
            c.c.a.a.a.a.c(bitmapDescriptorFactory, "IBitmapDescriptorFactory is not initialized");
            final c.c.a.a.c.b wrappedBitmap = bitmapDescriptorFactory.J(bitmap);
            return new c.c.a.a.f.g.a(wrappedBitmap);
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }
    }

    /**
     * A negative time gives the shared_location text. Otherwise the result is "time, date". When
     * toTime is set, to_b is added with the end time, and with the end date only if it falls on a
     * different day.
     */
    public final String formatTimeLabel(HistoryChildRow hc) {
        String timeString;
        if (hc.time < 0) {
            timeString = u(R.string.shared_location);
            h.m.b.e.d(timeString, "getString(R.string.shared_location)");
        } else {
            final Date date = new Date(hc.time);
            final String dateString = DateFormat.getMediumDateFormat(i())
                    .format(date);
            timeString = DateFormat.getTimeFormat(i()).format(date) + ", " + dateString;

            if (hc.toTime != null) {
                final Date toDate = new Date(hc.toTime);
                final String toDateString = DateFormat.getMediumDateFormat(i()).format(toDate);

                String toTimeString = DateFormat.getTimeFormat(i())
                        .format(toDate);
                if (!h.m.b.e.a(dateString, toDateString))
                    toTimeString = toTimeString + ", " + toDateString;

                final String untilString = v(R.string.to_b, toTimeString);
                h.m.b.e.d(untilString, "getString(\n             …ateStr\"\n                )");
                timeString = timeString + " " + untilString;
            }
        }
        return timeString;
    }

    // Shifts the point north and east by roughly the given distance in metres
    public final LatLng offsetLatLng(final LatLng latlng, final double meters) {
        // 0.0000089 degrees per metre: 1000 m gives 0.0089°. Negative metres shift south and west.
        final double latOff = 0.0000089 * meters;
        double lngOff = 0.0000089 * meters;
        // 0.018 is close to π/180. At latitude 60, cos(1.08) ≈ 0.47, so 1000 m becomes about
        // 0.0189° of longitude. The offset grows sharply near the poles.
        lngOff /= Math.cos(0.018 * latlng.e);
        return new LatLng(latlng.e + latOff, latlng.f + lngOff);
    }
}
