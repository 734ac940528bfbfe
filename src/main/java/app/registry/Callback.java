/*
 * Empty marker type for values stored in CallbackRegistry; it declares no methods.
 */
package app.registry;

public interface Callback {

}
