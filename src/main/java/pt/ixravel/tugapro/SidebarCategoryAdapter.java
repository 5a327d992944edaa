/*
 * Feeds the category sidebar one row per entry of activity.categories: a name cell filling the row
 * and an optional count cell. Both views are built once and cached in the row tag, and every bind
 * restyles the row fully. The entry whose id equals selectedCategory is drawn bold black on a
 * rounded accent shape, and the rest are drawn plain.
 */
package pt.ixravel.tugapro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.MediaHelpers;
import app.store.CatalogItem;

/** Category-sidebar adapter: two tones (selected / neutral) + item count. */
final class SidebarCategoryAdapter extends BaseAdapter {
    final BrowseActivity activity;

    SidebarCategoryAdapter(BrowseActivity a) { activity = a; }
    @Override public int getCount() { return activity.categories.size(); }
    @Override public Object getItem(int i) { return activity.categories.get(i); }
    @Override public long getItemId(int i) { return i; }
    @Override public View getView(int i, View cv, ViewGroup p) {
        LinearLayout row; TextView tv; TextView cnt;
        if (cv == null) {
            row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiStyles.dpToPx(activity, 2), UiStyles.dpToPx(activity, 3),
                    UiStyles.dpToPx(activity, 2), UiStyles.dpToPx(activity, 3));
            tv = new TextView(activity);
            // Text size follows narrowSidebar only when the row is built.
            tv.setTextSize(activity.narrowSidebar ? 13 : 15); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setPadding(UiStyles.dpToPx(activity, 10), UiStyles.dpToPx(activity, 10),
                    UiStyles.dpToPx(activity, 10), UiStyles.dpToPx(activity, 10));
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cnt = new TextView(activity); cnt.setTextSize(activity.narrowSidebar ? 12 : 13); cnt.setSingleLine(true);
            cnt.setPadding(UiStyles.dpToPx(activity, 6), UiStyles.dpToPx(activity, 10),
                    UiStyles.dpToPx(activity, 8), UiStyles.dpToPx(activity, 10));
            row.addView(cnt, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The tag order is name then count, and the reuse branch reads them back by that
            // index.
            row.setTag(new TextView[]{tv, cnt});
        } else {
            row = (LinearLayout) cv; TextView[] t = (TextView[]) row.getTag(); tv = t[0]; cnt = t[1];
        }
        CatalogItem c = (CatalogItem) activity.categories.get(i); tv.setText(c.name);
        Integer n = (Integer) activity.categoryCounts.get(c.id);
        // A missing entry in categoryCounts hides the count cell, while a count of 0 is still
        // formatted and shown.
        if (n == null) { cnt.setText(""); cnt.setVisibility(View.GONE); }
        else { cnt.setText(MediaHelpers.formatCount(n.intValue())); cnt.setVisibility(View.VISIBLE); }
        // selectedCategory must be non-null because equals is called on it; a null category id
        // simply never matches.
        if (activity.selectedCategory.equals(c.id)) {
            tv.setTextColor(Color.BLACK); tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setBackground(UiStyles.roundedShape(UiStyles.colorAccent, 0, UiStyles.dpToPx(activity, 10)));
            cnt.setTextColor(UiStyles.colorAccent);
        } else {
            // Resetting the typeface and background here keeps a recycled row from holding on to
            // the selected styling.
            tv.setTextColor(UiStyles.colorText); tv.setTypeface(Typeface.DEFAULT); tv.setBackground(null);
            cnt.setTextColor(UiStyles.colorTextMuted);
        }
        return row;
    }
}
