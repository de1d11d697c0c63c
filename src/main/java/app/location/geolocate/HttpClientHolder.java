/*
 * Wraps one OkHttpClient, built with default settings when the holder is constructed.
 */
package app.location.geolocate;

import okhttp3.OkHttpClient;

// created lazily by CellLocator
public final class HttpClientHolder {
    public final OkHttpClient client;

    public HttpClientHolder() {
        this.client = new OkHttpClient();
    }

}
