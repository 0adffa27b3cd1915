// Unity's part of the start, and no more: Android (Robolectric) starts the launcher, the launcher starts
// the game activity, then this plays a script of plug-in calls the way the game's C# makes them through
// JNI (AndroidJavaObject, AndroidJavaClass, AndroidJavaProxy), on the main thread, printing each result.
//
//   mvn -q test -Dtest=StartApp -Dscript=examples/sample.script
//
// Script lines (# starts a comment):
//   server <folder>                  start the stand-in server over that folder ("${server}" in strings is its URL)
//   meta <name> <literal>            application meta-data, set before the launcher starts
//   $x = new pkg.Class(args)         construct
//   $y = $x.method(args)             call (or $x.field); the result may be kept or not
//   pkg.Class.method(args)           static call (or pkg.Class.FIELD); nested classes as pkg.Outer$Inner
//   $p = proxy pkg.Interface [method=literal ...]   an interface whose calls are printed
//   wait <ms>                        run the main looper for that long
//   bind <action> <package> <Service class>   bindService with that intent reaches that service
// Literals: "strings", 12, 3.5, true, null, [a, b] arrays, activity (the current activity), $vars;
// $launcher is the launcher activity.
// server and meta lines take effect before the launcher starts, wherever they stand.

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.google.android.vending.expansion.downloader_impl.GDownloaderService;
import com.nordanix.platform.gwallet.outofgame.ShadowGWOutOfGameAPI;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric and then replays a script of plug-in calls against it. start
 * reads the script twice: the first pass applies server and meta lines to the application's
 * meta-data before the launcher activity is built, and the second pass sends every other line to
 * run, which evaluates it with the reflective Parser. After each line, runLooper idles the main
 * looper and does the system's part: it starts recorded activities and services, fires due alarms,
 * and prints logs, dialogs and notifications. The fields vars, activities, lastDialog, logsShown
 * and hostShown carry state between those passes, so that logs, new alarms and notifications are
 * printed once each. construct, call, field and convert choose constructors, methods and fields by
 * checking the parsed argument values against parameter types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGWOutOfGameAPI.class, instrumentedPackages = "com.nordanix.platform.gwallet")
public class StartApp {
    /**
     * Script variables, keyed by name without the leading $. "launcher" is put here before the
     * script runs, and run adds each assigned result. A null result is stored too, and expression
     * tells it apart from an unknown name through containsKey.
     */
    private final Map<String, Object> vars = new HashMap<String, Object>();
    /**
     * Activities built by startActivity, in build order. The launcher is not among them. The list
     * is searched for an earlier activity that is waiting on an IntentSender result.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Stays empty unless a server line ran. In that case, APP_SERVICES_URL falls back to the
     * closed port, and literal() replaces "${server}" with this value.
     */
    private String serverUrl = "";
    /**
     * The dialog last printed. Besides stopping repeats, a printed dialog also ends the launcher
     * wait in start.
     */
    private Dialog lastDialog;
    /**
     * Index of the next ShadowLog entry to print. It only grows, so each log entry is printed at
     * most once across all runLooper calls.
     */
    private int logsShown;
    /**
     * Identity set, so each alarm and notification object is announced once, even when two of them
     * compare equal.
     */
    private final Set<Object> hostShown = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * The one GDownloaderService instance. Bind requests and start requests aimed at that class
     * both reach it, so its state and client are shared.
     */
    private GDownloaderService downloader;

