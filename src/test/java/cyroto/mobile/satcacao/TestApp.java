/*
 * Prepares each Robolectric run of MainActivity. backend() creates one BackendServer on first use
 * and passes its URL to the app through the satcacao.api.url system property. start() clears the
 * app's static instances and flags, grants location permissions, sets mock locations off, enables
 * the GPS provider and, if asked, stores a logged-in user before it builds the activity. The other
 * helpers drive the main looper: idle runs queued work, waitFor repeats that until a condition
 * holds, and gpsFix feeds a location through the LocationManager shadow.
 */
package cyroto.mobile.satcacao;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cyroto.mobile.satcacao.DB.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/**
 * Runs the app as a phone would: location permissions granted, mock locations off, the API pointed
 * at the stand-in backend, and a fresh start of the app's singletons for each run.
 */
public final class TestApp {
    /**
     * Created on first use; after that, only withBackendDown replaces it.
     */
    private static BackendServer backend;

    private TestApp() {
    }

    public static synchronized BackendServer backend() {
        if (backend == null) {
            // Port 0 lets the system pick a free port, and the system property is set only when
            // the server is first created.
            backend = startBackend(0);
            System.setProperty("satcacao.api.url", backend.baseUrl());
        }
        return backend;
    }

    /** Stops the stand-in backend, as a lost connection would, runs the steps, then starts it again on its port. */
    public static void withBackendDown(Runnable steps) {
        // The port is read before stopping, so the restart reuses it and the URL already in the
        // system property stays valid. The new server starts with empty stored and uploads maps,
        // and its remote ids count from 1 again.
        int port = URI.create(backend().baseUrl()).getPort();
        backend.stop();
        try {
            steps.run();
        } finally {
            // Runs in finally, so the server comes back even when the steps throw.
            backend = startBackend(port);
        }
    }

    private static BackendServer startBackend(int port) {
        try {
            // The data path is relative to the working directory; an IOException, such as a port
            // already in use, is rethrown unchecked so callers need no throws clause.
            return new BackendServer(Paths.get("stubs/server/data"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts MainActivity; with storedUserId > 0 the user is already logged in. */
    public static MainActivity start(int storedUserId) {
        // Called first so that the API URL property exists before the activity is built.
        backend();
        // Nulling these statics and flags keeps any instance or pending state from an earlier
        // start out of this run.
        FuncionesGenerales.instance = null;
        DBHelper.instance = null;
        Validaciones.instance = null;
        Constants.isAskingUser = false;
        Constants.isAskingPermissions = false;
        Constants.current_dialog = null;
        Constants.mlocManager = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A storedUserId of zero or less, as StartApp passes, leaves the preferences untouched.
        if (storedUserId > 0) {
            // commit writes synchronously, so the user is stored before the activity reads it.
            app.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE).edit()
                    .putInt(Constants.setting_field_user_id, storedUserId)
                    .putString(Constants.setting_field_user_name, "Ana")
                    .putString(Constants.setting_field_user_username, "tecnico")
                    .putString(Constants.setting_field_user_full_name, "Ana María López").commit();
        }
        // setup() drives the activity through create, start and resume; idle then runs what those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the server's answers arrive. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second deadline is measured in wall-clock time because the server's answers come
        // from real threads.
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass sleeps 10 ms through SystemClock, then idles again, so work posted in the
            // meantime gets run.
            SystemClock.sleep(10);
            idle();
        }
    }

    /** Delivers a GPS fix through the phone's LocationManager. */
    public static void gpsFix(double latitud, double longitud, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered for GPS, and idle lets their
        // callbacks finish.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** The texts and hints of the visible dialog's views, in layout order. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or one that is not showing, the list stays empty.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // A view's text is used when present, otherwise its hint in brackets; views with
            // neither add nothing, and button labels count, since Button is a TextView.
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!text.isEmpty()) texts.add(text);
        }
        // Depth-first recursion, so the texts follow the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
