package app.location.model;

/**
 * A cell's position as CellLocator finds it: latitude and longitude in degrees and the accuracy
 * radius as CellLocator scales it. All three at zero mean looked up but no position.
 */
public final class LatLngAccuracy {
    public final double latitude;

    public final double longitude;

    public final double accuracy;

    public LatLngAccuracy(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    // Default-arguments constructor: each set bit in mask (1, 2, 4) gives that parameter its default 0.0.
    public LatLngAccuracy(double latitude, double longitude, double accuracy, int mask) {
        this((mask & 1) != 0 ? 0.0d : latitude, (mask & 2) != 0 ? 0.0d : longitude, (mask & 4) != 0 ? 0.0d : accuracy);
    }
}
