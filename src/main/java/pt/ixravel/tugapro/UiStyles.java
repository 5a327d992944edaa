/*
 * Static helpers that build the app's views and drawables in code from one shared palette. The
 * view factories set palette colours, text sizes and dp padding. Their backgrounds come from the
 * drawable helpers: selectorBackground gives a state list whose resting layer is
 * layeredBackground, and roundedShape makes single rounded shapes. Every dp value goes through
 * dpToPx against the activity's display density.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class UiStyles {
    public static LinearLayout createPageLayout(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A vertical gradient runs from colorSurface at the top, through colorDeep, to black at
        // the bottom.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorSurface, colorDeep, Color.BLACK}));
        root.setPadding(dpToPx(activity, 20), dpToPx(activity, 20), dpToPx(activity, 20), dpToPx(activity, 20));
        return root;
    }

    public static TextView createTitle(Activity activity, String text, float sizeSp) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(colorText);
        tv.setTextSize(sizeSp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static TextView createCaption(Activity activity, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(colorTextSecondary);
        tv.setTextSize(14);
        return tv;
    }

    public static Button createButton(Activity activity, String text) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setTextColor(colorText);
        btn.setTextSize(17);
        btn.setAllCaps(false);
        btn.setFocusable(true);
        // The button can take focus for key navigation but not in touch mode, so a touch press
        // fires the click directly instead of first taking focus.
        btn.setFocusableInTouchMode(false);
        btn.setBackground(buttonBackground(activity, colorCard));
        btn.setPadding(dpToPx(activity, 16), dpToPx(activity, 16), dpToPx(activity, 16), dpToPx(activity, 16));
        btn.setOnFocusChangeListener(new FocusHighlightListener());
        return btn;
    }

    public static Button createOptionButton(Activity activity, String text) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(16);
        btn.setAllCaps(false);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(false);
        StateListDrawable sd = new StateListDrawable();
        // States are matched in the order they are added, so focused wins and the empty state set
        // added last is the fallback. The fallback has a transparent stroke, so roundedShape draws
        // no border and the resting button is a plain accent fill.
        sd.addState(new int[]{android.R.attr.state_focused}, roundedShape(Color.WHITE, colorAccent, dpToPx(activity, 10)));
        sd.addState(new int[0], roundedShape(colorAccent, Color.TRANSPARENT, dpToPx(activity, 10)));
        btn.setBackground(sd);
        btn.setOnFocusChangeListener(new FocusHighlightListener());
        return btn;
    }

    public static StateListDrawable accentSelector(Activity activity) {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor("#33f0a832"));
        g.setCornerRadius(dpToPx(activity, 10));
        g.setStroke(dpToPx(activity, 3), colorAccent);
        // Focused and pressed share one translucent drawable with a 3 dp accent stroke; every
        // other state is transparent.
        sd.addState(new int[]{android.R.attr.state_focused}, g);
        sd.addState(new int[]{android.R.attr.state_pressed}, g);
        sd.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return sd;
    }

    public static EditText createInputField(Activity activity, String hint, boolean isPassword) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(Color.parseColor("#777777"));
        input.setTextColor(colorText);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setBackground(roundedShape(Color.parseColor("#1e1e23"), Color.parseColor("#3a3a42"), dpToPx(activity, 8)));
        input.setPadding(dpToPx(activity, 12), dpToPx(activity, 10), dpToPx(activity, 12), dpToPx(activity, 10));
        if (isPassword) {
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return input;
    }

    public static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. 20 dp at density 2.0 gives
        // 40.5, stored as 40. 3 dp at density 0.75 gives 2.75, stored as 2.
        return (int) (dp * density + 0.5f);
    }

    public static LayerDrawable layeredBackground(Activity activity, int fillColor, int radiusDp) {
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(Color.parseColor("#66000000"));
        shadow.setCornerRadius(dpToPx(activity, radiusDp));

        GradientDrawable fill = new GradientDrawable();
        fill.setColor(fillColor);
        fill.setCornerRadius(dpToPx(activity, radiusDp));

        // The shadow layer keeps its full size. The fill is inset 1 dp at left and top, 3 dp at
        // right and 4 dp at bottom, so the shadow shows mostly along the right and bottom edges.
        LayerDrawable result = new LayerDrawable(new Drawable[]{shadow, fill});
        result.setLayerInset(1, dpToPx(activity, 1), dpToPx(activity, 1), dpToPx(activity, 3), dpToPx(activity, 4));
        return result;
    }

    public static StateListDrawable buttonBackground(Activity activity, int normalFillColor) {
        return selectorBackground(activity, normalFillColor, 12);
    }

    public static StateListDrawable selectorBackground(Activity activity, int normalFillColor, int radiusDp) {
        StateListDrawable sd = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(normalFillColor);
        focused.setCornerRadius(dpToPx(activity, radiusDp));
        focused.setStroke(dpToPx(activity, 3), colorAccent);
        // Focused and selected share a 3 dp accent border, pressed gets 2 dp, and the resting
        // state is the shadowed layeredBackground. The first matching entry wins, so a view that
        // is both focused and pressed shows 3 dp, and the empty state set must stay last.
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        sd.addState(new int[]{android.R.attr.state_selected}, focused);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(normalFillColor);
        pressed.setCornerRadius(dpToPx(activity, radiusDp));
        pressed.setStroke(dpToPx(activity, 2), colorAccent);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);

        sd.addState(new int[0], layeredBackground(activity, normalFillColor, radiusDp));
        return sd;
    }

    public static boolean isTablet(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // Uses the current window width in dp, so the answer can change with rotation or split
        // screen.
        return config.screenWidthDp >= 600;
    }

    public static LinearLayout.LayoutParams topMarginParams(Activity activity, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(activity, marginDp);
        return params;
    }

    /**
     * These static finals are set during class initialization, which runs before any static method
     * here, so the methods never see them unset.
     */
    public static final int colorDeep = Color.parseColor("#0d0d10");
    public static final int colorSurface = Color.parseColor("#1b1b26");
    public static final int colorCard = Color.parseColor("#17171b");
    public static final int colorOverlay = Color.parseColor("#D917171B");
    public static final int colorAccent = Color.parseColor("#f0a832");
    public static final int colorText = Color.parseColor("#f5f5f5");
    public static final int colorTextSecondary = Color.parseColor("#bbbbbb");
    public static final int colorTextMuted = Color.parseColor("#8a8a93");

    public static GradientDrawable roundedShape(int fillColor, int strokeColor, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radiusPx);
        // The stroke width is a fixed 2 px, not dp, and radiusPx is already in pixels, so the
        // callers here convert it with dpToPx first. A transparent stroke colour means no border
        // at all.
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(2, strokeColor);
        }
        return drawable;
    }
}
