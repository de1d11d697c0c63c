/*
 * Shows HistoryChildRow points as a route on a Google map held by a child SupportMapFragment.
 * onCreateView inflates the layout into binding, onViewCreated requests the map, and the ready
 * callback wires the map-type and launch buttons, reads the rows from the arguments and passes
 * them to showRoute. showRoute draws markers and a line, installs the marker listeners and fits
 * the camera. selectedMarker and selectionCircle are shared with those listeners: the launch
 * button reads the marker, and RouteClearListener removes the circle.
 */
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
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionSet;

import app.history.model.HistoryChildRow;
import app.ui.binding.ChipActionsBinding;

import com.evrorio.loc.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.util.Date;
import java.util.Objects;

import kotlin.jvm.internal.Ref;

public final class RouteMapFragment extends Fragment {

    /**
     * Set in onCreateView only once all four views are found, and cleared in onDestroyView; the
     * map-ready callback returns early when it is null, because the map can become ready after the
     * view is gone.
     */
    public ChipActionsBinding binding;

    /**
     * Read by the launch button to build the geo link; while it is null the button does nothing.
     */
    public Marker selectedMarker;
    /**
     * Removed by RouteClearListener when an info window closes; null means there is nothing to
     * remove.
     */
    public Circle selectionCircle;

