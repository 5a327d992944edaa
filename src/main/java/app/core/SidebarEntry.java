package app.core;

/**
 * One row of Browse's portrait sidebar: its role (0 search, 1 favourites, 2 all, 3 recent, 4 a
 * category), the category code it selects and its label. A null label is stored as an empty
 * string.
 */
public final class SidebarEntry
{
   public int role;
   public String code;
   public String label = "";

   public SidebarEntry(int role, String code, String label)
   {
      this.role = role;
      this.code = code;
      this.label = label == null ? "" : label;
   }
}
