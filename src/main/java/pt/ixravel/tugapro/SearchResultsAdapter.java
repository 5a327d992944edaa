/*
 * Grid adapter over SearchActivity.shown that builds each cell in code and reuses recycled cells
 * through a tag array. Cell width and poster height are recomputed from the screen on every bind,
 * so a change in width applies as rows are rebound.
 */
package pt.ixravel.tugapro;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ImageLoader;
import app.store.CatalogItem;

final class SearchResultsAdapter extends BaseAdapter {
    final SearchActivity activity;
    SearchResultsAdapter(SearchActivity a) { activity = a; }
    @Override public int getCount() { return activity.shown.size(); }
    @Override public Object getItem(int p) { return activity.shown.get(p); }
    @Override public long getItemId(int p) { return p; }
    @Override public View getView(int pos, View convertView, ViewGroup parent) {
        CatalogItem it = activity.shown.get(pos);
        // The column count is screenWidthDp / 130, kept between 3 and 7. For example, 600 dp gives
        // 4, 300 dp gives 2 and is raised to 3, and 1200 dp gives 9 and is cut to 7.
        int cols = Math.max(3, Math.min(7,
                activity.getResources().getConfiguration().screenWidthDp / 130));
        // At 1080 px wide and density 2, the 60 dp taken off is 120 px, so 4 columns give 960 / 4
        // = 240 px cells.
        int cellW = (activity.getResources().getDisplayMetrics().widthPixels
                - UiStyles.dpToPx(activity, 60)) / cols;
        // Live items get a 4:3 landscape poster and all others a 2:3 portrait one, so a 240 px
        // cell gives 180 px or 360 px.
        int posterH = "live".equals(it.kind) ? cellW * 3 / 4 : cellW * 3 / 2;
        ImageView poster; TextView name; TextView meta;
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 4),
                    UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 4));
            FrameLayout fr = new FrameLayout(activity);
            poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(Color.parseColor("#1e1e23"));
            fr.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            // Height 0 with weight 1 lets the poster frame take whatever row height is left after
            // the two text lines.
            row.addView(fr, new LinearLayout.LayoutParams(-1, 0, 1f));
            name = new TextView(activity);
            name.setTextColor(UiStyles.colorText);
            name.setTextSize(13);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name);
            meta = new TextView(activity);
            meta.setTextColor(UiStyles.colorAccent);
            meta.setTextSize(11);
            meta.setSingleLine(true);
            row.addView(meta);
            // The tag order poster, name, meta must match the reads in the reuse branch below.
            row.setTag(new Object[]{poster, name, meta});
        } else {
            row = (LinearLayout) convertView;
            Object[] tag = (Object[]) row.getTag();
            poster = (ImageView) tag[0];
            name = (TextView) tag[1];
            meta = (TextView) tag[2];
        }
        // The layout params are rewritten on every bind because a recycled row may have held an
        // item of another kind with a different height. The row height is 58 dp plus the poster
        // height.
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp == null) lp = new AbsListView.LayoutParams(cellW,
                UiStyles.dpToPx(activity, 58) + posterH);
        lp.width = cellW;
        lp.height = UiStyles.dpToPx(activity, 58) + posterH;
        row.setLayoutParams(lp);
        name.setText(it.name);
        // The year is appended after a middle dot only when it is neither null nor empty.
        meta.setText(it.kindLabel() + (it.year == null || it.year.isEmpty() ? "" : " · " + it.year));
        poster.setScaleType("live".equals(it.kind)
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        ImageLoader.load(it.icon, poster);
        return row;
    }
}
