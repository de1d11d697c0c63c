/*
 * Supplies the zero-argument initializer for CellLocator's lazy client; each invoke builds a fresh
 * HttpClientHolder, and the lazy wrapper calls it once.
 */
package app.location.geolocate;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class HttpClientFactory extends Lambda<HttpClientHolder> implements Function0<HttpClientHolder> {
    public static final HttpClientFactory instance = new HttpClientFactory();

    @Override
    public HttpClientHolder invoke() {
        return new HttpClientHolder();
    }
    public HttpClientFactory() {
        super(0);
    }

}
