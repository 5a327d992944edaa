/*
 * Mutable probe state holder; the timestamp starts at -1 and both collections start empty.
 */
package pt.ixravel.tugapro;

final class ProbeState {
    boolean active;
    long timestamp = -1L;
    String url;
    final java.util.HashSet segmentUrls = new java.util.HashSet<>();
    final java.util.ArrayList items = new java.util.ArrayList<>();
}
