/*
 * Drives the whole app inside Robolectric from a text script, against the panel server from
 * StandIn. After every step it prints the screen's text and saves a PNG. The controller stack
 * models the activity back stack: open pushes a controller and pauses the one below. settle, which
 * runs after each step, opens any activity the app started and pops those that finished, resuming
 * the one underneath. Steps act on the top activity's window or on a showing dialog, which roots
 * lists after the activity so that it wins both in find and in drawing.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PanelServer;
import standin.StandIn;

/**
 * The start: runs the app in Robolectric against the stand-in server and follows a script of user
 * actions, one a line: "type HINT = TEXT", "click TEXT" (text or content description),
 * "key NAME" (KeyEvent name without KEYCODE_), "wait MS"; "#" starts a comment. After each step it
 * prints the screen's visible text and writes a PNG under target/screens/. -Ddata=DIR serves another
 * data folder than the sample data; -Dqualifiers=... sets another screen (e.g. w540dp-h960dp-port-mdpi).
 * Run: mvn -B -q test -Dtest=AppHost -Dscript=start/demo.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppHost {
    /**
     * The top of the stack is the foreground activity, and every lookup uses peek, so push order
     * is back-stack order.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Number of the last screen shown, used as the prefix of both the printed header and the PNG
     * name.
     */
    private int shot;
    /**
     * Count of toasts already printed, so that show reports each new toast only once.
     */
    private int toasts;
    /**
     * The last tunnel state printed. A first reading of exactly "DOWN " prints nothing.
     */
    private String vpn = "DOWN ";

    @Test
    public void run() throws Exception {
        String data = System.getProperty("data");
        PanelServer server = data == null ? StandIn.start() : StandIn.start(new File(data));
        System.out.println("stand-in server: " + server.baseUrl());
        try {
            File dir = new File(System.getProperty("build.dir", "target"), "screens");
            dir.mkdirs();
            // Qualifiers are set before the first activity is built, so the launch screen already
            // has the requested size.
            if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
            ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false); // a TV: D-pad focus, no touch mode
            // The launcher intent of the app's own package opens the first screen, as a tap on its
            // icon would.
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(1500);
            show("start", dir);
            String script = System.getProperty("script", "start/demo.txt");
            // Relative script paths resolve against the working directory.
            for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                step(line);
                show(line, dir);
                // Once the last activity has closed there is nothing left to act on, so the rest
                // of the script is skipped.
                if (stack.isEmpty()) break;
            }
        } finally {
            // Stops the server even when a step throws.
            server.stop();
        }
    }

    private void open(Intent intent) throws Exception {
        // FLAG_ACTIVITY_CLEAR_TASK destroys every tracked activity, top first, before the new one
        // is built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        }
        // Only intents with a component come here, because settle handles the other intents
        // separately.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity below is paused but not stopped, and it resumes when the new top finishes.
        if (!stack.isEmpty()) stack.peek().pause();
        System.out.println("-> opens " + cls.getSimpleName());
        // setup runs create, start and resume, so the new screen is live when it is pushed.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    private void step(String line) throws Exception {
        // Splits off the verb at the first run of whitespace, and the trimmed rest is the
        // argument.
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "type": {
                // "type Username = ana" gives the hint "Username" and the text "ana". With no "=",
                // the field is emptied.
                String[] kv = arg.split("\\s*=\\s*", 2);
                View v = find(kv[0], true);
                if (v == null) { System.out.println("!! no field with hint " + kv[0]); break; }
                v.requestFocus();
                ((EditText) v).setText(kv.length > 1 ? kv[1] : "");
                break;
            }
            case "click": {
                // The match may be a label inside a row or a button. The loop walks up to the
                // first clickable ancestor, but stops at a child of an AdapterView.
                View v = find(arg, false);
                if (v == null) { System.out.println("!! nothing to click: " + arg); break; }
                while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
                // List rows are not clickable themselves, so the list's item click runs with the
                // row's position and id, as a tap would.
                if (!v.isClickable() && v.getParent() instanceof AdapterView) { // a list or grid row: the list's item click
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else v.performClick();
                break;
            }
            case "key": {
                // "key dpad_left" becomes KEYCODE_DPAD_LEFT, and an unknown name gives
                // KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                Dialog d = dialog();
                boolean used = false;
                // Sends a down and then an up event, to the showing dialog if there is one and
                // otherwise to the top activity. used is true if either event was handled.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent e = new KeyEvent(action, code);
                    used |= d != null ? d.dispatchKeyEvent(e) : stack.peek().get().dispatchKeyEvent(e);
                }
                // An arrow that no view takes moves the focus, as the device's view root does.
                View f = (d != null ? d.getWindow() : stack.peek().get().getWindow()).getDecorView().findFocus();
                // DPAD_UP, DOWN, LEFT and RIGHT are consecutive key codes, so dir is 0 to 3 for
                // them and out of range for any other key. For example, DPAD_LEFT gives 2, which
                // selects FOCUS_LEFT in the array.
                int dir = code - KeyEvent.KEYCODE_DPAD_UP;
                if (!used && f != null && dir >= 0 && dir < 4) {
                    View n = f.focusSearch(new int[] {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT}[dir]);
                    if (n != null) n.requestFocus();
                }
                break;
            }
            case "wait":
                settle(Long.parseLong(arg));
                // Returns at once, so a wait does not add the usual extra 1500 ms.
                return;
            default:
                // Unknown verbs are reported and are still followed by the settle below.
                System.out.println("!! unknown step: " + line);
        }
        // Every acting step gets 1.5 s for the app's reaction before the screen is shown.
        settle(1500);
    }

    /** Runs the main looper and the app's background work for ms, then follows started and finished activities. */
    private void settle(long ms) throws Exception {
        // Works in 50 ms slices, so settle(1500) is 30 rounds of looper time, real sleep and
        // activity bookkeeping.
        for (long t = 0; t < ms; t += 50) {
            // Advances the main looper's clock by 50 ms, running the posted work that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time passes as well, for work on the app's own threads, which the looper clock
            // does not move.
            Thread.sleep(50);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent without a component targets another app and is not opened here.
                if (next.getComponent() == null) {
                    System.out.println("-> outside the app: " + next);
                    // A result asked of the system is the VPN consent screen: the user accepts.
                    ShadowActivity.IntentForResult r = stack.isEmpty() ? null : shadowOf(stack.peek().get()).getNextStartedActivityForResult();
                    if (r != null) shadowOf(stack.peek().get()).receiveResult(r.intent, Activity.RESULT_OK, null);
                } else open(next);
            }
            // Several activities may finish in one slice. Each is destroyed, and the one below has
            // its focus synced and is then resumed.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                System.out.println("<- closes " + stack.peek().get().getClass().getSimpleName());
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) { syncFocus(); stack.peek().resume(); }
            }
            // With nothing left on the stack, the run loop ends after this step.
            if (stack.isEmpty()) return;
            // Keeps getCurrentFocus in step with the window after each slice.
            syncFocus();
        }
    }

    /** Robolectric's Activity.getCurrentFocus answers what its shadow was told: the window's focus, as on a device. */
    private void syncFocus() {
        shadowOf(stack.peek().get()).setCurrentFocus(stack.peek().get().getWindow().getDecorView().findFocus());
    }

    /**
     * Only the most recent dialog is considered, and only while it is showing.
     */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * The activity comes first and any dialog second, and both find and show treat the second root
     * as the one on top.
     */
    private List<View> roots() {
        List<View> r = new ArrayList<>();
        if (!stack.isEmpty()) r.add(stack.peek().get().getWindow().getDecorView());
        if (dialog() != null) r.add(dialog().getWindow().getDecorView());
        return r;
    }

    private View find(String s, boolean hint) {
        View found = null;
        for (View root : roots()) {
            View v = find(root, s, hint);
            // A match from a later root overwrites an earlier one.
            if (v != null) found = v; // a dialog on top wins
        }
        return found;
    }

    private View find(View v, String s, boolean hint) {
        // A hidden view is skipped along with its whole subtree.
        if (!v.isShown()) return null;
        CharSequence t = hint ? (v instanceof EditText ? ((EditText) v).getHint() : null)
                : (v instanceof TextView ? ((TextView) v).getText() : null);
        // The comparison ignores case. The text is trimmed but the content description is not.
        boolean match = (t != null && s.equalsIgnoreCase(t.toString().trim()))
                || (!hint && v.getContentDescription() != null && s.equalsIgnoreCase(v.getContentDescription().toString()));
        // A text match counts only if the view or an ancestor can be clicked, or it sits in a
        // list; otherwise the search continues in its children. Hint matches need no click.
        if (match && (hint || clickable(v))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first, so within one root the first match in child order
                // wins.
                View c = find(((ViewGroup) v).getChildAt(i), s, hint);
                if (c != null) return c;
            }
        }
        return null;
    }

    private static boolean clickable(View v) {
        // True if the view or any view above it is clickable or is a direct child of an
        // AdapterView.
        return v.isClickable() || v.getParent() instanceof AdapterView || (v.getParent() instanceof View && clickable((View) v.getParent()));
    }

    private void text(View v, StringBuilder out) {
        if (!v.isShown()) return;
        String mark = v.isFocused() || (v.getParent() instanceof View && ((View) v.getParent()).isFocused()) ? "> " : "  "; // the focused view (and its label)
        // CompoundButton and EditText are TextView subclasses, so they are checked before the
        // plain TextView branch. A focused view without text is still printed so that the focus
        // can be seen.
        if (v instanceof CompoundButton) { // a checkbox or a switch: its state
            out.append(mark).append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof EditText) {
            out.append(mark).append('[').append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(mark).append(((TextView) v).getText()).append('\n');
        } else if (v.isFocused()) {
            out.append("> (").append(v.getContentDescription() != null ? v.getContentDescription() : v.getClass().getSimpleName()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String vpnField(String name) throws Exception {
        // Reads a static field of api.VpnManager by reflection, and a null value prints as "null".
        Field f = Class.forName("api.VpnManager").getDeclaredField(name);
        f.setAccessible(true);
        return String.valueOf(f.get(null));
    }

    private void show(String step, File dir) throws Exception {
        StringBuilder out = new StringBuilder();
        String name = stack.isEmpty() ? "(app closed)" : stack.peek().get().getClass().getSimpleName();
        out.append("=== ").append(++shot).append(": ").append(step).append("  [").append(name).append("]\n");
        List<View> roots = roots();
        for (View root : roots) text(root, out);
        // The toast count only grows, so a higher count means at least one new toast, but only the
        // latest toast's text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  (toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        String now = vpnField("state") + " " + vpnField("activeAddress"); // the tunnel shows on no screen
        // The tunnel line is printed only when the state or the address has changed since the last
        // screen.
        if (!now.equals(vpn)) out.append("  (vpn) ").append(vpn = now).append('\n');
        System.out.print(out);
        // With the app closed there is no window to draw.
        if (roots.isEmpty()) return;
        View base = roots.get(0);
        // The bitmap is sized to the activity's window, and at least 1 by 1 because
        // Bitmap.createBitmap rejects zero sizes.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        base.draw(canvas);
        if (roots.size() > 1) {
            View d = roots.get(1);
            // Centres the dialog: for example, a 960×540 window with a 600×300 dialog shifts it by
            // 180 and 120.
            canvas.translate((base.getWidth() - d.getWidth()) / 2f, (base.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The name joins the shot number and the activity name, for example
        // "03-BrowseActivity.png" for the third screen.
        File png = new File(dir, String.format("%02d-%s.png", shot, name));
        try (FileOutputStream f = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("  -> " + png);
    }
}
