/*
 * Holds one shared instance and a replaceable static delegate, set to DefaultRateDelegate at
 * start.
 */
package app.rate;

public final class RateHolder {
    public static final RateHolder INSTANCE = new RateHolder();
    public static RateDelegate delegate = new DefaultRateDelegate();

}
