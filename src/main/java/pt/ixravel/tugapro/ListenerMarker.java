/*
 * Empty marker interface with no methods or constants, so implementing it adds no behaviour.
 */
package pt.ixravel.tugapro;

public interface ListenerMarker {}
