package pt.ixravel.tugapro;

/**
 * Marker interface with no methods; holders cast it to PinGateCallback to reach its target.
 */
public interface ListenerTarget {}
