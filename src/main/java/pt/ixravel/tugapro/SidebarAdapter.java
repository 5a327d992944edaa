/*
 * Builds the sidebar rows from the activity's sidebar list, each a single-line, ellipsized label
 * in a padded row. The TextView itself is the row's tag, so reuse needs one cast. Each bind sets
 * prefix, text, color, typeface and background together, so a reused row never keeps the highlight
 * of the entry it showed before.
 */
package pt.ixravel.tugapro;

import static pt.ixravel.tugapro.UiStyles.colorAccent;
import static pt.ixravel.tugapro.UiStyles.colorText;
import static pt.ixravel.tugapro.UiStyles.dpToPx;
import static pt.ixravel.tugapro.UiStyles.roundedShape;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.SidebarEntry;

final class SidebarAdapter extends BaseAdapter {
    final BrowseActivity activity;
    SidebarAdapter(BrowseActivity browseActivity){ activity = browseActivity; }
    public int getCount(){ return activity.sidebar.size(); }
    public Object getItem(int p){ return activity.sidebar.get(p); }
    public long getItemId(int p){ return p; }

    public View getView(int p, View v, ViewGroup parent) {
        BrowseActivity self = activity;
        LinearLayout row;
        TextView txt;
        if (v == null) {
            row = new LinearLayout(self);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dpToPx(self, 4), dpToPx(self, 3), dpToPx(self, 4), dpToPx(self, 3));
            txt = new TextView(self);
            txt.setTextSize(12);
            txt.setSingleLine(true);
            txt.setEllipsize(TextUtils.TruncateAt.END);
            txt.setPadding(dpToPx(self, 8), dpToPx(self, 9), dpToPx(self, 8), dpToPx(self, 9));
            row.addView(txt, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Unlike the item adapters, which store arrays, this tag is the TextView alone.
            row.setTag(txt);
        } else {
            row = (LinearLayout) v;
            txt = (TextView) row.getTag();
        }
        // Roles 0, 1 and 3 get an icon prefix. Other entries show the label alone.
        SidebarEntry cat = (SidebarEntry) self.sidebar.get(p);
        String prefix = "";
        if (cat.role == 0) prefix = "\ud83d\udd0d  ";
        else if (cat.role == 1) prefix = "\u2605  ";
        else if (cat.role == 3) prefix = "\ud83d\udd50  ";
        txt.setText(prefix + cat.label);

        // Role 0 is never highlighted. Selection compares selectedCategory to code, so
        // selectedCategory must not be null.
        boolean selected = cat.role != 0 && self.selectedCategory.equals(cat.code);
        // A selected entry gets black bold text on an accent rounded shape.
        if (selected) {
            txt.setTextColor(Color.BLACK);
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setBackground(roundedShape(colorAccent, 0, dpToPx(self, 10)));
        } else {
            txt.setTextColor(colorText);
            txt.setTypeface(Typeface.DEFAULT);
            // Clearing the background removes any selected shape left on a reused row.
            txt.setBackground(null);
        }
        return row;
    }
}