    @Test
    public void start() throws Exception {
        // The path comes from the system property "script". Without it, lines is empty and only
        // the launcher start runs.
        String script = System.getProperty("script", "");
        List<String> lines = script.isEmpty() ? new ArrayList<String>()
                : Files.readAllLines(new File(script).toPath());

        Bundle metaData = new Bundle();
        // The first pass looks only at server and meta lines, so the launcher sees them whatever
        // line they stand on.
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("server ")) {
                // substring(7) drops "server " and keeps the folder path.
                serverUrl = StandInServer.start(new File(line.substring(7).trim())).url();
                System.setProperty("standin.server", serverUrl);
                System.out.println("server " + serverUrl + " over " + line.substring(7).trim());
            } else if (line.startsWith("meta ")) {
                // Splits at the first run of whitespace into name and value. For example, meta KEY
                // "a b" gives name KEY and the literal "a b". A meta line needs both parts.
                String[] parts = line.substring(5).trim().split("\\s+", 2);
                // Both kinds of line share this pass, so "${server}" inside a meta literal is
                // replaced only when a server line stands above it in the file.
                Object value = new Parser(parts[1]).literal();
                // Stored as a string through String.valueOf, so meta X 12 stores "12" and meta X
                // null stores "null".
                metaData.putString(parts[0], String.valueOf(value));
                System.out.println("meta " + parts[0] + " = " + value);
            }
        }
        // A meta line for APP_SERVICES_URL takes precedence over both defaults.
        if (!metaData.containsKey("APP_SERVICES_URL")) {
            // The launcher asks the stand-in server, or a closed port of 127.0.0.1, never the host as written.
            metaData.putString("APP_SERVICES_URL", serverUrl.isEmpty() ? "http://127.0.0.1:9" : serverUrl);
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Robolectric's mutable package info gives the ApplicationInfo that the app reads its
        // meta-data from.
        android.content.pm.ApplicationInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // Script keys overwrite manifest meta-data keys with the same name; other manifest keys
        // are kept.
        info.metaData.putAll(metaData);

        // Android's part for the launcher's download service: it is there to bind, and gets the starts asked for.
        downloader = Robolectric.buildService(GDownloaderService.class).create().get();
        // A bindService for that component name gets the downloader's Messenger binder. onBind
        // ignores its intent, so passing null is enough.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, GDownloaderService.class.getName()), downloader.onBind(null));
        System.out.println("launcher: starting DownloaderActivity");
        // setup takes the launcher through create, start and resume before the wait begins.
        Activity launcher = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        vars.put("launcher", launcher);
        // The id of the download dashboard view, looked up by name. It is used only to tell when
        // the launcher has switched to its download screen.
        int downloadScreen = launcher.getResources().getIdentifier("id/downloaderDashboard", null, pkg);
        // Waits up to 20 s in 100 ms looper runs, stopping at whichever comes first: Unity has set
        // a current activity, a dialog was printed, or the dashboard view exists. Because this is
        // a do-while, at least one run always happens.
        long until = System.currentTimeMillis() + 20000;
        do {
            runLooper(100);
        } while (UnityPlayer.currentActivity == null && System.currentTimeMillis() < until && lastDialog == null
                && launcher.findViewById(downloadScreen) == null);
        // The second pass runs the remaining lines in order. Blank and # lines are skipped, and so
        // are server and meta lines, which already took effect.
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("server ") || line.startsWith("meta ")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Throwable t) {
                // Reflective calls wrap the callee's exception in InvocationTargetException, so it
                // is unwrapped to print the real cause. A failing line does not stop the script.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("! " + cause);
            }
            // With 0 ms the do-while makes a single pass with no sleep, so work the line posted is
            // printed before the next line's output.
            runLooper(0);
        }
        // A last 200 ms lets late posts and worker-thread results print before the server stops.
        runLooper(200);
        StandInServer.stop();
    }

    /** Idles the main looper, starts the activities that were asked for and shows new dialogs, for ms. */
    private void runLooper(long ms) throws InterruptedException {
        // Even with ms 0 the loop body runs once, because the time check comes after it.
        long until = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runAlarmsServicesAndNotifications();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem item = logs.get(logsShown);
                // Entries from these two tags are counted past but not printed.
                if (!item.tag.equals("LifecycleMonitor") && !item.tag.equals("OverlayConfig")) {
                    System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
                }
            }
            Intent next;
            // Robolectric only records started activities, so each recorded intent is built here.
            // The looper is idled after each one, so work posted during its start runs before the
            // next intent is taken, and intents started during that start are picked up by the
            // same while.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                startActivity(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the latest dialog is looked at, so when two appear in one pass only the last is
            // printed. A dialog that is no longer showing is not printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                printDialog(dialog);
            }
            // Timed runs sleep 20 ms per pass so that worker threads and the wall clock move on;
            // an untimed run returns after its single pass.
            if (ms > 0) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < until);
    }

    /** What Android does beyond Robolectric's records: fires the alarms whose time has come, runs the services started, prints both and each notification posted. */
    private void runAlarmsServicesAndNotifications() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every pass looks at every scheduled alarm. hostShown limits the "set for" line to the
        // first time an alarm object is seen.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (hostShown.add(alarm)) {
                // The interval is printed in whole seconds by integer division: 90000 ms prints
                // "every 90 s".
                System.out.println("alarm: set for " + new Date(alarm.triggerAtTime)
                        + (alarm.interval > 0 ? ", every " + alarm.interval / 1000 + " s" : "") + ": " + intent);
            }
            // RTC types count from the wall clock and the ELAPSED types from boot, so each alarm
            // is compared with its own clock. An ELAPSED_REALTIME alarm set at
            // elapsedRealtime()+5000 fires once that clock reaches it.
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                System.out.println("alarm: firing " + intent);
                alarms.fireAlarm(alarm);
            }
        }
        // Drains Robolectric's record of started services; each entry is taken once.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent() == null) {
                continue; // a bind by action, such as the billing service's, which "bind" answers
            }
            if (service.getComponent().getClassName().equals(GDownloaderService.class.getName())) {
                // The start request goes to the instance made in start, with flags 0 and start id
                // 1, so the bound client sees this download's reports.
                downloader.onStartCommand(service, 0, 1); // the one the launcher binds
                continue;
            }
            try {
                System.out.println("service: starting " + service.getComponent().getClassName());
                // Any other service class is built fresh for each start request and runs create
                // followed by one onStartCommand. A class that is missing, is not a Service, or
                // throws is printed, and the drain continues.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                        service).create().startCommand(0, 1);
            } catch (Exception e) {
                System.out.println("service: " + service.getComponent() + " failed: " + e);
            }
        }
        // Each posted Notification object is printed once. The picture part appears only when
        // EXTRA_PICTURE holds a Bitmap, for example " picture 512x256".
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (hostShown.add(n)) {
                Object picture = n.extras.get(Notification.EXTRA_PICTURE);
                System.out.println("notification: \"" + n.extras.get(Notification.EXTRA_TITLE) + "\" \""
                        + n.extras.get(Notification.EXTRA_TEXT) + "\"" + (picture instanceof Bitmap ? " picture "
                        + ((Bitmap) picture).getWidth() + "x" + ((Bitmap) picture).getHeight() : "")
                        + ", opens " + (n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent, such as a view of a web link, is only printed; nothing here resolves
        // it to an activity.
        if (component == null) {
            System.out.println("intent: " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            System.out.println("activity: starting " + cls.getName());
            // setup hands the intent to the activity, so getIntent there sees its action and
            // extras.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // One that finishes at once hands its result to the activity waiting on an IntentSender.
            for (Activity waiting : activities) {
                // This only applies when the new activity finished during setup. Each earlier
                // activity that is not finishing and has a recorded IntentSender request gets
                // onActivityResult with that request's code and the new activity's result code and
                // data.
                if (activity.isFinishing() && !waiting.isFinishing() && shadowOf(waiting).getLastIntentSenderRequest() != null) {
                    shadowOf(waiting).callOnActivityResult(shadowOf(waiting).getLastIntentSenderRequest().requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            // Added even when it finished; the isFinishing test keeps such an activity from ever
            // counting as waiting.
            activities.add(activity);
        } catch (Exception e) {
            // A class that is missing, is not an Activity, or throws during setup is printed here,
            // and the loop that called this goes on.
            System.out.println("activity: " + component.getClassName() + " failed: " + e);
        }
    }

    /**
     * Finds the views by the platform's alert-dialog ids: the message, then the positive, negative
     * and neutral buttons in that order, for example dialog: "No network" [Retry] [Cancel]. Absent
     * or hidden views are left out.
     */
    private static void printDialog(Dialog dialog) {
        StringBuilder text = new StringBuilder("dialog:");
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            text.append(" \"").append(message.getText()).append('"');
        }
        for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            View button = dialog.findViewById(id);
            if (button instanceof Button && button.getVisibility() == View.VISIBLE) {
                text.append(" [").append(((Button) button).getText()).append(']');
            }
        }
        System.out.println(text);
    }

    private void run(String line) throws Exception {
        if (line.startsWith("wait ")) {
            // For example, "wait 500" gives about 500 ms of looper passes, each followed by a 20
            // ms sleep.
            runLooper(Long.parseLong(line.substring(5).trim()));
            return;
        }
        if (line.startsWith("bind ")) {
            // For "bind <action> <package> <class>", the service is created now, and its binder is
            // registered for an intent with that action and package, so a later bindService with
            // an equal intent connects to it.
            String[] parts = line.substring(5).trim().split("\\s+");
            Intent intent = new Intent(parts[0]).setPackage(parts[1]);
            Service service = Robolectric.buildService(Class.forName(parts[2]).asSubclass(Service.class), intent).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(parts[1], parts[2]), service.onBind(intent));
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
            System.out.println("bind " + parts[0] + " -> " + parts[2]);
            return;
        }
        String target = null;
        int eq = line.indexOf('=');
        // A line counts as an assignment only when the text between $ and the first = is a single
        // word. For $x = new a.B() the target is x, but for $m.put("k=v") that text is m.put("k,
        // so the whole line is evaluated as an expression.
        if (line.startsWith("$") && eq > 0 && line.substring(1, eq).trim().matches("\\w+")) {
            target = line.substring(1, eq).trim();
            line = line.substring(eq + 1).trim();
        }
        Object result = new Parser(line).expression();
        if (target != null) {
            vars.put(target, result);
        }
        // Every line prints its value; a void call shows null, because Method.invoke returns null
        // for it.
        System.out.println("= " + show(result));
    }

    /**
     * Arrays, primitive or not, and Lists are shown element by element through recursion, and
     * strings are quoted: new int[]{1, 2} shows [1, 2], and a List holding "a" shows ["a"].
     */
    static String show(Object value) {
        if (value != null && value.getClass().isArray()) {
            Object[] boxed = new Object[Array.getLength(value)];
            for (int i = 0; i < boxed.length; i++) {
                boxed[i] = show(Array.get(value, i));
            }
            return Arrays.toString(boxed);
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof List) {
            return show(((List<?>) value).toArray());
        }
        try {
            // The project's own data classes show their public fields.
            if (value != null && value.getClass().getName().startsWith("com.nordanix.") && !(value instanceof android.content.Context)
                    && value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                StringBuilder b = new StringBuilder(value.getClass().getSimpleName()).append('{');
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        // Only the first field has no comma before it, which is told by the
                        // opening brace being the last character.
                        b.append(b.charAt(b.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=')
                                .append(show(f.get(value)));
                    }
                }
                return b.append('}').toString();
            }
        } catch (ReflectiveOperationException e) {
            // shown as it is
        }
        return String.valueOf(value);
    }

    /**
     * Null until Unity has recorded an activity. Both the "activity" literal and the proxy's
     * default answer read it here.
     */
    private static Object currentActivity() {
        return UnityPlayer.currentActivity;
    }

    /** Reads one expression of the script language. */
    private class Parser {
        /**
         * s holds the whole text and i is the shared cursor. Each method reads from i and leaves i
         * just past what it consumed. Because the class is inner, it reaches vars and serverUrl.
         */
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        /**
         * Forms are tried in this order: new, proxy, $variable, the word activity, and otherwise a
         * static member path.
         */
        Object expression() throws Exception {
            skip();
            if (s.startsWith("new ", i)) {
                i += 4;
                String name = name();
                List<Object> args = arguments();
                // Only the class name and the argument list are read here; construct takes the
                // first declared constructor that accepts them.
                return construct(Class.forName(name), args);
            }
            if (s.startsWith("proxy ", i)) {
                i += 6;
                // Everything after the interface name is passed on as the method=literal answers.
                return proxy(Class.forName(name()), s.substring(i).trim());
            }
            if (s.charAt(i) == '$') {
                i++;
                String var = word();
                if (!vars.containsKey(var)) {
                    throw new IllegalArgumentException("unknown variable $" + var);
                }
                Object receiver = vars.get(var);
                return member(receiver, receiver == null ? null : receiver.getClass());
            }
            // Matches only the whole word: the following character must not belong to an
            // identifier. charAt gives a space past the end, so a bare "activity" matches, while
            // "activityLog" goes on to the static path.
            if (s.startsWith("activity", i) && !Character.isJavaIdentifierPart(charAt(i + 8))) {
                i += 8;
                Object activity = currentActivity();
                return member(activity, activity.getClass());
            }
            // pkg.Class.member(...): the longest prefix that names a class.
            String name = name();
            int dot = name.lastIndexOf('.');
            Class<?> cls = Class.forName(name.substring(0, dot));
            // For a.b.C.run(), name() reads "a.b.C.run". The class becomes a.b.C, and the cursor
            // steps back to the last dot so member reads ".run(". A nested class is written
            // a.b.Outer$Inner, since $ counts as an identifier character.
            i -= name.length() - dot;
            return member(null, cls);
        }

        /** Calls or reads ".name(args)" / ".name" on the receiver, as long as they follow. */
        private Object member(Object receiver, Class<?> cls) throws Exception {
            Object value = receiver;
            while (i < s.length() && s.charAt(i) == '.') {
                i++;
                String member = word();
                // Spaces between the name and "(" are allowed. Spaces before a dot are not, so "$x
                // .go()" stops the chain at $x.
                skip();
                if (charAt(i) == '(') {
                    value = call(value, cls, member, arguments());
                } else {
                    Field field = field(cls, member);
                    value = field.get(value);
                }
                cls = value == null ? null : value.getClass();
            }
            return value;
        }

        /**
         * Each argument is read as a literal, which may itself be a whole expression, with commas
         * between arguments. "()" gives an empty list. An unclosed list runs past the end and
         * throws, and start prints that.
         */
        List<Object> arguments() throws Exception {
            List<Object> args = new ArrayList<Object>();
            skip();
            expect('(');
            skip();
            if (charAt(i) == ')') {
                i++;
                return args;
            }
            while (true) {
                args.add(literal());
                skip();
                char c = s.charAt(i++);
                if (c == ')') {
                    return args;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected , or ) at " + (i - 1) + " in " + s);
                }
            }
        }

        Object literal() throws Exception {
            skip();
            char c = s.charAt(i);
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                // \n and \t become newline and tab, and any other escaped character stands for
                // itself, so \" gives a quote. "${server}" is replaced after unescaping, so with
                // serverUrl U, "${server}/a" gives U/a.
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
                    }
                    b.append(ch);
                }
                i++;
                return b.toString().replace("${server}", serverUrl);
            }
            // A list literal becomes an Object[], which convert later turns into a typed array or
            // a List. Any character after an item other than "]" is taken as a separator.
            if (c == '[') {
                i++;
                List<Object> items = new ArrayList<Object>();
                skip();
                if (charAt(i) == ']') {
                    i++;
                    return items.toArray();
                }
                while (true) {
                    items.add(literal());
                    skip();
                    char d = s.charAt(i++);
                    if (d == ']') {
                        return items.toArray();
                    }
                }
            }
            // These forms inside an argument are read as full expressions, so $x.f($y.g()) passes
            // the result of $y.g().
            if (c == '$' || s.startsWith("new ", i) || s.startsWith("proxy ", i)
                    || (s.startsWith("activity", i) && !Character.isJavaIdentifierPart(charAt(i + 8)))) {
                return expression();
            }
            String token = token();
            if (token.equals("null")) {
                return null;
            }
            if (token.equals("true") || token.equals("false")) {
                return Boolean.valueOf(token);
            }
            if (token.matches("-?\\d+")) {
                // 12 becomes Integer 12. 3000000000 does not fit an int, so it becomes a Long,
                // which convert then keeps away from int parameters.
                long n = Long.parseLong(token);
                return n == (int) n ? (Object) Integer.valueOf((int) n) : (Object) Long.valueOf(n);
            }
            // A digit must follow the point: 3.5, .5 and -0.5 are Double, while "3." falls through
            // to the static path.
            if (token.matches("-?\\d*\\.\\d+")) {
                return Double.valueOf(token);
            }
            // A static member, such as pkg.Class.FIELD.
            i -= token.length();
            return expression();
        }

        private String token() {
            int start = i;
            // Stops at a comma, ")", "]", space or tab, so the literal ends where the surrounding
            // list continues.
            while (i < s.length() && ",)] \t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i);
        }

        private String name() {
            skip();
            int start = i;
            // Takes identifier characters and dots, so a full dotted name is read, stopping at "("
            // or whitespace.
            while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            return s.substring(start, i);
        }

        private String word() {
            int start = i;
            while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) {
                i++;
            }
            return s.substring(start, i);
        }

        private char charAt(int at) {
            // Past the end this returns a space, so lookahead at the end of the line sees
            // whitespace instead of throwing.
            return at < s.length() ? s.charAt(at) : ' ';
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i + " in " + s);
            }
            i++;
        }
    }

    private Object proxy(final Class<?> iface, String returns) throws Exception {
        final Map<String, Object> answers = new HashMap<String, Object>();
        // Pairs split only at whitespace followed by word=, so in isReady=true name="x y" the
        // value "x y" stays whole.
        for (String pair : returns.isEmpty() ? new String[0] : returns.split("\\s+(?=\\w+=)")) {
            int eq = pair.indexOf('=');
            answers.put(pair.substring(0, eq), new Parser(pair.substring(eq + 1)).literal());
        }
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                // Proxy forwards only equals, hashCode and toString from Object. They are answered
                // by identity and by the name "proxy <interface>", without printing.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) {
                        return self == args[0];
                    }
                    return method.getName().equals("hashCode") ? System.identityHashCode(self)
                            : "proxy " + iface.getName();
                }
                // Printed with the arguments as show renders them, minus the outer brackets, for
                // example onResult("ok", 3).
                System.out.println("proxy " + iface.getSimpleName() + "." + method.getName()
                        + (args == null ? "()" : "(" + show(args).replaceAll("^\\[|\\]$", "") + ")"));
                if (answers.containsKey(method.getName())) {
                    // A configured answer is converted to the return type; one that cannot be
                    // converted throws IllegalArgumentException to the caller of the interface
                    // method.
                    return convert(answers.get(method.getName()), method.getReturnType());
                }
                Class<?> type = method.getReturnType();
                // Any return type that can hold an Activity, such as Activity, Context or Object,
                // gets the current activity.
                if (type.isAssignableFrom(Activity.class) && type != void.class) {
                    return currentActivity();
                }
                if (type == boolean.class) {
                    return false;
                }
                if (type.isPrimitive() && type != void.class) {
                    // Numeric primitives get zero: Integer 0 narrowed or widened to the type, so
                    // long gives 0L and double gives 0.0. void and other reference types get null.
                    return convert(0, type);
                }
                return null;
            }
        });
    }

    private static Object construct(Class<?> cls, List<Object> args) throws Exception {
        // Constructors of any access are tried, and the first whose parameters accept the
        // arguments wins. Reflection's order is unspecified, so among overloads that all fit, for
        // example int and Object for 12, which one runs is not fixed.
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            Object[] converted = convertAll(c.getParameterTypes(), args);
            if (converted != null) {
                c.setAccessible(true);
                return c.newInstance(converted);
            }
        }
        throw new NoSuchMethodException("new " + cls.getName() + args);
    }

    private static Object call(Object receiver, Class<?> cls, String name, List<Object> args) throws Exception {
        // Starts at the runtime class and walks up its superclasses, so an override is found
        // before the method it overrides, and private methods are reachable. A null receiver
        // allows only static methods, and a receiver allows only instance methods.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || (receiver == null) != Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Object[] converted = convertAll(m.getParameterTypes(), args);
                if (converted != null) {
                    m.setAccessible(true);
                    return m.invoke(receiver, converted);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + args);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // Returns the first class up the chain that declares the name, static or not; member
        // passes a null value for static reads.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    private static Object[] convertAll(Class<?>[] types, List<Object> args) {
        // Null means this candidate does not fit, either because the counts differ or because an
        // argument fails convert, and the caller moves on to its next candidate.
        if (types.length != args.size()) {
            return null;
        }
        Object[] out = new Object[types.length];
        for (int k = 0; k < types.length; k++) {
            try {
                out[k] = convert(args.get(k), types[k]);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return out;
    }

    /** The value as the parameter type wants it, or IllegalArgumentException. */
    private static Object convert(Object value, Class<?> type) {
        // Null fits any reference type but no primitive, so a null argument rules out an int
        // overload.
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException();
            }
            return null;
        }
        // Recursive, so ["a", "b"] becomes String[] and [1, 2] becomes int[], since Array.set
        // unboxes into a primitive array.
        if (type.isArray() && value instanceof Object[]) {
            Object[] items = (Object[]) value;
            Object array = Array.newInstance(type.getComponentType(), items.length);
            for (int k = 0; k < items.length; k++) {
                Array.set(array, k, convert(items[k], type.getComponentType()));
            }
            return array;
        }
        // Only a parameter declared exactly as List takes a list literal this way.
        if (type == List.class && value instanceof Object[]) {
            return new ArrayList<Object>(Arrays.asList((Object[]) value));
        }
        if (value instanceof Number && (type.isPrimitive() || Number.class.isAssignableFrom(type))) {
            Number n = (Number) value;
            boolean whole = value instanceof Integer || value instanceof Long;
            // Whole numbers narrow only when the value fits, so a long picks a long overload.
            if (type == int.class || type == Integer.class) {
                // 3000000000 fails here, so an int overload is skipped and a long one is taken.
                // 3.5 fails too, since it is not whole.
                if (whole && n.longValue() == n.intValue()) return n.intValue();
            } else if (type == long.class || type == Long.class) {
                if (whole) return n.longValue();
            } else if (type == double.class || type == Double.class) {
                // Any number widens to double or float, so 12 gives 12.0.
                return n.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return n.floatValue();
            } else if (type == short.class || type == Short.class) {
                // 70000 does not fit a short and is refused, as 300 is for a byte.
                if (whole && n.longValue() == n.shortValue()) return n.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                if (whole && n.longValue() == n.byteValue()) return n.byteValue();
            } else if (type == Number.class) {
                return n;
            }
            throw new IllegalArgumentException();
        }
        // Only primitive boolean is handled here; Boolean parameters pass through the isInstance
        // test below.
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        // A one-character string such as "x" fits a char parameter.
        if (type == char.class && value instanceof String && ((String) value).length() == 1) {
            return ((String) value).charAt(0);
        }
        // Any other reference type takes the value when it is an instance, so "x" fits String,
        // CharSequence and Object, and 12 fits Object.
        if (!type.isPrimitive() && type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException();
    }
}
