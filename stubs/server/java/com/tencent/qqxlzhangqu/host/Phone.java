package com.tencent.qqxlzhangqu.host;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.tencent.qqxlzhangqu.CTextEdit;
import com.tencent.qqxlzhangqu.GameView;
import com.tencent.qqxlzhangqu.QQXL;
import com.tencent.qqxlzhangqu.R;
import gameserver.GameServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands for the phone that the game runs on. It starts the game server stand-in
 * ({@link GameServer}) on 127.0.0.1 (stopped at the end) unless the system property serverlist.url
 * names a running one, boots the app in Robolectric (an 800x480 landscape screen, real drawing,
 * the app's files folder kept between runs in target/phone-files) and takes QQXL through create,
 * start, resume and visible, with the game view's surface from {@link BitmapSurfaceShadow}. Then it
 * reads commands, one a line, from the script file named as the first argument, or else from
 * standard input:
 * <pre>
 * tap X Y                 touch and release at screen pixel X,Y
 * drag X1 Y1 X2 Y2        touch at X1,Y1, move to X2,Y2, release
 * key NAME                press and release a key: back, menu, up, down, left, right, center,
 *                         0..9, star, pound, softleft, softright, or an Android key code
 * type TEXT               type TEXT into the focused (else the first shown) edit box
 * wait MS                 let MS milliseconds pass
 * shot FILE.png           save the screen
 * quit                    close the app and end
 * </pre>
 * It prints each command and what the app did (activity started or finished, dialog shown or
 * closed, toast, edit box shown or hidden); a crash of the app's threads, with its stack, ends the
 * run. Touches and keys go to the dialog that is showing, else to the activity. Not a unit test: its name is outside surefire's patterns.
 * Start: {@code mvn -q test-compile exec:java -Dexec.mainClass=com.tencent.qqxlzhangqu.host.Phone}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceShadow.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class Phone {
    private static final String[][] KEYS = {
        {"back", "4"}, {"menu", "82"}, {"up", "19"}, {"down", "20"}, {"left", "21"}, {"right", "22"},
        {"center", "23"}, {"star", "17"}, {"pound", "18"}, {"softleft", "1"}, {"softright", "2"},
    };

    private ActivityController<QQXL> controller;
    private QQXL activity;
    private BitmapSurfaceShadow screen;
    private final List<Dialog> dialogsShown = new ArrayList<Dialog>();
    private final Map<EditText, String> editsShown = new HashMap<EditText, String>();
    private int toasts;
    private boolean finished;

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 0) {
            System.setProperty("phone.script", args[0]);
        }
        // the game server stand-in on free ports of 127.0.0.1, unless serverlist.url names a running one
        GameServer server = null;
        if (System.getProperty("serverlist.url") == null) {
            server = new GameServer(0, 0,
                    new File(System.getProperty("wtlogin.accounts", "src/main/assets/wtlogin_accounts.txt")));
            server.start();
            System.setProperty("serverlist.url", "http://127.0.0.1:" + server.listPort() + "/");
            System.out.println("game server stand-in: server list http://127.0.0.1:" + server.listPort()
                    + "/, game 127.0.0.1:" + server.gamePort());
        }
        // the app's threads are born in this group: a crash is printed with its stack and ends the run
        // (the group of exec:java would only log it, which -q hides)
        ThreadGroup group = new ThreadGroup("phone") {
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println("app crashed in thread " + t.getName() + ": " + e);
                e.printStackTrace(System.out);
                System.exit(1);
            }
        };
        final Result[] results = new Result[1];
        Thread phone = new Thread(group, new Runnable() {
            public void run() {
                results[0] = JUnitCore.runClasses(Phone.class);
            }
        }, "phone");
        phone.start();
        phone.join();
        Result result = results[0];
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        // Robolectric and the render thread leave threads running: without exit, main never ends
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // a phone keeps its storage: the app's files folder (rms.db, the saved records) is a link to
        // target/phone-files, or to the folder named by phone.files, kept between runs
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File kept = new File(System.getProperty("phone.files", "target/phone-files")).getAbsoluteFile();
        kept.mkdirs();
        files.delete();
        Files.createSymbolicLink(files.toPath(), kept.toPath());
        System.out.println("app files: " + kept);
        BitmapSurfaceShadow.clockAhead();
        controller = Robolectric.buildActivity(QQXL.class).setup().windowFocusChanged(true);
        activity = controller.get();
        System.out.println("activity started: QQXL (created, started, resumed, visible)");
        screen = BitmapSurfaceShadow.of((GameView) activity.findViewById(R.id.gameview));
        pump();
        report();
        String script = System.getProperty("phone.script");
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                script != null ? new FileInputStream(script) : System.in, "UTF-8"));
        // the phone runs on while the person thinks: lines are read beside the main thread
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread input = new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    System.out.println("input: " + e);
                }
                lines.add("quit");
            }
        }, "phone input");
        input.setDaemon(true);
        input.start();
        while (!finished) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && (line = line.trim()).length() > 0 && !line.startsWith("#")) {
                System.out.println("> " + line);
                String[] w = line.split("\\s+");
                try {
                    if (w[0].equals("quit")) {
                        break;
                    } else if (!command(w, line)) {
                        System.out.println("unknown command; use tap X Y, drag X1 Y1 X2 Y2, key NAME, type TEXT,"
                                + " wait MS, shot FILE.png, quit");
                    }
                } catch (RuntimeException e) {
                    System.out.println("bad command: " + e);
                }
            }
            pump();
            report();
        }
        if (!finished) {
            controller.pause().stop().destroy();
            System.out.println("activity finished: QQXL (paused, stopped, destroyed)");
        }
    }

    private boolean command(String[] w, String line) throws Exception {
        String c = w[0];
        if (c.equals("tap") && w.length == 3) {
            int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
            long down = SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, x, y);
            // a finger rests about a tenth of a second: the game sees the press in a frame of its own
            pass(100);
            touch(down, MotionEvent.ACTION_UP, x, y);
        } else if (c.equals("drag") && w.length == 5) {
            int x1 = Integer.parseInt(w[1]), y1 = Integer.parseInt(w[2]);
            int x2 = Integer.parseInt(w[3]), y2 = Integer.parseInt(w[4]);
            long down = SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; i <= 10; i++) {
                pass(30);
                touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            }
            pass(100);
            touch(down, MotionEvent.ACTION_UP, x2, y2);
        } else if (c.equals("key") && w.length == 2) {
            int code = keyCode(w[1]);
            long down = SystemClock.uptimeMillis();
            key(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
            pass(100);
            key(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        } else if (c.equals("type") && w.length >= 2) {
            type(line.substring(line.indexOf("type") + 5));
        } else if (c.equals("wait") && w.length == 2) {
            pass(Long.parseLong(w[1]));
        } else if (c.equals("shot") && w.length == 2) {
            Bitmap frame = screen.lastFrame();
            if (frame == null) {
                System.out.println("no frame drawn yet");
                return true;
            }
            OutputStream out = new FileOutputStream(w[1]);
            try {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("saved " + w[1] + " (" + frame.getWidth() + "x" + frame.getHeight() + ", frame "
                    + screen.postedFrames() + ")");
        } else {
            return false;
        }
        return true;
    }

    /** Lets ms milliseconds of real time pass, the main looper running meanwhile. */
    private void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
            pump();
        }
    }

    private static int keyCode(String name) {
        if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
            return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
        }
        for (String[] k : KEYS) {
            if (k[0].equalsIgnoreCase(name)) {
                return Integer.parseInt(k[1]);
            }
        }
        return Integer.parseInt(name);
    }

    /** The dialog on top, if one is showing. */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Sends a touch in screen pixels to the window on top, in that window's coordinates. */
    private void touch(long downTime, int action, int x, int y) {
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0);
        if (action == MotionEvent.ACTION_DOWN) {
            // a touch puts the window in touch mode, as the device's input stage does
            viewRoot(root, "ensureTouchMode", boolean.class, true);
        }
        if (dialog != null) {
            dialog.dispatchTouchEvent(e);
        } else {
            activity.dispatchTouchEvent(e);
        }
        e.recycle();
        pump();
    }

    private void key(KeyEvent e) {
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // the device's input stage: a d-pad or typing key leaves touch mode and focuses a view
        // (the key that moved the focus is used up by that)
        if (Boolean.TRUE.equals(viewRoot(root, "checkForLeavingTouchModeAndConsume", KeyEvent.class, e))) {
            View focus = root.findFocus();
            System.out.println("focus moved to " + (focus == null ? "nothing" : focus.getClass().getSimpleName()));
            pump();
            return;
        }
        if (dialog != null) {
            dialog.dispatchKeyEvent(e);
        } else {
            activity.dispatchKeyEvent(e);
        }
        pump();
    }

    /** Calls a method of the window's ViewRootImpl, the device's input stage. */
    private static Object viewRoot(View root, String method, Class<?> type, Object arg) {
        try {
            Method m = ViewRootImpl.class.getDeclaredMethod(method, type);
            m.setAccessible(true);
            return m.invoke(root.getViewRootImpl(), arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void type(String text) {
        View focus = activity.getCurrentFocus();
        EditText edit = focus instanceof EditText ? (EditText) focus : null;
        if (edit == null) {
            List<EditText> shown = shownEdits(activity.getWindow().getDecorView(), new ArrayList<EditText>());
            if (shown.isEmpty()) {
                System.out.println("no edit box is shown");
                return;
            }
            edit = shown.get(0);
            edit.requestFocus();
        }
        // as a keyboard does: the text replaces the selection, through the box's filters and watchers
        Editable editable = edit.getText();
        int a = edit.getSelectionStart(), b = edit.getSelectionEnd();
        if (a < 0 || b < 0) {
            a = b = editable.length();
        }
        editable.replace(Math.min(a, b), Math.max(a, b), text);
        System.out.println("typed into " + describe(edit) + ", its text is now \"" + edit.getText() + "\"");
    }

    /**
     * Lets the main looper run what is due, with the emulated clock kept up with real time (the
     * render thread moves it on as well, through SystemClock.sleep).
     */
    private void pump() {
        long behind = -BitmapSurfaceShadow.clockAhead();
        if (behind > 0) {
            ShadowLooper.idleMainLooper(behind, TimeUnit.MILLISECONDS);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what changed since the last report. */
    private void report() {
        Intent started;
        while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started.getComponent().getShortClassName()
                    + (started.getExtras() == null ? "" : " " + started.getExtras()));
        }
        for (Dialog d : new ArrayList<Dialog>(dialogsShown)) {
            if (!d.isShowing()) {
                dialogsShown.remove(d);
                System.out.println("dialog closed");
            }
        }
        Dialog top = topDialog();
        if (top != null && !dialogsShown.contains(top)) {
            dialogsShown.add(top);
            System.out.println("dialog shown:" + texts(top.getWindow().getDecorView(), new StringBuilder()));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<EditText> shown = shownEdits(activity.getWindow().getDecorView(), new ArrayList<EditText>());
        for (EditText e : new ArrayList<EditText>(editsShown.keySet())) {
            if (!shown.contains(e)) {
                System.out.println("edit box hidden: " + editsShown.remove(e));
            }
        }
        for (EditText e : shown) {
            if (!editsShown.containsKey(e)) {
                editsShown.put(e, describe(e));
                System.out.println("edit box shown: " + describe(e));
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("process killed: the game has ended");
            finished = true;
        } else if (activity.isFinishing()) {
            System.out.println("activity finished: QQXL");
            finished = true;
        }
    }

    private static List<EditText> shownEdits(View v, List<EditText> out) {
        if (v.isShown() && v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shownEdits(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private static String describe(EditText e) {
        int[] at = new int[2];
        e.getLocationOnScreen(at);
        String ids = e instanceof CTextEdit
                ? " (form " + ((CTextEdit) e).getFormId() + ", widget " + ((CTextEdit) e).getWidgetId() + ")" : "";
        return "edit box at " + at[0] + "," + at[1] + " size " + e.getWidth() + "x" + e.getHeight() + ids;
    }

    /** The texts of a dialog, with the screen rectangle of each button. */
    private static StringBuilder texts(View v, StringBuilder out) {
        if (v.isShown() && v instanceof Button) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            out.append(" [button \"").append(((Button) v).getText()).append("\" at ").append(at[0]).append(',')
                    .append(at[1]).append(" size ").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        } else if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
