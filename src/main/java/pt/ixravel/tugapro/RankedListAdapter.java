/*
 * Builds ranked rows for the shown items: a 1-based position number, a small icon, a bold
 * single-line name and a star that shows favorite state. Rows are reused through a tag holding
 * those four views. Each bind reads favorite state from SecureStore, so the star matches storage
 * at bind time. Each bind also puts a fresh ClickHandler bound to the current item on the star, so
 * a reused row does not keep the listener of the item it showed before.
 */
package pt.ixravel.tugapro;

import static pt.ixravel.tugapro.UiStyles.colorAccent;
import static pt.ixravel.tugapro.UiStyles.colorText;
import static pt.ixravel.tugapro.UiStyles.colorTextMuted;
import static pt.ixravel.tugapro.UiStyles.dpToPx;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ImageLoader;
import app.core.Localizer;
import app.store.CatalogItem;
import app.store.SecureStore;

final class RankedListAdapter extends BaseAdapter {
    final BrowseActivity activity;
    RankedListAdapter(BrowseActivity browseActivity){ activity = browseActivity; }
    public int getCount(){ return activity.shown.size(); }
    public Object getItem(int p){ return activity.shown.get(p); }
    public long getItemId(int p){ return p; }

    public View getView(int p, View v, ViewGroup parent) {
        BrowseActivity self = activity;
        LinearLayout row;
        TextView rank, name;
        ImageView poster;
        TextView fav;
        if (v == null) {
            row = new LinearLayout(self);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(self, 4), dpToPx(self, 7), dpToPx(self, 4), dpToPx(self, 7));

            rank = new TextView(self);
            rank.setTextColor(colorTextMuted);
            rank.setTextSize(12);
            rank.setTypeface(Typeface.DEFAULT_BOLD);
            rank.setGravity(Gravity.CENTER);
            row.addView(rank, new LinearLayout.LayoutParams(dpToPx(self, 26), ViewGroup.LayoutParams.WRAP_CONTENT));

            poster = new ImageView(self);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(poster, new LinearLayout.LayoutParams(dpToPx(self, 36), dpToPx(self, 36)));

            name = new TextView(self);
            name.setTextColor(colorText);
            name.setTextSize(13);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameLp.leftMargin = dpToPx(self, 6);
            row.addView(name, nameLp);

            fav = new TextView(self);
            fav.setTextSize(19);
            fav.setGravity(Gravity.CENTER);
            fav.setPadding(dpToPx(self, 2), dpToPx(self, 4), dpToPx(self, 2), dpToPx(self, 4));
            // A focusable child in a ListView row takes item clicks from the row. Keeping the star
            // non-focusable but clickable lets the row and the star each take their own taps.
            fav.setFocusable(false);
            fav.setClickable(true);
            row.addView(fav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The tag order rank, poster, name, fav must match the index casts in the reuse
            // branch.
            row.setTag(new Object[]{rank, poster, name, fav});
        } else {
            row = (LinearLayout) v;
            Object[] holder = (Object[]) row.getTag();
            rank = (TextView) holder[0];
            poster = (ImageView) holder[1];
            name = (TextView) holder[2];
            fav = (TextView) holder[3];
        }

        CatalogItem it = (CatalogItem) self.shown.get(p);
        // Rank is the position plus one, so the first shown item reads "1". It follows the order
        // of shown.
        rank.setText(String.valueOf(p + 1));
        name.setText(it.name);

        boolean isFav = false;
        // Any failure reading favorite state is treated as not favorite, so the outline star is
        // shown.
        try { isFav = SecureStore.isFavorite(self, it.kind, it.id); } catch (Exception ignored) {}
        // A favorite gets a filled star in the accent color; anything else gets an outline star in
        // the muted color.
        fav.setText(isFav ? "\u2605" : "\u2606");
        fav.setTextColor(isFav ? colorAccent : colorTextMuted);
        // The content description is the localized favorites label, the same for both states.
        fav.setContentDescription(Localizer.translate("favorites"));
        // A new listener is built on every bind with code 3, this adapter and the current item,
        // replacing whatever the reused star held.
        fav.setOnClickListener(new ClickHandler(3, this, it));

        ImageLoader.load(it.icon, poster);
        return row;
    }
}
