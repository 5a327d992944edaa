/*
 * Builds and runs the home screen entirely in code, with no layout XML. onCreate loads the saved
 * session and sends the user to MainActivity if there is none. Otherwise it applies the stored
 * language, builds the view tree once in buildLayout from the current display metrics, starts a
 * background catalog task and registers with VpnManager. onResume re-checks the license, rebuilds
 * the history rows, restarts the poster slideshow, and may show the update dialog and the renewal
 * strip and dialog. loadSlides runs on the bg pool and adds decoded posters to the shared slides
 * list, always under a lock on that list, while the main thread reads it. showSlide cross-fades
 * three pairs of image views by flipping one boolean per pair. fitPosterZone resizes the poster
 * whenever the bottom stack's measured height changes.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AccountFormatter;
import app.core.HistoryEntry;
import app.core.DateUtil;
import app.core.Localizer;
import app.core.MediaHelpers;
import app.core.AppConfig;
import app.store.SecureStore;
import app.store.CatalogRepository;
import app.store.CatalogSource;
import app.store.CatalogItem;
import api.ImageLoader;
import api.VpnManager;

/**
 * Every view reference below is created in buildLayout, so all of them stay null when onCreate
 * leaves early for lack of a session.
 */
public class HomeActivity extends Activity {

	/**
	 * Three worker threads shared by the catalog tasks, the license checker and VPN registration.
	 * The pool is shut down in onDestroy, so nothing may be submitted to it after that.
	 */
	private final ExecutorService bg = Executors.newFixedThreadPool(3);
	/**
	 * Main-thread handler; startSlides posts slideTick to it and onPause removes slideTick from
	 * it.
	 */
	final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Handed to VpnManager.register together with bg.
	 */
	private final Executor mainExec = new UiExecutor(this, 0);

	/**
	 * Session loaded in onCreate. Later code such as buildTop and openRenewalPage reads
	 * active.username, which relies on onCreate having finished when there is no session.
	 */
	CatalogSource active;
	private static final int ICON_BTN_DP = 48;

	// Cross-fade: duas imagens de fundo alternadas
	private ImageView backdropA;
	private ImageView backdropB;
	/**
	 * When true, backdropA is the visible image, so showSlide loads the next picture into
	 * backdropB, fades it in, and flips the flag.
	 */
	private boolean showingA = true;
	
	// Faixas horizontais (rows) no fundo
	private LinearLayout continueBlock;
	private LinearLayout continueRow;
	private LinearLayout recentBlock;
	private LinearLayout recentRow;
	/**
	 * Set by addDockCardsRow in landscape or addGridCards in portrait. buildHistoryRows gives it
	 * focus again when nothing visible holds focus.
	 */
	private View firstDockCard; // para foco inicial no D-pad
	/**
	 * Both whole-image views start with 0x0 layout params and zero alpha. showSlide gives the
	 * incoming one a centred rectangle that fits the screen.
	 */
	private ImageView wholeA;
	private ImageView wholeB;
	private boolean showingWholeA = true; // alterna para cross-fade independente
	private ImageView posterA;
	private ImageView posterB;
	private TextView posterTitle;
	private boolean showingPosterA = true;
	private FrameLayout posterFrame; // destino do cross-fade do poster
	private LinearLayout bottomStack;
	private View posterBox;

	// Renovação
	private LinearLayout renewalStrip;
	private TextView renewalStripText;
	private TextView updatePill; // pílula clicável "Nova versão disponível v4.x"
	private boolean updateHandled = false; // evita disparo duplicado do check de update
	/**
	 * Places the poster block below the header. In landscape it sits top-right with a right margin
	 * of 5% of the screen width, e.g. 96 px on a 1920 px wide screen; in portrait it is centred
	 * horizontally.
	 */
	private FrameLayout.LayoutParams buildPosterBoxLp(boolean landscape) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		FrameLayout.LayoutParams lp =
				new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		// Reads headerBottomPx, so buildLayout must compute that field before it calls this
		// method, and it does.
		lp.topMargin = headerBottomPx + UiStyles.dpToPx(this, 6);
		if (landscape) {
			lp.gravity = Gravity.TOP | Gravity.END;
			lp.rightMargin = Math.round(dm.widthPixels * 0.05f);
		} else {
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		return lp;
	}
	/**
	 * fitPosterZone combines this flag with posterFits, so the poster block stays hidden until a
	 * slide has really been shown.
	 */
	private boolean slideShown = false; // true após o primeiro cartaz ser exibido
	// Tamanhos responsivos ("100%") — calculados uma vez em buildLayout.
	private int dockHPx;      // altura dos cartões/dock — cresce com a tela
	/**
	 * Two of these buttons stack in the tool column beside the dock. Each is half the dock height
	 * minus 8dp, never below 32dp: a 240 px dock with 8dp as 16 px gives (240 − 16) / 2 = 112 px.
	 */
	private int iconBtnPx;    // engrenagem/refresh (quadrados, alinhados ao dock)
	/**
	 * Null when the stored expiry date cannot be parsed. renewalLongDate indexes this array, so it
	 * must only run when the renewal state is not RENEW_NONE.
	 */
	private int[] renewalExpYmd = null;  // expiração parseada (ano, mês 1-12, dia)
	// 0: nada; 1: faltam 2-3 dias; 2: falta 0-1 dia; 3: expirada
	private static final int RENEW_NONE = 0, RENEW_SOON = 1, RENEW_TODAY = 2, RENEW_EXPIRED = 3;
	private int renewalState = RENEW_NONE;
	/**
	 * Long.MIN_VALUE marks an unparsable expiry. In every other case it holds the signed day count
	 * from today to the expiry date.
	 */
	private long renewalDays = Long.MIN_VALUE;

	// Re-validação da licença em segundo plano.
	private LicenseChecker revalidator;

	/**
	 * onResume compares this with the stored "lang" preference and recreates the activity when
	 * they differ, because every label is translated only once, at build time.
	 */
	private String builtLang = "pt";   // idioma em que os labels foram traduzidos
	private boolean posterFits = true;
	/**
	 * Starts at -1 so that the first measured height never matches and the first fit always runs.
	 */
	private int lastFitBottomH = -1;

