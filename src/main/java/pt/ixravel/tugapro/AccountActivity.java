/*
 * Shows the account screen: a title, a card with the stored session's username, account expiry and
 * entry mode, a hint caption and a sign-out button. The stored "lang" preference (default "pt") is
 * applied before any text is translated. The button is disabled when no session is stored, and its
 * clicks go to AccountDialogClickListener with code 0.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.Localizer;
import app.store.CatalogSource;
import app.store.SecureStore;

public class AccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        int padH = UiStyles.dpToPx(this, 18);
        int padV = UiStyles.dpToPx(this, 16);
        ViewGroup page = UiStyles.createPageLayout(this);
        setContentView(page);

        TextView title = UiStyles.createTitle(this, Localizer.translate("access"), 24.0F);
        title.setTextColor(UiStyles.colorAccent);
        page.addView(title);

        CatalogSource s = SecureStore.getSession(this);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UiStyles.buttonBackground(this, UiStyles.colorCard));
        card.setPadding(padH, padV, padH, padV);
        page.addView(card, UiStyles.topMarginParams(this, 16));

        // With no stored session the card holds only a no-session caption. Otherwise it lists the
        // username, expiry, entry mode and a note about the built-in server.
        if (s == null) {
            card.addView(UiStyles.createCaption(this, "Sem sessao iniciada."));
        } else {
            card.addView(UiStyles.createTitle(this, s.username, 20.0F));
            String exp = SecureStore.getAccountExpiry(this);
            // An empty expiry string shows a fallback caption instead of a blank value.
            card.addView(UiStyles.createCaption(this, exp.isEmpty() ?
                "Validade: nao indicada pelo servidor" : "Conta " + exp),
                UiStyles.topMarginParams(this, 8));
            // Only a session type of exactly "m3u" shows the server-list mode. Any other type,
            // including null, shows the Xtream mode.
            card.addView(UiStyles.createCaption(this, "m3u".equals(s.type)
                ? "Modo de entrada: lista do servidor"
                : "Modo de entrada: aplicacao (Xtream)"),
                UiStyles.topMarginParams(this, 4));
            card.addView(UiStyles.createCaption(this, "O servidor esta incorporado na app e nao e visivel."),
                UiStyles.topMarginParams(this, 4));
        }

        page.addView(UiStyles.createCaption(this,
            "Para entrar com outra linha, termina a sessao e escreve o novo utilizador e senha."),
            UiStyles.topMarginParams(this, 16));

        View out = UiStyles.createOptionButton(this, "Sair / Trocar de conta");
        out.setEnabled(s != null);
        out.setOnClickListener(new AccountDialogClickListener(this, 0));
        page.addView(out, UiStyles.topMarginParams(this, 14));
    }
}