    /**
     * Runs once the map is ready: applies the stored map type, sets up the buttons, then draws the
     * route, or pops the back stack when there are no points.
     */
    public final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public final void onMapReady(final GoogleMap googleMap) {
            if (binding == null)
                return;

            // The same preferences object goes to MapTypeToggleListener, so a type saved by a
            // toggle is applied here the next time the map becomes ready; the default is 1 when
            // none is stored.
            final SharedPreferences pref = requireContext().getSharedPreferences("r", Context.MODE_PRIVATE);
            googleMap.setMapType(pref.getInt("map_type", 1));

            UiSettings uiSettings = googleMap.getUiSettings();
            Objects.requireNonNull(uiSettings, "googleMap.uiSettings");
            uiSettings.setMapToolbarEnabled(false);

            ChipActionsBinding binding = RouteMapFragment.this.binding;
            Objects.requireNonNull(binding);
            binding.mapMode.setOnClickListener(new MapTypeToggleListener(pref, googleMap));

            binding = RouteMapFragment.this.binding;
            Objects.requireNonNull(binding);
            binding.mapLaunch.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Marker marker = selectedMarker;
                    if (marker != null) {
                        // Builds a geo URI from the marker position, for example latitude 10.5 and
                        // longitude 20.25 give geo:10.5,20.25.
                        Intent geoIntent = new Intent(Intent.ACTION_VIEW);
                        StringBuilder data = new StringBuilder();
                        data.append("geo:");
                        data.append(marker.getPosition().latitude);
                        data.append(',');
                        data.append(marker.getPosition().longitude);
                        geoIntent.setData(Uri.parse(data.toString()));

                        // Without an app that handles the geo intent startActivity throws; a short
                        // toast is shown instead and nothing else changes.
                        try {
                            startActivity(geoIntent);
                        } catch (ActivityNotFoundException e) {
                            Context context = getContext();
                            Objects.requireNonNull(context);
                            Toast.makeText(context,
                                    R.string.no_maps_app, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            Bundle bundle = getArguments();
            Objects.requireNonNull(bundle);
            Object parcels = bundle.getParcelableArray("historyChildArray");
            // getParcelableArray returns a Parcelable[]; if its runtime array type is not
            // HistoryChildRow[], hcr is null and the fragment leaves as if there were no points.
            HistoryChildRow[] hcr = (HistoryChildRow[]) (parcels instanceof HistoryChildRow[] ?
                    parcels : null);
            boolean noPoints = hcr == null || hcr.length == 0;
            if (noPoints) {
                // Leaving here matters because showRoute reads hcr[0] and builds bounds, which
                // both fail on an empty array.
                getParentFragmentManager().popBackStack();
                return;
            }

            // Passes animate = false, so the camera update goes through moveCamera rather than
            // animateCamera.
            showRoute(googleMap, hcr, false);
        }
    };

    /**
     * Expects a non-empty array and a non-null binding; draws one marker per row in array order,
     * installs the click, close and info-window listeners, which replace any from an earlier call,
     * then fits the camera.
     */
    public final void showRoute(final GoogleMap googleMap, final HistoryChildRow[] hcr, final boolean animate) {
        final PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(requireContext(), R.color.colorRoute));
        final LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();

        // All three icons are built once before the loop, so markers of the same kind share one
        // descriptor and the anchor test below can match circles by comparing against circleIcon.
        final BitmapDescriptor greenFlagIcon = createMarkerIcon(R.drawable.ic_flag_green);
        Objects.requireNonNull(greenFlagIcon);
        final BitmapDescriptor redFlagIcon = createMarkerIcon(R.drawable.ic_flag_red);
        Objects.requireNonNull(redFlagIcon);
        final BitmapDescriptor circleIcon = createMarkerIcon(R.drawable.ic_circle);
        Objects.requireNonNull(circleIcon);

        Marker firstMarker = null;
        int i = 0;

        // The tag sits in a Ref holder and that holder, not the string, is handed to
        // HistoryClickListener, so both refer to the same cell.
        Ref.ObjectRef<String> title = new Ref.ObjectRef<>();
        Bundle bundle = getArguments();
        Objects.requireNonNull(bundle);
        title.element = bundle.getString("tag");

        for (HistoryChildRow hc: hcr) {
            i++;
            final LatLng latLng = new LatLng(hc.lati, hc.longi);
            options.add(latLng);
            latLngBoundBuilder.include(latLng);
            final BitmapDescriptor icon;
            // Icon choice: a lone row gets a circle; otherwise the first gets the green flag, the
            // last the red flag and the rest circles, so three rows give green, circle, red.
            if (hcr.length == 1)
                icon = circleIcon;
            else if (i == 1)
                icon = greenFlagIcon;
            else if (i == hcr.length)
                icon = redFlagIcon;
            else
                icon = circleIcon;

            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("");
            markerOptions.icon(icon);
            // The anchor follows the icon kind, not the position, so a lone point takes the
            // circle values.
            if (Objects.equals(icon, circleIcon)) {
                markerOptions.anchor(0.5f, 0.5f);
            } else {
                markerOptions.anchor(0.2f, 0.9f);
            }
            // Only the first marker, and only when there are fewer than 5 rows, gets a time title;
            // all others keep the empty title.
            final boolean showTimeLabel = i == 1 && hcr.length < 5;
            if (showTimeLabel)
                markerOptions.title(formatTimeLabel(hc));
            Marker googleMarker = googleMap.addMarker(markerOptions);
            Objects.requireNonNull(googleMarker, "marker");
            // Each marker carries its own row as its tag.
            googleMarker.setTag(hc);
            // firstMarker is set only for that labelled first marker, so it stays null whenever
            // there are 5 or more rows.
            if (showTimeLabel && firstMarker == null)
                firstMarker = googleMarker;
        }
        if(hcr.length > 1) {
            Objects.requireNonNull(googleMap.addPolyline(options), "null reference");
        }

        // One handler serves both marker clicks and the direct call below that preselects the
        // first marker.
        final MarkerSelectHandler markerSelectHandler =
                new MarkerSelectHandler(this, googleMap);
        final MarkerClickListener markerClickListener = new MarkerClickListener(markerSelectHandler);
        googleMap.setOnMarkerClickListener(markerClickListener);

        final RouteClearListener clearListener = new RouteClearListener(this);
        googleMap.setOnInfoWindowCloseListener(clearListener);

        final MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter(this);
        googleMap.setInfoWindowAdapter(infoAdapter);

        if (hcr.length < 5) {
            // The first row's radius is scaled by 1000 and passed as metres; with radius 0.5 the
            // offset is 500 m, and the bounds grow to include points about 0.00445 degrees of
            // latitude north and south of it.
            final double radius = hcr[0].radius * 1000;
            final LatLng northEast = offsetLatLng(new LatLng(hcr[0].lati, hcr[0].longi), radius);
            final LatLng southWest = offsetLatLng(new LatLng(hcr[0].lati, hcr[0].longi), -radius);
            latLngBoundBuilder.include(northEast);
            latLngBoundBuilder.include(southWest);
            // Shows the first marker's window and runs the same handler a click would, without
            // waiting for the user.
            if (firstMarker != null) {
                firstMarker.showInfoWindow();
                markerSelectHandler.invoke(firstMarker);
            }
        }
        final LatLngBounds latLngBounds = latLngBoundBuilder.build();
        // The value 50 applies in both branches; the animate flag only chooses between
        // animateCamera and moveCamera.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 50);
        Objects.requireNonNull(cameraUpdate, "null reference");
        if(animate) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }

        // The route button is active only for a single row with a tag; every other case hides it.
        if (hcr.length == 1 && title.element != null) {
            binding.mapRoute.setOnClickListener(new HistoryClickListener(this, title, googleMap));
        } else {
            Button mapRoute = binding.mapRoute;
            Objects.requireNonNull(mapRoute, "binding.mapRoute");
            mapRoute.setVisibility(View.GONE);
        }

        // The title chip shows the tag text, or is hidden when the arguments carry no tag.
        if (title.element == null) {
            CheckBox mapTitle = binding.mapTitle;
            Objects.requireNonNull(mapTitle, "binding.mapTitle");
            mapTitle.setVisibility(View.GONE);
        } else {
            CheckBox mapTitle = binding.mapTitle;
            Objects.requireNonNull(mapTitle, "binding.mapTitle");
            mapTitle.setText(title.element);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Objects.requireNonNull(inflater, "inflater");

        // The fade and slide toward the start edge run when this fragment is replaced or leaves.
        final TransitionSet transition = new TransitionSet();
        transition.addTransition(new Fade());
        transition.addTransition(new Slide(Gravity.START));
        setExitTransition(transition);

        View root = inflater.inflate(R.layout.fragment_maps, container, false);
        // missingId is advanced before each lookup, so on failure it names the first view not
        // found; for example, a layout without map_route ends with missingId set to
        // R.id.map_route.
        int missingId = R.id.map_launch;
        MaterialButton mapLaunch = root.findViewById(R.id.map_launch);
        if (mapLaunch != null) {
            missingId = R.id.map_mode;
            MaterialButton mapMode = root.findViewById(R.id.map_mode);
            if (mapMode != null) {
                missingId = R.id.map_route;
                MaterialButton mapRoute = root.findViewById(R.id.map_route);
                if (mapRoute != null) {
                    missingId = R.id.map_title;
                    Chip mapTitle = root.findViewById(R.id.map_title);
                    if (mapTitle != null) {
                        binding = new ChipActionsBinding(root, mapLaunch, mapMode, mapRoute, mapTitle);
                        Objects.requireNonNull(root, "binding.root");
                        return root;
                    }
                }
            }
        }
        // Reached only when a lookup fails; the message carries the full resource name of that
        // view.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroyView() {
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Objects.requireNonNull(view, "view");

        final SupportMapFragment mapFrag = (SupportMapFragment)
                getChildFragmentManager()
                .findFragmentById(R.id.map);
        // With no child fragment under R.id.map the callback is never registered and no route is
        // drawn.
        if (mapFrag != null) {
            // Registration must happen on the main thread; any other thread throws. When the map
            // is not created yet, the callback waits for it.
            mapFrag.getMapAsync(mapReadyCallback);
        }
    }

    public final BitmapDescriptor createMarkerIcon(final int id) {
        final Drawable drawable = requireContext().getDrawable(id);
        Objects.requireNonNull(drawable);
        // setBounds must come before draw, since a drawable with empty bounds paints nothing; a
        // drawable with no intrinsic size reports -1, which makes createBitmap throw.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public final String formatTimeLabel(HistoryChildRow hc) {
        String timeString;
        // A negative time skips date formatting and returns the shared_location string alone, even
        // when toTime is set.
        if (hc.time < 0) {
            timeString = getString(R.string.shared_location);
            Objects.requireNonNull(timeString, "getString(R.string.shared_location)");
        } else {
            final Date date = new Date(hc.time);
            final String dateString = DateFormat.getMediumDateFormat(getContext())
                    .format(date);
            // Otherwise time is read as epoch milliseconds and formatted as time, comma, medium
            // date using the device's format settings.
            timeString = DateFormat.getTimeFormat(getContext()).format(date) + ", " + dateString;

            if (hc.toTime != null) {
                final Date toDate = new Date(hc.toTime);
                final String toDateString = DateFormat.getMediumDateFormat(getContext()).format(toDate);

                String toTimeString = DateFormat.getTimeFormat(getContext())
                        .format(toDate);
                // The end date is added only when it differs from the start date, so an end on the
                // same day shows just its time.
                if (!Objects.equals(dateString, toDateString))
                    toTimeString = toTimeString + ", " + toDateString;

                // The end text is wrapped by the to_b format string and appended after a space.
                final String untilString = getString(R.string.to_b, toTimeString);
                Objects.requireNonNull(untilString, "getString(R.string.to_b, toTimeString)");
                timeString = timeString + " " + untilString;
            }
        }
        return timeString;
    }

    // Shifts the point north and east by roughly the given distance in metres
    public final LatLng offsetLatLng(final LatLng latlng, final double meters) {
        // Worked example: 1000 m gives a latitude offset of 0.0089; at latitude 0 the cosine term
        // is 1, so the longitude offset is also 0.0089. A negative distance moves the point south
        // and west instead.
        final double latOff = 0.0000089 * meters;
        double lngOff = 0.0000089 * meters;
        lngOff /= Math.cos(0.018 * latlng.latitude);
        return new LatLng(latlng.latitude + latOff, latlng.longitude + lngOff);
    }
}