	// Cartazes já descarregados (preenchidos em segundo plano por loadSlides).
	final List<SlideEntry> slides = new ArrayList<>();
	int slideIndex = 0;
	boolean poolDone = false;
	private boolean fitDone = false;
	private int headerBottomPx;
    private int logoSizePx;
    private boolean slidesStarted = false;
    /**
     * Posted with a 6 s delay by startSlides and removed in onPause. Because the same instance is
     * used, removeCallbacks removes every pending copy.
     */
    private final Runnable slideTick = new HomeTask(this, 4);
    private FrameLayout.LayoutParams matchParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Vertical gradient that is fully transparent across the top two stops, then darkens towards
	 * near-opaque black at the bottom. This keeps the history rows and dock readable over any
	 * picture.
	 */
	private GradientDrawable scrimPhoto() {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.parseColor("#00000000"), Color.parseColor("#00000000"),
						Color.parseColor("#33000000"), Color.parseColor("#A6000000") });
	}

	// Fundo da pílula de atualização: borda de destaque mais grossa ao focar/premir.
	private StateListDrawable updatePillBg() {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable focused = new GradientDrawable();
		focused.setColor(Color.parseColor("#A62A2A31"));
		focused.setCornerRadius(UiStyles.dpToPx(this, 20));
		focused.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
		sld.addState(new int[] { android.R.attr.state_focused }, focused);
		sld.addState(new int[] { android.R.attr.state_selected }, focused);
		sld.addState(new int[] { android.R.attr.state_pressed }, focused);
		GradientDrawable normal = new GradientDrawable();
		normal.setColor(Color.parseColor("#8C000000"));
		normal.setCornerRadius(UiStyles.dpToPx(this, 20));
		normal.setStroke(UiStyles.dpToPx(this, 1), UiStyles.colorAccent);
		// StateListDrawable uses the first state set that matches. The empty set matches
		// everything, so it has to be added last or the focused border would never appear.
		sld.addState(new int[] {}, normal);
		return sld;
	}

	// Abre a página de pagamento/renovação no browser, com o utilizador pré-preenchido.
	final void openRenewalPage() {
		// Without a session the page opens with an empty user value.
		String user = (active != null) ? active.username : "";
		try {
			// Se não houver browser, cai no aviso.
			String u = (user == null) ? "" : user;
			// If encoding fails, the raw name stays in the query string.
			try { u = URLEncoder.encode(u, "UTF-8"); } catch (UnsupportedEncodingException ue) { /* mantém sem codificar */ }
			Uri uri = Uri.parse("https://payments.example/pagar?user=" + u);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			// Any exception from building the intent or starting it ends here, for example when no
			// app can handle ACTION_VIEW, and the user sees a short toast instead.
			Toast.makeText(this, Localizer.translate("renew_now"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Title of the renewal dialog. RENEW_TODAY splits on the exact day count (0 gives
	 * "renew_today", 1 gives "renew_1day"). Only RENEW_SOON passes the count, which is 2 or 3,
	 * into the format string. RENEW_NONE maps to an empty key, and showRenewalDialog is never
	 * reached in that state.
	 */
	private String renewalHeadline() {
		String key;
		switch (renewalState) {
		case RENEW_SOON: key = "renew_days"; break;
		case RENEW_TODAY: key = (renewalDays == 0) ? "renew_today" : "renew_1day"; break;
		case RENEW_EXPIRED: key = "renew_expired"; break;
		default: key = ""; break;
		}
		if (renewalState == RENEW_SOON) return String.format(Localizer.translate(key), renewalDays);
		return Localizer.translate(key);
	}

	/**
	 * Strip text chosen with the same rules as renewalHeadline but from the "renew_strip_*" keys.
	 * refreshRenewal calls it only when the state is not RENEW_NONE.
	 */
	private String renewalStripPhrase() {
		String key;
		switch (renewalState) {
		case RENEW_SOON: key = "renew_strip_days"; break;
		case RENEW_TODAY: key = (renewalDays == 0) ? "renew_strip_today" : "renew_strip_1day"; break;
		case RENEW_EXPIRED: key = "renew_strip_expired"; break;
		default: key = ""; break;
		}
		if (renewalState == RENEW_SOON) return String.format(Localizer.translate(key), renewalDays);
		return Localizer.translate(key);
	}

	// Data de expiração por extenso, para o corpo do diálogo.
	private String renewalLongDate() {
		Calendar c = Calendar.getInstance();
		// clear() resets every field, including time of day, so only the year, month and day set
		// next are used.
		c.clear();
		c.set(renewalExpYmd[0], renewalExpYmd[1] - 1, renewalExpYmd[2]); // mês: Calendar usa 0-11
		String lang = Localizer.getLanguage();
		// English gets a month-first pattern. Every other language code becomes a Locale and uses
		// the day-first "de" pattern with that locale's month names.
		Locale loc = "en".equals(lang) ? Locale.ENGLISH : new Locale(lang);
		String pt = "en".equals(lang) ? "MMMM d, yyyy" : "d 'de' MMMM 'de' yyyy";
		return new SimpleDateFormat(pt, loc).format(c.getTime());
	}

	// Borda cor-de-estado, mais grossa quando a faixa ganha foco.
	private StateListDrawable renewalStripBg(int borderColor) {
		// Same shape as updatePillBg, except that the border takes the colour of the renewal
		// state.
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable focused = new GradientDrawable();
		focused.setColor(Color.parseColor("#A62A2A31"));
		focused.setCornerRadius(UiStyles.dpToPx(this, 20));
		focused.setStroke(UiStyles.dpToPx(this, 2), borderColor);
		sld.addState(new int[] { android.R.attr.state_focused }, focused);
		sld.addState(new int[] { android.R.attr.state_selected }, focused);
		sld.addState(new int[] { android.R.attr.state_pressed }, focused);
		GradientDrawable normal = new GradientDrawable();
		normal.setColor(Color.parseColor("#8C000000"));
		normal.setCornerRadius(UiStyles.dpToPx(this, 20));
		normal.setStroke(UiStyles.dpToPx(this, 1), borderColor);
		sld.addState(new int[] {}, normal);
		return sld;
	}

	// Mostra a pílula "Nova versão disponível" quando a configuração pede atualização
	// para a versão instalada; inclui a versão (4.x) no texto quando é conhecida.
	final void refreshUpdatePill() {
		// Null until buildTop has created the pill, so calls made before that point do nothing.
		if (updatePill == null) return;
		try {
			AppConfig cfg = MediaHelpers.getConfig(this);
			int verInst = MediaHelpers.getAppVersionCode(this);
			if (MediaHelpers.isUpdateAvailable(cfg, verInst)) {
				int t = cfg.latestVersionCode;
				// Builds the version label from latestVersionCode by simple arithmetic:
				// values 18 to 117 become "4." plus (t − 18), e.g. 23 gives "4.5" and 117 gives
				// "4.99". Any value outside that range falls back to the banner without a version.
				String label = (t >= 18 && t <= 117) ? ("4." + (t - 18)) : null;
				updatePill.setText(label != null
						? String.format(Localizer.translate("update_banner_fmt"), label)
						: Localizer.translate("update_banner"));
				updatePill.setVisibility(View.VISIBLE);
			} else {
				updatePill.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {
			// Any failure while reading the config or the installed version hides the pill instead
			// of showing stale text.
			updatePill.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every size is computed once in buildLayout from the display metrics, so a rotation or
		// resize rebuilds the whole activity rather than adjusting views.
		recreate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = SecureStore.getSession(this);
		// finish() inside onCreate sends the activity straight to onDestroy without onResume, so
		// no code below runs with a null session.
		if (active == null) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
		// The language must be set before buildLayout, because the labels are translated while the
		// views are created.
		Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
		builtLang = Localizer.getLanguage();
		buildLayout();
		loadCatalogInfo();
		// Called last, after the layout exists, and shares the bg pool with the catalog load.
		VpnManager.register(this, active.username, active.password, bg, mainExec);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code is forwarded, passing whether the user accepted (RESULT_OK) to
		// VpnManager.onVpnResult.
		if (requestCode == 44901) {
			VpnManager.onVpnResult(this, resultCode == android.app.Activity.RESULT_OK);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Re-valida a licença ao voltar à Home.
		if (revalidator == null) revalidator = new LicenseChecker(this, bg);
		revalidator.schedule();
		String nowLang = SecureStore.getPrefString(this, "lang", "pt");
		// A language change recreates the activity and returns at once, leaving the rest of this
		// method to the new instance's own onResume.
		if (!nowLang.equals(builtLang)) {
			Localizer.setLanguage(nowLang);
			builtLang = Localizer.getLanguage();
			recreate();
			return;
		}
		// Recarrega as filas "Continuar a ver" e "Recentes".
		buildHistoryRows();
		// Retoma os cartazes mesmo se parou quando o app estava em segundo plano.
		synchronized (slides) {
			// Synchronized because loadSlides adds to the list on a worker thread. onPause clears
			// slidesStarted, so the slideshow restarts here once posters exist.
			if (!slidesStarted && !slides.isEmpty()) startSlides();
		}
		// Aviso de nova versão: uma vez por criação da Home, respeitando o adiamento
		// guardado em "updateSnoozeUntil".
		if (!updateHandled) {
			try {
				AppConfig cfg = MediaHelpers.getConfig(this);
				int verInst = MediaHelpers.getAppVersionCode(this);
				long snoozeUntil = 0L;
				// A missing or malformed snooze value leaves 0, which means no snooze is active.
				try { snoozeUntil = Long.parseLong(SecureStore.getPrefString(this, "updateSnoozeUntil", "0").trim()); }
				catch (Exception ignored) {}
				// The dialog needs both the config's update rule and an expired snooze time;
				// isFinishing and isDestroyed guard against showing a dialog on a dead window.
				boolean force = MediaHelpers.isUpdateAvailable(cfg, verInst) && System.currentTimeMillis() >= snoozeUntil;
				if (force && !isFinishing() && !isDestroyed()) MediaHelpers.showUpdateDialog(this, cfg);
			} catch (Exception ignored) {}
			// Set even after an exception, so each activity instance makes at most one attempt.
			updateHandled = true;
		}
		refreshUpdatePill();
		// refreshRenewal recomputes renewalState and renewalExpYmd, which maybeShowRenewalDialog
		// reads next, so this order must stay.
		refreshRenewal();
		maybeShowRenewalDialog();
	}

	@Override protected void onPause() {
		super.onPause();
		// Para a re-validação e os cartazes enquanto a Home está em segundo plano.
		if (revalidator != null) revalidator.cancel();
		// Clearing slidesStarted together with the callback lets startSlides in onResume post the
		// tick again.
		ui.removeCallbacks(slideTick); slidesStarted = false;
	}
	/**
	 * shutdown() refuses new tasks but does not interrupt those already running, so a slide
	 * download can still finish after the activity is gone.
	 */
	@Override protected void onDestroy() { bg.shutdown(); super.onDestroy(); }

	private void buildLayout() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Paisagem quando a largura é maior que a altura.
		boolean landscape = dm.widthPixels > dm.heightPixels;
		// Dock responsivo: paisagem = 28% da altura (entre 76 e 120dp); retrato = 104dp.
		dockHPx = landscape
				? Math.max(MediaHelpers.roundScaled(76, dm.density), Math.min(MediaHelpers.roundScaled(120, dm.density), Math.round(dm.heightPixels * 0.28f)))
				: MediaHelpers.roundScaled(104, dm.density);
		// Must run after dockHPx is set, because the icon button size is derived from the dock
		// height.
		iconBtnPx = Math.max(UiStyles.dpToPx(this, 32), (dockHPx - UiStyles.dpToPx(this, 8)) / 2);

		logoSizePx = MediaHelpers.computeLogoSize(dm.heightPixels, dm.density);

		// Header bottom is a 12dp gap plus the logo size. fitPosterZone repeats the same formula
		// on its own, so the two must be changed together.
		headerBottomPx = ((MediaHelpers.roundScaled(12, dm.density)) + (MediaHelpers.computeLogoSize(dm.heightPixels, dm.density)));

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		// The root goes in first and children are added afterwards. Their order of addition is
		// their drawing order: backdrops, whole images, veil, scrim, poster, bottom stack, header,
		// and version label on top.
		setContentView(root);

		// Fundo da Home: cross-fade entre duas imagens decodificadas em segundo plano.
		backdropA = new ImageView(this);
		backdropA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// backdropA starts with the bundled picture and backdropB starts transparent, so the first
		// slide fades in over that picture.
		backdropA.setImageResource(R.drawable.background);
		root.addView(backdropA, matchParams());
		backdropB = new ImageView(this);
		backdropB.setScaleType(ImageView.ScaleType.CENTER_CROP);
		backdropB.setAlpha(0f);
		root.addView(backdropB, matchParams());

		wholeA = new ImageView(this);
		wholeA.setScaleType(ImageView.ScaleType.FIT_XY);
		wholeA.setAlpha(0f);
		// Zero size keeps this view out of the layout until showSlide assigns real bounds.
		root.addView(wholeA, new FrameLayout.LayoutParams(0, 0));
		wholeB = new ImageView(this);
		wholeB.setScaleType(ImageView.ScaleType.FIT_XY);
		wholeB.setAlpha(0f);
		root.addView(wholeB, new FrameLayout.LayoutParams(0, 0));

		// Véu escuro uniforme sobre a imagem.
		View darkVeil = new View(this);
		darkVeil.setBackgroundColor(Color.parseColor("#66000000"));
		root.addView(darkVeil, matchParams());

		View scrim = new View(this);
		scrim.setBackground(scrimPhoto());
		root.addView(scrim, matchParams());

		// Bloco do cartaz. Responsivo: cresce com a tela.
		posterBox = buildPosterBox(landscape);
		// buildPosterBox already assigns posterBox itself; assigning its return value here stores
		// the same view again.
		root.addView(posterBox, buildPosterBoxLp(landscape));
        bottomStack = new LinearLayout(this);
		bottomStack.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams btLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		btLp.gravity = Gravity.BOTTOM;
		bottomStack.setPadding(UiStyles.dpToPx(this, 20), 0, UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 14));
		root.addView(bottomStack, btLp);
		continueBlock = historyBlock(Localizer.translate("continue_watching"));
		// Depends on historyBlock's structure: the label is child 0, the HorizontalScrollView is
		// child 1, and the row is the scroll view's only child. Changing historyBlock breaks this
		// cast.
		continueRow = (LinearLayout) ((HorizontalScrollView) continueBlock.getChildAt(1)).getChildAt(0);
		bottomStack.addView(continueBlock);
		recentBlock = historyBlock(Localizer.translate("recent"));
		recentRow = (LinearLayout) ((HorizontalScrollView) recentBlock.getChildAt(1)).getChildAt(0);
		bottomStack.addView(recentBlock);
		// The argument is "portrait", so landscape gets the single-row dock and portrait the
		// 3-column grid.
		bottomStack.addView(buildDock(!landscape));

		// Added after the bottom stack so the header draws above it. This call also runs the first
		// refreshUpdatePill and refreshRenewal.
		buildTop(root, landscape);

		// Encaixa a zona do cartaz depois de medir o rodapé (cartões do dock). Reencaixa quando o tamanho muda.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new PosterLayoutListener(this));

		// Versão do app, pequena no canto inferior direito da Home.
		TextView appVer = new TextView(this);
		String vn = MediaHelpers.getAppVersionName(this);
		if (vn == null) vn = "";
		vn = vn.trim();
		// Blank or missing version names fall back to 4.5. A leading v or V is dropped so the text
		// never shows a doubled prefix: "v4.7" shows as "v4.7", and a bare "V" becomes empty and
		// falls back to 4.5.
		if (vn.isEmpty()) vn = "4.5";
		if (vn.startsWith("v") || vn.startsWith("V")) vn = vn.substring(1);
		appVer.setText("v" + (vn.isEmpty() ? "4.5" : vn));
		appVer.setTextColor(Color.parseColor("#DDFFFFFF"));
		appVer.setTextSize(12f);
		FrameLayout.LayoutParams avLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		avLp.gravity = Gravity.BOTTOM | Gravity.END;
		avLp.rightMargin = UiStyles.dpToPx(this, 10);
		avLp.bottomMargin = UiStyles.dpToPx(this, 3);
		root.addView(appVer, avLp);
	}

	// Bloco do cartaz: imagem (2:3) com cross-fade e título por baixo.
	private View buildPosterBox(boolean landscape) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Starting size before any measuring: 58% of the height in landscape and 38% in portrait,
		// with width at 2/3 of that. On a 1080 px landscape screen that is 626 × 417 px.
		// fitPosterZone later shrinks it to fit.
		int posterH = Math.round(dm.heightPixels * (landscape ? 0.58f : 0.38f));
		int posterW = Math.round(posterH * 2f / 3f);

		// VERTICAL: cartaz (2/3) + título embaixo, num bloco compacto.
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setVisibility(View.GONE); // só aparece quando o primeiro cartaz for decodificado
		// Stored at once so that fields built below and fitPosterZone refer to this same box.
		posterBox = box;

		// Cross-fade no mesmo molde dos fundos. O FrameLayout se encaixa ao tamanho do cartaz.
		FrameLayout frame = new FrameLayout(this);
		// Sombra sob o cartaz.
		frame.setElevation(UiStyles.dpToPx(this, 14));
		posterFrame = frame;
		box.addView(frame, new LinearLayout.LayoutParams(posterW, posterH));

		// Cantos arredondados (8dp) nas duas imagens do cartaz.
		int rr = UiStyles.dpToPx(this, 8);
		final int rrFinal = rr;
		final RoundOutlineProvider posterRound = new RoundOutlineProvider(rrFinal, 1);

		posterA = new ImageView(this);
		posterA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		posterA.setOutlineProvider(posterRound);
		posterA.setClipToOutline(true);
		frame.addView(posterA, matchParams());
		posterB = new ImageView(this);
		posterB.setScaleType(ImageView.ScaleType.CENTER_CROP);
		posterB.setOutlineProvider(posterRound);
		posterB.setClipToOutline(true);
		// Only posterB starts transparent. showingPosterA is true at first, so the first slide
		// loads into posterB and fades it in over the empty posterA.
		posterB.setAlpha(0f);
		frame.addView(posterB, matchParams());

		posterTitle = new TextView(this);
		posterTitle.setTextColor(Color.WHITE);
		posterTitle.setTextSize(15f);
		posterTitle.setTypeface(Typeface.DEFAULT_BOLD);
		posterTitle.setGravity(Gravity.CENTER);
		posterTitle.setMaxLines(2);
		posterTitle.setEllipsize(TextUtils.TruncateAt.END);
		posterTitle.setShadowLayer(6f, 0, 2f, Color.BLACK);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(posterW, LinearLayout.LayoutParams.WRAP_CONTENT);
		tp.topMargin = UiStyles.dpToPx(this, 8);
		box.addView(posterTitle, tp);
		return box;
	}

	// Topo-esquerda: aviso (se houver), linha do utilizador, pílula de atualização,
	// faixa de renovação e, em paisagem, atalhos rápidos. Topo-direita: logótipo.
	private void buildTop(FrameLayout root, boolean landscape) {
		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		topLp.gravity = Gravity.TOP | Gravity.START;
		topLp.leftMargin = UiStyles.dpToPx(this, 30);
		topLp.topMargin = UiStyles.dpToPx(this, 20);
		root.addView(top, topLp);

		String notice = MediaHelpers.getConfig(this).notice;
		// The notice title and text are added only for a non-blank notice, and the text is shown
		// trimmed and limited to three lines.
		if (notice != null && !notice.trim().isEmpty()) {
			TextView noticeTitle = new TextView(this);
			noticeTitle.setText(Localizer.translate("notice"));
			noticeTitle.setTextColor(Color.WHITE);
			noticeTitle.setTextSize(14f);
			noticeTitle.setShadowLayer(5f, 0, 2f, Color.BLACK);
			top.addView(noticeTitle);
			TextView noticeText = new TextView(this);
			noticeText.setText(notice.trim());
			noticeText.setTextColor(Color.parseColor("#E8FFFFFF"));
			noticeText.setTextSize(12f);
			noticeText.setShadowLayer(4f, 0, 1f, Color.BLACK);
			noticeText.setMaxLines(3);
			LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 300), LinearLayout.LayoutParams.WRAP_CONTENT);
			nlp.topMargin = UiStyles.dpToPx(this, 3);
			top.addView(noticeText, nlp);
		}

		String expiry = SecureStore.getAccountExpiry(this);
		TextView userLine = new TextView(this);
		userLine.setText(AccountFormatter.formatAccount(Localizer.translate("user"), active.username, expiry));
		userLine.setTextColor(Color.parseColor("#B3FFFFFF"));
		userLine.setTextSize(11f);
		userLine.setShadowLayer(4f, 0, 1f, Color.BLACK);
		LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ulp.topMargin = UiStyles.dpToPx(this, 3);
		top.addView(userLine, ulp);

		updatePill = new TextView(this);
		updatePill.setTextColor(UiStyles.colorAccent);
		updatePill.setTextSize(12f);
		updatePill.setSingleLine(true);
		updatePill.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 5));
		updatePill.setBackground(updatePillBg());
		updatePill.setFocusable(true);
		// Focusable for D-pad navigation but not in touch mode, so a single tap triggers the click
		// instead of first taking focus.
		updatePill.setFocusableInTouchMode(false);
		updatePill.setClickable(true);
		updatePill.setOnFocusChangeListener(new FocusHighlightListener());
		updatePill.setVisibility(View.GONE);
		updatePill.setOnClickListener(new HomeButtonListener(this, 0));
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		plp.topMargin = UiStyles.dpToPx(this, 8);
		top.addView(updatePill, plp);
		// First check, made as soon as the pill exists; onResume checks again on every return to
		// the screen.
		refreshUpdatePill();

		renewalStrip = new LinearLayout(this);
		renewalStrip.setOrientation(LinearLayout.HORIZONTAL);
		renewalStrip.setGravity(Gravity.CENTER_VERTICAL);
		renewalStrip.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 5));
		renewalStrip.setVisibility(View.GONE);
		renewalStripText = new TextView(this);
		renewalStripText.setTextColor(Color.WHITE);
		renewalStripText.setTextSize(12f);
		renewalStripText.setSingleLine(true);
		renewalStripText.setShadowLayer(4f, 0, 1f, Color.BLACK);
		renewalStrip.addView(renewalStripText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Button renewBtn = UiStyles.createOptionButton(this, Localizer.translate("renew_btn"));
		renewBtn.setTextSize(12f);
		renewBtn.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
		renewBtn.setOnClickListener(new HomeButtonListener(this, 1));
		LinearLayout.LayoutParams rblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rblp.leftMargin = UiStyles.dpToPx(this, 10);
		renewalStrip.addView(renewBtn, rblp);
		LinearLayout.LayoutParams rslp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rslp.topMargin = UiStyles.dpToPx(this, 8);
		top.addView(renewalStrip, rslp);
		// Fills the strip right away. onResume calls it again, so a date that has passed is picked
		// up without a rebuild.
		refreshRenewal();

		if (landscape) {
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mlp.topMargin = UiStyles.dpToPx(this, 10);
			top.addView(buildMiniRow(), mlp);
		}

		// Uses logoSizePx from buildLayout, which is the same value added into headerBottomPx, so
		// the poster starts below the logo.
		int logoSize = logoSizePx;
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.background);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int logoRadius = UiStyles.dpToPx(this, 10);
		logo.setOutlineProvider(new RoundOutlineProvider(logoRadius, 0));
		logo.setClipToOutline(true);
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(logoSize, logoSize);
		llp.gravity = Gravity.TOP | Gravity.END;
		llp.rightMargin = UiStyles.dpToPx(this, 18);
		llp.topMargin = UiStyles.dpToPx(this, 12);
		root.addView(logo, llp);
	}

	// Preenche "Continuar a ver" (VOD/séries com pelo menos 10 s e menos de 95% vistos)
	// e "Recentes" (até 12), sem itens repetidos.
	private void buildHistoryRows() {
		// Null before buildLayout has run, which is the case when onCreate left early.
		if (continueRow == null) return;
		ArrayList<HistoryEntry> history = SecureStore.getHistory(this);
		ArrayList<HistoryEntry> inProgress = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		for (HistoryEntry e : history) {
			// Only VOD or series entries with a known duration qualify, played at least 10 s and
			// under 95%. With a duration of 3,600,000 ms the limit is 3,420,000 ms, so a position
			// of 3,500,000 is treated as finished and skipped.
			boolean resumable = e != null && ("vod".equals(e.kind) || "series".equals(e.kind))
					&& e.dur > 0 && e.pos >= 10000 && e.pos < (long) (e.dur * 0.95);
			if (!resumable) continue;
			String key = MediaHelpers.historyKey(e);
			// On a duplicate key the first entry in history order wins. Entries whose key is empty
			// are never de-duplicated.
			if (!key.isEmpty() && !seen.add(key)) continue;
			inProgress.add(e);
		}
		continueRow.removeAllViews();
		continueBlock.setVisibility(inProgress.isEmpty() ? View.GONE : View.VISIBLE);
		for (HistoryEntry e : inProgress) {
			continueRow.addView(continueCard(e));
		}

		ArrayList<HistoryEntry> recent = new ArrayList<>();
		HashSet<String> seenRecent = new HashSet<>();
		// Takes every entry type, de-duplicated the same way, and stops once 12 unique entries are
		// collected.
		for (HistoryEntry e : history) {
			String key = MediaHelpers.historyKey(e);
			if (!key.isEmpty() && !seenRecent.add(key)) continue;
			recent.add(e);
			if (recent.size() >= 12) break;
		}
		recentRow.removeAllViews();
		recentBlock.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
		for (HistoryEntry e : recent) {
			recentRow.addView(recentCard(e));
		}

		View focus = getCurrentFocus();
		// Rebuilding the rows can remove the focused card. If nothing visible holds focus, focus
		// returns to the first dock card so the D-pad still works.
		if (firstDockCard != null && (focus == null || !focus.isShown())) {
			firstDockCard.requestFocus();
		}
		if (bottomStack != null) {
			// Posted to bottomStack so it runs on a later main-thread pass, after the row changes
			// above.
			bottomStack.post(new HomeTask(this, 1));
		}
	}

	// Calcula os dias até à expiração e o estado da renovação.
	private void computeRenewal() {
		String expiry = SecureStore.getAccountExpiry(this);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// parseDate returns null for an unparsable date, which yields the Long.MIN_VALUE sentinel
		// below.
		renewalExpYmd = DateUtil.parseDate(expiry);
		int[] ymd = DateUtil.parseDate(expiry);
		long days = (ymd == null)
				? Long.MIN_VALUE
				: DateUtil.toEpochDay(ymd[0], ymd[1], ymd[2]) - DateUtil.toEpochDay(year, month, day);
		// The difference is taken in epoch days, so the time of day has no effect. Expiry three
		// days after today gives 3, expiry tomorrow gives 1, and expiry yesterday gives −1.
		renewalDays = days;
		int state;
		// The sentinel has to be tested first because Long.MIN_VALUE is also below 0. After that:
		// below 0 is EXPIRED, 0–1 is TODAY, 2–3 is SOON, and 4 or more is NONE.
		if (days == Long.MIN_VALUE) state = RENEW_NONE;
		else if (days < 0) state = RENEW_EXPIRED;
		else if (days <= 1) state = RENEW_TODAY;
		else if (days > 3) state = RENEW_NONE;
		else state = RENEW_SOON;
		renewalState = state;
	}

	private void refreshRenewal() {
		if (renewalStrip == null) return;
		computeRenewal();
		if (renewalState == RENEW_NONE) {
			renewalStrip.setVisibility(View.GONE);
		} else {
			renewalStripText.setText(renewalStripPhrase());
			// The value 0 could only remain for RENEW_NONE, and this branch never sees that state.
			int border = 0;
			switch (renewalState) {
			case RENEW_SOON: border = 0xFFF2B234; break;    // amarelo
			case RENEW_TODAY: border = 0xFFF07D1A; break;   // laranja
			case RENEW_EXPIRED: border = 0xFFE5484D; break; // vermelho
			}
			renewalStrip.setBackground(renewalStripBg(border));
			renewalStrip.setVisibility(View.VISIBLE);
		}
	}

	private void maybeShowRenewalDialog() {
		if (renewalStrip == null || isFinishing()) return;
		if (renewalState == RENEW_NONE || renewalExpYmd == null) return;
		Calendar c = Calendar.getInstance();
		String today = DateUtil.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		// The key combines the state with the expiry date. The dialog appears when either the key
		// or the stored day differs, so at most once per day for each state and expiry, and again
		// on the same day if the state moves, e.g. from SOON to TODAY.
		String state = renewalState + "|" + DateUtil.formatDate(renewalExpYmd[0], renewalExpYmd[1], renewalExpYmd[2]);
		String shownState = SecureStore.getPrefString(this, "renewModalKey", "");
		String shownDay = SecureStore.getPrefString(this, "renewModalDay", "");
		boolean shouldShow = !state.equals(shownState) || !today.equals(shownDay);
		if (!shouldShow) return;
		showRenewalDialog();
		// Saved after show() returns, so the dialog counts as seen even if the user dismisses it
		// at once.
		SecureStore.setPrefString(this, "renewModalKey", state);
		SecureStore.setPrefString(this, "renewModalDay", today);
	}

	// Diálogo de aviso de renovação. Texto conforme o estado; enquanto a conta não
	// expirou mostra também "Depois" à esquerda de "Renovar".
	private void showRenewalDialog() {
		// Same state-to-colour mapping as refreshRenewal; it colours both the border and the
		// title.
		int borderColor = 0;
		switch (renewalState) {
		case RENEW_SOON: borderColor = 0xFFF2B234; break;
		case RENEW_TODAY: borderColor = 0xFFF07D1A; break;
		case RENEW_EXPIRED: borderColor = 0xFFE5484D; break;
		}
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(UiStyles.dpToPx(this, 24), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 24), UiStyles.dpToPx(this, 20));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.parseColor("#F217171B"));
		bg.setCornerRadius(UiStyles.dpToPx(this, 16));
		bg.setStroke(UiStyles.dpToPx(this, 3), borderColor);
		box.setBackground(bg);

		TextView title = new TextView(this);
		title.setText(renewalHeadline());
		title.setTextColor(borderColor);
		title.setTextSize(22f);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		box.addView(title);

		TextView body = new TextView(this);
		if (renewalState == RENEW_EXPIRED) {
			// Both body keys take the long expiry date. renewalExpYmd is non-null here because
			// maybeShowRenewalDialog returns when it is null.
			body.setText(String.format(Localizer.translate("renew_body_expired"), renewalLongDate()));
		} else {
			body.setText(String.format(Localizer.translate("renew_body"), renewalLongDate()));
		}
		body.setTextColor(UiStyles.colorTextSecondary);
		body.setTextSize(15f);
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bp.topMargin = UiStyles.dpToPx(this, 10);
		box.addView(body, bp);

		// Linha de botões, alinhada à direita: Depois à esquerda, Renovar à direita.
		LinearLayout btnRow = new LinearLayout(this);
		btnRow.setOrientation(LinearLayout.HORIZONTAL);
		btnRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		brp.topMargin = UiStyles.dpToPx(this, 18);
		box.addView(btnRow, brp);

		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An expired account gets only the renew button, with no "later" choice.
		boolean bothButtons = (renewalState == RENEW_SOON || renewalState == RENEW_TODAY);
		if (bothButtons) {
			Button later = UiStyles.createButton(this, Localizer.translate("renew_later"));
			later.setTextSize(14f);
			later.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 10));
			later.setOnClickListener(new DialogButtonListener(this,d,0));
			btnRow.addView(later, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		Button renew = UiStyles.createOptionButton(this, Localizer.translate("renew_now"));
		renew.setTextSize(14f);
		renew.setPadding(UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 10));
		renew.setOnClickListener(new DialogButtonListener(this,d,1));
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The left margin is added only when a "later" button sits to its left.
		if (bothButtons) rlp.leftMargin = UiStyles.dpToPx(this, 10);
		btnRow.addView(renew, rlp);

		d.setContentView(box);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			DisplayMetrics dmm = getResources().getDisplayMetrics();
			// Width is the smaller of 520dp and 88% of the screen. On a 1080 px wide screen at
			// density 3, 1560 px against 950 px gives 950 px.
			int w = Math.min(UiStyles.dpToPx(this, 520), (int) (dmm.widthPixels * 0.88f));
			d.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		d.setCancelable(true);
		d.show();
		// Focus goes to the renew button so a D-pad user can confirm it directly.
		renew.requestFocus();
	}

	private void loadCatalogInfo() {
		// Runs on the bg pool; onCreate calls this once after the layout is built.
		bg.execute(new HomeTask(this, 2));
	}

	// Atualização manual do catálogo (em segundo plano).
	private void refreshCatalog() {
		// The toast is shown on the main thread before the work is handed to the pool.
		Toast.makeText(this, "A atualizar...", Toast.LENGTH_SHORT).show();
		bg.execute(new HomeTask(this, 0));
	}

	// Bloco de histórico: título + fila horizontal de cartões.
	private LinearLayout historyBlock(String title) {
		LinearLayout block = new LinearLayout(this);
		block.setOrientation(LinearLayout.VERTICAL);
		// buildHistoryRows makes the block visible once it has at least one card.
		block.setVisibility(View.GONE); // aparece só se houver itens
		TextView label = UiStyles.createTitle(this, title, 17f);
		label.setTextColor(UiStyles.colorAccent);
		label.setShadowLayer(5f, 0, 2f, Color.BLACK);
		block.addView(label);
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The row must stay the scroll view's only child, since buildLayout fetches it with
		// getChildAt(0).
		scroll.addView(row);
		LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		srp.topMargin = UiStyles.dpToPx(this, 6);
		block.addView(scroll, srp);
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		blp.topMargin = UiStyles.dpToPx(this, 10);
		block.setLayoutParams(blp);
		return block;
	}

	// Cartão reutilizável da grade: ícone + label.
	private View gridCard(GridLayout grid, int icon, String label, final String mode) {
		return gridCard(grid, icon, label, mode, null);
	}

	// Variante com SÍMBOLO quando não há ícone dedicado (ex.: ★ Favoritos, 🔍 Pesquisar).
	private View gridCard(GridLayout grid, int icon, String label, final String mode, String symbol) {
		View card = cardInner(icon, label, symbol, 40);
		card.setBackground(dockBg(6));
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		// Width 0 with a column weight of 1 makes the cards share each 3-column row equally.
		lp.width = 0;
		lp.height = UiStyles.dpToPx(this, 96);
		lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
		lp.setMargins(UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 5));
		card.setLayoutParams(lp);
		card.setOnClickListener(new DockClickListener(this,mode, 1));
		grid.addView(card);
		return card;
	}

	// Ações do dock: abrem o catálogo (mode) ou Configurações/Atualizar.
	final void onDockAction(String mode) {
		// Settings, account, search, favorites and refresh are matched first. Any other mode, such
		// as live, vod, series or radio, goes to BrowseActivity with that mode as its extra.
		if ("settings".equals(mode)) {
			startActivity(new Intent(this, SettingsActivity.class));
			return;
		}
		if ("account".equals(mode)) {
			startActivity(new Intent(this, AccountActivity.class));
			return;
		}
		if ("search".equals(mode)) {
			startActivity(new Intent(this, SearchActivity.class));
			return;
		}
		if ("favorites".equals(mode)) {
			Intent fi = new Intent(this, BrowseActivity.class);
			fi.putExtra("mode", "favorites");
			startActivity(fi);
			return;
		}
		if ("refresh".equals(mode)) {
			refreshCatalog();
			return;
		}
		Intent i = new Intent(this, BrowseActivity.class);
		i.putExtra("mode", mode);
		startActivity(i);
	}

	private void addDockCardsRow(LinearLayout row) {
		// O 1º cartão recebe o foco inicial.
		firstDockCard = dockCard(R.drawable.ic_dock_live, Localizer.translate("tv"), "live", true);
		row.addView(firstDockCard, cardLp(true));
		row.addView(dockCard(R.drawable.ic_dock_movies, Localizer.translate("movies"), "vod", false), cardLp(false));
		row.addView(dockCard(R.drawable.ic_dock_series, Localizer.translate("series"), "series", false), cardLp(false));
		row.addView(dockCard(R.drawable.ic_dock_radio, Localizer.translate("radios"), "radio", false), cardLp(false));
		row.addView(dockCard(R.drawable.ic_dock_account, Localizer.translate("access"), "account", false), cardLp(false));
	}

	private void addGridCards(GridLayout grid) {
		// Nine cards in three columns fill three full rows, and TV takes initial focus.
		firstDockCard = gridCard(grid, R.drawable.ic_dock_live, Localizer.translate("tv"), "live");
		gridCard(grid, R.drawable.ic_dock_movies, Localizer.translate("movies"), "vod");
		gridCard(grid, R.drawable.ic_dock_series, Localizer.translate("series"), "series");
		gridCard(grid, R.drawable.ic_dock_radio, Localizer.translate("radios"), "radio");
		gridCard(grid, R.drawable.ic_dock_account, Localizer.translate("access"), "account");
		gridCard(grid, 0, Localizer.translate("favorites"), "favorites", "★");
		gridCard(grid, 0, Localizer.translate("search"), "search", "🔍");
		gridCard(grid, R.drawable.ic_dock_settings, Localizer.translate("settings"), "settings");
		gridCard(grid, R.drawable.ic_dock_refresh, Localizer.translate("refresh"), "refresh");
	}

	// Dock: em retrato, grade de 3 colunas; em paisagem, linha de cartões centrada
	// com a coluna de Configurações/Atualizar à direita.
	private View buildDock(boolean portrait) {
		if (portrait) {
			// Retrato: GRADE de 3 colunas para caber na largura sem rolagem.
			GridLayout g = new GridLayout(this);
			g.setColumnCount(3);
			g.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
			LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			glp.topMargin = UiStyles.dpToPx(this, 10);
			g.setLayoutParams(glp);
			addGridCards(g);
			return g;
		}
		LinearLayout dock = new LinearLayout(this);
		dock.setOrientation(LinearLayout.HORIZONTAL);
		dock.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dlp.topMargin = UiStyles.dpToPx(this, 4);
		dock.setLayoutParams(dlp);

		// Centra os atalhos em 64% da largura.
		dock.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 18f));
		LinearLayout cluster = new LinearLayout(this);
		cluster.setOrientation(LinearLayout.HORIZONTAL);
		cluster.setGravity(Gravity.BOTTOM);
		dock.addView(cluster, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 64f));
		dock.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 18f));

		// Linha de atalhos.
		LinearLayout shortcuts = new LinearLayout(this);
		shortcuts.setOrientation(LinearLayout.HORIZONTAL);
		cluster.addView(shortcuts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		addDockCardsRow(shortcuts);

		// Coluna de ícones à direita, com a altura do dock.
		LinearLayout tools = new LinearLayout(this);
		tools.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(iconBtnPx, dockHPx);
		tlp.leftMargin = UiStyles.dpToPx(this, 10);
		cluster.addView(tools, tlp);

		// Configurações em cima, Atualizar em baixo.
		tools.addView(iconButton(R.drawable.ic_dock_settings, "settings"), new LinearLayout.LayoutParams(iconBtnPx, iconBtnPx));
		// The spacer takes whatever dock height the two buttons leave and pushes refresh to the
		// bottom. A 240 px dock with 112 px buttons leaves 16 px; the value is clamped at 0.
		tools.addView(new View(this), new LinearLayout.LayoutParams(1, Math.max(0, dockHPx - (iconBtnPx * 2))));
		tools.addView(iconButton(R.drawable.ic_dock_refresh, "refresh"), new LinearLayout.LayoutParams(iconBtnPx, iconBtnPx));

		return dock;
	}

	// Atalhos rápidos (Favoritos, Pesquisar) no bloco do topo, em paisagem.
	private View buildMiniRow() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(miniButton("★  " + Localizer.translate("favorites"), "favorites"));
		row.addView(new View(this), new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 8), 1));
		row.addView(miniButton("🔍  " + Localizer.translate("search"), "search"));
		return row;
	}

	// Conteúdo de um cartão: ícone (ou símbolo) + label.
	private LinearLayout cardInner(int icon, String label, String symbol, int iconSize) {
		// Focusable and clickable with a focus listener, so it works with a D-pad. An icon wins
		// over a symbol, and with neither only the label is shown.
		LinearLayout cSpan = new LinearLayout(this);
		cSpan.setOrientation(LinearLayout.VERTICAL);
		cSpan.setGravity(Gravity.CENTER);
		cSpan.setFocusable(true);
		cSpan.setFocusableInTouchMode(false);
		cSpan.setClickable(true);
		cSpan.setPadding(UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 8));
		cSpan.setOnFocusChangeListener(new FocusHighlightListener());
		if (icon != 0) {
			ImageView img = new ImageView(this);
			img.setImageResource(icon);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cSpan.addView(img, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, iconSize), UiStyles.dpToPx(this, iconSize)));
		} else if (symbol != null) {
			// Sem ícone dedicado: mostra um símbolo de texto no lugar do ícone.
			TextView fav = new TextView(this);
			fav.setText(symbol);
			fav.setTextSize(26f);
			fav.setGravity(Gravity.CENTER);
			fav.setTextColor(Color.WHITE);
			cSpan.addView(fav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UiStyles.dpToPx(this, iconSize)));
		}
		TextView lbl = new TextView(this);
		lbl.setText(label);
		lbl.setTextColor(Color.WHITE);
		lbl.setTextSize(13f);
		lbl.setGravity(Gravity.CENTER);
		lbl.setMaxLines(2);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = UiStyles.dpToPx(this, 6);
		cSpan.addView(lbl, lp);
		return cSpan;
	}

	private View dockCard(int icon, String label, String mode, boolean firstCard) {
		// Icon size in dp is 42% of the dock height converted to dp, never under 28. A 240 px dock
		// at density 2 is 120dp, which gives 50dp.
		final View card = cardInner(icon, label, null, Math.max(28, Math.round((dockHPx / (float) getResources().getDisplayMetrics().density) * 0.42f)));
		// Borda do foco desenhada pelo fundo: cada item tem a SUA borda completa.
		card.setBackground(dockBg(6));
		card.setOnClickListener(new DockClickListener(this,mode, 2));
		return card;
	}

	/**
	 * Width 0 with weight 1 splits the shortcut row equally between the five cards; every card
	 * after the first gets a 10dp left margin.
	 */
	private LinearLayout.LayoutParams cardLp(boolean first) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dockHPx, 1f); if(!first)lp.leftMargin=UiStyles.dpToPx(this, 10); return lp; }

	/**
	 * Focused and selected share one drawable and pressed uses an identical second one. The empty
	 * state set is added last so it does not override them.
	 */
	private StateListDrawable dockBg(int rDp) {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gFoc = new GradientDrawable(); gFoc.setColor(Color.parseColor("#8C3D3D46")); gFoc.setCornerRadius(UiStyles.dpToPx(this, rDp)); gFoc.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
		sld.addState(new int[]{android.R.attr.state_focused}, gFoc); sld.addState(new int[]{android.R.attr.state_selected}, gFoc);
		GradientDrawable gPress = new GradientDrawable(); gPress.setColor(Color.parseColor("#8C3D3D46")); gPress.setCornerRadius(UiStyles.dpToPx(this, rDp)); gPress.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
		sld.addState(new int[]{android.R.attr.state_pressed}, gPress);
		GradientDrawable gNorm = new GradientDrawable(); gNorm.setColor(Color.parseColor("#8C000000")); gNorm.setCornerRadius(UiStyles.dpToPx(this, rDp)); gNorm.setStroke(UiStyles.dpToPx(this, 1), Color.parseColor("#26FFFFFF"));
		sld.addState(new int[]{}, gNorm); return sld;
	}

	// Botão quadrado com ícone (engrenagem, atualizar).
	private View iconButton(int icon, final String mode) {
		FrameLayout b = new FrameLayout(this);
		b.setFocusable(true);
		b.setFocusableInTouchMode(false);
		b.setClickable(true);
		b.setBackground(dockBg(6));
		b.setOnFocusChangeListener(new FocusHighlightListener());
		ImageView img = new ImageView(this);
		img.setImageResource(icon);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(UiStyles.dpToPx(this, 26), UiStyles.dpToPx(this, 26));
		ilp.gravity = Gravity.CENTER;
		b.addView(img, ilp);
		b.setOnClickListener(new DockClickListener(this,mode, 3));
		return b;
	}

	// Botão pequeno de texto, reaproveitando o visual do dock.
	private TextView miniButton(String text, final String mode) {
		final TextView t = new TextView(this);
		t.setText(text);
		t.setTextColor(Color.WHITE);
		t.setTextSize(12f);
		t.setGravity(Gravity.CENTER);
		t.setFocusable(true);
		t.setFocusableInTouchMode(false);
		t.setClickable(true);
		t.setBackground(dockBg(5));
		t.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 7), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 7));
		t.setOnClickListener(new DockClickListener(this,mode, 0));
		return t;
	}

	// Cartão de "Recentes": ícone + nome.
	private View recentCard(final HistoryEntry e) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER);
		card.setFocusable(true);
		card.setFocusableInTouchMode(false);
		card.setClickable(true);
		card.setBackground(UiStyles.selectorBackground(this, UiStyles.colorOverlay, 10));
		card.setPadding(UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6));
		card.setOnFocusChangeListener(new FocusHighlightListener());

		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		card.addView(img, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 64), UiStyles.dpToPx(this, 44)));
		ImageLoader.load(e.icon, img);

		TextView label = new TextView(this);
		label.setText(e.name);
		label.setTextColor(UiStyles.colorText);
		label.setTextSize(11f);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 76), LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = UiStyles.dpToPx(this, 3);
		label.setGravity(Gravity.CENTER);
		card.addView(label, lp);

		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		clp.rightMargin = UiStyles.dpToPx(this, 10);
		card.setLayoutParams(clp);
		card.setOnClickListener(new HomeItemClickListener(this,e, 1));
		return card;
	}

	// Cartão de "Continuar a ver": capa, nome, barra de progresso e tempo em falta.
	private View continueCard(final HistoryEntry e) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setFocusable(true);
		card.setFocusableInTouchMode(false);
		card.setClickable(true);
		card.setBackground(UiStyles.selectorBackground(this, UiStyles.colorOverlay, 10));
		card.setPadding(UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6));
		card.setOnFocusChangeListener(new FocusHighlightListener());
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		card.addView(img, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 92), UiStyles.dpToPx(this, 130)));
		ImageLoader.load(e.icon, img);
		TextView label = new TextView(this);
		label.setText(e.name);
		label.setTextColor(UiStyles.colorText);
		label.setTextSize(12f);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 92), LinearLayout.LayoutParams.WRAP_CONTENT);
		tp.topMargin = UiStyles.dpToPx(this, 4);
		card.addView(label, tp);
		FrameLayout bar = new FrameLayout(this);
		bar.setBackgroundColor(Color.parseColor("#3a3a42"));
		View fill = new View(this);
		fill.setBackgroundColor(UiStyles.colorAccent);
		// Progress in percent from the millisecond position; 1,800,000 of 3,600,000 gives 50, so
		// the fill is 46dp of the 92dp bar, never less than 4dp. A zero duration gives 0.
		long dur = e.dur; int prog = (dur > 0) ? (int) (e.pos * 100 / dur) : 0;
		bar.addView(fill, new FrameLayout.LayoutParams(UiStyles.dpToPx(this, Math.max(4, prog * 92 / 100)), UiStyles.dpToPx(this, 3)));
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 92), UiStyles.dpToPx(this, 3));
		bp.topMargin = UiStyles.dpToPx(this, 3);
		card.addView(bar, bp);
		TextView rest = new TextView(this);
		// The remaining time is clamped at 0 in case the position runs past the duration.
		rest.setText("Faltam " + MediaHelpers.formatDuration(Math.max(0, e.dur - e.pos)));
		rest.setTextColor(UiStyles.colorTextMuted);
		rest.setTextSize(10f);
		card.addView(rest);
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		clp.rightMargin = UiStyles.dpToPx(this, 10);
		card.setLayoutParams(clp);
		card.setOnClickListener(new HomeItemClickListener(this,e, 0));
		return card;
	}

	// Encaixa o cartaz no espaço entre o cabeçalho e o rodapé, para não esconder
	// a linha inferior; se não couber, esconde-o. Chamado ao medir e em cada mudança de tamanho.
	final void fitPosterZone() {
		// These views exist only after buildLayout, so earlier layout callbacks do nothing.
		if (posterBox == null || posterFrame == null || bottomStack == null) return;
		int bottomH = bottomStack.getHeight();
		// Skips the work when the bottom stack's height is unchanged since the last fit, because
		// layout callbacks fire often.
		if (fitDone && bottomH == lastFitBottomH) return;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		boolean landscape = dm.widthPixels > dm.heightPixels;
		// Before the bottom stack is measured, the footer is estimated as the dock height plus
		// 60dp.
		int footerH = (bottomH > 0) ? bottomH : dockHPx + UiStyles.dpToPx(this, 60);
		int screenH = dm.heightPixels;
		float density = dm.density;
		int headerBottom = MediaHelpers.computeLogoSize(screenH, density) + MediaHelpers.roundScaled(12, density);
		// Available height is the screen minus the footer, a 6dp gap, the header, 8dp, and 48dp
		// for the title. At 1080 px, with a 500 px footer, a 200 px header and the dp values at
		// density 2, that is 1080 − 500 − 12 − 200 − 16 − 96 = 256 px.
		int posterH = screenH - footerH - (MediaHelpers.roundScaled(6, density) + headerBottom)
				- MediaHelpers.roundScaled(8, density) - MediaHelpers.roundScaled(48, density);
		// Never taller than the starting size from buildPosterBox.
		int maxH = Math.round(screenH * (landscape ? 0.58f : 0.38f));
		if (posterH > maxH) posterH = maxH;
		// Below 96dp the poster is hidden completely instead of squeezed.
		boolean fits = posterH >= MediaHelpers.roundScaled(96, density);
		int posterW;
		if (fits) {
			posterW = Math.round(posterH * 2f / 3f);
		} else {
			posterW = 0;
			posterH = 0;
		}
		posterFits = fits;
		fitDone = true;
		lastFitBottomH = bottomH;
		if (fits) {
			ViewGroup.LayoutParams flp = posterFrame.getLayoutParams();
			if (flp.width != posterW || flp.height != posterH) {
				flp.width = posterW;
				flp.height = posterH;
				posterFrame.setLayoutParams(flp);
			}
			ViewGroup.LayoutParams tlp = posterTitle.getLayoutParams();
			if (tlp.width != posterW) {
				tlp.width = posterW;
				posterTitle.setLayoutParams(tlp);
			}
		}
		// Visible only when the poster fits and a slide has already been shown.
		int visibility = (posterFits && slideShown) ? View.VISIBLE : View.GONE;
		if (posterBox.getVisibility() != visibility) posterBox.setVisibility(visibility);
	}

	// Corre em segundo plano: escolhe até 40 itens ao acaso, descarrega as imagens
	// e junta-as a slides; o primeiro cartaz pronto é mostrado logo.
	final void loadSlides() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Runs on a worker thread; the current year is passed to the catalog query.
		ArrayList<CatalogItem> pool = CatalogRepository.loadByYear(this, active, year);
		// Seeded from nanoTime, so each load draws a different random set of at most 40 items.
		Random random = new Random(System.nanoTime());
		ArrayList<CatalogItem> shuffled = new ArrayList<>();
		shuffled.addAll(pool);
		Collections.shuffle(shuffled, random);
		ArrayList<CatalogItem> picked = new ArrayList<>();
		int count = Math.min(shuffled.size(), 40);
		for (int i = 0; i < count; i++) {
			picked.add(shuffled.get(i));
		}
		// Backdrop thumbnails are 1/6 of the screen width, clamped to 240–360 px: 1920 gives 320,
		// and 1080 gives 180, which is raised to 240.
		int thumbW = getResources().getDisplayMetrics().widthPixels / 6;
		if (thumbW < 240) thumbW = 240;
		if (thumbW > 360) thumbW = 360;
		for (CatalogItem item : picked) {
			String url = item.icon;
			if (url != null) {
				// Pede a imagem da TMDB em w780 quando o URL traz outro tamanho (wNNN/hNNN).
				String marker = "image.tmdb.org/t/p/";
				int start = url.indexOf(marker);
				if (start >= 0) {
					start += marker.length();
					int end = url.indexOf('/', start);
					if (end >= 0 && end != url.length() - 1) {
						String size = url.substring(start, end);
						if (!size.equals("original") && !size.equals("w780")) {
							boolean sized = false;
							if (size.length() >= 2 && (size.charAt(0) == 'w' || size.charAt(0) == 'h')) {
								sized = true;
								for (int k = 1; k < size.length(); k++) {
									if (!Character.isDigit(size.charAt(k))) { sized = false; break; }
								}
							}
							if (sized) {
								url = url.substring(0, start) + "w780" + url.substring(end);
							}
						}
					}
				}
			}
			Bitmap bitmap = ImageLoader.loadBitmap(this, url);
			// If the rewritten URL fails, the unmodified URL is tried once before the item is
			// skipped.
			if (bitmap == null && url != null && !url.equals(item.icon)) {
				bitmap = ImageLoader.loadBitmap(this, item.icon);
			}
			if (bitmap == null) continue;
			SlideEntry entry = new SlideEntry();
			entry.item = item;
			entry.poster = bitmap;
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			// The thumbnail keeps the poster's aspect ratio: 780 × 1170 at 320 px wide becomes 320
			// × 480. A bitmap with zero size gets a square thumbnail.
			entry.thumb = Bitmap.createScaledBitmap(bitmap, thumbW,
					(bw > 0 && bh > 0) ? Math.max(1, Math.round((float) thumbW * bh / bw)) : Math.max(1, thumbW),
					true);
			boolean first;
			// Because the empty check and the add happen under one lock, only the first added
			// entry schedules the UI task below.
			synchronized (slides) {
				first = slides.isEmpty();
				slides.add(entry);
			}
			if (first) runOnUiThread(new HomeTask(this, 3));
		}
		// Set after every item has been tried, even when none decoded and slides is still empty.
		poolDone = true;
	}

	// Mostra o cartaz seguinte: cross-fade do fundo (miniatura), da imagem inteira e do cartaz.
	final void showSlide(SlideEntry entry) {
		if (entry == null) return;
		// The thumbnail is drawn CENTER_CROP on the full screen, so the backdrop is a
		// low-resolution fill behind the sharp images.
		boolean backdropAShown = showingA;
		View backOut = backdropAShown ? backdropA : backdropB;
		ImageView backIn = backdropAShown ? backdropB : backdropA;
		backIn.setImageBitmap(entry.thumb);
		backIn.animate().alpha(1f).setDuration(900).start();
		backOut.animate().alpha(0f).setDuration(900).start();
		showingA = !showingA;
		if (entry.poster != null) {
			// Imagem inteira, escalada para caber no ecrã e centrada.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int sw = dm.widthPixels;
			int sh = dm.heightPixels;
			int bw = entry.poster.getWidth();
			int bh = entry.poster.getHeight();
			int[] rect;
			if (sw > 0 && sh > 0 && bw > 0 && bh > 0) {
				// Fit-inside scaling: a 780 × 1170 poster on 1920 × 1080 uses min(2.46, 0.923) =
				// 0.923, which gives 720 × 1080 placed at left 600, top 0.
				float scale = Math.min(sw / (float) bw, sh / (float) bh);
				int w = Math.round(bw * scale);
				int h = Math.round(bh * scale);
				if (w > sw) w = sw;
				if (h > sh) h = sh;
				if (w < 1) w = 1;
				if (h < 1) h = 1;
				rect = new int[] { (sw - w) / 2, (sh - h) / 2, w, h };
			} else {
				rect = new int[] { 0, 0, 0, 0 };
			}
			// A zero rectangle, from a zero screen or bitmap size, leaves the current whole image
			// and its flag unchanged.
			if (rect[2] > 0 && rect[3] > 0) {
				boolean wholeAShown = showingWholeA;
				View wholeOut = wholeAShown ? wholeA : wholeB;
				ImageView wholeIn = wholeAShown ? wholeB : wholeA;
				FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(rect[2], rect[3]);
				wlp.gravity = Gravity.TOP | Gravity.START;
				wlp.leftMargin = rect[0];
				wlp.topMargin = rect[1];
				wholeIn.setLayoutParams(wlp);
				wholeIn.setImageBitmap(entry.poster);
				wholeIn.animate().alpha(1f).setDuration(900).start();
				wholeOut.animate().alpha(0f).setDuration(900).start();
				showingWholeA = !showingWholeA;
			}
		}
		boolean posterAShown = showingPosterA;
		View posterOut = posterAShown ? posterA : posterB;
		ImageView posterIn = posterAShown ? posterB : posterA;
		posterIn.setImageBitmap(entry.poster);
		posterIn.animate().alpha(1f).setDuration(900).start();
		posterOut.animate().alpha(0f).setDuration(900).start();
		showingPosterA = !showingPosterA;
		slideShown = true;
		if (posterBox != null) {
			// Respects the latest fit, so a poster that does not fit stays hidden even while
			// slides keep changing.
			posterBox.setVisibility(posterFits ? View.VISIBLE : View.GONE);
		}
		if (posterTitle != null) {
			posterTitle.setText(entry.item == null ? "" : entry.item.name);
			// The alpha is reset first so every new title fades in, even when the text is
			// unchanged.
			posterTitle.setAlpha(0f);
			posterTitle.animate().alpha(1f).setDuration(900).start();
		}
	}

	final void startSlides() {
		// The flag stops a second chain from being posted. The first tick runs 6 s after the
		// start.
		if (slidesStarted) return;
		slidesStarted = true;
		ui.removeCallbacks(slideTick);
		ui.postDelayed(slideTick, 6_000);
	}

}
