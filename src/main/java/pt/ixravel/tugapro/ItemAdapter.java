/*
 * Feeds a list with one row per entry of the host activity's shown list. Rows are built in code on
 * first use, and their five child views are cached in the row tag, so a recycled row only rebinds
 * its text, star state, click target and thumbnail. The activity's wideLive flag picks a compact
 * layout with a favourite star or a larger layout without it. The subtitle prefers an entry from
 * epgById over the item's group.
 */
package pt.ixravel.tugapro;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ImageLoader;
import app.core.Localizer;
import app.store.SecureStore;
import app.store.CatalogItem;

/** List adapter for a page of items. */
final class ItemAdapter extends BaseAdapter {
    /**
     * The adapter keeps no copy of the data; shown, wideLive and epgById are read from the
     * activity on every call.
     */
    final BrowseActivity activity;

    ItemAdapter(BrowseActivity a) { activity = a; }

    @Override public int getCount() { return activity.shown.size(); }
    @Override public Object getItem(int i) { return activity.shown.get(i); }
    /**
     * The position doubles as the id, so once shown changes an id names a slot, not an item.
     */
    @Override public long getItemId(int i) { return i; }
    @Override public View getView(int i, View cv, ViewGroup p) {
        LinearLayout row; TextView num; ImageView thumb; TextView name; TextView sub; TextView fav;
        boolean wideLive = activity.wideLive;
        if (cv == null) {
            row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            if (wideLive) {
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UiStyles.dpToPx(activity, 33)));
                row.setPadding(UiStyles.dpToPx(activity, 8), 0, UiStyles.dpToPx(activity, 8), 0);
            } else {
                row.setPadding(UiStyles.dpToPx(activity, 10), UiStyles.dpToPx(activity, 8), UiStyles.dpToPx(activity, 10), UiStyles.dpToPx(activity, 8));
            }
            num = new TextView(activity); num.setTextColor(UiStyles.colorTextMuted); num.setTextSize(wideLive ? 10 : 15);
            num.setTypeface(Typeface.DEFAULT_BOLD); num.setGravity(Gravity.CENTER);
            row.addView(num, new LinearLayout.LayoutParams(UiStyles.dpToPx(activity, wideLive ? 24 : 44), ViewGroup.LayoutParams.WRAP_CONTENT));

            thumb = new ImageView(activity); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The thumbnail box is 32x18dp in the compact layout and 64x64dp otherwise, and
            // FIT_CENTER keeps the image's proportions inside it.
            row.addView(thumb, new LinearLayout.LayoutParams(
                    UiStyles.dpToPx(activity, wideLive ? 32 : 64), UiStyles.dpToPx(activity, wideLive ? 18 : 64)));

            LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cl.leftMargin = UiStyles.dpToPx(activity, wideLive ? 6 : 12);
            name = new TextView(activity); name.setTextColor(UiStyles.colorText); name.setTextSize(wideLive ? 11.5f : 16);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            if (wideLive) { name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); }
            sub = new TextView(activity); sub.setTextColor(UiStyles.colorAccent); sub.setTextSize(wideLive ? 7.5f : 12);
            sub.setMaxLines(1); sub.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name); col.addView(sub); row.addView(col, cl);

            fav = new TextView(activity); fav.setTextSize(wideLive ? 12 : 20);
            fav.setGravity(Gravity.CENTER);
            if (wideLive) {
                fav.setPadding(UiStyles.dpToPx(activity, 3), 0, UiStyles.dpToPx(activity, 3), 0);
            } else {
                fav.setPadding(UiStyles.dpToPx(activity, 6), UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 2), UiStyles.dpToPx(activity, 4));
            }
            // The star stays unfocusable so it does not take focus from the row inside the list,
            // yet it is clickable so taps reach its own listener.
            fav.setFocusable(false);
            fav.setClickable(true); row.addView(fav, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The tag keeps the views in the fixed order num, thumb, name, sub, fav, and the reuse
            // branch below reads them back by that index.
            row.setTag(new Object[]{num, thumb, name, sub, fav});
        } else {
            row = (LinearLayout) cv; Object[] t = (Object[]) row.getTag();
            num = (TextView) t[0]; thumb = (ImageView) t[1]; name = (TextView) t[2]; sub = (TextView) t[3]; fav = (TextView) t[4];
        }
        final CatalogItem it = (CatalogItem) activity.shown.get(i);
        // Numbers are one-based: position 0 shows 1.
        num.setText(String.valueOf(i + 1));
        name.setText(it.name);
        // Live channels display the current EPG programme in place of the category.
        String epgSub = (String) activity.epgById.get(it.id);
        // The empty-string fallback means a recycled row never keeps the previous item's subtitle.
        sub.setText(epgSub != null ? epgSub : (it.group != null ? it.group : ""));
        if (wideLive) {
            fav.setVisibility(View.VISIBLE);
            boolean isFav;
            // A storage failure is treated as not a favourite, so the row still renders.
            try { isFav = SecureStore.isFavorite(activity, it.kind, it.id); }
            catch (Exception e) { isFav = false; }
            fav.setText(isFav ? "\u2605" : "\u2606");
            fav.setTextColor(isFav ? UiStyles.colorAccent : UiStyles.colorTextMuted);
            fav.setContentDescription(Localizer.translate("favorites"));
            // A new listener on every bind ties the star to this position's item, not to the item
            // the recycled row last showed.
            fav.setOnClickListener(new ClickHandler(2, this, it));
        } else {
            // Both are cleared so a reused row shows no star and carries no stale click target.
            fav.setVisibility(View.GONE); fav.setOnClickListener(null);
        }
        ImageLoader.load(it.icon, thumb);
        return row;
    }
}
