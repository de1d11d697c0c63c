/*
 * Concrete subclass of RateDelegate with no members; RateHolder uses it as its default delegate.
 */
package app.rate;

public class DefaultRateDelegate extends RateDelegate {

}
