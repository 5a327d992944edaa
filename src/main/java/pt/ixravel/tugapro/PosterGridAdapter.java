/*
 * Builds grid cells for the activity's shown items: a poster with an optional rating badge over
 * its bottom-left corner, then a title and a metadata line. Each call first sizes the cell from
 * the current screen width and sidebar, so cells follow configuration changes even when a view is
 * reused. New cells keep their four child views in the tag. Badge visibility, poster scale and
 * poster padding are set on every bind, so nothing carries over from the item a reused view showed
 * before.
 */
package pt.ixravel.tugapro;

import static pt.ixravel.tugapro.UiStyles.colorAccent;
import static pt.ixravel.tugapro.UiStyles.colorText;
import static pt.ixravel.tugapro.UiStyles.colorTextMuted;
import static pt.ixravel.tugapro.UiStyles.dpToPx;
import static pt.ixravel.tugapro.UiStyles.roundedShape;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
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

import java.util.Locale;

final class PosterGridAdapter extends BaseAdapter {
    final BrowseActivity activity;
    PosterGridAdapter(BrowseActivity browseActivity){ activity = browseActivity; }
    public int getCount(){ return activity.shown.size(); }
    public Object getItem(int p){ return activity.shown.get(p); }
    public long getItemId(int p){ return p; }

    public View getView(int p, View v, ViewGroup parent) {
        BrowseActivity self = activity;
        CatalogItem it = (CatalogItem) self.shown.get(p);

        // The column count comes from width in dp. With a sidebar, the grid width is the screen
        // minus the sidebar minus 52 dp, divided into 130 dp steps and clamped to 2..7. Without
        // one, the whole screen width is used and clamped to 3..7. E.g. a 960 dp screen with a 200
        // dp sidebar gives (960-200-52)/130 = 708/130 = 5 columns.
        int screenDp = self.getResources().getConfiguration().screenWidthDp;
        // If sidebarLayout is set but sidebarWidthDp is 0, the no-sidebar branch below is taken.
        int sidebarDp = self.sidebarLayout ? self.sidebarWidthDp : 0;
        int cols;
        if (sidebarDp > 0) {
            int gridW = screenDp - sidebarDp - 52;
            cols = gridW / 130;
            if (cols < 2) cols = 2;
            if (cols > 7) cols = 7;
        } else {
            cols = screenDp / 130;
            if (cols < 3) cols = 3;
            if (cols > 7) cols = 7;
        }
        // Cell width is in pixels: the full display width minus 60 dp, and also minus the sidebar
        // width plus 12 dp when the sidebar is shown, split evenly among cols. The grid's own
        // column setting is not changed here, so cells fit exactly only if the grid uses the same
        // count.
        int scrW = self.getResources().getDisplayMetrics().widthPixels;
        int sidePad = dpToPx(self, 60);
        if (self.sidebarLayout) sidePad += dpToPx(self, self.sidebarWidthDp + 12);
        int cellW = (scrW - sidePad) / cols;

        // Poster height is 1.5 times the cell width. Integer math truncates, e.g. a cellW of 201
        // gives 603/2 = 301.
        int posterH = cellW * 3 / 2;

        LinearLayout col;
        ImageView poster;
        TextView badge, title, sub;
        if (v == null) {
            col = new LinearLayout(self);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dpToPx(self, 4), dpToPx(self, 4), dpToPx(self, 4), dpToPx(self, 4));

            FrameLayout fl = new FrameLayout(self);
            poster = new ImageView(self);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(Color.parseColor("#1e1e23"));
            fl.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            badge = new TextView(self);
            badge.setTextColor(Color.BLACK);
            badge.setTextSize(11);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setBackground(roundedShape(colorAccent, 0, dpToPx(self, 6)));
            badge.setPadding(dpToPx(self, 6), dpToPx(self, 2), dpToPx(self, 6), dpToPx(self, 2));
            FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            bLp.leftMargin = dpToPx(self, 6);
            bLp.bottomMargin = dpToPx(self, 6);
            fl.addView(badge, bLp);
            // The poster frame has zero height and weight 1, so it fills whatever the fixed cell
            // height leaves after the title and sub lines.
            col.addView(fl, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            title = new TextView(self);
            title.setTextColor(colorText);
            title.setTextSize(13);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(title);

            sub = new TextView(self);
            sub.setTextColor(colorTextMuted);
            sub.setTextSize(11);
            sub.setSingleLine(true);
            col.addView(sub);

            // The tag order poster, badge, title, sub must match the index casts in the reuse
            // branch.
            col.setTag(new Object[]{poster, badge, title, sub});
        } else {
            col = (LinearLayout) v;
            Object[] holder = (Object[]) col.getTag();
            poster = (ImageView) holder[0];
            badge = (TextView) holder[1];
            title = (TextView) holder[2];
            sub = (TextView) holder[3];
        }

        // A new cell has no layout params yet, so AbsListView params are created. Width and height
        // are then set on every bind, so a reused cell resizes after the screen width changes. The
        // 58 dp added to the poster height is what remains for padding, title and meta line.
        ViewGroup.LayoutParams cLp = col.getLayoutParams();
        if (cLp == null) cLp = new AbsListView.LayoutParams(
                cellW, posterH + dpToPx(self, 58));
        cLp.width = cellW;
        cLp.height = posterH + dpToPx(self, 58);
        col.setLayoutParams(cLp);

        title.setText(it.name);

        StringBuilder meta = new StringBuilder();
        if (it.year != null && !it.year.isEmpty()) meta.append(it.year);
        // Unlike the card list, this meta line leaves out rating and group. Only favorites mode
        // appends the kind label after the year.
        if ("favorites".equals(self.mode)) {
            if (meta.length() > 0) meta.append(" \u00b7 ");
            meta.append(it.kindLabel());
        } 
        sub.setText(meta.toString());

        // The same rule applies: a "0" rating means no rating and hides the badge. A numeric
        // rating is reformatted to one decimal in US locale, so the separator is always a dot,
        // e.g. "7" becomes "7.0". A value that does not parse is shown unchanged.
        if (it.rating != null && !it.rating.isEmpty() && !"0".equals(it.rating)) {
            badge.setVisibility(TextView.VISIBLE);
            String r = it.rating;
            try { r = String.format(Locale.US, "%.1f", Double.parseDouble(r)); }
            catch (Exception ignored) {}
            badge.setText("\u2605 " + r);
        } else {
            badge.setVisibility(TextView.GONE);
        }

        int padPx = 0;
        // Live items show the whole icon, fitted inside 14 dp of padding; other kinds are cropped
        // to fill the cell. Both settings are reset on each bind because cells are reused across
        // kinds.
        if ("live".equals(it.kind)) {
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            padPx = dpToPx(self, 14);
        } else {
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        poster.setPadding(padPx, padPx, padPx, padPx);

        // The image load is requested on every bind, so a reused cell switches to the current
        // item's icon.
        ImageLoader.load(it.icon, poster);
        return col;
    }
}
