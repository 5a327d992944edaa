package pt.ixravel.tugapro;

final class ProbeState {
    boolean active;
    /**
     * -1 means no timestamp has been recorded yet.
     */
    long timestamp = -1L;
    String name;
    final java.util.HashSet ids = new java.util.HashSet<>();
    final java.util.ArrayList items = new java.util.ArrayList<>();
}
