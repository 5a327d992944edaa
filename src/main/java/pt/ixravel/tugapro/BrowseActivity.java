/*
 * Drives one catalogue browsing screen in four layouts (portrait live, wide tablet live, sidebar
 * for films and series, and a simple stacked page), chosen once in onCreate from the intent's mode
 * and the device configuration. Catalogue loads run on a three-thread pool and publish into
 * allItems; applyFilter then copies the matches into shown, which every adapter and the selection
 * anchors read. On the live layouts an embedded PlaybackController plays the picked channel and can
 * grow in place to fill the window, enter picture-in-picture, or hand its running session to
 * PlayerActivity and take it back in onResume. Separate save/restore lists and layout-parameter
 * fields keep the expanded state and the picture-in-picture state apart, so one can be undone
 * without clobbering the other. Key handling is split between per-view listeners for moving across
 * columns and dispatchKeyEvent, which takes over the remote keys while the preview is expanded.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

import api.ApiClient;
import app.config.PipParams;
import app.core.HistoryEntry;
import app.core.NowNext;
import app.core.Programme;
import app.core.Localizer;
import app.core.MediaHelpers;
import app.core.SidebarEntry;
import app.store.SecureStore;
import app.store.CatalogRepository;
import app.store.CatalogSource;
import app.store.CatalogItem;

public class BrowseActivity extends Activity {

    /**
     * Screen mode from the intent extra, defaulting to "live"; it picks the layout, the title, the
     * bottom-nav highlight and what applyFilter sorts.
     */
    String mode;

    /**
     * True when the session playlist is an M3U list; onItemClicked then plays series entries
     * directly instead of opening the detail screen.
     */
    boolean m3uMode;
    /**
     * Three worker threads shared by catalogue, EPG and licence work; shut down in onDestroy,
     * after which submitBg drops new tasks silently.
     */
    private final ExecutorService bg = Executors.newFixedThreadPool(3);
    private LicenseChecker revalidator;
    private LinearLayout liveRoot;
    private View portraitBottomNav;
    CatalogSource playlist;
    String presetCategory;
    private String presetCategoryName;
    String presetQuery;

    /**
     * Category ids whose adult PIN has already been entered during this activity's life, so
     * selectCategory asks only once per category.
     */
    final Set unlockedCats = new HashSet();

    /**
     * CatalogItem list of categories in display order; chips, the sidebar snapshot and the focus
     * helpers all index into it, so its order is the on-screen order.
     */
    final List categories = new ArrayList();
    /**
     * Id of the category in view; "" means all, and the portrait sidebar also stores "__fav" and
     * "__recent" here.
     */
    String selectedCategory = "";
    final Map categoryCounts = new HashMap();
    int sectionTotal = -1;
    /**
     * Full result of the last load; replaced by a new list rather than edited, and only
     * applyFilter copies it into shown.
     */
    List allItems = new ArrayList();
    /**
     * Items the adapters display, i.e. allItems after the search filter and optional live sort;
     * all selection and anchor indexes refer to this list.
     */
    final List shown = new ArrayList();
    /**
     * Kind filter for favorites mode, compared to each favourite's kind; "" keeps every kind.
     */
    String favFilter = "";
    /**
     * One-line EPG text per stream id, filled off the UI thread (hence the concurrent map) and
     * passed to the full player as its "epg" extra.
     */
    final Map epgById = new ConcurrentHashMap();
    /**
     * Rows of the portrait category sidebar, rebuilt as SidebarEntry entries by rebuildSidebar.
     */
    final List sidebar = new ArrayList();
    /**
     * Load generation bumped by loadItems; volatile because background tasks read it from pool
     * threads.
     */
    volatile int loadGen;

    private LinearLayout portraitHeader;


    SidebarCategoryAdapter folderAdapter;

    ItemAdapter channelAdapter;

    RankedListAdapter portraitChannelAdapter;

    TextView headingTotal;

    ListView channelList;
    private ListView folderList;
    EditText searchBox;
    TextView heading, status;

    /**
     * Layout flags set once in onCreate; at most one of sidebarLayout, portraitLive and wideLive
     * holds, since they need different modes or orientations.
     */
    boolean sidebarLayout, narrowSidebar, portraitLive, wideLive;
    /**
     * Sidebar width in dp for the films/series layout, computed in onCreate from the screen width.
     */
    int sidebarWidthDp;

    private LinearLayout portraitSide, portraitContent;
    private FrameLayout previewBox;
    PlaybackController preview;
    private TextView previewTitle, wideProgStart, wideProgEnd, wideProgName, wideProgDesc;
    private TextView wideProgTitle, wideProgCaps;
    private View wideProgBarFill, wideProgBarRest;
    private TextView portraitCatsChip;
    /**
     * True while the portrait live screen hides the category column to show the channel list full
     * width; back returns to the categories first.
     */
    private boolean portraitFullList;
    /**
     * Channel the embedded preview is showing, or null when none; many UI updates and all preview
     * restarts key off it.
     */
    CatalogItem previewItem;
    /**
     * Zapping list captured when the preview started; previewIndex points into it, not into shown.
     */
    private List previewNav;
    private int previewIndex = -1;

    boolean autoPortugalPending;
    boolean autoPortugalBlocked;
    boolean widePreview;
    private FrameLayout widePreviewBox;
    private LinearLayout widePreviewPanel, wideProgressBlock, wideInfoRow;
    private LinearLayout wideTagsRow;
    private TextView wideGuideNowTime, wideGuideNowTitle, wideGuideNowDesc,
            wideGuideNextTime, wideGuideNextTitle, wideGuideNextDesc;
    private View wideGuideDivider;
    private TextView wideGuideEmpty;
    /**
     * Playback state number reported to this activity; values 1 to 3 count as playing for
     * picture-in-picture, and keep-screen-on also accepts 0.
     */
    int previewPlaybackState = 0;

    /**
     * Now/next EPG entries per stream id, read by the wide info panel and by the expanded
     * overlay's info line.
     */
    final Map epgGuideById = new ConcurrentHashMap();

    boolean userPlaybackStarted;

    /**
     * True while the window is in picture-in-picture; onPause then keeps the preview running and
     * updatePipParams stops pushing parameters.
     */
    boolean pipActive;
    /**
     * Set just before asking the system for picture-in-picture and cleared by the mode-change
     * callback, so onPause in between does not release the preview.
     */
    private boolean pipEntering;
    /**
     * Set on leaving picture-in-picture so the next onResume keeps the still-running preview
     * instead of restarting it.
     */
    private boolean pipResumeSkip;
    /**
     * Whether the preview was already expanded when picture-in-picture began; if so applyPipLayout
     * leaves the box layout alone, because expansion already made it fill the screen.
     */
    private boolean pipWasExpanded;
    /**
     * Views hidden for picture-in-picture with their earlier visibility, restored in reverse of
     * applyPipLayout(true).
     */
    private final List pipSavedVis = new ArrayList();
    private int pipSavedBoxLpWidth, pipSavedBoxLpHeight;
    private float pipSavedBoxLpWeight;
    private int pipSavedBoxLpTopMargin;
    private int pipSavedPanelLpWidth, pipSavedPanelLpLeft;
    private int[] pipSavedPanelPadding;
    private Drawable pipSavedRootBg;
    private int[] pipSavedRootPadding;

    /**
     * True while the embedded preview fills the screen in place; dispatchKeyEvent and
     * onBackPressed then route keys to the overlay.
     */
    boolean liveExpanded;
    private boolean expandControlsVisible = true;
    private String trackPanelKind = "";
    boolean trackPanelOpen;
    /**
     * Key codes whose ACTION_DOWN was consumed while expanded, so the matching ACTION_UP is
     * consumed as well and never reaches the focused view.
     */
    private final Set expandKeysHandled = new HashSet();
    final Handler expandUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on expandUiHandler to hide the overlay bars after the timeout set in
     * scheduleExpandHide.
     */
    final Runnable expandHideRunnable = new BrowseTask(this, 0);
    /**
     * Visibility snapshots taken when expanding in place; kept apart from pipSavedVis so entering
     * picture-in-picture while expanded cannot overwrite them.
     */
    private final List expandSavedVis = new ArrayList();
    private int savedBoxLpWidth, savedBoxLpHeight;
    private float savedBoxLpWeight;
    private int savedPanelLpWidth, savedPanelLpLeft;
    private int[] savedPanelPadding;
    /**
     * Bumped on every scheduled or cancelled preview start, so a delayed start task can tell
     * whether a newer click replaced it.
     */
    int previewStartGen;
    Runnable pendingPreviewStart;
    /**
     * Video size reported by the preview; buildPipParams turns it into the picture-in-picture
     * aspect ratio.
     */
    int previewVideoW, previewVideoH;

    private LayoutHolder portraitExpandUi;

    private LayoutHolder wideExpandUi;

    private final ListenerTarget previewListener = new PinGateCallback(this, 0);

    /**
     * Reads stored favourites and keeps only live entries, skipping array slots that are not JSON
     * objects; returns a new list each call.
     */
    final List liveFavorites() {
        List out = new ArrayList();
        org.json.JSONArray fav = SecureStore.getFavorites(this);
        int i;
        i = 0;
        while (i < fav.length()) {
            org.json.JSONObject o = fav.optJSONObject(i);
            if (o != null) {
                CatalogItem it = CatalogItem.fromJson(o);
                if ("live".equals(it.kind)) out.add(it);
            }
            i++;
        }
        return out;
    }

    /**
     * Radio screens fetch the same catalogue as live, so this maps "radio" to "live" and returns
     * every other mode unchanged.
     */
    final String dataKind() {
        return radioMode() ? "live" : mode;
    }

    /**
     * Order matters here: heading, status and searchBox must exist before the sidebar or wide
     * builders run, because those builders reuse them instead of creating their own.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Only a first launch without saved state counts as a fresh entry; refreshFavorites uses
        // it to focus content once.
        freshEntry = s == null;

        mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "live";
        presetCategory = getIntent().getStringExtra("presetCategory");
        presetCategoryName = getIntent().getStringExtra("presetCategoryName");
        presetQuery = getIntent().getStringExtra("presetQuery");
        // No stored session means there is nothing to browse, so the screen closes before building
        // any view.
        playlist = SecureStore.getSession(this);
        if (playlist == null) {
            finish();
            return;
        }
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        m3uMode = CatalogRepository.isM3u(playlist);
        // Wide live needs a tablet not in portrait; portrait live needs portrait on any device. A
        // phone in landscape gets neither and falls through to the simple stacked layout.
        wideLive = "live".equals(mode) && UiStyles.isTablet(this)
                && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        portraitLive = "live".equals(mode)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // liveRoot is kept because picture-in-picture strips and later restores its padding and
        // background.
        LinearLayout root = UiStyles.createPageLayout(this);
        liveRoot = root;
        setContentView(root);
        // foco inicial num elemento neutro (não por omissão sobre um item/chip)
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // Portrait live builds its own heading, status, search box and bottom nav, so it returns
        // before the shared widgets below are made and before the generic bottom nav is added.
        if (portraitLive) {
            buildPortraitLive(root);
            loadCategories();
            return;
        }

        // These three widgets are shared by the sidebar, wide and stacked layouts, each of which
        // adds them to a different parent.
        heading = UiStyles.createTitle(this, titleForMode(), 24);
        heading.setTextColor(UiStyles.colorAccent);
        status = UiStyles.createCaption(this, "A carregar...");
        searchBox = UiStyles.createInputField(this, Localizer.translate("search") + "...", false);
        searchBox.addTextChangedListener(new FilterTextWatcher(this, 1));

        // Films and series always use the folder sidebar whatever the orientation.
        sidebarLayout = "vod".equals(mode) || "series".equals(mode);
        if (sidebarLayout) {
            // Width rule: 600dp or more gives 320dp and counts as wide; a zero or unknown width
            // gives 160dp; otherwise 44% with a 160dp floor, so 400dp gives 176dp and 300dp gives
            // 160dp.
            int sw = getResources().getConfiguration().screenWidthDp;
            narrowSidebar = sw < 600;
            sidebarWidthDp = sw >= 600 ? 320 : (sw <= 0 ? 160 : Math.max(160, Math.round(sw * 0.44f)));
            buildSidebarBrowse(root);
        } else if (wideLive) {
            buildWideLiveBrowse(root);
        } else {
            root.addView(heading);
            root.addView(status, UiStyles.topMarginParams(this, 4));
            // On the stacked live page the search field takes 40% of the physical pixel width,
            // e.g. 1080px gives 432px; an unknown width of 0 gives a 0px field.
            if ("live".equals(mode)) {
                DisplayMetrics ds = getResources().getDisplayMetrics();
                int sw = ds.widthPixels;
                int fieldW = sw <= 0 ? 0 : Math.round(sw * 0.4f);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(fieldW, ViewGroup.LayoutParams.WRAP_CONTENT);
                sp.topMargin = UiStyles.dpToPx(this, 10);
                root.addView(searchBox, sp);
            } else {
                root.addView(searchBox, UiStyles.topMarginParams(this, 10));
            }
            // Category chips go in a horizontal scroller with no scroll bar; a non-null chipsRow
            // is also what rebuildChips and focusInitialContent test for.
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            chipsRow = new LinearLayout(this);
            chipsRow.setOrientation(LinearLayout.HORIZONTAL);
            hs.addView(chipsRow);
            root.addView(hs, UiStyles.topMarginParams(this, 8));

            android.view.View content;
            LinearLayout.LayoutParams cp;
            // Live always gets the channel list; other modes follow the stored "layout"
            // preference, with "list" meaning rows and anything else, including the default,
            // meaning the poster grid.
            if ("live".equals(mode)) {
                channelList = buildChannelList();
                cp = new LinearLayout.LayoutParams(-1, 0, 1);
                cp.topMargin = UiStyles.dpToPx(this, 8);
                content = channelList;
            } else if ("list".equals(SecureStore.getPrefString(this, "layout", "grid"))) {
                rowList = buildRowList();
                cp = new LinearLayout.LayoutParams(-1, 0, 1);
                cp.topMargin = UiStyles.dpToPx(this, 8);
                content = rowList;
            } else {
                grid = buildGrid();
                cp = new LinearLayout.LayoutParams(-1, 0, 1);
                cp.topMargin = UiStyles.dpToPx(this, 8);
                content = grid;
            }
            root.addView(content, cp);
        }

        // Portrait screens that are not portrait live still get the four-tab bar; portrait live
        // already returned after adding its own.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            root.addView(buildBottomNav());
        }

        // Favourites are local and loaded at once; every other mode starts by fetching categories
        // in the background.
        if ("favorites".equals(mode)) loadFavorites();
        else loadCategories();
    }

    /**
     * Three columns: categories and search at 15% of the screen width, channels taking the rest by
     * weight, and a fixed-width preview panel on the right.
     */
    private void buildWideLiveBrowse(LinearLayout root) {
        root.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 8),
                UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 20));
        int screenW = getResources().getConfiguration().screenWidthDp;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // coluna esquerda: título, estado, pesquisa e categorias empilhadas
        wideSideColumn = new LinearLayout(this);
        wideSideColumn.setOrientation(LinearLayout.VERTICAL);
        // Dp width is computed from screenWidthDp, e.g. 1280dp gives 192dp, then converted to
        // pixels; search field and column share the same width.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, screenW <= 0 ? 0 : Math.round(screenW * 0.15f)), -1);
        sp.rightMargin = UiStyles.dpToPx(this, 12);
        body.addView(wideSideColumn, sp);
        // The shared heading is made smaller here to fit the narrow column.
        heading.setTextSize(15);
        wideSideColumn.addView(heading);
        wideSideColumn.addView(status, UiStyles.topMarginParams(this, 2));
        // campo de pesquisa mais compacto
        searchBox.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 5),
                UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 5));
        LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, screenW <= 0 ? 0 : Math.round(screenW * 0.15f)),
                -2);
        srp.topMargin = UiStyles.dpToPx(this, 4);
        wideSideColumn.addView(searchBox, srp);

        // Category list key listener only handles moves across columns; clicks go through the
        // ItemClickListener with kind 1.
        categoryList = new ListView(this);
        categoryList.setFocusable(true);
        categoryAdapter = new CategoryAdapter(this);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setSelector(UiStyles.accentSelector(this));
        categoryList.setOnKeyListener(crossOnlyListener());
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-1, 0, 1);
        cp2.topMargin = UiStyles.dpToPx(this, 4);
        wideSideColumn.addView(categoryList, cp2);
        categoryList.setOnItemClickListener(new ItemClickListener(this, 1));

        // The channel list takes all width left over by the side column and the preview panel.
        channelList = buildChannelList();
        channelList.setDivider(new android.graphics.drawable.ColorDrawable(0x12FFFFFF));
        channelList.setDividerHeight(1);
        body.addView(channelList, new LinearLayout.LayoutParams(0, -1, 1));

        // The preview panel must be built after the channel list, since it is added last to the
        // horizontal body and so sits on the right.
        buildWidePreviewPanel(body);
    }

    /**
     * Builds the hidden right-hand panel: black video box, EPG progress row, channel info, and the
     * now/next guide; startWidePreview makes it visible.
     */
    private void buildWidePreviewPanel(LinearLayout body) {
        widePreviewPanel = new LinearLayout(this);
        widePreviewPanel.setOrientation(LinearLayout.VERTICAL);
        widePreviewPanel.setBackgroundColor(Color.parseColor("#121216"));
        widePreviewPanel.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 10),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 10));
        // Panel is 400dp on screens at least 1000dp wide and 300dp otherwise.
        int panelDp = getResources().getConfiguration().screenWidthDp >= 1000 ? 400 : 300;
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, panelDp), -1);
        pp.leftMargin = UiStyles.dpToPx(this, 12);
        // Stays hidden until a channel is previewed, so the channel list can use the full width
        // before then.
        widePreviewPanel.setVisibility(View.GONE);
        body.addView(widePreviewPanel, pp);

        widePreviewBox = new FrameLayout(this);
        widePreviewBox.setBackgroundColor(Color.BLACK);
        widePreviewBox.setFocusable(true);
        widePreviewBox.setFocusableInTouchMode(false);
        widePreviewBox.setClickable(true);
        widePreviewBox.setOnKeyListener(crossOnlyListener());
        // The video box starts at zero height and no weight; the layout-change listener attached
        // below is the only size hook given here.
        widePreviewPanel.addView(widePreviewBox,
                new LinearLayout.LayoutParams(-1, 0));
        widePreviewBox.addOnLayoutChangeListener(new PreviewLayoutListener(this, 1));
        widePreviewBox.setOnClickListener(new BrowseControlClickListener(this, 4));
        widePreviewErrorView = buildPreviewErrorView(widePreviewBox);

        // progresso do programa atual (EPG) — % decorrido via peso
        wideProgressBlock = new LinearLayout(this);
        wideProgressBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tpp = new LinearLayout.LayoutParams(-1, -2);
        tpp.topMargin = UiStyles.dpToPx(this, 8);
        widePreviewPanel.addView(wideProgressBlock, tpp);

        // Time row: start label, centred title and end label, filled by updateWidePreviewInfo from
        // the current programme.
        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        wideProgStart = panelText(12, UiStyles.colorTextMuted, false);
        wideProgTitle = panelText(12, UiStyles.colorText, true);
        wideProgTitle.setGravity(Gravity.CENTER);
        wideProgEnd = panelText(12, UiStyles.colorTextMuted, false);
        timeRow.addView(wideProgStart, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams tc = new LinearLayout.LayoutParams(0, -2, 1);
        tc.leftMargin = UiStyles.dpToPx(this, 8);
        tc.rightMargin = UiStyles.dpToPx(this, 8);
        timeRow.addView(wideProgTitle, tc);
        timeRow.addView(wideProgEnd, new LinearLayout.LayoutParams(-2, -2));
        wideProgressBlock.addView(timeRow);

        // The bar shows progress through LinearLayout weights: fill starts at 0 and rest at 100,
        // and updateWidePreviewInfo sets them to pct and 100 minus pct.
        LinearLayout barBg = new LinearLayout(this);
        barBg.setOrientation(LinearLayout.HORIZONTAL);
        barBg.setBackground(UiStyles.roundedShape(Color.parseColor("#2c2c33"), 0, UiStyles.dpToPx(this, 2)));
        LinearLayout.LayoutParams barp = new LinearLayout.LayoutParams(-1, UiStyles.dpToPx(this, 4));
        barp.topMargin = UiStyles.dpToPx(this, 6);
        wideProgressBlock.addView(barBg, barp);
        wideProgBarFill = new View(this);
        wideProgBarFill.setBackground(UiStyles.roundedShape(UiStyles.colorAccent, 0, UiStyles.dpToPx(this, 2)));
        wideProgBarRest = new View(this);
        barBg.addView(wideProgBarFill, new LinearLayout.LayoutParams(0, -1, 0));
        barBg.addView(wideProgBarRest, new LinearLayout.LayoutParams(0, -1, 100));

        // Painel info + guia EPG agora/seguinte
        wideInfoRow = new LinearLayout(this);
        wideInfoRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams irp = new LinearLayout.LayoutParams(-1, 0, 1);
        irp.topMargin = UiStyles.dpToPx(this, 12);
        widePreviewPanel.addView(wideInfoRow, irp);

        LinearLayout metaCol = new LinearLayout(this);
        metaCol.setOrientation(LinearLayout.VERTICAL);
        wideInfoRow.addView(metaCol, new LinearLayout.LayoutParams(0, -2, 1));
        wideProgCaps = panelText(11, UiStyles.colorAccent, true);
        metaCol.addView(wideProgCaps);
        wideProgName = panelText(20, UiStyles.colorText, true);
        wideProgName.setMaxLines(2);
        LinearLayout.LayoutParams nmp = new LinearLayout.LayoutParams(-1, -2);
        nmp.topMargin = UiStyles.dpToPx(this, 4);
        metaCol.addView(wideProgName, nmp);
        wideProgDesc = panelText(13, UiStyles.colorTextSecondary, false);
        wideProgDesc.setMaxLines(3);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, -2);
        dp2.topMargin = UiStyles.dpToPx(this, 4);
        metaCol.addView(wideProgDesc, dp2);
        wideTagsRow = new LinearLayout(this);
        wideTagsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(-1, -2);
        trp.topMargin = UiStyles.dpToPx(this, 8);
        metaCol.addView(wideTagsRow, trp);

        LinearLayout guideBox = new LinearLayout(this);
        guideBox.setOrientation(LinearLayout.VERTICAL);
        // Guide box gets weight 1.15 against the info column's 1, so it takes slightly more than
        // half of the row.
        guideBox.setBackground(UiStyles.roundedShape(UiStyles.colorCard, Color.parseColor("#2c2c33"), UiStyles.dpToPx(this, 12)));
        guideBox.setPadding(UiStyles.dpToPx(this, 8), UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8), UiStyles.dpToPx(this, 12));
        LinearLayout.LayoutParams gbp = new LinearLayout.LayoutParams(0, -1, 1.15f);
        gbp.leftMargin = UiStyles.dpToPx(this, 10);
        wideInfoRow.addView(guideBox, gbp);

        TextView guideTitle = panelText(10, UiStyles.colorTextMuted, true);
        guideTitle.setText("GUIA · AGORA E A SEGUIR");
        guideBox.addView(guideTitle);

        wideGuideNowTime = panelText(13, UiStyles.colorAccent, true);
        LinearLayout.LayoutParams gtp = new LinearLayout.LayoutParams(-1, -2);
        gtp.topMargin = UiStyles.dpToPx(this, 6);
        guideBox.addView(wideGuideNowTime, gtp);
        wideGuideNowTitle = panelText(14, UiStyles.colorText, true);
        wideGuideNowTitle.setMaxLines(2);
        guideBox.addView(wideGuideNowTitle);
        wideGuideNowDesc = panelText(12, UiStyles.colorTextSecondary, false);
        wideGuideNowDesc.setMaxLines(2);
        guideBox.addView(wideGuideNowDesc);

        wideGuideDivider = new View(this);
        wideGuideDivider.setBackgroundColor(Color.parseColor("#2c2c33"));
        LinearLayout.LayoutParams divp = new LinearLayout.LayoutParams(-1, UiStyles.dpToPx(this, 1));
        divp.topMargin = UiStyles.dpToPx(this, 6);
        divp.bottomMargin = UiStyles.dpToPx(this, 6);
        guideBox.addView(wideGuideDivider, divp);

        wideGuideNextTime = panelText(12, UiStyles.colorTextMuted, true);
        guideBox.addView(wideGuideNextTime);
        wideGuideNextTitle = panelText(13, UiStyles.colorText, false);
        wideGuideNextTitle.setMaxLines(2);
        guideBox.addView(wideGuideNextTitle);
        wideGuideNextDesc = panelText(12, UiStyles.colorTextSecondary, false);
        wideGuideNextDesc.setMaxLines(2);
        guideBox.addView(wideGuideNextDesc);
        // Shown only when no current programme is known; updateWidePreviewInfo toggles it with the
        // guide rows.
        wideGuideEmpty = panelText(12, UiStyles.colorTextMuted, false);
        wideGuideEmpty.setText("Sem informação de programas");
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = UiStyles.dpToPx(this, 8);
        guideBox.addView(wideGuideEmpty, ep);

        // Player, overlay and widePreview flag are set last; widePreview is what the rest of the
        // activity checks to choose the wide views over the portrait ones.
        preview = new PlaybackController(this, widePreviewBox);
        preview.setListener(previewListener);
        wideExpandUi = buildExpandOverlay(widePreviewBox);
        widePreview = true;
    }

    /**
     * Portrait live body splits 11:14 between the category column and the content column; picking
     * a category hides the category column and shows a back chip instead.
     */
    private void buildPortraitLive(LinearLayout root) {
        root.setPadding(UiStyles.dpToPx(this, 12), root.getPaddingTop(), UiStyles.dpToPx(this, 12), root.getPaddingBottom());

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // Coluna de categorias (esquerda)
        portraitSide = new LinearLayout(this);
        portraitSide.setOrientation(LinearLayout.VERTICAL);
        portraitSide.setBackgroundColor(Color.parseColor("#121216"));
        // Weight 11 against the content column's 14 gives the categories 44% of the body width.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -1, 11);
        sp.rightMargin = UiStyles.dpToPx(this, 10);
        body.addView(portraitSide, sp);
        TextView catTitle = UiStyles.createTitle(this, Localizer.translate("categories"), 17);
        catTitle.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 12),
                UiStyles.dpToPx(this, 8), UiStyles.dpToPx(this, 8));
        portraitSide.addView(catTitle);
        sidebarList = new ListView(this);
        sidebarList.setFocusable(true);
        sidebarAdapter = new SidebarAdapter(this);
        sidebarList.setAdapter(sidebarAdapter);
        sidebarList.setSelector(UiStyles.accentSelector(this));
        sidebarList.setOnKeyListener(crossOnlyListener());
        sidebarList.setDivider(null);
        portraitSide.addView(sidebarList, new LinearLayout.LayoutParams(-1, 0, 1));
        sidebarList.setOnItemClickListener(new ItemClickListener(this, 3));

        // Coluna do conteúdo: cabeçalho, preview, pesquisa, lista
        portraitContent = new LinearLayout(this);
        portraitContent.setOrientation(LinearLayout.VERTICAL);
        body.addView(portraitContent, new LinearLayout.LayoutParams(0, -1, 14));

        // Cabeçalho: "‹ Categorias" (voltar à lista de categorias) + título + atualizar
        portraitHeader = new LinearLayout(this);
        portraitHeader.setOrientation(LinearLayout.HORIZONTAL);
        portraitHeader.setGravity(Gravity.CENTER_VERTICAL);
        portraitContent.addView(portraitHeader);
        portraitCatsChip = new TextView(this);
        portraitCatsChip.setText("‹ Categorias");
        portraitCatsChip.setTextColor(UiStyles.colorAccent);
        portraitCatsChip.setTextSize(14);
        portraitCatsChip.setFocusable(true);
        portraitCatsChip.setFocusableInTouchMode(false);
        portraitCatsChip.setClickable(true);
        portraitCatsChip.setPadding(UiStyles.dpToPx(this, 2), UiStyles.dpToPx(this, 8),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8));
        // Hidden until showPortraitFullList hides the category column.
        portraitCatsChip.setVisibility(View.GONE);
        portraitCatsChip.setOnClickListener(new BrowseControlClickListener(this, 0));
        portraitHeader.addView(portraitCatsChip);
        heading = UiStyles.createTitle(this, Localizer.translate("live_title"), 18);
        heading.setTextColor(UiStyles.colorAccent);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        portraitHeader.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refreshBtn = new TextView(this);
        refreshBtn.setText(Localizer.translate("refresh"));
        refreshBtn.setTextColor(UiStyles.colorAccent);
        refreshBtn.setTextSize(14);
        refreshBtn.setFocusable(true);
        refreshBtn.setFocusableInTouchMode(false);
        refreshBtn.setClickable(true);
        refreshBtn.setPadding(UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 8),
                UiStyles.dpToPx(this, 2), UiStyles.dpToPx(this, 8));
        refreshBtn.setOnClickListener(new BrowseControlClickListener(this, 1));
        portraitHeader.addView(refreshBtn);

        // Preview recolhido de início — só aparece quando o utilizador entra num canal.
        previewBox = new FrameLayout(this);
        previewBox.setBackgroundColor(Color.BLACK);
        // Collapsed with zero height until a channel is started; onResume and startPreview make it
        // visible.
        previewBox.setVisibility(View.GONE);
        previewBox.setFocusable(true);
        previewBox.setFocusableInTouchMode(false);
        previewBox.setClickable(true);
        LinearLayout.LayoutParams pvp = new LinearLayout.LayoutParams(-1, 0);
        pvp.topMargin = UiStyles.dpToPx(this, 8);
        portraitContent.addView(previewBox, pvp);
        previewBox.addOnLayoutChangeListener(new PreviewLayoutListener(this, 0));
        previewTitle = new TextView(this);
        previewTitle.setTextColor(Color.WHITE);
        previewTitle.setTextSize(12);
        previewTitle.setSingleLine(true);
        previewTitle.setEllipsize(TextUtils.TruncateAt.END);
        previewTitle.setShadowLayer(4, 0, 1, Color.BLACK);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2);
        tp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        tp.leftMargin = UiStyles.dpToPx(this, 8);
        tp.bottomMargin = UiStyles.dpToPx(this, 6);
        // Right margin of 44dp keeps the title clear of the expand icon in the same corner.
        tp.rightMargin = UiStyles.dpToPx(this, 44);
        previewBox.addView(previewTitle, tp);
        // ícone de expandir (canto inferior direito) e botão de fechar (canto superior direito)
        TextView pvExpand = new TextView(this);
        pvExpand.setText("⤢");
        pvExpand.setTextColor(Color.WHITE);
        pvExpand.setTextSize(18);
        pvExpand.setShadowLayer(4, 0, 1, Color.BLACK);
        FrameLayout.LayoutParams pve = new FrameLayout.LayoutParams(-2, -2);
        pve.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        pve.rightMargin = UiStyles.dpToPx(this, 8);
        pve.bottomMargin = UiStyles.dpToPx(this, 4);
        previewBox.addView(pvExpand, pve);
        pvExpandIcon = pvExpand;
        TextView pvClose = new TextView(this);
        pvClose.setText("✕");
        pvClose.setTextColor(Color.WHITE);
        pvClose.setTextSize(15);
        pvClose.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 4),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8));
        pvClose.setClickable(true);
        pvClose.setOnClickListener(new BrowseControlClickListener(this, 2));
        FrameLayout.LayoutParams pvc = new FrameLayout.LayoutParams(-2, -2);
        pvc.gravity = Gravity.TOP | Gravity.RIGHT;
        previewBox.addView(pvClose, pvc);
        pvCloseBtn = pvClose;
        // Tapping the box itself has its own handler, separate from the close button on top of it.
        previewBox.setOnClickListener(new BrowseControlClickListener(this, 3));

        // Expand overlay is added to the box before the error view, so the error view, added
        // later, draws on top of the overlay.
        preview = new PlaybackController(this, previewBox);
        preview.setListener(previewListener);
        portraitExpandUi = buildExpandOverlay(previewBox);
        previewErrorView = buildPreviewErrorView(previewBox);

        // Portrait live has its own status line and a search box that stays hidden until the
        // sidebar's search row is tapped.
        status = UiStyles.createCaption(this, "A carregar...");
        portraitContent.addView(status, UiStyles.topMarginParams(this, 8));
        searchBox = UiStyles.createInputField(this, Localizer.translate("search") + "...", false);
        searchBox.setVisibility(View.GONE);
        searchBox.addTextChangedListener(new FilterTextWatcher(this, 0));
        portraitContent.addView(searchBox, UiStyles.topMarginParams(this, 8));

        // Channel list fills the rest of the content column under the preview and search box.
        channelList = buildPortraitChannelList();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        lp.topMargin = UiStyles.dpToPx(this, 8);
        portraitContent.addView(channelList, lp);

        // Barra de navegação inferior partilhada (Direto, Filmes, Séries, Def)
        portraitBottomNav = buildBottomNav();
        root.addView(portraitBottomNav);
    }

    // Barra de navegação inferior (4 separadores).
    private View buildBottomNav() {
        // Tab order is fixed: TV, Movies, Series, Settings; each tab compares its target with mode
        // to decide its highlight.
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(Color.parseColor("#121216"));
        nav.setPadding(UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6),
                UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 6));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = UiStyles.dpToPx(this, 10);
        nav.setLayoutParams(np);
        nav.addView(navTab(R.drawable.ic_dock_live, Localizer.translate("tv"), "live"));
        nav.addView(navTab(R.drawable.ic_dock_movies, Localizer.translate("movies"), "vod"));
        nav.addView(navTab(R.drawable.ic_dock_series, Localizer.translate("series"), "series"));
        nav.addView(navTab(R.drawable.ic_dock_settings, Localizer.translate("settings"), "settings"));
        return nav;
    }

    /**
     * Builds one equally weighted tab; the active tab gets a translucent accent background, accent
     * text and bold type.
     */
    private View navTab(int icon, String label, final String target) {
        boolean active = target.equals(mode);
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setFocusable(true);
        tab.setFocusableInTouchMode(false);
        tab.setClickable(true);
        tab.setPadding(UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 6),
                UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 6));
        if (active) tab.setBackground(UiStyles.roundedShape(Color.parseColor("#33f0a832"), 0,
                UiStyles.dpToPx(this, 10)));
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tab.addView(iv, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 24), UiStyles.dpToPx(this, 24)));
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(11);
        tv.setTextColor(active ? UiStyles.colorAccent : UiStyles.colorTextSecondary);
        if (active) tv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = UiStyles.dpToPx(this, 2);
        tab.addView(tv, tp);
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // The click handler receives the target mode string; what it launches is decided there.
        tab.setOnClickListener(new ClickHandler(0, this, target));
        return tab;
    }

    // Lista de canais do portrait de Live TV.
    private ListView buildPortraitChannelList() {
        // Same wiring as buildChannelList but with the portrait adapter and different click and
        // long-press kinds; long press toggles favourites.
        ListView lv = new ListView(this);
        lv.setFocusable(true);
        installAnchorGuard(lv, true);
        portraitChannelAdapter = new RankedListAdapter(this);
        lv.setAdapter(portraitChannelAdapter);
        lv.setSelector(UiStyles.accentSelector(this));
        lv.setOnItemClickListener(new ItemClickListener(this, 4));
        lv.setOnItemLongClickListener(new FavoriteLongClickListener(this, 1));
        return lv;
    }

    // Lista de canais do Live TV (layouts não-portrait).
    private ListView buildChannelList() {
        // Channel list for wide and stacked live screens; the anchor guard passes true so its
        // focus handling treats it as a channel list.
        ListView lv = new ListView(this);
        lv.setFocusable(true);
        installAnchorGuard(lv, true);
        channelAdapter = new ItemAdapter(this);
        lv.setAdapter(channelAdapter);
        lv.setSelector(UiStyles.accentSelector(this));
        lv.setOnItemClickListener(new ItemClickListener(this, 2));
        lv.setOnItemLongClickListener(new FavoriteLongClickListener(this, 0));
        return lv;
    }

    /**
     * Columns are the content width divided by 130dp, clamped. With the sidebar: 1000dp minus 320
     * minus 52 gives 628dp, so 4 columns, minimum 2. Without: 800dp gives 6, 300dp gives 2 raised
     * to the minimum of 3. Both cap at 7, so 1200dp gives 7, not 9.
     */
    private GridView buildGrid() {
        GridView g = new GridView(this);
        Configuration cfg = getResources().getConfiguration();
        int sw = cfg.screenWidthDp;
        int targetItemW = 130;
        int cols;
        if (sidebarLayout && sidebarWidthDp > 0) {
            int contentW = sw - sidebarWidthDp - 52;
            cols = contentW / targetItemW;
            if (cols < 2) cols = 2;
        } else {
            cols = sw / targetItemW;
            if (cols < 3) cols = 3;
        }
        if (cols > 7) cols = 7;
        g.setNumColumns(cols);
        g.setHorizontalSpacing(UiStyles.dpToPx(this, 10));
        g.setVerticalSpacing(UiStyles.dpToPx(this, 12));
        g.setFocusable(true);
        installAnchorGuard(g, false);
        posterAdapter = new PosterGridAdapter(this);
        g.setAdapter(posterAdapter);
        g.setSelector(UiStyles.accentSelector(this));
        g.setOnItemClickListener(new ItemClickListener(this, 6));
        g.setOnItemLongClickListener(new FavoriteLongClickListener(this, 3));
        return g;
    }

    /**
     * Adapter for the row list; null while the poster grid layout is used.
     */
    private CardListAdapter rowAdapter;

    /**
     * Attaches the focus and key listeners that keep list selection anchored and handle moves
     * across columns; isChannel chooses channel or grid handling.
     */
    private void installAnchorGuard(final AbsListView list, final boolean isChannel) {
        list.setOnFocusChangeListener(new FocusAnchorListener(this, isChannel));
        list.setOnKeyListener(new AnchorKeyListener(this, isChannel));
    }

    /** Lista de linhas (alternativa à grelha de pósteres). */
    private ListView buildRowList() {
        // Row-list twin of buildGrid, used when the layout preference is "list".
        ListView lv = new ListView(this);
        lv.setFocusable(true);
        installAnchorGuard(lv, false);
        rowAdapter = new CardListAdapter(this);
        lv.setAdapter(rowAdapter);
        lv.setSelector(UiStyles.accentSelector(this));
        lv.setOnItemClickListener(new ItemClickListener(this, 5));
        lv.setOnItemLongClickListener(new FavoriteLongClickListener(this, 2));
        return lv;
    }

    /** Marca as âncoras de seleção depois de chegarem novos dados e aplica-as no próximo ciclo. */
    final void noteContentDataDelivered() {
        // Live picks the channel under preview if it is still in shown, else the first row, else
        // -1 when empty; e.g. preview at index 3 of 10 gives 3, and a filtered-out preview gives
        // 0.
        if ("live".equals(mode) && channelList != null) {
            int target = -1;
            int aiT = previewItem != null ? shown.indexOf(previewItem) : -1;
            int totalT = shown.size();
            if (totalT > 0) target = aiT >= 0 && aiT < totalT ? aiT : 0;
            channelAnchor = target;
            // Focus state 0 marks the anchor as pending; applyChannelAnchor sets it back to 1 once
            // applied.
            channelFocusState = 0;
            postAnchor(channelList, target);
        } else {
            // Non-live content always anchors to the first item, or -1 when shown is empty, in
            // which case postAnchor does nothing.
            int target = shown.size() > 0 ? 0 : -1;
            gridAnchor = target;
            gridFocusState = 0;
            if (grid != null) postAnchor(grid, target);
            if (rowList != null) postAnchor(rowList, gridAnchor);
        }
    }

    // Âncoras da seleção/foco (canal ativo e posição da grelha).

    int channelAnchor = -1;

    /**
     * 1 means the channel anchor has been applied, 0 that a new one is waiting.
     */
    int channelFocusState = 1;
    /**
     * Anchor index for the grid or row list, shared because only one of the two exists at a time.
     */
    private int gridAnchor = -1;
    int gridFocusState = 1;

    /**
     * Set from onCreate: true only when the activity started without saved state.
     */
    boolean freshEntry;

    /**
     * Entry-time flags for selection, focus and autoplay; onUserInteraction sets
     * entryFocusUserNavigated so automatic focus can give way to the user.
     */
    boolean entrySelectionApplied;
    boolean entryFocusApplied;
    boolean entryFocusUserNavigated;
    boolean autoplayFired;

    CategoryAdapter categoryAdapter;
    private ListView sidebarList;
    SidebarAdapter sidebarAdapter;
    private ListView rowList, categoryList;
    private GridView grid;

    private PosterGridAdapter posterAdapter;
    private LinearLayout wideSideColumn;
    private LinearLayout chipsRow;
    private TextView previewErrorView, widePreviewErrorView;
    private View pvCloseBtn, pvExpandIcon;

    /**
     * Radio is only a mode; dataKind maps it to the live catalogue.
     */
    final boolean radioMode() {
        return "radio".equals(mode);
    }

    /**
     * Builds a small rounded, bold, single-line label for the wide info panel's tag row, with a
     * 6dp gap on its right.
     */
    private TextView makeTag(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setTextColor(UiStyles.colorTextSecondary);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setBackground(UiStyles.roundedShape(UiStyles.colorCard, Color.parseColor("#3a3a42"),
                UiStyles.dpToPx(this, 14)));
        tv.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 4),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = UiStyles.dpToPx(this, 6);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Linear search by id; returns "" when not found, which selectCategory's adult-name check then
     * sees.
     */
    final String nameForCategory(String id) {
        for (int i = 0; i < categories.size(); i++) {
            CatalogItem c = (CatalogItem) categories.get(i);
            if (c.id != null && c.id.equals(id)) return c.name;
        }
        return "";
    }

    /**
     * Clears keep-screen-on and the pending hide task before destroying the preview, then stops
     * the pool; later submitBg calls are then rejected and dropped.
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        expandUiHandler.removeCallbacks(expandHideRunnable);
        if (preview != null) preview.destroy();
        bg.shutdown();
        super.onDestroy();
    }

    /**
     * Leaving the screen normally collapses and releases the preview; during picture-in-picture or
     * its entry the player keeps running, since the window still shows it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A delayed preview start still waiting must not fire after the screen is paused.
        cancelPendingPreviewStart();
        if (revalidator != null) revalidator.cancel();
        boolean inPip = pipActive || pipEntering;
        if (liveExpanded && !inPip) collapseInPlace();
        if (preview != null && !inPip) preview.release();
        if (!inPip) previewPlaybackState = 0;
        updateKeepScreenOn();
    }

    /**
     * On return, first tries to adopt the session PlayerLauncher holds from the full player; if
     * attach fails, that session is released off thread and playback restarts from the URL, unless
     * the item was marked as a premature return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (revalidator == null) revalidator = new LicenseChecker(this, bg);
        revalidator.schedule();
        // Portrait: retoma o preview embebido ao voltar.
        if (portraitLive && preview != null && previewItem != null) {
            // Portrait preview is shown again whenever a channel was previewed, even if the player
            // itself was released in onPause.
            previewBox.setVisibility(View.VISIBLE);
            PlayerHolder h = PlayerLauncher.getLiveSession();
            // After picture-in-picture the preview never stopped, so the flag is cleared and
            // nothing restarts.
            if (pipResumeSkip && preview.isActive()) {
                pipResumeSkip = false;
            } else if (h != null) {
                // The held session is cleared before attaching, so it is adopted at most once
                // whether attach succeeds or not.
                PlayerLauncher.clearLiveSession();
                if (preview.attach(h)) {
                    syncPreviewAfterAdopt(h);
                    if (previewItem != null) previewTitle.setText(previewItem.name);
                } else {
                    PlayerLauncher.releaseAsync(h);
                    if (!prematureReturnMarked()) preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
                }
            } else if (!prematureReturnMarked()) {
                // No session to adopt: the preview released in onPause is restarted from the
                // channel URL.
                preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
            }
        }
        // Wide: retoma o painel embebido ao voltar do ecrã completo.
        if (widePreview && preview != null) {
            // Wide branch adds two cases: an adopted session with no previewItem builds a live
            // CatalogItem from the session's id, title and icon, turning nulls into ""; a plain
            // restart also needs isSupportedEngine.
            PlayerHolder wh = PlayerLauncher.getLiveSession();
            if (pipResumeSkip && preview.isActive()) {
                pipResumeSkip = false;
                widePreviewPanel.setVisibility(View.VISIBLE);
            } else if (wh != null) {
                PlayerLauncher.clearLiveSession();
                if (preview.attach(wh)) {
                    syncPreviewAfterAdopt(wh);
                    if (previewItem == null) {
                        previewItem = new CatalogItem("live",
                                wh.mediaId == null ? "" : wh.mediaId,
                                wh.title == null ? "" : wh.title,
                                wh.icon != null ? wh.icon : "");
                        updateWidePreviewInfo();
                    }
                    widePreviewPanel.setVisibility(View.VISIBLE);
                } else {
                    PlayerLauncher.releaseAsync(wh);
                    if (previewItem != null && !prematureReturnMarked()) {
                        preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
                    }
                }
            } else if (previewItem != null && preview.isSupportedEngine()) {
                // Reopens the panel and restarts playback for the channel that was previewing
                // before the pause.
                widePreviewPanel.setVisibility(View.VISIBLE);
                if (!prematureReturnMarked()) preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
            }
        }
        // Posts a task to the channel list after layout so it runs once the rows exist; skipped in
        // portrait live and when no channels are shown.
        if (!portraitLive && "live".equals(mode) && channelList != null && !shown.isEmpty()) {
            channelList.post(new BrowseTask(this, 2));
        }
        updateKeepScreenOn();
    }

    /**
     * Set once so refreshFavorites moves focus into content at most once per activity.
     */
    boolean initialFocusDone;

    /**
     * Builds the API client on the UI thread and hands the items to a pool task.
     */
    final void fetchEpg(List items) {
        final ApiClient api = new ApiClient(playlist);
        submitBg(new BackgroundTask(this, items, api, 2));
    }

    /**
     * Portrait-only; categories are copied first into two lists so the sidebar is rebuilt from one
     * consistent snapshot.
     */
    final void rebuildSidebar() {
        if (!portraitLive) return;
        // Snapshot dos ids/nomes das categorias antes de reconstruir a barra lateral.
        List sidIds = new ArrayList();
        List sidNames = new ArrayList();
        for (int ci = 0; ci < categories.size(); ci++) {
            CatalogItem c = (CatalogItem) categories.get(ci);
            sidIds.add(c.id);
            sidNames.add(c.name);
        }
        // Rows are rebuilt from scratch on every call, so repeated calls never duplicate the fixed
        // rows.
        sidebar.clear();
        List entries = new ArrayList();
        // Fixed rows use roles 0 to 3 with codes "__search", "__fav", "" and "__recent";
        // onSidebarClick branches on the role, and role 2's empty code selects all channels.
        entries.add(new SidebarEntry(0, "__search", Localizer.translate("search_action")));
        entries.add(new SidebarEntry(1, "__fav", Localizer.translate("favorites")));
        entries.add(new SidebarEntry(2, "", Localizer.translate("all")));
        entries.add(new SidebarEntry(3, "__recent", Localizer.translate("recently_watched")));
        // Categories with a null or empty id are skipped, since "" is already taken by the all
        // row.
        int n = Math.min(sidIds.size(), sidNames.size());
        for (int i = 0; i < n; i++) {
            String id = (String) sidIds.get(i);
            if (id == null || id.isEmpty()) continue;
            String name = (String) sidNames.get(i);
            entries.add(new SidebarEntry(4, id, name));
        }
        sidebar.addAll(entries);
        if (sidebarAdapter != null) sidebarAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the favourite state before toggling so the toast says which way it went; any storage
     * or JSON error is swallowed and leaves the screen as it was.
     */
    final void toggleFav(CatalogItem it) {
        try {
            boolean was = SecureStore.isFavorite(this, it.kind, it.id);
            SecureStore.toggleFavorite(this, it.toJson());
            Toast.makeText(this, was ? "Removido dos favoritos" : "Adicionado aos favoritos", Toast.LENGTH_SHORT).show();
            if ("favorites".equals(mode)) refreshFavorites();
            if (portraitChannelAdapter != null) portraitChannelAdapter.notifyDataSetChanged();
            if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
            // Portrait live with the favourites row selected reloads so the removed or added
            // channel appears at once.
            if (portraitLive && "__fav".equals(selectedCategory)) loadItems(selectedCategory);
        } catch (Exception ignored) {
        }
    }

    /** Canais de direto do histórico, sem repetidos (máx. 60), mapeados p/ CatalogItem. */
    final List liveRecent() {
        // Walks history in stored order, keeps live entries only and drops repeats by key,
        // stopping at 60. Entries whose key is "" are never treated as repeats.
        List out = new ArrayList();
        ArrayList hist = SecureStore.getHistory(this);
        ArrayList entries = new ArrayList();
        HashSet seen = new HashSet();
        for (int i = 0; i < hist.size(); i++) {
            HistoryEntry e = (HistoryEntry) hist.get(i);
            if (!"live".equals(e.kind)) continue;
            String key = MediaHelpers.historyKey(e);
            if (!key.isEmpty() && !seen.add(key)) continue;
            entries.add(e);
            if (entries.size() >= 60) break;
        }
        // Conversion happens after the scan, so the 60 cap counts history entries, not converted
        // items.
        for (int i = 0; i < entries.size(); i++) {
            out.add(PlayerLauncher.toCatalogItem((HistoryEntry) entries.get(i)));
        }
        return out;
    }

    /**
     * Categories are fetched on the pool; results return through the BrowseTask with kind 3.
     */
    final void loadCategories() {
        submitBg(new BrowseTask(this, 3));
    }

    /**
     * Favourites use four fixed chips whose ids "", "live", "vod" and "series" match item kinds,
     * so a chip id can serve directly as favFilter.
     */
    private void loadFavorites() {
        categories.clear();
        categories.add(new CatalogItem("favorites", "", "Todos", ""));
        categories.add(new CatalogItem("favorites", "live", "Direto", ""));
        categories.add(new CatalogItem("favorites", "vod", "Filmes", ""));
        categories.add(new CatalogItem("favorites", "series", "Séries", ""));
        selectedCategory = "";
        rebuildChips();
        refreshFavorites();
    }

    /**
     * Shows the loading text, bumps the generation, and runs the fetch on the pool with the
     * generation it started under; a later call always produces a larger number than any earlier
     * task holds.
     */
    final void loadItems(String category) {
        status.setText("A carregar...");
        final int gen = ++loadGen;
        // No modo rádio, ids e nomes das categorias são recolhidos na thread da UI.
        final List catIds = new ArrayList();
        final Map catNames = new HashMap();
        // Radio needs every category's id and name; they are copied here on the UI thread because
        // categories is a plain list the pool threads should not read.
        if (radioMode()) {
            for (int ci = 0; ci < categories.size(); ci++) {
                CatalogItem c = (CatalogItem) categories.get(ci);
                if (c.id == null || c.id.isEmpty()) continue;
                catIds.add(c.id);
                catNames.put(c.id, c.name != null ? c.name : "");
            }
        }
        submitBg(new LoadItemsTask(this, category, catIds, catNames, gen, 0));
    }

    /**
     * One category fetches that category alone. An empty category merges all captured categories
     * in order, dropping repeated non-empty ids and filling a missing group from the category
     * name; any fetch failure aborts the merge and propagates.
     */
    final List radioItems(String category, List catIds, Map catNames) throws IOException, JSONException {
        ArrayList out = new ArrayList();
        if (category != null && !category.isEmpty()) {
            out.addAll(CatalogRepository.loadItemsInCategory(this, playlist, "live", category));
            return out;
        }
        // Todas as categorias: junta os itens sem repetir ids e herda o nome da categoria como grupo.
        HashSet seen = new HashSet();
        for (int ci = 0; ci < catIds.size(); ci++) {
            String id = (String) catIds.get(ci);
            String groupName = (String) catNames.get(id);
            List items = CatalogRepository.loadItemsInCategory(this, playlist, "live", id);
            for (int i = 0; i < items.size(); i++) {
                CatalogItem it = (CatalogItem) items.get(i);
                // Items with a null or empty id are always kept, since they cannot be compared as
                // repeats.
                if (it.id != null && !it.id.isEmpty() && !seen.add(it.id)) continue;
                if ((it.group == null || it.group.isEmpty()) && groupName != null && !groupName.isEmpty()) {
                    it.group = groupName;
                }
                out.add(it);
            }
        }
        return out;
    }

    /**
     * Asks for the PIN only when the lock is on, the id is non-empty, it is not yet unlocked, and
     * its name reads as adult; the "all" entry is never gated.
     */
    final void selectCategory(String id) {
        if (id != null && !id.isEmpty() && SecureStore.isPinLockEnabled(this) && !unlockedCats.contains(id)
                && MediaHelpers.isAdultTitle(nameForCategory(id))) {
            PlayerLauncher.showPinDialog(this, "Categoria de adultos — escreve o PIN", new AuthCallback(0, this, id));
            return;
        }
        doSelectCategory(id);
    }

    /**
     * A null id becomes "" (all). Every category adapter is refreshed so the highlight moves, then
     * portrait switches to the full list and items load.
     */
    final void doSelectCategory(String id) {
        selectedCategory = id == null ? "" : id;
        rebuildChips();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (folderAdapter != null) folderAdapter.notifyDataSetChanged();
        if (sidebarAdapter != null) sidebarAdapter.notifyDataSetChanged();
        showPortraitFullList();
        loadItems(selectedCategory);
    }

    /**
     * Used for the sidebar's special rows, which skip the PIN gate and chip rebuild because they
     * are not real categories.
     */
    private void selectSidebar(String id) {
        selectedCategory = id;
        if (sidebarAdapter != null) sidebarAdapter.notifyDataSetChanged();
        showPortraitFullList();
        loadItems(id);
    }

    /**
     * Rebuilds every chip from categories; in favorites mode a chip counts as selected when its id
     * equals favFilter, otherwise when it equals selectedCategory.
     */
    final void rebuildChips() {
        if (chipsRow == null) return; // portrait usa sidebar
        // lembra o chip focado para o repor depois de reconstruir
        View focused = getCurrentFocus();
        // Remembers the focused chip's position, since removeAllViews drops the focused view and
        // focus would otherwise jump elsewhere.
        int focusedIdx = -1;
        if (focused != null) {
            ViewParent parent = focused.getParent();
            if (parent == chipsRow) focusedIdx = chipsRow.indexOfChild(focused);
        }
        chipsRow.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            final CatalogItem c = (CatalogItem) categories.get(i);
            boolean selected = ("favorites".equals(mode) ? favFilter : selectedCategory).equals(c.id);
            TextView chip = new TextView(this);
            chip.setText(c.name);
            chip.setTextSize(14);
            chip.setSingleLine(true);
            chip.setFocusable(true);
            chip.setFocusableInTouchMode(false);
            chip.setClickable(true);
            chip.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 8),
                    UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 8));
            if (selected) {
                chip.setTextColor(Color.BLACK);
                chip.setBackground(UiStyles.roundedShape(UiStyles.colorAccent, 0, UiStyles.dpToPx(this, 18)));
                chip.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                chip.setTextColor(UiStyles.colorText);
                // Unselected chips swap to an accent-outlined background only while focused, which
                // shows D-pad position.
                StateListDrawable bgStates = new StateListDrawable();
                GradientDrawable focusedBg = new GradientDrawable();
                focusedBg.setColor(UiStyles.colorCard);
                focusedBg.setCornerRadius(UiStyles.dpToPx(this, 18));
                focusedBg.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
                bgStates.addState(new int[]{android.R.attr.state_focused}, focusedBg);
                bgStates.addState(new int[0], UiStyles.roundedShape(UiStyles.colorCard,
                        Color.parseColor("#3a3a42"), UiStyles.dpToPx(this, 18)));
                chip.setBackground(bgStates);
            }
            chip.setOnClickListener(new ClickHandler(1, this, c));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = UiStyles.dpToPx(this, 8);
            chip.setLayoutParams(lp);
            chipsRow.addView(chip);
        }
        // Focus goes back to the same position, clamped to the new last chip if the list shrank,
        // e.g. index 5 with 3 chips goes to index 2.
        if (focusedIdx >= 0 && chipsRow.getChildCount() > 0) {
            View target = chipsRow.getChildAt(Math.min(focusedIdx, chipsRow.getChildCount() - 1));
            target.post(new UiTask(2, this, target));
        }
    }

    /**
     * Shows a short toast and runs the refresh on the pool through BrowseTask kind 1.
     */
    final void refreshLive() {
        android.widget.Toast.makeText(this, "A atualizar...", android.widget.Toast.LENGTH_SHORT).show();
        submitBg(new BrowseTask(this, 1));
    }

    /**
     * Rebuilds allItems from storage, keeping favourites whose kind matches favFilter, and
     * reapplies the current search text so the view stays filtered.
     */
    final void refreshFavorites() {
        ArrayList list = new ArrayList();
        JSONArray fav = SecureStore.getFavorites(this);
        for (int i = 0; i < fav.length(); i++) {
            JSONObject o = fav.optJSONObject(i);
            if (o != null) {
                CatalogItem it = CatalogItem.fromJson(o);
                if (favFilter.isEmpty() || favFilter.equals(it.kind)) list.add(it);
            }
        }
        allItems = list;
        applyFilter(searchBox.getText().toString());
        status.setText(list.isEmpty() ? "Ainda nao tens favoritos. Toque longo num canal/filme para adicionar."
                : "Favoritos · " + list.size());
        // First-time focus is skipped when a preset query was supplied, so the query's own
        // handling is not disturbed.
        boolean hasPresetQuery = presetQuery != null && !presetQuery.isEmpty();
        if (freshEntry && !hasPresetQuery && !initialFocusDone) {
            initialFocusDone = true;
            focusInitialContent();
        }
    }

    /**
     * Empty or blank query shows everything; otherwise the trimmed, lower-cased query is matched
     * against each name. Live mode then sorts by the "liveSort" preference ("server" by default);
     * a null comparator keeps server order.
     */
    final void applyFilter(String query) {
        shown.clear();
        if (query != null && !query.trim().isEmpty()) {
            String q = query.trim().toLowerCase();
            for (int i = 0; i < allItems.size(); i++) {
                CatalogItem it = (CatalogItem) allItems.get(i);
                if (MediaHelpers.containsIgnoreCase(it.name, q)) shown.add(it);
            }
        } else {
            shown.addAll(allItems);
        }
        if ("live".equals(mode)) {
            Comparator order = MediaHelpers.sortComparator(SecureStore.getPrefString(this, "liveSort", "server"));
            if (order != null) Collections.sort(shown, new KeyComparator(order));
        }
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (portraitChannelAdapter != null) portraitChannelAdapter.notifyDataSetChanged();
        if (posterAdapter != null) posterAdapter.notifyDataSetChanged();
        if (rowAdapter != null) rowAdapter.notifyDataSetChanged();
        // Every content change re-anchors selection, so the list never keeps pointing at a row
        // that moved or vanished.
        noteContentDataDelivered();
    }

    /**
     * Portrait preview start: stores nav and index, shows the box, hides any earlier error and
     * records the play in history.
     */
    final void startPreview(CatalogItem it, List nav, int idx) {
        previewNav = nav;
        previewIndex = idx;
        previewItem = it;
        previewTitle.setText(it.name);
        previewBox.setVisibility(View.VISIBLE);
        showPreviewError(false);
        preview.start(PlayerLauncher.resolveUrl(this, playlist, it));
        updateKeepScreenOn();
        recordLivePlay(it);
    }

    /**
     * If the item is not in the zap list (e.g. a filtered-out or series entry), the list shrinks
     * to that item alone, so previewIndex is always 0 or a valid index.
     */
    final void startWidePreview(CatalogItem it, String url) {
        List nav = buildNavList();
        if (nav.isEmpty() || !nav.contains(it)) {
            nav.clear();
            nav.add(it);
        }
        previewNav = nav;
        previewIndex = nav.indexOf(it);
        previewItem = it;
        widePreviewPanel.setVisibility(View.VISIBLE);
        showPreviewError(false);
        preview.start(url);
        updateKeepScreenOn();
        recordLivePlay(it);
        updateWidePreviewInfo();
    }

    /**
     * Autoplay of the first shown channel; without embedded playback it only selects and focuses
     * the first row instead of launching anything.
     */
    final void playFirstChannelOnEntry() {
        if (shown.isEmpty()) return;
        CatalogItem first = (CatalogItem) shown.get(0);
        if (preview != null && preview.isSupportedEngine()) {
            if (widePreview) {
                startWidePreview(first, PlayerLauncher.resolveUrl(this, playlist, first));
            } else {
                List nav = buildNavList();
                if (nav.isEmpty() || !nav.contains(first)) {
                    nav.clear();
                    nav.add(first);
                }
                startPreview(first, nav, nav.indexOf(first));
            }
        } else if (channelList != null) {
            channelList.setSelection(0);
            channelList.requestFocus();
        }
    }

    /**
     * Copies the item into a history entry, turning null icon, url and ext into "" so stored
     * entries never hold nulls in those fields.
     */
    private void recordLivePlay(CatalogItem it) {
        if (it == null) return;
        HistoryEntry entry = new HistoryEntry();
        entry.kind = it.kind;
        entry.id = it.id;
        entry.name = it.name;
        entry.icon = it.icon == null ? "" : it.icon;
        entry.url = it.url == null ? "" : it.url;
        entry.ext = it.ext != null ? it.ext : "";
        SecureStore.saveHistoryItem(this, entry);
    }

    /**
     * Negative targets are ignored, so an empty list never gets a selection call.
     */
    private void postAnchor(final AbsListView list, final int target) {
        if (list == null || target < 0) return;
        list.post(new VlcEventTask(this, list, target));
    }

    /**
     * Refreshes the picture-in-picture parameters outside PiP; errors from the platform call are
     * ignored.
     */
    final void updatePipParams() {
        if (!pipSupported() || pipActive) return;
        try {
            setPictureInPictureParams(buildPipParams());
        } catch (Exception ignored) {
        }
    }

    /**
     * PiP needs API 26 and the device feature; both are checked each time.
     */
    private boolean pipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Aspect ratio comes from the last reported video size through computeAspectRatio.
     */
    private android.app.PictureInPictureParams buildPipParams() {
        android.app.PictureInPictureParams.Builder b = PipParams.newPipBuilder();
        int[] ratio = MediaHelpers.computeAspectRatio(previewVideoW, previewVideoH);
        PipParams.applyAspectRatio(b, new android.util.Rational(ratio[0], ratio[1]));
        int sdk = Build.VERSION.SDK_INT;
        // From API 31 the builder also gets a flag that is true only when PiP is supported and the
        // preview is playing.
        if (sdk >= 31) {
            boolean supported = pipSupported();
            boolean playing = previewPlayingForPip();
            b.setAutoEnterEnabled(sdk >= 26 && supported && playing);
        }
        return b.build();
    }

    /**
     * Playing means an active, unpaused preview with a channel set and state 1, 2 or 3.
     */
    private boolean previewPlayingForPip() {
        return preview != null && previewItem != null
                && preview.isActive() && !preview.isPaused()
                && (previewPlaybackState == 3
                || previewPlaybackState == 2
                || previewPlaybackState == 1);
    }

    /**
     * Pressing Home while a channel plays turns the screen into picture-in-picture; pipEntering
     * covers the gap until the mode-change callback arrives.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pipActive || pipEntering) return;
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipSupported() && previewPlayingForPip())) return;
        // Recorded before entering so applyPipLayout knows whether the box is already full-screen
        // from in-place expansion.
        pipWasExpanded = liveExpanded;
        pipEntering = true;
        try {
            // A false return or an exception means PiP did not start, so the entering flag is
            // dropped and a later pause releases the player as usual.
            if (!enterPictureInPictureMode(buildPipParams())) pipEntering = false;
        } catch (Exception e) {
            pipEntering = false;
        }
    }

    /**
     * Entering restarts the preview if it had stopped; leaving marks pipResumeSkip so the onResume
     * that follows keeps the running player.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        pipEntering = false;
        if (isInPiP) {
            pipActive = true;
            applyPipLayout(true);
            if (preview != null && previewItem != null && !preview.isActive()) {
                preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
            }
        } else {
            pipActive = false;
            pipResumeSkip = true;
            applyPipLayout(false);
        }
    }

    /**
     * Same shape as applyExpandedLayout but with its own save fields: hide everything except the
     * video box, make it fill the window, and undo in reverse on exit. The box is resized only if
     * it was not already expanded.
     */
    private void applyPipLayout(boolean entering) {
        if (portraitLive) {
            if (entering) {
                pipSavedVis.clear();
                savePipVis(portraitSide);
                savePipVis(portraitHeader);
                savePipVis(status);
                savePipVis(searchBox);
                savePipVis(channelList);
                savePipVis(portraitBottomNav);
                savePipVis(previewTitle);
                savePipVis(pvExpandIcon);
                savePipVis(pvCloseBtn);
                if (portraitExpandUi != null) savePipVis(portraitExpandUi.rootLayout);
                for (int i = 0; i < pipSavedVis.size(); i++) {
                    ((ViewVisibilityState) pipSavedVis.get(i)).view.setVisibility(View.GONE);
                }
                // When already expanded, the expansion's own saved sizes stay authoritative, so
                // the PiP fields are left untouched.
                if (!pipWasExpanded) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewBox.getLayoutParams();
                    pipSavedBoxLpWidth = lp.width;
                    pipSavedBoxLpHeight = lp.height;
                    pipSavedBoxLpWeight = lp.weight;
                    pipSavedBoxLpTopMargin = lp.topMargin;
                    lp.width = -1;
                    lp.height = 0;
                    lp.weight = 1;
                    lp.topMargin = 0;
                    previewBox.setLayoutParams(lp);
                }
                // Root padding and background are stripped last so the video reaches the window
                // edges.
                pipFillRoot();
            } else {
                // Root is restored first, then the box size, then visibilities, reversing the
                // entry order.
                pipRestoreRoot();
                if (!pipWasExpanded) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewBox.getLayoutParams();
                    lp.width = pipSavedBoxLpWidth;
                    lp.height = pipSavedBoxLpHeight;
                    lp.weight = pipSavedBoxLpWeight;
                    lp.topMargin = pipSavedBoxLpTopMargin;
                    previewBox.setLayoutParams(lp);
                }
                for (int i = 0; i < pipSavedVis.size(); i++) {
                    ViewVisibilityState s = (ViewVisibilityState) pipSavedVis.get(i);
                    s.view.setVisibility(s.visibility);
                }
                pipSavedVis.clear();
            }
        } else {
            // Only the wide layout has a preview besides portrait live; other layouts have nothing
            // to rearrange.
            if (!widePreview) return;
            if (entering) {
                pipSavedVis.clear();
                savePipVis(wideSideColumn);
                savePipVis(heading);
                savePipVis(status);
                savePipVis(searchBox);
                savePipVis(categoryList);
                savePipVis(channelList);
                savePipVis(wideProgressBlock);
                savePipVis(wideInfoRow);
                if (wideExpandUi != null) savePipVis(wideExpandUi.rootLayout);
                for (int i = 0; i < pipSavedVis.size(); i++) {
                    ((ViewVisibilityState) pipSavedVis.get(i)).view.setVisibility(View.GONE);
                }
                // Panel goes to full width with no margin, padding or grey background, and the box
                // takes all height by weight; the old values are saved for the exit branch.
                if (!pipWasExpanded) {
                    LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) widePreviewPanel.getLayoutParams();
                    pipSavedPanelLpWidth = plp.width;
                    pipSavedPanelLpLeft = plp.leftMargin;
                    plp.width = -1;
                    plp.leftMargin = 0;
                    widePreviewPanel.setLayoutParams(plp);
                    pipSavedPanelPadding = new int[]{widePreviewPanel.getPaddingLeft(),
                            widePreviewPanel.getPaddingTop(), widePreviewPanel.getPaddingRight(),
                            widePreviewPanel.getPaddingBottom()};
                    widePreviewPanel.setPadding(0, 0, 0, 0);
                    widePreviewPanel.setBackgroundColor(Color.BLACK);
                    LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) widePreviewBox.getLayoutParams();
                    pipSavedBoxLpWidth = blp.width;
                    pipSavedBoxLpHeight = blp.height;
                    pipSavedBoxLpWeight = blp.weight;
                    blp.width = -1;
                    blp.height = 0;
                    blp.weight = 1;
                    widePreviewBox.setLayoutParams(blp);
                }
                pipFillRoot();
            } else {
                pipRestoreRoot();
                if (!pipWasExpanded) {
                    LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) widePreviewBox.getLayoutParams();
                    blp.width = pipSavedBoxLpWidth;
                    blp.height = pipSavedBoxLpHeight;
                    blp.weight = pipSavedBoxLpWeight;
                    widePreviewBox.setLayoutParams(blp);
                    if (pipSavedPanelPadding != null) {
                        widePreviewPanel.setPadding(pipSavedPanelPadding[0], pipSavedPanelPadding[1],
                                pipSavedPanelPadding[2], pipSavedPanelPadding[3]);
                    }
                    widePreviewPanel.setBackgroundColor(Color.parseColor("#121216"));
                    LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) widePreviewPanel.getLayoutParams();
                    plp.width = pipSavedPanelLpWidth;
                    plp.leftMargin = pipSavedPanelLpLeft;
                    widePreviewPanel.setLayoutParams(plp);
                }
                for (int i = 0; i < pipSavedVis.size(); i++) {
                    ViewVisibilityState s = (ViewVisibilityState) pipSavedVis.get(i);
                    s.view.setVisibility(s.visibility);
                }
                pipSavedVis.clear();
                updateWidePreviewInfo();
            }
        }
        // The player is told to recompute its surface after the box changes size.
        if (preview != null) preview.applyVideoSize();
    }

    /**
     * Saves root padding and background before blacking them out; pipRestoreRoot puts them back.
     */
    private void pipFillRoot() {
        if (liveRoot == null) return;
        pipSavedRootPadding = new int[]{liveRoot.getPaddingLeft(), liveRoot.getPaddingTop(),
                liveRoot.getPaddingRight(), liveRoot.getPaddingBottom()};
        pipSavedRootBg = liveRoot.getBackground();
        liveRoot.setPadding(0, 0, 0, 0);
        liveRoot.setBackgroundColor(Color.BLACK);
    }

    private void pipRestoreRoot() {
        if (liveRoot == null) return;
        if (pipSavedRootPadding != null) {
            liveRoot.setPadding(pipSavedRootPadding[0], pipSavedRootPadding[1], pipSavedRootPadding[2],
                    pipSavedRootPadding[3]);
        }
        // Restored even if null, since a null saved background means the root had none.
        liveRoot.setBackground(pipSavedRootBg);
    }

    /**
     * Null views are skipped so layouts lacking some widgets can pass them freely.
     */
    private void savePipVis(View v) {
        if (v != null) pipSavedVis.add(new ViewVisibilityState(v));
    }

    private void saveVis(View v) {
        if (v != null) expandSavedVis.add(new ViewVisibilityState(v));
    }

    /**
     * Stopping while still in PiP means the PiP window was closed, so the layout is restored and
     * the preview fully stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pipActive) {
            pipActive = false;
            pipEntering = false;
            applyPipLayout(false);
            stopPreview();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        entryFocusUserNavigated = true;
    }

    /**
     * Resets all preview state so later resumes find no channel to restart, and collapses the
     * portrait box.
     */
    final void stopPreview() {
        if (preview != null) preview.release();
        previewItem = null;
        previewNav = null;
        previewIndex = -1;
        showPreviewError(false);
        previewPlaybackState = 0;
        updateKeepScreenOn();
        if (previewBox != null) previewBox.setVisibility(View.GONE);
    }

    final void showPreviewError(boolean show) {
        if (previewErrorView != null) previewErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (widePreviewErrorView != null) widePreviewErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the screen on only while a channel plays unpaused, with state 0 also counted so the
     * screen stays on during start-up.
     */
    final void updateKeepScreenOn() {
        boolean playing = preview != null && previewItem != null && preview.isActive() && !preview.isPaused()
                && (previewPlaybackState == 1 || previewPlaybackState == 2
                || previewPlaybackState == 3 || previewPlaybackState == 0);
        if (playing && preview != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Error reporting always runs on the UI thread, since failures come from pool threads.
     */
    final void fail(final Exception e) {
        runOnUiThread(new UiTask(3, this, e));
    }

    /**
     * Series and favourites return early; the others translate a chosen key, with live_title as
     * the fallback for any unknown mode.
     */
    final String titleForMode() {
        String key;
        if ("vod".equals(mode)) key = "movies";
        else if ("series".equals(mode)) return Localizer.translate("series");
        else if ("favorites".equals(mode)) return Localizer.translate("favorites");
        else if ("radio".equals(mode)) key = "radios";
        else key = "live_title";
        return Localizer.translate(key);
    }

    /**
     * Walks up from the focused view through its parents, so focus inside a child of any of the
     * three lists still counts.
     */
    final boolean focusInLiveLists() {
        View f = getCurrentFocus();
        while (f != null) {
            if (f == channelList) return true;
            if (categoryList != null && f == categoryList) return true;
            if (widePreviewPanel != null && f == widePreviewPanel) return true;
            android.view.ViewParent p = f.getParent();
            f = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Submete trabalho para o pool {@link #bg}.
     */
    private void submitBg(Runnable r) {
        // Swallowing rejection lets callbacks arriving after onDestroy submit work without
        // crashing.
        try {
            bg.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // bg já encerrado — ignorar.
        }
    }

    /** Abre o ecrã de detalhe de um filme/série. */
    private void openDetail(CatalogItem it) {
        // Missing url, group, year and rating are sent as "" so the detail screen never receives
        // null for them.
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("kind", it.kind);
        i.putExtra("id", it.id);
        i.putExtra("name", it.name);
        i.putExtra("icon", it.icon);
        i.putExtra("ext", it.ext);
        i.putExtra("directUrl", it.url == null ? "" : it.url);
        i.putExtra("group", it.group == null ? "" : it.group);
        i.putExtra("year", it.year == null ? "" : it.year);
        i.putExtra("rating", it.rating != null ? it.rating : "");
        startActivity(i);
    }

    /**
     * Role 0 toggles the search box, clearing the text when hiding it; roles 1 and 3 select the
     * special favourites and recent lists; every other role, including the all row, goes through
     * the PIN-checked selectCategory with its code.
     */
    final void onSidebarClick(SidebarEntry i) {
        int role = i.role;
        if (role == 0) {
            if (searchBox.getVisibility() == View.VISIBLE) {
                searchBox.setVisibility(View.GONE);
                if (searchBox.getText().length() > 0) searchBox.setText("");
            } else {
                searchBox.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is requested implicitly after focus so the user can type at once.
                if (imm != null) imm.showSoftInput(searchBox, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        } else if (role == 1) {
            selectSidebar("__fav");
        } else if (role == 3) {
            selectSidebar("__recent");
        } else {
            selectCategory(i.code);
        }
    }

    // Itens navegáveis (zapping): tudo o que tem URL direta ou não é filme/série.
    private List buildNavList() {
        // Keeps items with a direct URL, plus anything that is neither series nor vod; live and
        // radio always qualify, while a film with no URL is left out of zapping.
        ArrayList nav = new ArrayList();
        for (int i = 0; i < shown.size(); i++) {
            CatalogItem it = (CatalogItem) shown.get(i);
            boolean hasUrl = it.url != null && !it.url.isEmpty();
            if (hasUrl || !"series".equals(it.kind) && !"vod".equals(it.kind)) nav.add(it);
        }
        return nav;
    }

    /**
     * First decides between the detail screen and playback, then, on live screens with a preview,
     * between expanding, starting the preview, or launching the full player.
     */
    final void onItemClicked(CatalogItem it, int idx) {
        // Série sem URL direta (ou filme favorito com URL) abre o detalhe.
        boolean groupless = it.url == null || it.url.isEmpty();
        // Example: a series with no URL in a non-M3U playlist opens details; a favourite film that
        // has a URL also opens details; a series in an M3U list plays.
        boolean openDetail = ("series".equals(it.kind) && !m3uMode && groupless)
                || ("vod".equals(it.kind) && "favorites".equals(mode) && !groupless);
        if (openDetail) {
            openDetail(it);
            return;
        }
        // Marks that playback came from the user, not from entry autoplay.
        userPlaybackStarted = true;
        List nav = buildNavList();
        // Nav falls back to just the clicked item so navIdx is never -1.
        if (nav.isEmpty() || !nav.contains(it)) {
            nav.clear();
            nav.add(it);
        }
        int navIdx = nav.indexOf(it);
        if ("live".equals(mode) && preview != null && (widePreview || portraitLive)) {
            String streamUrl = PlayerLauncher.resolveUrl(this, playlist, it);
            boolean embedded = preview.isSupportedEngine();
            boolean hasCurrent = previewItem != null;
            String mediaUrl = preview.getMediaUrl();
            // 0 = lançar o leitor completo, 1 = iniciar o preview, 2 = expandir o preview atual
            int st;
            // Without embedded playback the full player is launched; clicking the channel already
            // previewing expands it; any other channel gets a delayed preview start.
            if (!embedded) st = 0;
            else if (hasCurrent && MediaHelpers.equalsNonEmpty(streamUrl, mediaUrl)) st = 2;
            else st = 1;
            // Any delayed start is cancelled first so it cannot replace the channel being
            // expanded.
            if (st == 2) {
                cancelPendingPreviewStart();
                // In the wide layout the nav state is refreshed from this click before expanding.
                if (widePreview) {
                    previewNav = nav;
                    previewIndex = navIdx;
                    previewItem = it;
                    updateWidePreviewInfo();
                    expandWidePreview();
                } else expandPreview();
                return;
            }
            // Delayed so fast scrolling with repeated clicks starts only the last channel.
            if (st == 1) {
                schedulePreviewStart(it, streamUrl, nav, navIdx);
                return;
            }
        }
        // Full-player fallback: URLs and titles are built for the whole nav list, so zapping keeps
        // working there.
        String[][] uu = PlayerLauncher.buildUrls(this, playlist, nav);
        PlayerLauncher.launchWithNav(this, playlist, it, uu[0], uu[1], navIdx, (String) epgById.get(it.id), nav);
    }

    /**
     * Bumping the generation invalidates a start task that may already be running, besides
     * removing the queued one.
     */
    private void cancelPendingPreviewStart() {
        previewStartGen++;
        cancelPendingPreviewStartCallbacks();
    }

    /**
     * Removes only the queued callback and clears the reference; the generation is left alone.
     */
    private void cancelPendingPreviewStartCallbacks() {
        if (pendingPreviewStart != null && channelList != null) {
            channelList.removeCallbacks(pendingPreviewStart);
        }
        pendingPreviewStart = null;
    }

    /**
     * Each call takes a new generation and drops the previous task, so of several clicks within
     * 400 ms only the last one is still posted. With no channel list the task runs at once.
     */
    private void schedulePreviewStart(CatalogItem it, String url, List nav, int idx) {
        int gen = ++previewStartGen;
        cancelPendingPreviewStartCallbacks();
        Runnable task = new PreviewStartTask(this, gen, it, url, nav, idx);
        pendingPreviewStart = task;
        if (channelList != null) channelList.postDelayed(task, 400);
        else task.run();
    }

    /**
     * Returns at once without a channel or nav list; with embedded support it always expands in
     * place, otherwise the full player is launched for the nav list.
     */
    final void expandPreview() {
        if (previewItem == null || previewNav == null || previewNav.isEmpty()) return;
        if (preview != null && preview.isSupportedEngine()) {
            expandInPlace();
            return;
        }
        if (preview != null && preview.isSupportedEngine()) {
            boolean ready = preview.isSupportedEngine();
            boolean handOff = preview.hasEngine();
            if (ready && handOff) {
                openWidePreviewFullscreen(previewNav, previewIndex,
                        PlayerLauncher.resolveUrl(this, playlist, previewItem));
                return;
            }
        }
        String[][] uu = PlayerLauncher.buildUrls(this, playlist, previewNav);
        PlayerLauncher.launchWithNav(this, playlist, previewItem, uu[0], uu[1], previewIndex,
                (String) epgById.get(previewItem.id), previewNav);
    }

    /**
     * Wide twin of expandPreview with the same order of checks.
     */
    final void expandWidePreview() {
        if (previewItem == null || previewNav == null || previewNav.isEmpty()) return;
        if (preview != null && preview.isSupportedEngine()) {
            expandInPlace();
            return;
        }
        if (preview != null && preview.isSupportedEngine()) {
            boolean ready = preview.isSupportedEngine();
            boolean handOff = preview.hasEngine();
            if (ready && handOff) {
                openWidePreviewFullscreen(previewNav, previewIndex,
                        PlayerLauncher.resolveUrl(this, playlist, previewItem));
                return;
            }
        }
        String[][] uu = PlayerLauncher.buildUrls(this, playlist, previewNav);
        PlayerLauncher.launchWithNav(this, playlist, previewItem, uu[0], uu[1], previewIndex,
                (String) epgById.get(previewItem.id), previewNav);
    }

    /**
     * Hands the running preview session to PlayerActivity instead of reconnecting: unpauses,
     * detaches, tags the session with the channel and stores it for adoption. If detaching yields
     * nothing, it launches the player normally.
     */
    private void openWidePreviewFullscreen(List nav, int idx, String url) {
        CatalogItem it = previewItem;
        if (it == null) return;
        // Unpaused before detaching so the full player receives a playing session.
        if (preview.isPaused()) preview.togglePause();
        PlayerHolder h = preview.detach();
        if (h == null) {
            String[][] uu = PlayerLauncher.buildUrls(this, playlist, nav);
            PlayerLauncher.launchWithNav(this, playlist, it, uu[0], uu[1], idx, (String) epgById.get(it.id), nav);
            return;
        }
        // a sessão do preview passa para o leitor completo
        h.title = it.name;
        // These fields let onResume rebuild previewItem if the session comes back while none is
        // set.
        h.mediaId = it.id;
        h.icon = it.icon == null ? "" : it.icon;
        h.navIndex = idx;
        PlayerLauncher.setLiveSession(h);
        recordLivePlay(it);
        String[][] uu = PlayerLauncher.buildUrls(this, playlist, nav);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", it.name);
        i.putExtra("kind", it.kind);
        i.putExtra("mediaId", it.id);
        i.putExtra("icon", it.icon != null ? it.icon : "");
        i.putExtra("navUrls", uu[0]);
        i.putExtra("navTitles", uu[1]);
        i.putExtra("navIndex", idx);
        i.putExtra("radio", MediaHelpers.isRadioForNonVod(it.kind, it.group));
        String[][] extra = PlayerLauncher.buildNavArrays(nav);
        i.putExtra("navIcons", extra[0]);
        i.putExtra("navGroups", extra[1]);
        String epg = (String) epgById.get(it.id);
        if (epg != null && !epg.isEmpty()) i.putExtra("epg", epg);
        // adoptLive tells PlayerActivity a live session is waiting for it in PlayerLauncher.
        i.putExtra("adoptLive", true);
        startActivity(i);
    }

    /**
     * Chooses which overlay all expand helpers act on; only one live layout exists per activity,
     * so the other one is null.
     */
    final LayoutHolder activeExpandUi() {
        return widePreview ? wideExpandUi : portraitExpandUi;
    }

    private FrameLayout activePreviewBox() {
        return widePreview ? widePreviewBox : previewBox;
    }

    // Expande o preview embebido para ocupar o ecrã, sem trocar de activity.
    private void expandInPlace() {
        // Starts playback if the preview is not running (e.g. after a pause released it), then
        // resizes the box and shows the overlay with controls and a fresh hide timer.
        if (liveExpanded || previewItem == null) return;
        if (preview == null || previewItem == null) return;
        liveExpanded = true;
        showPreviewError(false);
        if (!preview.isActive()) {
            preview.start(PlayerLauncher.resolveUrl(this, playlist, previewItem));
            recordLivePlay(previewItem);
        }
        updateKeepScreenOn();
        preview.setVisible(true);
        applyExpandedLayout(true);
        LayoutHolder ui = activeExpandUi();
        if (ui != null) {
            ui.rootLayout.setVisibility(View.VISIBLE);
            ui.bottomLayout.setVisibility(View.GONE);
            // Audio and subtitle buttons appear only when the player reports track support.
            boolean tracks = preview.hasPlayer();
            ui.secondaryButton.setVisibility(tracks ? View.VISIBLE : View.GONE);
            ui.tertiaryButton.setVisibility(tracks ? View.VISIBLE : View.GONE);
            updateExpandInfo();
            syncExpandPlayBtn();
            setExpandControlsVisible(true);
            scheduleExpandHide();
        }
    }

    /**
     * Undoes expansion in the reverse order and puts selection and focus back on the row of the
     * channel still in preview, if it is still shown.
     */
    final void collapseInPlace() {
        if (!liveExpanded) return;
        liveExpanded = false;
        expandUiHandler.removeCallbacks(expandHideRunnable);
        // Pending up-key swallowing is forgotten so keys after collapsing behave normally.
        expandKeysHandled.clear();
        if (trackPanelOpen) closeTrackPanel();
        LayoutHolder ui = activeExpandUi();
        if (ui != null) ui.rootLayout.setVisibility(View.GONE);
        applyExpandedLayout(false);
        if (preview != null) preview.setVisible(false);
        // channelAnchor may be set to -1 here when the channel has been filtered out;
        // applyChannelAnchor then skips it.
        if (channelList != null && previewItem != null) {
            int ai = shown.indexOf(previewItem);
            if (ai >= 0) channelList.setSelection(ai);
            channelAnchor = ai;
            channelFocusState = 1;
            channelList.requestFocus();
        }
    }

    /**
     * Expanded hides every other view after saving its visibility and lets the box take the whole
     * height; collapsed restores the saved sizes, padding and visibilities. The same saved fields
     * serve both layouts, since only one exists.
     */
    private void applyExpandedLayout(boolean expanded) {
        if (widePreview) {
            // Wide collapse also re-runs updateWidePreviewInfo so the info panel matches any
            // channel zapped to while expanded.
            if (!expanded) {
                LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) widePreviewBox.getLayoutParams();
                blp.width = savedBoxLpWidth;
                blp.height = savedBoxLpHeight;
                blp.weight = savedBoxLpWeight;
                widePreviewBox.setLayoutParams(blp);
                if (savedPanelPadding != null) {
                    widePreviewPanel.setPadding(savedPanelPadding[0], savedPanelPadding[1], savedPanelPadding[2],
                            savedPanelPadding[3]);
                }
                widePreviewPanel.setBackgroundColor(Color.parseColor("#121216"));
                LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) widePreviewPanel.getLayoutParams();
                plp.width = savedPanelLpWidth;
                plp.leftMargin = savedPanelLpLeft;
                widePreviewPanel.setLayoutParams(plp);
                for (int i = 0; i < expandSavedVis.size(); i++) {
                    ViewVisibilityState s = (ViewVisibilityState) expandSavedVis.get(i);
                    s.view.setVisibility(s.visibility);
                }
                expandSavedVis.clear();
                updateWidePreviewInfo();
                return;
            }
            // The snapshot is cleared first so a second expand never restores stale entries.
            expandSavedVis.clear();
            saveVis(wideSideColumn);
            saveVis(heading);
            saveVis(status);
            saveVis(searchBox);
            saveVis(categoryList);
            saveVis(channelList);
            saveVis(wideProgressBlock);
            saveVis(wideInfoRow);
            for (int i = 0; i < expandSavedVis.size(); i++) {
                ((ViewVisibilityState) expandSavedVis.get(i)).view.setVisibility(View.GONE);
            }
            // Panel widened to the full window with no left margin, padding or grey background
            // before the box is sized.
            LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) widePreviewPanel.getLayoutParams();
            savedPanelLpWidth = plp.width;
            savedPanelLpLeft = plp.leftMargin;
            plp.width = -1;
            plp.leftMargin = 0;
            widePreviewPanel.setLayoutParams(plp);
            savedPanelPadding = new int[]{widePreviewPanel.getPaddingLeft(), widePreviewPanel.getPaddingTop(),
                    widePreviewPanel.getPaddingRight(), widePreviewPanel.getPaddingBottom()};
            widePreviewPanel.setPadding(0, 0, 0, 0);
            widePreviewPanel.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) widePreviewBox.getLayoutParams();
            savedBoxLpWidth = blp.width;
            savedBoxLpHeight = blp.height;
            savedBoxLpWeight = blp.weight;
            blp.width = -1;
            blp.height = 0;
            blp.weight = 1;
            widePreviewBox.setLayoutParams(blp);
        } else {
            // Layouts without a portrait preview have nothing to expand.
            if (!portraitLive) return;
            if (!expanded) {
                LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) previewBox.getLayoutParams();
                blp.width = savedBoxLpWidth;
                blp.height = savedBoxLpHeight;
                blp.weight = savedBoxLpWeight;
                previewBox.setLayoutParams(blp);
                for (int i = 0; i < expandSavedVis.size(); i++) {
                    ViewVisibilityState s = (ViewVisibilityState) expandSavedVis.get(i);
                    s.view.setVisibility(s.visibility);
                }
                expandSavedVis.clear();
                return;
            }
            // Title, expand icon and close button are hidden too, since the overlay replaces them.
            expandSavedVis.clear();
            saveVis(portraitSide);
            saveVis(portraitHeader);
            saveVis(status);
            saveVis(searchBox);
            saveVis(channelList);
            saveVis(portraitBottomNav);
            saveVis(previewTitle);
            saveVis(pvExpandIcon);
            saveVis(pvCloseBtn);
            for (int i = 0; i < expandSavedVis.size(); i++) {
                ((ViewVisibilityState) expandSavedVis.get(i)).view.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) previewBox.getLayoutParams();
            savedBoxLpWidth = blp.width;
            savedBoxLpHeight = blp.height;
            savedBoxLpWeight = blp.weight;
            blp.width = -1;
            blp.height = 0;
            blp.weight = 1;
            previewBox.setLayoutParams(blp);
        }
    }

    // Overlay do preview expandido: barra superior, controlos inferiores, erro e painel de faixas.
    private LayoutHolder buildExpandOverlay(FrameLayout box) {
        // Builds the overlay hidden inside the given box: top bar, bottom controls, spinner, error
        // panel and track panel. Layers are added in that order, so the track panel draws over the
        // rest.
        LayoutHolder ui = new LayoutHolder();
        FrameLayout overlay = new FrameLayout(this);
        // Stays hidden until expandInPlace shows it.
        overlay.setVisibility(View.GONE);
        box.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        ui.rootLayout = overlay;

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Color.parseColor("#D9121216"));
        top.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8));
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(-1, -2);
        topLp.gravity = Gravity.TOP;
        overlay.addView(top, topLp);
        ui.headerLayout = top;
        // Weight 0 makes the button wrap its text rather than share the bar's width.
        View backBtn = expandOverlayButton("‹ Lista", 0);
        backBtn.setOnClickListener(new BrowseControlClickListener(this, 5));
        top.addView(backBtn);
        LinearLayout infoCol = new LinearLayout(this);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams icp = new LinearLayout.LayoutParams(0, -2, 1);
        icp.leftMargin = UiStyles.dpToPx(this, 10);
        top.addView(infoCol, icp);
        ui.titleView = panelText(15, UiStyles.colorText, true);
        ui.titleView.setSingleLine(true);
        infoCol.addView(ui.titleView);
        ui.subtitleView = panelText(12, UiStyles.colorTextSecondary, false);
        ui.subtitleView.setSingleLine(true);
        infoCol.addView(ui.subtitleView);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(Color.parseColor("#D9121216"));
        bottom.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8));
        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(-1, -2);
        bottomLp.gravity = Gravity.BOTTOM;
        overlay.addView(bottom, bottomLp);
        ui.contentLayout = bottom;
        // Bottom controls share the width by weight, e.g. 1.1 for the two zap buttons and 0.5 for
        // play/pause.
        View prevBtn = expandOverlayButton("◀ Anterior", 1.1f);
        prevBtn.setOnClickListener(new BrowseControlClickListener(this, 6));
        bottom.addView(prevBtn);
        ui.primaryButton = expandOverlayButton("❚❚", 0.5f);
        ui.primaryButton.setOnClickListener(new BrowseControlClickListener(this, 7));
        bottom.addView(ui.primaryButton);
        View nextBtn = expandOverlayButton("Seguinte ▶", 1.1f);
        nextBtn.setOnClickListener(new BrowseControlClickListener(this, 8));
        bottom.addView(nextBtn);
        ui.secondaryButton = expandOverlayButton("Som", 0.7f);
        ui.secondaryButton.setOnClickListener(new BrowseControlClickListener(this, 9));
        bottom.addView(ui.secondaryButton);
        ui.tertiaryButton = expandOverlayButton("Legendas", 0.95f);
        ui.tertiaryButton.setOnClickListener(new BrowseControlClickListener(this, 10));
        bottom.addView(ui.tertiaryButton);
        TextView hint = panelText(11, UiStyles.colorTextMuted, false);
        hint.setText("BACK — voltar à lista");
        hint.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, -2, 1);
        hp.leftMargin = UiStyles.dpToPx(this, 8);
        bottom.addView(hint, hp);

        // The spinner sits centred over the video.
        ui.progressBar = new ProgressBar(this);
        ui.progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams spp = new FrameLayout.LayoutParams(UiStyles.dpToPx(this, 52), UiStyles.dpToPx(this, 52));
        spp.gravity = Gravity.CENTER;
        overlay.addView(ui.progressBar, spp);

        // Centred, hidden error box whose retry button has its own handler.
        LinearLayout errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setBackgroundColor(Color.parseColor("#E6121216"));
        errorPanel.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16),
                UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16));
        errorPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams erp = new FrameLayout.LayoutParams(-2, -2);
        erp.gravity = Gravity.CENTER;
        overlay.addView(errorPanel, erp);
        ui.bottomLayout = errorPanel;
        ui.statusView = panelText(14, UiStyles.colorText, false);
        ui.statusView.setGravity(Gravity.CENTER);
        errorPanel.addView(ui.statusView);
        View retryBtn = expandOverlayButton("Repetir", 0);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, UiStyles.dpToPx(this, 44));
        rp.topMargin = UiStyles.dpToPx(this, 12);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        errorPanel.addView(retryBtn, rp);
        retryBtn.setOnClickListener(new BrowseControlClickListener(this, 11));

        // Full-size frame whose 280dp list sits on the right.
        FrameLayout trackPanel = new FrameLayout(this);
        trackPanel.setVisibility(View.GONE);
        overlay.addView(trackPanel, new FrameLayout.LayoutParams(-1, -1));
        ui.overlayLayout = trackPanel;
        LinearLayout trackBox = new LinearLayout(this);
        trackBox.setOrientation(LinearLayout.VERTICAL);
        trackBox.setBackgroundColor(Color.parseColor("#F2121216"));
        trackBox.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 12),
                UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 12));
        FrameLayout.LayoutParams tbp = new FrameLayout.LayoutParams(UiStyles.dpToPx(this, 280), -1);
        tbp.gravity = Gravity.RIGHT;
        trackPanel.addView(trackBox, tbp);
        ui.hintView = panelText(14, UiStyles.colorAccent, true);
        trackBox.addView(ui.hintView);
        ScrollView scroll = new ScrollView(this);
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(-1, 0, 1);
        scp.topMargin = UiStyles.dpToPx(this, 8);
        trackBox.addView(scroll, scp);
        ui.secondaryLayout = new LinearLayout(this);
        ui.secondaryLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(ui.secondaryLayout);
        View closeBtn = expandOverlayButton("Fechar", 0);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, UiStyles.dpToPx(this, 44));
        clp.topMargin = UiStyles.dpToPx(this, 8);
        trackBox.addView(closeBtn, clp);
        closeBtn.setOnClickListener(new BrowseControlClickListener(this, 12));
        return ui;
    }

    /**
     * Builds one overlay button; a weight of 0 or less gives wrap-content width, a positive weight
     * gives 0 width so the weight decides.
     */
    private Button expandOverlayButton(String text, float weight) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(12);
        b.setTextColor(UiStyles.colorText);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setMaxLines(1);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(UiStyles.dpToPx(this, 6), 0, UiStyles.dpToPx(this, 6), 0);
        b.setBackground(UiStyles.selectorBackground(this, UiStyles.colorCard, 10));
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        // Height is fixed at 46dp for every overlay button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(!(weight > 0) ? -2 : 0,
                UiStyles.dpToPx(this, 46), weight);
        lp.rightMargin = UiStyles.dpToPx(this, 4);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Full-size overlay covering the box; showPreviewError toggles it for both layouts at once.
     */
    private TextView buildPreviewErrorView(FrameLayout box) {
        TextView tv = new TextView(this);
        tv.setText("⚠ Não foi possível reproduzir este canal");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.parseColor("#CC1A1A1E"));
        tv.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 10),
                UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 10));
        tv.setVisibility(View.GONE);
        box.addView(tv, new FrameLayout.LayoutParams(-1, -1));
        return tv;
    }

    /**
     * Shared text factory: one line with an ellipsis unless the caller raises maxLines.
     */
    private TextView panelText(float size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setTextColor(color);
        tv.setTextSize(size);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * Title is the channel name; the info line prefers the now/next entry's described time and
     * name, then the EPG text, then a live label when both are missing or empty.
     */
    final void updateExpandInfo() {
        LayoutHolder ui = activeExpandUi();
        if (ui == null || previewItem == null) return;
        ui.titleView.setText(previewItem.name);
        NowNext nn = (NowNext) epgGuideById.get(previewItem.id);
        Programme cur;
        String line;
        if (nn != null && (cur = nn.current) != null) {
            line = NowNext.describe(cur) + " · " + cur.name;
        } else {
            line = (String) epgById.get(previewItem.id);
            if (line == null) line = "";
        }
        ui.subtitleView.setText(line.isEmpty() ? "● Em direto" : line);
    }

    /**
     * Shows ▶ while paused and ❚❚ otherwise, including when there is no preview.
     */
    final void syncExpandPlayBtn() {
        LayoutHolder ui = activeExpandUi();
        if (ui == null) return;
        TextView btn = ui.primaryButton;
        if (btn != null) btn.setText(preview != null && preview.isPaused() ? "▶" : "❚❚");
    }

    /**
     * Hiding moves focus to the video box so keys keep arriving while the bars are gone, and
     * closes any open track panel; showing focuses play/pause.
     */
    final void setExpandControlsVisible(boolean visible) {
        LayoutHolder ui = activeExpandUi();
        if (ui == null) return;
        expandControlsVisible = visible;
        ui.headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        ui.contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        View target;
        if (visible) {
            target = ui.primaryButton;
        } else {
            if (trackPanelOpen) closeTrackPanel();
            target = activePreviewBox();
        }
        if (target != null) target.requestFocus();
    }

    /**
     * Showing restarts the hide timer; hiding cancels it so it cannot fire again.
     */
    final void toggleExpandControls() {
        setExpandControlsVisible(!expandControlsVisible);
        if (expandControlsVisible) scheduleExpandHide();
        else expandUiHandler.removeCallbacks(expandHideRunnable);
    }

    /**
     * Auto-hide after 3.5 s, only while expanded and with no track panel open.
     */
    final void scheduleExpandHide() {
        expandUiHandler.removeCallbacks(expandHideRunnable);
        if (liveExpanded && !trackPanelOpen) expandUiHandler.postDelayed(expandHideRunnable, 3500);
    }

    /**
     * Moves through the nav list by delta, clamped at both ends. Example: 5 channels at index 4
     * with delta +1 clamps to 4 and changes nothing but the controls. A stale index outside the
     * list also changes nothing.
     */
    final void expandedZap(int delta) {
        if (!liveExpanded || preview == null || previewNav == null || previewNav.isEmpty()) return;
        int size = previewNav.size();
        int target = -1;
        if (size > 0 && previewIndex >= 0 && previewIndex < size) {
            target = previewIndex + delta;
            if (target < 0) target = 0;
            if (target > size - 1) target = size - 1;
        }
        if (target >= 0 && target != previewIndex) {
            CatalogItem it = (CatalogItem) previewNav.get(target);
            previewIndex = target;
            previewItem = it;
            userPlaybackStarted = true;
            preview.start(PlayerLauncher.resolveUrl(this, playlist, it));
            updateKeepScreenOn();
            recordLivePlay(it);
            if (widePreview) {
                updateWidePreviewInfo();
            } else if (previewTitle != null) {
                previewTitle.setText(it.name);
            }
            // The list selection follows the new channel so collapsing lands on it.
            if (channelList != null) {
                int ai = shown.indexOf(it);
                if (ai >= 0) channelList.setSelection(ai);
            }
            updateExpandInfo();
        }
        // Controls are shown after every zap attempt, even at the list ends.
        setExpandControlsVisible(true);
        scheduleExpandHide();
    }

    /**
     * kind "subs" lists subtitles, any other value audio; auto-hide stays off while the panel is
     * open.
     */
    final void openTrackPanel(String kind) {
        LayoutHolder ui = activeExpandUi();
        if (ui == null || preview == null) return;
        trackPanelKind = kind;
        trackPanelOpen = true;
        expandUiHandler.removeCallbacks(expandHideRunnable);
        setExpandControlsVisible(true);
        ui.overlayLayout.setVisibility(View.VISIBLE);
        refreshTrackOptions();
    }

    /**
     * Focus returns to play/pause and auto-hide resumes only if still expanded.
     */
    final void closeTrackPanel() {
        if (!trackPanelOpen) return;
        trackPanelOpen = false;
        LayoutHolder ui = activeExpandUi();
        if (ui != null) ui.overlayLayout.setVisibility(View.GONE);
        if (liveExpanded) {
            if (ui != null && ui.primaryButton != null) ui.primaryButton.requestFocus();
            scheduleExpandHide();
        }
    }

    /**
     * Rebuilds the option buttons from the player's current tracks and marks the active one; then
     * posts a task with the panel's matching button.
     */
    final void refreshTrackOptions() {
        LayoutHolder ui = activeExpandUi();
        if (ui == null || preview == null) return;
        ui.secondaryLayout.removeAllViews();
        boolean subs = "subs".equals(trackPanelKind);
        ui.hintView.setText(subs ? "Legendas" : "Áudio");
        MediaPlayer.TrackDescription[] tracks = subs ? preview.getSubtitleTracks() : preview.getAudioTracks();
        // Track ids and names are copied into arrays so MediaHelpers can work on them.
        int[] ids = expandTrackIds(tracks);
        String[] names = expandTrackNames(tracks);
        int current = subs ? preview.getSpuTrack() : preview.getAudioTrack();
        boolean any = false;
        // Subtitles always get an "off" option with id -1.
        if (subs) {
            addTrackOption(ui, -1, "Desligadas", current == -1, true);
            any = true;
        }
        for (int i = 0; i < ids.length; i++) {
            // Negative ids are skipped, so the only "off" option is the one added above.
            if (ids[i] < 0) continue;
            String label = MediaHelpers.trackLabel(ids, names, i);
            if (subs) label = MediaHelpers.withLanguage(label, MediaHelpers.languageOf(names[i]));
            int id = ids[i];
            addTrackOption(ui, id, label, id == current, subs);
            any = true;
        }
        // Shows the empty message when no option was added, or when MediaHelpers.countAccepted finds
        // no real track of the panel's kind.
        if (!any || MediaHelpers.countAccepted(ids) == 0) {
            TextView empty = panelText(12, UiStyles.colorTextMuted, false);
            empty.setText("Sem faixas disponíveis ainda.");
            ui.secondaryLayout.addView(empty);
        }
        Button anchor = subs ? ui.tertiaryButton : ui.secondaryButton;
        ui.secondaryLayout.post(new BackgroundTask(this, ui, anchor, 0));
    }

    /**
     * Builds one full-width option button, accent-coloured when selected; the listener gets the
     * track id and whether it is a subtitle.
     */
    private void addTrackOption(LayoutHolder ui, int trackId, String label, boolean selected, boolean subs) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(13);
        b.setTextColor(selected ? UiStyles.colorAccent : UiStyles.colorText);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setBackground(UiStyles.selectorBackground(this, UiStyles.colorCard, 8));
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, UiStyles.dpToPx(this, 44));
        lp.bottomMargin = UiStyles.dpToPx(this, 4);
        ui.secondaryLayout.addView(b, lp);
        b.setOnClickListener(new TrackSelectListener(this, trackId, subs));
    }

    /**
     * A null track array gives an empty array, so callers never see null.
     */
    private static int[] expandTrackIds(MediaPlayer.TrackDescription[] tracks) {
        int n = tracks == null ? 0 : tracks.length;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = tracks[i].id;
        return ids;
    }

    /**
     * Same null handling as expandTrackIds, keeping names aligned with ids by index.
     */
    private static String[] expandTrackNames(MediaPlayer.TrackDescription[] tracks) {
        int n = tracks == null ? 0 : tracks.length;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) names[i] = tracks[i].name;
        return names;
    }

    /**
     * False when nothing is previewing; otherwise asks PlayerLauncher about this channel's id.
     */
    private boolean prematureReturnMarked() {
        return previewItem != null && PlayerLauncher.consumePendingKey(previewItem.id);
    }

    /**
     * Refreshes the whole wide panel from epgGuideById for the current channel; without now/next
     * data it hides the progress block and shows the empty guide message.
     */
    final void updateWidePreviewInfo() {
        if (!widePreview || previewItem == null || wideProgName == null) return;
        NowNext nn = (NowNext) epgGuideById.get(previewItem.id);
        Programme cur = nn != null ? nn.current : null;
        Programme nxt = nn != null ? nn.next : null;
        // Progress in percent from epoch seconds, clamped 0 to 100. Example: start 1000, end 4600,
        // now 1900 gives 900·100/3600 = 25, so weights 25 and 75.
        int pct = -1;
        if (nn != null) {
            long now = System.currentTimeMillis() / 1000;
            Programme c = nn.current;
            // Times must be set and the end later than the start, otherwise pct stays -1 and the
            // bar is hidden.
            if (c != null && c.startTime > 0 && c.endTime > c.startTime) {
                long e = now - c.startTime;
                if (e <= 0) {
                    pct = 0;
                } else {
                    long p = e * 100 / (c.endTime - c.startTime);
                    pct = (int) (p <= 100 ? p : 100);
                }
            }
        }
        if (cur != null && pct >= 0) {
            // While expanded the block stays hidden, since applyExpandedLayout restores it on
            // collapse.
            if (!liveExpanded) wideProgressBlock.setVisibility(View.VISIBLE);
            wideProgStart.setText(cur.startClock);
            wideProgTitle.setText(cur.name);
            wideProgEnd.setText(cur.stopClock);
            LinearLayout.LayoutParams f = (LinearLayout.LayoutParams) wideProgBarFill.getLayoutParams();
            f.weight = pct;
            wideProgBarFill.setLayoutParams(f);
            LinearLayout.LayoutParams r = (LinearLayout.LayoutParams) wideProgBarRest.getLayoutParams();
            r.weight = 100 - pct;
            wideProgBarRest.setLayoutParams(r);
        } else {
            wideProgressBlock.setVisibility(View.GONE);
        }
        // Channel number is the 1-based position in shown, e.g. index 2 with group "news" gives
        // "CANAL 3 · NEWS"; a channel no longer shown gets no number.
        int idx = shown.indexOf(previewItem);
        String caps = idx >= 0 ? "CANAL " + (idx + 1) : "CANAL";
        String grpRaw = previewItem.group == null ? "" : previewItem.group.trim();
        if (!grpRaw.isEmpty()) caps += " · " + grpRaw.toUpperCase(Locale.US);
        wideProgCaps.setText(caps);
        wideProgName.setText(cur != null ? cur.name : previewItem.name);
        if (cur != null) {
            String desc = cur.note == null ? "" : cur.note.trim();
            wideProgDesc.setText(desc);
            wideProgDesc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            wideProgDesc.setText("● Em direto");
            wideProgDesc.setVisibility(View.VISIBLE);
        }
        wideTagsRow.removeAllViews();
        // etiqueta de qualidade deduzida do nome do canal
        String q = "";
        // Order matters: "FHD" and "UHD" contain "HD", so the stronger marks are tested first.
        // "Sport FHD" gives FHD, "Canal HD" gives HD.
        if (previewItem.name != null) {
            String up = previewItem.name.toUpperCase(Locale.US);
            if (up.contains("4K") || up.contains("UHD")) q = "4K";
            else if (up.contains("FHD") || up.contains("FULL HD") || up.contains("FULLHD")) q = "FHD";
            else if (up.contains("HD")) q = "HD";
            else if (up.contains("SD")) q = "SD";
        }
        if (!q.isEmpty()) wideTagsRow.addView(makeTag(q));
        wideTagsRow.addView(makeTag(previewItem.name));
        // Guide rows are filled only with a current programme; the next row and divider need a
        // next programme too.
        if (cur != null) {
            wideGuideEmpty.setVisibility(View.GONE);
            setGuideRow(wideGuideNowTime, wideGuideNowTitle, wideGuideNowDesc, cur);
            if (nxt != null) {
                wideGuideDivider.setVisibility(View.VISIBLE);
                setGuideRow(wideGuideNextTime, wideGuideNextTitle, wideGuideNextDesc, nxt);
            } else {
                wideGuideDivider.setVisibility(View.GONE);
                setGuideRow(wideGuideNextTime, wideGuideNextTitle, wideGuideNextDesc, null);
            }
        } else {
            setGuideRow(wideGuideNowTime, wideGuideNowTitle, wideGuideNowDesc, null);
            wideGuideDivider.setVisibility(View.GONE);
            setGuideRow(wideGuideNextTime, wideGuideNextTitle, wideGuideNextDesc, null);
            wideGuideEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null programme hides all three views; the description is hidden when empty after trimming.
     */
    private void setGuideRow(TextView time, TextView title, TextView desc, Programme p) {
        if (p == null) {
            time.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            desc.setVisibility(View.GONE);
            return;
        }
        time.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        time.setText(NowNext.describe(p));
        title.setText(p.name);
        String d = p.note == null ? "" : p.note.trim();
        desc.setText(d);
        desc.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sincroniza {@link #previewItem}/{@link #previewIndex} com a sessão adotada do leitor completo.
     */
    private void syncPreviewAfterAdopt(PlayerHolder h) {
        // Uses the session's url, or its fallback URL when the url is null or empty.
        String hUrl = h.mediaUrl != null && !h.mediaUrl.isEmpty() ? h.mediaUrl : h.currentUrl;
        if (previewNav != null) {
            // Tries the session's nav index first; if its URL does not match, a linear scan finds
            // the first nav entry whose resolved URL does.
            boolean sameByIdx = h.navIndex >= 0 && h.navIndex < previewNav.size()
                    && MediaHelpers.equalsNonEmpty(PlayerLauncher.resolveUrl(this, playlist,
                    (CatalogItem) previewNav.get(h.navIndex)), hUrl);
            int ni = -1;
            if (sameByIdx) {
                ni = h.navIndex;
            } else {
                for (int i = 0; i < previewNav.size(); i++) {
                    if (MediaHelpers.equalsNonEmpty(PlayerLauncher.resolveUrl(this, playlist,
                            (CatalogItem) previewNav.get(i)), hUrl)) {
                        ni = i;
                        break;
                    }
                }
            }
            // No match keeps the earlier previewItem and index.
            if (ni >= 0) {
                previewIndex = ni;
                previewItem = (CatalogItem) previewNav.get(ni);
            }
        }
        // The list selection is synced without focus, and the anchor is marked pending with state
        // 0.
        if (previewItem != null) {
            updateWidePreviewInfo();
            if (channelList != null) {
                int ai = shown.indexOf(previewItem);
                if (ai >= 0) channelList.setSelection(ai);
                channelAnchor = ai;
                channelFocusState = 0;
            }
        }
    }

    /**
     * Text of a Button, "" for any other view, including null.
     */
    static String vText(View v) {
        return v instanceof Button ? String.valueOf(((Button) v).getText()) : "";
    }

    /**
     * Out-of-range anchors, including -1, are skipped, but the state is still marked applied.
     */
    final void applyChannelAnchor() {
        if (channelList != null && channelAnchor >= 0 && channelAnchor < shown.size()) {
            channelList.setSelection(channelAnchor);
        }
        channelFocusState = 1;
    }

    /**
     * Same rule as applyChannelAnchor, for whichever of grid and row list exists.
     */
    final void applyGridAnchor() {
        if (gridAnchor >= 0 && gridAnchor < shown.size()) {
            if (grid != null) grid.setSelection(gridAnchor);
            if (rowList != null) rowList.setSelection(gridAnchor);
        }
        gridFocusState = 1;
    }

    /**
     * Selects the first channel and focuses its row once the list has been laid out.
     */
    final void applyEntrySelection() {
        if (channelList != null && !shown.isEmpty()) {
            channelAnchor = 0;
            channelFocusState = 1;
            channelList.setSelection(0);
            deliverRowFocusAfterLayout(0, true);
        }
    }

    // Entrega o foco a uma linha da lista de canais quando esta já tiver sido desenhada.
    final void deliverRowFocusAfterLayout(int pos, boolean entryFocus) {
        // If rows are already laid out, the task is posted; otherwise it waits for the next global
        // layout, since focusing a row that does not exist yet would fail.
        if (channelList == null || pos < 0) return;
        ChannelFocusTask task = new ChannelFocusTask(this, pos, entryFocus);
        if (channelList.getChildCount() > 0 && channelList.getHeight() > 0) {
            channelList.post(task);
        } else {
            channelList.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutPostListener(this, task));
        }
    }

    /**
     * Priority: folder list, then the selected chip (or the first chip), then grid, row list,
     * channel list; the first that exists wins.
     */
    final void focusInitialContent() {
        // The folder list selects the current category, or the first one when not found.
        if (folderList != null) {
            ArrayList ids = new ArrayList();
            for (int i = 0; i < categories.size(); i++) ids.add(((CatalogItem) categories.get(i)).id);
            int found = -1;
            if (selectedCategory != null) {
                for (int i = 0; i < ids.size(); i++) {
                    if (selectedCategory.equals(ids.get(i))) {
                        found = i;
                        break;
                    }
                }
            }
            int target = found >= 0 ? found : 0;
            if (!categories.isEmpty()) folderList.setSelection(target);
            folderList.requestFocus();
            return;
        }
        if (chipsRow != null && chipsRow.getChildCount() > 0) {
            for (int i = 0; i < chipsRow.getChildCount() && i < categories.size(); i++) {
                CatalogItem c = (CatalogItem) categories.get(i);
                if (("favorites".equals(mode) ? favFilter : selectedCategory).equals(c.id)) {
                    chipsRow.getChildAt(i).requestFocus();
                    return;
                }
            }
            chipsRow.getChildAt(0).requestFocus();
            return;
        }
        if (grid != null) {
            grid.requestFocus();
            grid.setSelection(0);
            return;
        }
        if (rowList != null) {
            rowList.requestFocus();
            rowList.setSelection(0);
            return;
        }
        if (channelList != null) {
            channelList.requestFocus();
            channelList.setSelection(0);
        }
    }

    /**
     * Focuses the channel list at the previewing channel, or the first row when it is not shown;
     * an empty list gets focus without a selection.
     */
    final void focusLiveList() {
        if (channelList == null) return;
        int ai = previewItem != null ? shown.indexOf(previewItem) : -1;
        int total = shown.size();
        int target = -1;
        if (total > 0) target = ai >= 0 && ai < total ? ai : 0;
        channelAnchor = target;
        if (target >= 0) channelList.setSelection(target);
        channelFocusState = 1;
        channelList.requestFocus();
    }

    /**
     * Selects the current category in the wide category list before focusing it; falls back to the
     * first row.
     */
    private void focusLiveFolders() {
        if (categoryList == null) return;
        int idx = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (((CatalogItem) categories.get(i)).id.equals(selectedCategory)) { idx = i; break; }
        }
        if (categoryList.getCount() > 0) categoryList.setSelection(idx);
        categoryList.requestFocus();
    }

    /**
     * Films/series twin of focusLiveFolders for the sidebar folder list.
     */
    private void focusVodFolders() {
        if (folderList == null) return;
        int idx = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (((CatalogItem) categories.get(i)).id.equals(selectedCategory)) { idx = i; break; }
        }
        if (folderList.getCount() > 0) folderList.setSelection(idx);
        folderList.requestFocus();
    }

    /**
     * Prefers whichever content view is visible, with the grid as fallback; applies the pending
     * anchor before focusing.
     */
    private void focusVodContent() {
        if (grid != null && grid.getVisibility() == View.VISIBLE) {
            applyGridAnchor();
            grid.requestFocus();
        } else if (rowList != null && rowList.getVisibility() == View.VISIBLE) {
            applyGridAnchor();
            rowList.requestFocus();
        } else if (grid != null) {
            applyGridAnchor();
            grid.requestFocus();
        }
    }

    /**
     * Matches the sidebar row code against selectedCategory, so "__fav" and "__recent" are found
     * too.
     */
    private void focusPortraitSidebar() {
        if (sidebarList == null) return;
        int idx = 0;
        for (int i = 0; i < sidebar.size(); i++) {
            if (((SidebarEntry) sidebar.get(i)).code.equals(selectedCategory)) { idx = i; break; }
        }
        if (sidebarList.getCount() > 0) sidebarList.setSelection(idx);
        sidebarList.requestFocus();
    }

    /**
     * No focus at all counts as being on the video surface, so centre keys still toggle
     * play/pause.
     */
    private boolean focusIsOnExpandSurface() {
        View f = getCurrentFocus();
        if (f == null) return true;
        return f == (widePreview ? widePreviewBox : previewBox);
    }

    /**
     * Returns at least 1, so the modulo in handleColumnCross never divides by zero.
     */
    private int safeNumColumns() {
        if (grid == null) return 1;
        int cols = grid.getNumColumns();
        return cols > 0 ? cols : 1;
    }

    /**
     * Each call builds a new listener bound to this activity.
     */
    private View.OnKeyListener crossOnlyListener() {
        return new BrowseKeyListener(this);
    }

    /**
     * Trata a passagem de foco entre colunas (categorias, canais, preview, pastas, conteúdo).
     *
     * @return true se a tecla foi consumida
     */
    final boolean handleColumnCross(View v, int keyCode) {
        // Each branch asks MediaHelpers.decideCross about one source column and acts only on the one
        // result that column handles; every other result is left unconsumed.
        if (v == categoryList) {
            if (MediaHelpers.decideCross(1, keyCode, false, true) == 2) {
                focusLiveList();
                return true;
            }
            return false;
        }
        // The wide layout's channel list can go left to categories or right to the preview; the
        // right move is offered only while the panel is visible.
        if (v == channelList && widePreviewPanel != null) {
            int dir = MediaHelpers.decideCross(2, keyCode, widePreviewPanel.getVisibility() == View.VISIBLE, true);
            if (dir == 1) {
                focusLiveFolders();
                return true;
            }
            // The preview box is focusable but not in touch mode, so it takes D-pad focus only.
            if (dir == 3 && widePreviewBox != null) {
                widePreviewBox.requestFocus();
                return true;
            }
            return false;
        }
        // Portrait channel lists move back to the category sidebar.
        if (v == channelList && sidebarList != null) {
            if (MediaHelpers.decideCross(7, keyCode, false, true) == 6) {
                focusPortraitSidebar();
                return true;
            }
            return false;
        }
        if (v == widePreviewBox) {
            if (MediaHelpers.decideCross(3, keyCode, false, true) == 2) {
                focusLiveList();
                return true;
            }
            return false;
        }
        if (v == folderList) {
            if (MediaHelpers.decideCross(4, keyCode, false, true) == 5) {
                focusVodContent();
                return true;
            }
            return false;
        }
        // Views other than grid and row list fall through to here; only the portrait sidebar has a
        // move, towards the channel list.
        if (v != grid && v != rowList) {
            if (v == sidebarList && MediaHelpers.decideCross(6, keyCode, false, true) == 7) {
                focusLiveList();
                return true;
            }
            return false;
        }
        // Leaving the grid is allowed only from its left column: with 4 columns, position 8
        // qualifies and 9 does not. The row list is always at its edge.
        boolean atLeftEdge;
        if (v != rowList) {
            int pos = grid.getSelectedItemPosition();
            int cols = safeNumColumns();
            atLeftEdge = cols <= 1 || pos < 0 || pos % cols == 0;
        } else {
            atLeftEdge = true;
        }
        if (MediaHelpers.decideCross(5, keyCode, false, atLeftEdge) == 4) {
            focusVodFolders();
            return true;
        }
        return false;
    }

    /**
     * Left column holds heading, search and folders at sidebarWidthDp; right holds status and the
     * grid or row list by weight.
     */
    private void buildSidebarBrowse(LinearLayout root) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackgroundColor(Color.parseColor("#121216"));
        side.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 6), UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 6));
        LinearLayout.LayoutParams sidePart = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, sidebarWidthDp), -1);
        sidePart.rightMargin = UiStyles.dpToPx(this, 12);
        body.addView(side, sidePart);

        side.addView(heading);
        // Narrow screens truncate the heading to one line and add a smaller total caption under
        // it.
        if (narrowSidebar) {
            heading.setSingleLine(true);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            headingTotal = UiStyles.createCaption(this, "");
            headingTotal.setTextSize(13);
            headingTotal.setTextColor(UiStyles.colorTextMuted);
            side.addView(headingTotal, UiStyles.topMarginParams(this, 2));
        }
        side.addView(searchBox, UiStyles.topMarginParams(this, 8));
        folderList = new ListView(this);
        folderList.setFocusable(true);
        folderAdapter = new SidebarCategoryAdapter(this);
        folderList.setAdapter(folderAdapter);
        folderList.setSelector(UiStyles.accentSelector(this));
        folderList.setOnKeyListener(crossOnlyListener());
        folderList.setDivider(null);
        LinearLayout.LayoutParams folderPart = new LinearLayout.LayoutParams(-1, 0, 1);
        folderPart.topMargin = UiStyles.dpToPx(this, 8);
        side.addView(folderList, folderPart);
        folderList.setOnItemClickListener(new ItemClickListener(this, 0));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        body.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

        right.addView(status, UiStyles.topMarginParams(this, 4));
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1, 0, 1);
        contentLp.topMargin = UiStyles.dpToPx(this, 8);

        android.view.View contentV;
        // Same layout preference as the stacked page: "list" for rows, the poster grid otherwise.
        if ("list".equals(SecureStore.getPrefString(this, "layout", "grid"))) {
            rowList = buildRowList();
            contentV = rowList;
        } else {
            grid = buildGrid();
            contentV = grid;
        }
        right.addView(contentV, contentLp);
    }

    /**
     * Portrait only: hides the back chip, shows the category column and focuses it; does nothing
     * if already showing it.
     */
    final void showPortraitCategories() {
        if (!portraitLive || !portraitFullList) return;
        portraitFullList = false;
        if (portraitSide != null) portraitSide.setVisibility(View.VISIBLE);
        if (portraitCatsChip != null) portraitCatsChip.setVisibility(View.GONE);
        if (sidebarList != null) sidebarList.requestFocus();
    }

    /**
     * Reverse of showPortraitCategories; guarded so repeated calls change nothing.
     */
    private void showPortraitFullList() {
        if (!portraitLive || portraitFullList) return;
        portraitFullList = true;
        if (portraitSide != null) portraitSide.setVisibility(View.GONE);
        if (portraitCatsChip != null) portraitCatsChip.setVisibility(View.VISIBLE);
    }

    // Ações das teclas no preview expandido.
    private void runExpandKeyAction(int action) {
        // Action numbers come from dispatchKeyEvent; 1 and 0 land in default and only consume the
        // key.
        switch (action) {
            case 2:
                collapseInPlace();
                break;
            case 6:
                if (preview != null) {
                    preview.togglePause();
                    syncExpandPlayBtn();
                    updateKeepScreenOn();
                }
                // segue para mostrar os controlos
            case 3:
                setExpandControlsVisible(true);
                scheduleExpandHide();
                break;
            // Previous and next reuse expandedZap, which also shows the controls.
            case 4:
                expandedZap(-1);
                break;
            case 5:
                expandedZap(1);
                break;
            case 7:
                closeTrackPanel();
                break;
            default:
                break;
        }
    }

    /**
     * While expanded, remote keys are translated into overlay actions before the focused view sees
     * them; consumed downs are remembered so their ups are swallowed too.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (liveExpanded && preview != null) {
            int keyCode = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int repeatCount = event.getRepeatCount();
                // State is read once so the decision uses one consistent snapshot.
                boolean controlsVisible = expandControlsVisible;
                boolean panelOpen = trackPanelOpen;
                boolean onSurface = focusIsOnExpandSurface();
                // 0 = não tratada, 1 = repetição consumida, 2 = recolher, 3 = mostrar controlos,
                // 4 = canal anterior, 5 = canal seguinte, 6 = play/pausa, 7 = fechar painel de faixas
                int action = 0;
                if (MediaHelpers.isExpandKey(keyCode)) {
                    // An open track panel reacts only to BACK; other keys go to the panel's own
                    // buttons.
                    if (panelOpen) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) action = repeatCount <= 0 ? 7 : 1;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        action = repeatCount <= 0 ? 2 : 1;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                        action = 5;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        action = 4;
                    } else if (!controlsVisible) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            action = 4;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            action = 5;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            // With the controls hidden, arrows zap and centre shows the controls;
                            // held-down repeats are only consumed.
                            action = repeatCount > 0 ? 1 : 3;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        action = 4;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        action = 5;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        action = repeatCount > 0 ? 1 : 6;
                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && onSurface) {
                        // Centre toggles play only when focus is on the video, so it still presses
                        // the focused overlay button otherwise.
                        action = repeatCount > 0 ? 1 : 6;
                    }
                }
                if (action != 0) {
                    expandKeysHandled.add(keyCode);
                    runExpandKeyAction(action);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Up events are swallowed only for keys whose down was handled here.
                if (expandKeysHandled.remove(keyCode)) return true;
            } else if ((event.getFlags() & KeyEvent.FLAG_CANCELED) != 0) {
                expandKeysHandled.remove(keyCode);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back order: close the track panel, then collapse, then return to the portrait categories,
     * and only then the default close.
     */
    @Override
    public void onBackPressed() {
        // Expandido embutido → fecha o painel de faixas ou recolhe; não fecha o ecrã.
        if (liveExpanded) {
            if (trackPanelOpen) { closeTrackPanel(); return; }
            collapseInPlace();
            return;
        }
        if (portraitLive && portraitFullList) { showPortraitCategories(); return; }
        super.onBackPressed();
    }

}
