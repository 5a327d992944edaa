/*
 * Adapts the activity's categories list into compact rows showing an optional item count, a dot
 * separator and the category name. Counts come from the activity's categoryCounts map, keyed by
 * category id. The row whose id equals selectedCategory is drawn bold in the accent color. The
 * adapter keeps no copy of its own, so every call reads the activity's current fields.
 */
package pt.ixravel.tugapro;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.MediaHelpers;
import app.store.CatalogItem;

final class CategoryAdapter extends BaseAdapter {
    final BrowseActivity activity;

    CategoryAdapter(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return this.activity.categories.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.categories.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they change if the category list is reordered.
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView count;
        TextView sep;
        TextView name;
        BrowseActivity context = this.activity;
        // New rows are built once and store their three text views in the row tag, in the order
        // count, separator, name. The else branch reads them back by that order, so recycled rows
        // need no lookups.
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // -1 is MATCH_PARENT width, and the height is a fixed 22dp.
            row.setLayoutParams(new AbsListView.LayoutParams(-1, UiStyles.dpToPx(context, 22)));
            row.setPadding(UiStyles.dpToPx(context, 8), 0, UiStyles.dpToPx(context, 8), 0);
            row.setBackground(UiStyles.buttonBackground(context, UiStyles.colorCard));
            count = new TextView(context);
            count.setTextSize(10.0f);
            count.setSingleLine(true);
            count.setTypeface(Typeface.DEFAULT_BOLD);
            count.setTextColor(UiStyles.colorAccent);
            count.setGravity(Gravity.RIGHT);
            // Fixed 28dp, right-aligned count column keeps the numbers lined up.
            row.addView(count, new LinearLayout.LayoutParams(UiStyles.dpToPx(context, 28), -2));
            sep = new TextView(context);
            sep.setText(" \u00b7 ");
            sep.setTextSize(10.0f);
            sep.setSingleLine(true);
            sep.setTextColor(UiStyles.colorTextMuted);
            row.addView(sep, new LinearLayout.LayoutParams(-2, -2));
            name = new TextView(context);
            name.setTextSize(10.0f);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 lets the name fill the remaining space and ellipsize at the
            // end.
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1.0f));
            row.setTag(new TextView[]{count, sep, name});
        } else {
            row = (LinearLayout) convertView;
            TextView[] views = (TextView[]) row.getTag();
            count = views[0];
            sep = views[1];
            name = views[2];
        }
        CatalogItem item = (CatalogItem) this.activity.categories.get(position);
        name.setText(item.name);
        // With no entry for the id, both the count and the separator are hidden. A stored 0 still
        // shows.
        Integer stored = (Integer) this.activity.categoryCounts.get(item.id);
        if (stored == null) {
            count.setVisibility(View.GONE);
            sep.setVisibility(View.GONE);
        } else {
            count.setText(MediaHelpers.formatCount(stored.intValue()));
            count.setVisibility(View.VISIBLE);
            sep.setVisibility(View.VISIBLE);
        }
        // Color and typeface are set on every bind, so a recycled row does not keep the previous
        // row's highlight.
        boolean selected = this.activity.selectedCategory.equals(item.id);
        name.setTextColor(selected ? UiStyles.colorAccent : UiStyles.colorText);
        name.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return row;
    }
}
