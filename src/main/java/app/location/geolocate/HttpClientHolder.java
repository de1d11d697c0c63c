package app.location.geolocate;

import i.c0;

// created lazily by CellLocator
public final class HttpClientHolder {
    /**
     * Set once in the constructor, and CellLocator uses it for every request.
     */
    public final c0 client;

    public HttpClientHolder() {
        this.client = new c0();
    }

}
