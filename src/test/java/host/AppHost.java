package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's stand-in (not a test): boots the app in Robolectric from its manifest (Application, then the
 * LAUNCHER activity), follows the steps of -Dsteps, separated by ';' (tap:NAME, type:NAME=TEXT, back,
 * wait:SECONDS, open:URI_OR_FILE), and after each step prints the screen as a view tree and saves
 * target/screen-N.png. NAME is a view's id name or its text. It does the host's part only: it starts
 * the activities and services that the app asks for, hands an activity's result back to its caller,
 * delivers due alarms and advances the clock, paced by the wall clock. drag:NAME=DX,DY presses NAME's
 * centre (NAME@FX,FY: a point at those fractions of its size), holds as a long press, and moves the
 * finger by DX,DY pixels before lifting it. set:NAME=H:MM picks that time on the TimePicker NAME
 * (+H:MM: that long after the clock's time now). pick:PATH answers the outside screen the app last
 * started for a result (a document picker, the camera, the gallery) with PATH; notification:TEXT sends
 * a posted notification's action titled TEXT, or its tap where its title is TEXT; download:FILE puts
 * FILE in the Downloads folder. The app's binds to its own services are answered as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.Binding.class)
public class AppHost {
    /** The device's documents provider (external storage), where a system picker's URIs point. */
    static final String DOCUMENTS = "com.android.externalstorage.documents";
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Context app;
    private final java.util.Set<Object> answered = new java.util.HashSet<>();
    private android.widget.Toast lastToast;
    /** For an activity started for a result: its caller and the request code. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /** The outside screen last started for a result: its caller, the request code and the intent. */
    private Object[] picker;
    /** The app's bound connections to its own services, and each bind intent's binder. */
    private final Map<ServiceConnection, Intent> bound = new HashMap<>();
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    private final Map<Intent.FilterComparison, Boolean> rebind = new HashMap<>();
    private String lastNotifications = "";
    private boolean finished;
    private int screen;

    /** A device's microphone hearing a 440 Hz tone, delivered at the pace of real time. */
    public static class Microphone implements org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
        private long frame;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame++ / 44100.0));
            try {
                Thread.sleep(size * 1000L / 44100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's microphone: Robolectric's audio input, fed a 440 Hz tone at the pace of real time.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        org.robolectric.shadows.ShadowAudioRecord.setSource(new Microphone());
        // A back camera: the photo it takes is the file a pick: step names.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(documents);
        // The app may end its process (System.exit), as on a device.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!finished) System.out.println("=== the app's process has ended");
        }));
        // -Dmarket=on: the market server's stand-in runs on loopback and is the app's market host, and
        // the app has its INTERNET permission; -Dmarket=off: the same with the server stopped.
        String marketMode = System.getProperty("market", "");
        if (!marketMode.isEmpty()) {
            market.MarketServer server = new market.MarketServer().start();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("service_dev_host", server.url()).commit();
            if (marketMode.equals("off")) server.stop();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        show("launch");
        settle(2000);
        show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (stack.isEmpty()) break;
            perform(step);
            show(step);
        }
        finished = true;
    }

    private void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "tap": {
                // A view shown, then a toolbar or overflow menu item, then a view a list scrolls to.
                View view = find(arg, false);
                if (view == null && clickMenuItem(arg)) {
                    settle(500);
                    break;
                }
                if (view == null) view = find(arg);
                if (view != null && !view.isClickable() && !view.hasOnClickListeners()) {
                    touch(view);
                } else if (view != null) {
                    view.performClick();
                } else {
                    System.out.println("!! no view or menu item named '" + arg + "'");
                }
                settle(500);
                break;
            }
            case "type": {
                String[] parts = arg.split("=", 2);
                View view = find(parts[0]);
                if (view instanceof TextView) {
                    ((TextView) view).setText(parts.length > 1 ? parts[1] : "");
                } else {
                    System.out.println("!! no text view named '" + parts[0] + "'");
                }
                settle(200);
                break;
            }
            case "back": {
                // As on a device, back goes to a shown dialog first.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else top().onBackPressed();
                settle(500);
                break;
            }
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "set": {
                // A time picked on a TimePicker (a time dialog's is #timePicker): set:NAME=H:MM;
                // set:NAME=+H:MM picks the clock's time now plus H:MM, as a user reading the clock would.
                String[] parts = arg.split("=", 2);
                View view = find(parts[0]);
                if (view instanceof android.widget.TimePicker && parts.length > 1) {
                    String[] time = parts[1].replace("+", "").split(":");
                    int minutes = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                    if (parts[1].startsWith("+")) {
                        java.util.Calendar now = java.util.Calendar.getInstance();
                        minutes = (minutes + now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) % (24 * 60);
                    }
                    ((android.widget.TimePicker) view).setHour(minutes / 60);
                    ((android.widget.TimePicker) view).setMinute(minutes % 60);
                } else {
                    System.out.println("!! no time picker named '" + parts[0] + "'");
                }
                settle(200);
                break;
            }
            case "drag": {
                String[] parts = arg.split("=", 2);
                String[] at = parts[0].contains("@") ? parts[0].substring(parts[0].indexOf('@') + 1).split(",") : new String[]{"0.5", "0.5"};
                String[] by = parts.length > 1 ? parts[1].split(",") : new String[]{"0", "0"};
                View view = find(parts[0].contains("@") ? parts[0].substring(0, parts[0].indexOf('@')) : parts[0]);
                if (view == null) {
                    System.out.println("!! no view named '" + parts[0] + "'");
                    break;
                }
                int[] in = new int[2];
                view.getLocationInWindow(in);
                float x = in[0] + view.getWidth() * Float.parseFloat(at[0]), y = in[1] + view.getHeight() * Float.parseFloat(at[1]);
                float dx = Float.parseFloat(by[0]), dy = Float.parseFloat(by[1]);
                View root = view.getRootView();
                long down = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                settle(700);
                for (int i = 1; i <= 10; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
                    settle(20);
                }
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
                settle(500);
                break;
            }
            case "open": {
                File file = new File(arg);
                Uri uri = file.exists() ? Uri.fromFile(file.getAbsoluteFile()) : Uri.parse(arg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty()) {
                    System.out.println("!! no activity opens " + uri);
                } else {
                    intent.setClassName(app, found.get(0).activityInfo.name);
                    start(intent);
                }
                settle(1000);
                break;
            }
            case "pick": {
                // The picker, camera or gallery answers as the system's would: RESULT_OK with a document
                // URI of PATH (a tree URI where a folder tree was asked for); a camera also writes PATH
                // where the app asked for the photo.
                if (picker == null || !stack.contains(picker[0])) {
                    System.out.println("!! no outside screen waits for a result");
                    break;
                }
                Intent asked = (Intent) picker[2];
                if (Intent.ACTION_CHOOSER.equals(asked.getAction())) asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
                File file = new File(arg).getAbsoluteFile();
                boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction());
                if (tree) file.mkdirs();
                if (!file.exists()) {
                    System.out.println("!! no file " + file);
                    break;
                }
                Uri uri = tree ? DocumentsContract.buildTreeDocumentUri(DOCUMENTS, file.getPath()) : DocumentsContract.buildDocumentUri(DOCUMENTS, file.getPath());
                Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        Files.copy(file.toPath(), out);
                    }
                }
                Activity to = ((ActivityController<?>) picker[0]).get();
                int code = (Integer) picker[1];
                picker = null;
                shadowOf(to).internalCallDispatchActivityResult(null, code, Activity.RESULT_OK, new Intent().setData(uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                settle(1000);
                break;
            }
            case "notification": {
                // The status bar: an action titled TEXT of a posted notification, or the tap on one titled TEXT.
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent sent = null;
                for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
                    Notification n = posted.getNotification();
                    for (int i = 0; n.actions != null && i < n.actions.length && sent == null; i++) {
                        if (arg.equalsIgnoreCase(String.valueOf(n.actions[i].title))) sent = n.actions[i].actionIntent;
                    }
                    if (sent == null && arg.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                        sent = n.contentIntent;
                        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
                    }
                    if (sent != null) break;
                }
                if (sent == null) {
                    System.out.println("!! no notification action or title '" + arg + "'");
                } else {
                    sent.send();
                }
                settle(1000);
                break;
            }
            case "download": {
                // A browser's download: the file lands in the device's Downloads folder.
                File from = new File(arg), downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloads.mkdirs();
                Files.copy(from.toPath(), new File(downloads, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                settle(500);
                break;
            }
            default:
                System.out.println("!! unknown step '" + step + "'");
        }
    }

    /** A view that takes no clicks gets a finger's tap: a touch down and up at its centre. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Sent through the window's root at the centre of the view's shown part (a list row cut off
        // at the list's edge), so parents such as a ListView see it.
        android.graphics.Rect shown = new android.graphics.Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts an activity as Android would: a running singleTask/singleTop one gets the intent instead. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        start(intent, null);
    }

    private void start(Intent intent, Object[] caller) throws Exception {
        if (intent.getComponent() == null) {
            // The system's permission dialog is answered in startRequested.
            if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println(">> outside the app: " + intent + (intent.getData() != null ? " " + intent.getDataString() : ""));
                if (caller != null) picker = new Object[]{caller[0], caller[1], intent};
            }
            return;
        }
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                c.newIntent(intent);
                return;
            }
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // As on Android: the old top pauses, the new one starts, then the old one stops.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (caller != null) callers.put(top(), caller);
        if (below != null) below.stop();
    }

    /**
     * Runs the main looper for the given time in steps, doing the host's part after each. The wall clock
     * keeps pace, for the app's own threads and its java.util timers.
     */
    private void settle(long millis) throws Exception {
        long step = Math.min(100, millis), start = System.currentTimeMillis();
        for (long t = step; t <= millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            fireDueAlarms();
            startRequested();
            Thread.sleep(Math.max(0, start + t - System.currentTimeMillis()));
        }
    }

    private void startRequested() throws Exception {
        for (boolean again = true; again; ) {
            again = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                // A permission the app asks for is allowed, as by the user in the system's dialog.
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(stack.get(i).get()).getLastRequestedPermission();
                if (asked != null && answered.add(asked)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    stack.get(i).get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                    again = true;
                }
                Intent next = shadowOf(stack.get(i).get()).getNextStartedActivity();
                if (next != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(stack.get(i).get()).peekNextStartedActivityForResult();
                    int code = forResult != null && forResult.intent == next ? shadowOf(stack.get(i).get()).getNextStartedActivityForResult().requestCode : -1;
                    resolve(next);
                    start(next, code >= 0 ? new Object[]{stack.get(i), code} : null);
                    again = true;
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                resolve(next);
                start(next);
                again = true;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                again = true;
            }
            while (!Binding.calls.isEmpty()) {
                Object[] call = Binding.calls.remove(0);
                bind((Intent) call[0], (ServiceConnection) call[1]);
                again = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> gone = stack.remove(i).pause();
                    Object[] caller = callers.remove(gone.get());
                    if (caller != null && stack.contains(caller[0])) {
                        Activity to = ((ActivityController<?>) caller[0]).get();
                        shadowOf(to).internalCallDispatchActivityResult(null, (Integer) caller[1], shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
                    }
                    if (!stack.isEmpty() && i == stack.size()) stack.get(stack.size() - 1).restart().resume();
                    gone.stop().destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void resolve(Intent intent) {
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (!found.isEmpty()) intent.setClassName(app, found.get(0).activityInfo.name);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        return c;
    }

    private void startService(Intent intent) throws Exception {
        service(intent).withIntent(intent).startCommand(0, 1);
    }

    /**
     * The system's part of a bind (intent) or an unbind (intent null) of the app's own service: the
     * service is created if need be, onBind runs once per intent (onRebind where onUnbind asked for it),
     * the binder goes to the connection, and onUnbind runs when the intent's last connection unbinds.
     */
    private void bind(Intent intent, ServiceConnection connection) throws Exception {
        boolean unbind = intent == null;
        if (unbind) intent = bound.remove(connection);
        if (intent == null) return;
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        Service service = service(intent).get();
        System.out.println(">> " + (unbind ? "unbind " : "bind ") + intent.getComponent().getShortClassName());
        if (unbind) {
            if (!bound.values().stream().map(Intent.FilterComparison::new).anyMatch(key::equals)) rebind.put(key, service.onUnbind(intent));
            return;
        }
        Boolean again = rebind.remove(key);
        if (!binders.containsKey(key)) {
            binders.put(key, service.onBind(intent));
        } else if (Boolean.TRUE.equals(again)) {
            service.onRebind(intent);
        }
        bound.put(connection, intent);
        if (binders.get(key) != null) {
            connection.onServiceConnected(intent.getComponent(), binders.get(key));
        } else {
            connection.onNullBinding(intent.getComponent());
        }
    }

    /** Binds to the app's own services go to the host, as to the system; other binds keep Robolectric's. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        /** Binds {intent, connection} and unbinds {null, connection} for the host, in order. */
        static final List<Object[]> calls = java.util.Collections.synchronizedList(new ArrayList<>());
        private static final java.util.Set<ServiceConnection> mine = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
            if (found == null || !app.getPackageName().equals(found.serviceInfo.packageName)) return super.bindService(intent, connection, flags);
            mine.add(connection);
            calls.add(new Object[]{new Intent(intent).setClassName(found.serviceInfo.packageName, found.serviceInfo.name), connection});
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            if (!mine.remove(connection)) {
                super.unbindService(connection);
            } else {
                calls.add(new Object[]{null, connection});
            }
        }
    }

    /** The device's external storage documents provider, as DocumentFile uses it: a document's id is its path. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        private static File file(Uri uri) {
            return new File(DocumentsContract.getDocumentId(uri));
        }

        private static String type(File f) {
            String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(f.getName()));
            return f.isDirectory() ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream";
        }

        @Override
        public String getType(Uri uri) {
            return type(file(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
            File[] files = uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)};
            for (File f : files != null ? files : new File[0]) {
                if (!f.exists()) continue;
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, type(f)).add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
            }
            return cursor;
        }

        /** DocumentsContract's createDocument and deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle in) {
            Uri uri = in.getParcelable("uri");
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // A name taken in the folder gets a number, "NAME (1).EXT", as the device's provider does.
                String name = in.getString(Document.COLUMN_DISPLAY_NAME), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
                File made = new File(file(uri), name);
                for (int n = 1; made.exists(); n++) made = new File(file(uri), name.substring(0, name.length() - ext.length()) + " (" + n + ")" + ext);
                try {
                    if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? !made.mkdir() : !made.createNewFile()) return null;
                } catch (IOException e) {
                    return null;
                }
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, made.getPath()));
            } else if (method.equals("android:deleteDocument")) {
                file(uri).delete();
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Alarms whose time has come are sent. */
    private void fireDueAlarms() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                PendingIntent operation = alarm.operation;
                alarms.cancel(operation);
                operation.send();
            }
        }
    }

    private View find(String name) {
        return find(name, true);
    }

    /**
     * NAME on the latest dialog, then on the top activity; with scroll, as a finger would, each shown list of
     * the front window is then scrolled up to its top and down to its end, a half page at a time, until NAME
     * shows. A list that doesn't show it is put back where it was.
     */
    private View find(String name, boolean scroll) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, name);
            if (v != null) return v;
        }
        if (!scroll) return null;
        List<View> lists = new ArrayList<>();
        collectLists(roots.get(0), lists);
        for (View list : lists) {
            Runnable back = placeOf(list);
            for (int direction : new int[]{-1, 1}) {
                for (int i = 0; i < 60 && scrollBy(list, direction); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    View v = find(roots.get(0), name);
                    if (v != null) return v;
                }
            }
            back.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** A view beside the window (a pager's neighbouring page) is out of a finger's reach. */
    private boolean beside(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int width = v.getRootView().getWidth();
        return width > 0 && v.getWidth() > 0 && (at[0] >= width || at[0] + v.getWidth() <= 0);
    }

    /** The shown views a finger can scroll up or down, outer before inner. */
    private void collectLists(View v, List<View> out) {
        if (!v.isShown() || beside(v)) return;
        if (v.canScrollVertically(1) || v.canScrollVertically(-1)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Moves a list's content by a half page up (-1) or down (1), as a finger's swipe does: a list's rows move. */
    private boolean scrollBy(View v, int direction) {
        if (!v.canScrollVertically(direction)) return false;
        int dy = direction * Math.max(1, v.getHeight() / 2);
        if (v instanceof android.widget.AbsListView) ((android.widget.AbsListView) v).scrollListBy(dy);
        else v.scrollBy(0, dy);
        return true;
    }

    /** Puts the list back where it stands now. */
    private Runnable placeOf(View v) {
        if (v instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            int position = list.getFirstVisiblePosition();
            int top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() - list.getPaddingTop() : 0;
            return () -> list.setSelectionFromTop(position, top);
        }
        if (v instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) v).getLayoutManager() != null) {
            androidx.recyclerview.widget.RecyclerView.LayoutManager layout = ((androidx.recyclerview.widget.RecyclerView) v).getLayoutManager();
            android.os.Parcelable state = layout.onSaveInstanceState();
            return () -> {
                layout.onRestoreInstanceState(state);
                v.requestLayout();
            };
        }
        int x = v.getScrollX(), y = v.getScrollY();
        return () -> v.scrollTo(x, y);
    }

    private View find(View v, String name) {
        if (!v.isShown() || beside(v)) return null;
        if (name.equals(idName(v))) return v;
        if (v instanceof TextView && name.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return clickable(v);
        if (v.getContentDescription() != null && name.equalsIgnoreCase(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A label's tap reaches its nearest clickable parent, as a finger on it would. */
    private View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) return p;
            // A list row is tapped as a row, so its list gets the item click.
            if (p.getParent() instanceof android.widget.AdapterView) return p;
        }
        return v;
    }

    private boolean clickMenuItem(String name) {
        List<Toolbar> bars = new ArrayList<>();
        collectToolbars(top().getWindow().getDecorView(), bars);
        for (Toolbar bar : bars) {
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String id = item.getItemId() > 0 ? app.getResources().getResourceEntryName(item.getItemId()) : "";
                if (name.equals(id) || name.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    return menu.performIdentifierAction(item.getItemId(), 0);
                }
            }
        }
        return false;
    }

    private void collectToolbars(View v, List<Toolbar> out) {
        if (v instanceof Toolbar) out.add((Toolbar) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectToolbars(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private void show(String step) {
        if (stack.isEmpty()) {
            System.out.println("=== after '" + step + "': no activity (the app's last screen has closed)");
            return;
        }
        Activity activity = top();
        System.out.println();
        System.out.println("=== after '" + step + "': " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        // A toast shown since the last screen.
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("--- toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
        }
        // The notifications posted, when they have changed since the last screen: title, then actions.
        StringBuilder posted = new StringBuilder();
        for (StatusBarNotification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            posted.append("--- notification \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append('"');
            for (int i = 0; n.getNotification().actions != null && i < n.getNotification().actions.length; i++) {
                posted.append(i == 0 ? ": " : ", ").append(n.getNotification().actions[i].title);
            }
            posted.append('\n');
        }
        if (!posted.toString().equals(lastNotifications)) System.out.print(posted.length() > 0 ? posted : "--- no notifications\n");
        lastNotifications = posted.toString();
        save(activity.getWindow().getDecorView());
    }

    private void print(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        String id = idName(v);
        if (!id.isEmpty()) line.append(" #").append(id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        // The page a web view was sent to (this machine has no network to load it).
        if (v instanceof android.webkit.WebView) line.append(" <").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append('>');
        if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        if (!v.isEnabled()) line.append(" [disabled]");
        if (v.getVisibility() == View.INVISIBLE) line.append(" [invisible]");
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private void save(View root) {
        try {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("host.out", "target"), "screen-" + (screen++) + ".png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("(saved " + out + ")");
        } catch (Throwable e) {
            System.out.println("(no picture: " + e + ")");
        }
    }
}
