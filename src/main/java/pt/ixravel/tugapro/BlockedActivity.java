/*
 * Builds the block screen in code with no layout file: a centred page with the logo, a title and a
 * caption chosen from the intent extras, plus a focused update button in the old-version case.
 */
package pt.ixravel.tugapro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.Localizer;
import app.core.MediaHelpers;
import app.store.SecureStore;

/**
 * The screen that AuthCallback and PinGateCallback open instead of the app: block_kind 1 when the
 * config blocks the app (block_msg is the config's message), 2 when this version is older than the
 * config's minimum, which offers the update.
 */
public class BlockedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The language is set before the Localizer.translate call below, so the button label
        // follows the stored language, which defaults to "pt".
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        LinearLayout page = UiStyles.createPageLayout(this);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(page);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_login);
        page.addView(logo, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 120), UiStyles.dpToPx(this, 120)));

        // A missing block_kind reads as 1, so any value other than 2 shows the blocked texts.
        boolean tooOld = getIntent().getIntExtra("block_kind", 1) == 2;
        String msg = getIntent().getStringExtra("block_msg");
        TextView title = UiStyles.createTitle(this, tooOld ? "Versao desatualizada" : "App bloqueada", 24);
        title.setTextColor(UiStyles.colorAccent);
        page.addView(title, UiStyles.topMarginParams(this, 16));
        // An old version ignores block_msg; otherwise a null or empty message falls back to the
        // generic text.
        page.addView(UiStyles.createCaption(this, tooOld
                ? "Esta versao da app ja nao e suportada. Atualiza para continuar."
                : (msg == null || msg.isEmpty() ? "Contacta quem te forneceu a app." : msg)),
                UiStyles.topMarginParams(this, 8));

        if (tooOld) {
            View update = UiStyles.createOptionButton(this, Localizer.translate("update_now"));
            // The config is read on each click, not when the screen opens.
            update.setOnClickListener(v -> MediaHelpers.showUpdateDialog(this, MediaHelpers.getConfig(this)));
            page.addView(update, UiStyles.topMarginParams(this, 14));
            // Focus goes to the only action, so a D-pad user can press it at once.
            update.requestFocus();
        }
    }
}
