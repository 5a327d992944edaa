/*
 * Supplies list rows for the items in the activity's shown list, each a poster image beside a
 * title of up to two lines and a muted one-line metadata line. A new row is built only when no
 * view is passed in. Its poster, title and sub views are stored in the row's tag, so a recycled
 * row is refilled without searching its children. Each bind reads the item at the position, builds
 * the metadata line from year, rating and either kind label or group, and hands the poster to
 * ImageLoader.
 */
package pt.ixravel.tugapro;

import static pt.ixravel.tugapro.UiStyles.colorText;
import static pt.ixravel.tugapro.UiStyles.colorTextMuted;
import static pt.ixravel.tugapro.UiStyles.dpToPx;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ImageLoader;
import app.store.CatalogItem;

final class CardListAdapter extends BaseAdapter {
    final BrowseActivity activity;
    CardListAdapter(BrowseActivity browseActivity){ activity = browseActivity; }
    /**
     * Count and items are read from activity.shown at each call, so the list view reflects that
     * list as it is when it next asks.
     */
    public int getCount(){ return activity.shown.size(); }
    public Object getItem(int p){ return activity.shown.get(p); }
    public long getItemId(int p){ return p; }

    public View getView(int p, View v, ViewGroup parent) {
        BrowseActivity self = activity;
        LinearLayout row;
        ImageView poster;
        TextView title, sub;
        if (v == null) {
            row = new LinearLayout(self);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(self, 10), dpToPx(self, 7), dpToPx(self, 10), dpToPx(self, 7));

            poster = new ImageView(self);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.setBackgroundColor(Color.parseColor("#1e1e23"));
            row.addView(poster, new LinearLayout.LayoutParams(dpToPx(self, 50), dpToPx(self, 72)));

            LinearLayout textCol = new LinearLayout(self);
            textCol.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams txLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            txLp.leftMargin = dpToPx(self, 14);

            title = new TextView(self);
            title.setTextColor(colorText);
            title.setTextSize(16);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);

            sub = new TextView(self);
            sub.setTextColor(colorTextMuted);
            sub.setTextSize(12);
            sub.setSingleLine(true);

            textCol.addView(title);
            textCol.addView(sub);
            row.addView(textCol, txLp);

            // The tag order poster, title, sub must match the index casts in the reuse branch
            // below.
            row.setTag(new Object[]{poster, title, sub});
        } else {
            // This assumes every recycled view was made by this adapter; a view with another tag
            // would fail these casts.
            row = (LinearLayout) v;
            Object[] holder = (Object[]) row.getTag();
            poster = (ImageView) holder[0];
            title = (TextView) holder[1];
            sub = (TextView) holder[2];
        }

        CatalogItem it = (CatalogItem) self.shown.get(p);
        title.setText(it.name);

        StringBuilder meta = new StringBuilder();
        if (it.year != null && !it.year.isEmpty()) meta.append(it.year);
        // A rating of "0" counts as no rating. The separator is added only when text already
        // precedes it, e.g. year "2019" and rating "7.5" give "2019  ·  ★ 7.5".
        if (it.rating != null && !it.rating.isEmpty() && !"0".equals(it.rating)) {
            if (meta.length() > 0) meta.append("  \u00b7  ");
            meta.append("\u2605 ").append(it.rating);
        }
        // In favorites mode the kind label takes the group's place; elsewhere the group is
        // appended only when it is non-empty.
        if ("favorites".equals(self.mode)) {
            if (meta.length() > 0) meta.append("  \u00b7  ");
            meta.append(it.kindLabel());
        } else if (it.group != null && !it.group.isEmpty()) {
            if (meta.length() > 0) meta.append("  \u00b7  ");
            meta.append(it.group);
        }
        sub.setText(meta.toString());

        // This runs on every bind, including reused rows, so the poster always receives the
        // current item's icon.
        ImageLoader.load(it.icon, poster);
        return row;
    }
}
