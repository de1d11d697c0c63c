package app.location.geolocate;

import h.m.b.f_2;

public final class HttpClientFactory extends f_2 implements h.m.a.a {
    public static final HttpClientFactory instance = new HttpClientFactory();

    /**
     * Each call builds a new HttpClientHolder, and with it a new client.
     */
    @Override
    public Object b() {
        return new HttpClientHolder();
    }
    public HttpClientFactory() {
        super(0);
    }

}
