package jp.jalsanor.support;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a device would: starts the manifest's launcher, keeps the stack of
 * activities (started ones come to the front, finished ones leave it, results go back to the caller),
 * and after each step idles the main looper until the app's network callbacks have come in.
 * Each step returns what happened; one that cannot be done returns "cannot: why" (or throws
 * AssertionError once strict() was called). Used by Start and by the tests.
 */
public class AppHost {
    private static final long SETTLE_LIMIT_MS = 20000;
    private static final int QUIET_POLLS = 5;
    private static final int POLL_MS = 40;
    private static final int FADE_MS = 300;

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode;
        Intent intent;
        boolean resumed, stopped;
        final List<Object[]> results = new ArrayList<Object[]>(); // {request intent, result code, data}

        Activity activity() {
            return controller.get();
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Entry> mStack = new ArrayList<Entry>();
    private static final List<AppHost> sHosts = new ArrayList<AppHost>();
    {
        sHosts.add(this);
    }
    private final StringBuilder mEvents = new StringBuilder();
    private boolean mStrict;
    private boolean mOk = true;

    /** Finishes and destroys the activities every host started, so their timers and receivers end with the test. */
    public static void closeAll() {
        for (AppHost h : sHosts) {
            while (!h.mStack.isEmpty()) {
                Entry e = h.mStack.remove(h.mStack.size() - 1);
                try {
                    e.activity().finish();
                    destroy(e);
                } catch (RuntimeException ignored) {
                    // the test is over; what the app does while closing is not its subject
                }
            }
        }
        sHosts.clear();
    }

    /** Starts the launcher activity the PackageManager names for the app, as a device does. */
    public String launch() {
        return step("launch", null, null);
    }

    /** From now on a step that cannot be done throws AssertionError. */
    public AppHost strict() {
        mStrict = true;
        return this;
    }

    /** Whether the last step could be done. */
    public boolean ok() {
        return mOk;
    }

    /** The activity in front, or null once the app has closed. */
    public Activity front() {
        return mStack.isEmpty() ? null : top().activity();
    }

    /** Taps the view with this id name, or else the one showing this text (in the dialog in front if one shows). */
    public String tap(String idNameOrText) {
        return step("tap", idNameOrText, null);
    }

    /** Puts the text into the EditText that is, or is inside, the view with this id name. */
    public String type(String idName, String text) {
        return step("type", idName, new String[] {text});
    }

    /** Selects the options menu item (or android's "home") with this id name. */
    public String menu(String idName) {
        return step("menu", idName, null);
    }

    /** Taps the button with this text in the dialog in front. */
    public String dialog(String buttonText) {
        return step("dialog", buttonText, null);
    }

    /** Presses the back key: to the dialog in front, else to the activity in front. */
    public String back() {
        return step("back", null, null);
    }

    /** Swipes the pager in front "left" (to the next page) or "right" (to the previous one). */
    public String swipe(String direction) {
        return step("swipe", direction, null);
    }

    /** Scrolls the list or scroll view in front "down" (to later content) or "up" by about its own height. */
    public String scroll(String direction) {
        return step("scroll", direction, null);
    }

    /** Lets this much time pass on the app's clock (delayed posts and timers run). */
    public String waitMs(long ms) {
        return step("wait", String.valueOf(ms), null);
    }

    /**
     * What another program does: starts the app's activity (full class name, or the part after the
     * package, or the simple name) with these "name=value" string extras, on top of the app.
     */
    public String open(String activityClass, String... extras) {
        return step("open", activityClass, extras);
    }

    /** The activity in front, the ids and texts of its visible views and of the dialogs in front, and the latest toast. */
    public String show() {
        return step("show", null, null);
    }

    /** Draws the window in front (with its dialogs) to a PNG file, where native graphics are available. */
    public String shot(String file) {
        return step("shot", file, null);
    }

    // ---- the steps

    /** Does a step and settles the app; returns what happened, "cannot: why" when it could not be done. */
    private String step(String what, String arg, String[] more) {
        String why;
        try {
            why = front() == null && !what.equals("launch") && !what.equals("open") && !what.equals("wait")
                    ? "the app is closed" : act(what, arg, more);
            settle();
        } catch (RuntimeException e) {
            why = "the app crashed: " + trace(e);
        }
        String events = mEvents.toString();
        mEvents.setLength(0);
        mOk = why == null;
        String result = (why != null ? "cannot: " + why : "ok") + events;
        if (!mOk && mStrict) {
            throw new AssertionError(result);
        }
        return result;
    }

    /** Returns why the step cannot be done, or null. */
    private String act(String what, String arg, String[] more) {
        if (what.equals("launch")) {
            Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
            return intent == null ? "the manifest names no launcher activity" : start(intent, -1, null);
        } else if (what.equals("tap") || what.equals("dialog")) {
            List<View> roots = roots();
            if (what.equals("dialog") && roots.size() == 1) {
                return "no dialog in front of " + where();
            }
            View v = find(roots, arg);
            return v != null ? touch(v) : "no view '" + arg + "' in " + (roots.size() > 1 ? "the dialog in front" : where());
        } else if (what.equals("type")) {
            View v = find(roots(), arg);
            EditText edit = v == null ? null : (EditText) first(v, EditText.class);
            if (edit == null) {
                return "no text field '" + arg + "' in " + where();
            }
            edit.requestFocus();
            edit.setText(more[0]);
        } else if (what.equals("menu")) {
            int id = id(arg);
            Menu menu = optionsMenu(front().getWindow());
            MenuItem item = id == 0 || menu == null ? null : menu.findItem(id);
            if (item == null && id == android.R.id.home) {
                shadowOf(front()).clickMenuItem(id);
            } else if (item == null || !item.isVisible() || !item.isEnabled()) {
                return "no " + (item == null ? "" : "visible, enabled ") + "menu item '" + arg + "' in " + where();
            } else {
                menu.performIdentifierAction(id, 0);
            }
        } else if (what.equals("back")) {
            List<Dialog> dialogs = dialogs();
            for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) {
                KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialogs.isEmpty()) {
                    front().dispatchKeyEvent(event);
                } else {
                    dialogs.get(dialogs.size() - 1).dispatchKeyEvent(event);
                }
            }
        } else if (what.equals("swipe")) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) first(roots().get(0), android.support.v4.view.ViewPager.class);
            int to = pager == null ? -1 : pager.getCurrentItem() + (arg.equals("left") ? 1 : -1);
            if (pager == null || to < 0 || to >= pager.getAdapter().getCount()) {
                return pager == null ? "no pager to swipe in " + where() : "no page that way";
            }
            pager.setCurrentItem(to, false);
        } else if (what.equals("scroll")) {
            return scroll(arg.equals("down") ? 1 : -1);
        } else if (what.equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(arg), TimeUnit.MILLISECONDS);
            if (front() != null) {
                scrolls(front().getWindow().getDecorView());
            }
        } else if (what.equals("open")) {
            return open(arg, more, mApp.getPackageManager());
        } else if (what.equals("show")) {
            show(mEvents);
        } else if (what.equals("shot")) {
            return shot(new File(arg).getAbsoluteFile());
        }
        return null;
    }

    /** Moves the largest list or scroll view in the top root that can scroll that way by its height, in steps as a finger drags; returns why not. */
    private String scroll(int direction) {
        List<View> roots = roots();
        List<View> all = new ArrayList<View>();
        collect(roots.get(roots.size() - 1), all);
        View v = null;
        Rect r = new Rect();
        int area = 0;
        for (View x : all) {
            if ((x instanceof AbsListView || x instanceof ScrollView)
                    && x.canScrollVertically(direction) && x.getGlobalVisibleRect(r) && r.width() * r.height() > area) {
                v = x;
                area = r.width() * r.height();
            }
        }
        if (v == null) {
            return "nothing in " + (roots.size() > 1 ? "the dialog in front" : where()) + " can scroll " + (direction > 0 ? "down" : "up");
        }
        touchMode(v);
        for (int i = 0; i < 10; i++) {
            if (v instanceof AbsListView) {
                ((AbsListView) v).scrollListBy(direction * v.getHeight() / 10);
            } else {
                v.scrollBy(0, direction * v.getHeight() / 10);
            }
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
        mEvents.append("\n  scrolled ").append(describe(v));
        return null;
    }

    /** The options menu the window holds (the one the action bar and the menu key show), or null. */
    private static Menu optionsMenu(Window window) {
        try {
            java.lang.reflect.Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            getPanelState.setAccessible(true);
            Object panel = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
            java.lang.reflect.Field menu = panel.getClass().getDeclaredField("menu");
            menu.setAccessible(true);
            return (Menu) menu.get(panel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String open(String activityClass, String[] extras, PackageManager pm) {
        String name = null;
        try {
            for (ActivityInfo info : pm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.equals(activityClass) || info.name.endsWith("." + activityClass)) {
                    name = info.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        if (name == null) {
            return "the manifest declares no activity '" + activityClass + "'";
        }
        Intent intent = new Intent().setComponent(new ComponentName(mApp, name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String extra : extras) {
            int eq = extra.indexOf('=');
            if (eq < 0) {
                return "an extra must be name=value: '" + extra + "'";
            }
            intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        return start(intent, -1, null);
    }

    private void show(StringBuilder out) {
        out.append("\nfront: ").append(where()).append("   stack:");
        for (Entry e : mStack) {
            out.append(' ').append(e.activity().getClass().getSimpleName());
        }
        out.append('\n');
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            out.append(i > 0 ? "dialog:\n" : "window:\n");
            list(roots.get(i), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("latest toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
    }

    private String shot(File file) {
        if (!ShadowView.useRealGraphics()) {
            mEvents.append("\n  no picture: native graphics are not in use here (they need x86_64 and -Drobolectric.graphicsMode=NATIVE)");
            return null;
        }
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = null;
        // Drawn twice: fade-ins (of loaded images, say) start at their first drawing, as on a screen.
        for (int frame = 0; frame < 2; frame++) {
            if (frame > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(FADE_MS, TimeUnit.MILLISECONDS);
            }
            bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            for (Dialog d : dialogs()) {
                View v = d.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((root.getWidth() - v.getWidth()) / 2, (root.getHeight() - v.getHeight()) / 2);
                v.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (java.io.IOException e) {
            return "cannot write " + file + ": " + e;
        }
        mEvents.append("\n  wrote ").append(file).append(" (").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(')');
        return null;
    }

    // ---- after each step

    /** Idles the main looper until no background work is running and nothing was posted for a while. */
    private void settle() {
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < QUIET_POLLS; ) {
            boolean busy = !looper.isIdle() | busyThreads();
            looper.idle();
            busy |= followActivities();
            quiet = busy ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                mEvents.append("\n  (still busy after ").append(SETTLE_LIMIT_MS / 1000).append(" s; going on)");
                return;
            }
            looper.poll(POLL_MS); // wakes as soon as a background thread posts, as a device's main thread would
        }
    }

    /** A thread of an executor that is running a task (an HTTP request, an AsyncTask, an image load). */
    private static boolean busyThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            boolean worker = false;
            boolean waiting = false;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) {
                    worker |= frame.getMethodName().equals("runWorker");
                    waiting |= frame.getMethodName().equals("getTask");
                }
            }
            if (worker && !waiting) {
                return true;
            }
        }
        return false;
    }

    /** Brings started activities to the front and removes finished ones; true if anything changed. */
    private boolean followActivities() {
        List<IntentForResult> started = new ArrayList<IntentForResult>();
        for (IntentForResult r; (r = shadowOf(mApp).getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
        }
        shadowOf(mApp).clearNextStartedActivities();
        boolean changed = !started.isEmpty();
        for (IntentForResult r : started) {
            String why = start(r.intent, r.requestCode, mStack.isEmpty() ? null : top());
            if (why != null) {
                mEvents.append("\n  ").append(why);
            }
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (i < mStack.size() && mStack.get(i).activity().isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        return changed;
    }

    /** Starts an activity of the app on top; returns why not when it cannot. */
    private String start(Intent intent, int requestCode, Entry caller) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            return "the app asked another program to handle " + intent + " (not followed)";
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return "no activity class " + component.getClassName();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int k = mStack.size() - 1;
            while (k >= 0 && mStack.get(k).activity().getClass() != cls) {
                k--;
            }
            if (k >= 0) {
                while (mStack.size() > k + 1) {
                    Entry cleared = mStack.remove(mStack.size() - 1);
                    destroy(cleared);
                    mEvents.append("\n  cleared ").append(cleared.activity().getClass().getSimpleName());
                }
                Entry existing = top();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (existing.stopped) {
                        existing.controller.restart();
                        existing.stopped = false;
                    }
                    existing.controller.newIntent(intent);
                    resume(existing);
                    mEvents.append("\n  back to ").append(cls.getSimpleName());
                    return null;
                }
                destroy(mStack.remove(k));
                mEvents.append("\n  cleared ").append(cls.getSimpleName());
                caller = mStack.isEmpty() ? null : top();
            }
        }
        Entry below = mStack.isEmpty() ? null : top();
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry e = new Entry();
        e.caller = caller;
        e.requestCode = requestCode;
        e.intent = intent;
        e.controller = Robolectric.buildActivity(cls, intent);
        mStack.add(e);
        try {
            e.controller.setup();
        } catch (RuntimeException crash) {
            mStack.remove(e);
            throw crash;
        }
        e.resumed = true;
        if (below != null && !below.stopped && !translucent(e.activity())) {
            below.controller.stop();
            below.stopped = true;
        }
        mEvents.append("\n  started ").append(cls.getSimpleName()).append(requestCode >= 0 ? " for a result" : "");
        return null;
    }

    /** Removes a finished activity; the result goes to its caller, and the one below comes back if it was in front. */
    private void finish(int i) {
        Entry e = mStack.remove(i);
        if (e.requestCode >= 0 && mStack.contains(e.caller)) {
            e.caller.results.add(new Object[] {e.intent, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent()});
        }
        if (e.resumed) {
            e.controller.pause();
            e.resumed = false;
        }
        mEvents.append("\n  finished ").append(e.activity().getClass().getSimpleName());
        if (i == mStack.size() && !mStack.isEmpty()) {
            Entry below = top();
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            resume(below);
            mEvents.append(", back to ").append(below.activity().getClass().getSimpleName());
        }
        destroy(e);
        if (mStack.isEmpty()) {
            mEvents.append("\n  the app has closed (no activity left)");
        }
    }

    /** Delivers waiting results, then resumes. */
    private void resume(Entry e) {
        for (Object[] r : e.results) {
            shadowOf(e.activity()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
        }
        e.results.clear();
        e.controller.resume();
        e.resumed = true;
    }

    private static void destroy(Entry e) {
        if (e.resumed) {
            e.controller.pause();
        }
        if (!e.stopped) {
            e.controller.stop();
        }
        e.controller.destroy();
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = t.getBoolean(0, false);
        t.recycle();
        return translucent;
    }

    // ---- views

    private Entry top() {
        return mStack.get(mStack.size() - 1);
    }

    private String where() {
        return front() == null ? "(closed app)" : front().getClass().getName();
    }

    /** The showing dialogs of the activity in front, the top one last. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == front()) {
                dialogs.add(d);
            }
        }
        return dialogs;
    }

    /** The roots a tap can reach: the top dialog if one shows, else the activity's window; the window first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        roots.add(front().getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    private int id(String name) {
        int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        return id != 0 ? id : mApp.getResources().getIdentifier(name, "id", "android");
    }

    /** In the top root: a shown view with this id name, else showing this text exactly, else containing it; on-screen ones first. */
    private View find(List<View> roots, String key) {
        View root = roots.get(roots.size() - 1);
        List<View> all = new ArrayList<View>();
        collect(root, all);
        int id = id(key);
        for (int pass = 0; pass < 6; pass++) {
            for (View v : all) {
                boolean match = pass % 3 == 0 ? id != 0 && v.getId() == id
                        : pass % 3 == 1 ? text(v).trim().equals(key) : text(v).contains(key);
                if (match && (pass >= 3 || v.getGlobalVisibleRect(new Rect()))) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Advances the scrolls the app started (a pager turned by code), as a device's frame draws do; the host draws no frames. */
    private static void scrolls(View v) {
        v.computeScroll();
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrolls(((ViewGroup) v).getChildAt(i));
        }
    }

    private static View first(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Touches the view as a finger would, in the middle of the largest piece of its visible part that no view drawn
     * over it and taking touches (a sticky header, a floating button) covers, scrolling it into view first; returns why not.
     */
    private String touch(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            if (!v.getGlobalVisibleRect(r)) {
                return "'" + describe(v) + "' is off screen";
            }
        }
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (!x.isEnabled() && (x.isClickable() || x == v)) {
                return "'" + describe(x) + "' is disabled";
            }
        }
        List<View> all = new ArrayList<View>();
        collect(v.getRootView(), all);
        List<View> over = new ArrayList<View>();
        List<Rect> overRects = new ArrayList<Rect>();
        List<Integer> xs = new ArrayList<Integer>(Arrays.asList(r.left, r.right));
        List<Integer> ys = new ArrayList<Integer>(Arrays.asList(r.top, r.bottom));
        for (View x : all.subList(all.indexOf(v) + 1, all.size())) {
            Rect xr = new Rect();
            if (!inside(x, v) && (x.isClickable() || x.isLongClickable() || x instanceof AbsListView || x instanceof ScrollView)
                    && x.getGlobalVisibleRect(xr) && Rect.intersects(xr, r)) {
                over.add(x);
                overRects.add(xr);
                xs.addAll(Arrays.asList(Math.max(xr.left, r.left), Math.min(xr.right, r.right)));
                ys.addAll(Arrays.asList(Math.max(xr.top, r.top), Math.min(xr.bottom, r.bottom)));
            }
        }
        Collections.sort(xs);
        Collections.sort(ys);
        float cx = 0, cy = 0;
        int best = 0;
        for (int i = 0; i + 1 < xs.size(); i++) {
            for (int j = 0; j + 1 < ys.size(); j++) {
                int area = (xs.get(i + 1) - xs.get(i)) * (ys.get(j + 1) - ys.get(j));
                if (area > best && covering(overRects, (xs.get(i) + xs.get(i + 1)) / 2f, (ys.get(j) + ys.get(j + 1)) / 2f) < 0) {
                    best = area;
                    cx = (xs.get(i) + xs.get(i + 1)) / 2f;
                    cy = (ys.get(j) + ys.get(j + 1)) / 2f;
                }
            }
        }
        if (best == 0) {
            return "'" + describe(v) + "' is covered by '" + describe(over.get(Math.max(0, covering(overRects, r.exactCenterX(), r.exactCenterY())))) + "'";
        }
        touchMode(v);
        List<Dialog> dialogs = dialogs();
        Window.Callback window = dialogs.isEmpty() ? front() : dialogs.get(dialogs.size() - 1);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx, cy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return null;
    }

    /**
     * Puts the view's window in touch mode, as a device does on a finger's touch; the host's windows may start
     * out of it, and a list out of touch mode keeps a selection that pulls it back to its first row on layout.
     */
    private static void touchMode(View v) {
        try {
            java.lang.reflect.Method ensure = v.getRootView().getParent().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
            ensure.setAccessible(true);
            ensure.invoke(v.getRootView().getParent(), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The index of the last rectangle holding the point (the one drawn on top), or -1. */
    private static int covering(List<Rect> rects, float x, float y) {
        int found = -1;
        for (int i = 0; i < rects.size(); i++) {
            Rect c = rects.get(i);
            if (x >= c.left && x < c.right && y >= c.top && y < c.bottom) {
                found = i;
            }
        }
        return found;
    }

    private static boolean inside(View v, View ancestor) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static void list(View v, StringBuilder out) {
        List<View> all = new ArrayList<View>();
        collect(v, all);
        for (View x : all) {
            String text = x instanceof TextView && ((TextView) x).getText().length() == 0 && !text(x).isEmpty() ? "hint: " + text(x) : text(x);
            String id = idName(x);
            if (id != null || !text.trim().isEmpty()) {
                out.append("  ").append(x.getClass().getSimpleName());
                if (id != null) {
                    out.append(" #").append(id);
                }
                if (!text.trim().isEmpty()) {
                    out.append(" \"").append(text.replace("\n", "\\n")).append('"');
                }
                if (!x.getGlobalVisibleRect(new Rect())) {
                    out.append(" (off screen)");
                }
                out.append('\n');
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            String name = v.getResources().getResourceEntryName(v.getId());
            return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String describe(View v) {
        String id = idName(v);
        return id != null ? id : !text(v).isEmpty() ? text(v) : v.getClass().getSimpleName();
    }

    /** The text a TextView shows: its text, or its hint while that is empty. */
    private static String text(View v) {
        if (!(v instanceof TextView)) {
            return "";
        }
        TextView t = (TextView) v;
        CharSequence shown = t.getText().length() > 0 || t.getHint() == null ? t.getText() : t.getHint();
        return shown.toString();
    }

    private static String trace(Throwable e) {
        StringBuilder s = new StringBuilder(e.toString());
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e) {
                s.append("\n    caused by ").append(t);
            }
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().startsWith("jp.jalsanor.") && !f.getClassName().startsWith("jp.jalsanor.support.")) {
                    s.append("\n      at ").append(f);
                    break;
                }
            }
        }
        return s.toString();
    }
}
