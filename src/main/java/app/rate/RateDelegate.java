/*
 * Empty abstract base type for the delegate that RateHolder stores.
 */
package app.rate;

public abstract class RateDelegate {

}
