/*
 * Mutable holder of five public text fields for one playlist entry, null until assigned.
 */
package app.core;

public final class M3uEntry {
    public String name;
    public String logo;
    public String group;
    public String url;
    public String kind;
}
