/*
 * Holds the app's shared helpers, reached through one lazily created instance: login, runtime
 * permissions, GPS listening, fragment switching, toasts, preferences, date strings, spinner
 * filling and HTML table pages. Most methods work on the stored Context and on static state in
 * Constants, so the register maps, the current dialog, the location manager and several flags are
 * shared with every caller. The usual start path is continuarEjecucion. It reads the user id,
 * which opens the login dialog when none is stored, then runs restartApp to rebuild the maps and
 * fragment titles, and then shows the Seleccion fragment. Database rows read through DBHelper
 * become HTML strings, and those load into WebViews whose page scripts call back into a JavaScript
 * interface named Android. Settings such as the user id and the Firebase token live in the
 * SharedPreferences file "SATCACAO".
 */
package cyroto.mobile.satcacao;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cyroto.mobile.satcacao.API.APICalls;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.Fragments.Registro;
import cyroto.mobile.satcacao.Fragments.Revisar;
import cyroto.mobile.satcacao.Fragments.Seleccion;
import cyroto.mobile.satcacao.Fragments.Subir_datos;
import cyroto.mobile.satcacao.Fragments.SyncCat;
import cyroto.mobile.satcacao.GPS.MLocationListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FuncionesGenerales {
    /**
     * Context behind almost every method. Login, permissions, fragments and the navigation view
     * cast it to Activity or AppCompatActivity, so those paths need an activity here.
     */
    Context cntxt;

    /**
     * The single shared instance. It keeps the context it was created with until setCntxt replaces
     * it.
     */
    public static FuncionesGenerales instance;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private FuncionesGenerales(Context context) {
        this.cntxt = context;
    }

    /**
     * Swaps the context used by the shared instance, for example when another activity becomes the
     * caller.
     */
    public void setCntxt(Context cntxt) {
        this.cntxt = cntxt;
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their context argument, so a
     * caller that needs a different context must use setCntxt.
     */
    public static FuncionesGenerales getInstance(Context context) {
        if (instance == null) {
            instance = new FuncionesGenerales(context);
        }
        return instance;
    }

    /**
     * Reads the package's long version code through PackageInfoCompat and narrows it to int. The
     * result stays -1 when the package lookup throws.
     */
    public int getNumericAppVersion() {
        int versCode = -1;
        try {
            PackageInfo pInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
            versCode = (int) PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versCode;
    }

    /**
     * Returns the package's version name, or null when the package info can't be read.
     */
    public String getAppVersion() {
        try {
            PackageInfo pInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the same text into every view given. An empty argument list changes nothing.
     */
    public void setMsg(String msg, TextView... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setText(msg);
        }
    }

    /**
     * Builds the About dialog from the about layout: credits with the app name and version, the
     * SDK level and release, and then one label/value row for each stored preference. Any failure
     * is printed and no dialog appears.
     */
    protected void showAbout(Context appContext) {
        try {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View perfil = inflater.inflate(R.layout.about, null, false);

            TextView lbl_crd_about = perfil.findViewById(R.id.about_credits);

            int lbl_credits_default_color = lbl_crd_about.getTextColors().getDefaultColor();
            lbl_crd_about.setTextColor(lbl_credits_default_color);

            PackageInfo pInfo;
            String version;

            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionName;

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

            String complete_credits = appContext.getString(R.string.app_credits, appContext.getString(R.string.app_name), version);
            ((TextView) perfil.findViewById(R.id.about_credits)).setText(complete_credits);
            ((TextView) perfil.findViewById(R.id.lbl_android_version)).setText(String.valueOf(Build.VERSION.SDK_INT) + " | " + Build.VERSION.RELEASE);
            ((TextView) perfil.findViewById(R.id.about_url)).setText("sistemas.ipsa.gob.ni/ipsa-git");

            LinearLayout finalContainer = perfil.findViewById(R.id.div_info_about);


            // Every entry in the preferences file becomes a row. The four known user keys get
            // translated labels through convert_settings_label, and any other key shows as stored.
            Map<String, ?> prefs = getPreferencesAsMap();

            // One weight-1 params object is shared by both columns, so label and value each take
            // half of the row width.
            LinearLayout.LayoutParams column_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);

            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                LinearLayout horizontalLayout = new LinearLayout(appContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                horizontalLayout.setLayoutParams(params);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView label = new TextView(new ContextThemeWrapper(appContext, R.style.lblcaptura_right_about));
                label.setLayoutParams(column_params);
                // The label is uppercased with underscores turned into spaces. For example, an
                // untranslated key "app_mode" shows as "APP MODE:".
                label.setText(convert_settings_label(entry.getKey()).toUpperCase().replace("_", " ") + ":");

                TextView campo = new TextView(new ContextThemeWrapper(appContext, R.style.lblcaptura_left_about));
                campo.setTextColor(appContext.getResources().getColor(R.color.secondary_text));
                campo.setLayoutParams(column_params);
                // The value goes through toString, so int and boolean preferences display as well
                // as strings.
                campo.setText(entry.getValue().toString().toUpperCase().replace("_", " "));

                horizontalLayout.addView(label);
                horizontalLayout.addView(campo);
                finalContainer.addView(horizontalLayout);
            }

            builder.setView(perfil);

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored user id, or -1 when the key is missing; in that case it also opens the
     * login dialog. A found id is copied into Constants.my_user_id as well.
     */
    public int getUserID() {
        int userId = -1;
        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        if (settings.contains(Constants.setting_field_user_id)) {
            userId = settings.getInt(Constants.setting_field_user_id, -1);
            Constants.my_user_id = settings.getInt(Constants.setting_field_user_id, -1);
        } else {
            show_login();
        }
        return userId;
    }

    /**
     * Current local time as "yyyy-MM-dd kk:mm:ss". ahora returns the same format.
     */
    public String now() {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    }

    /**
     * The same timestamp with no separators, for use where spaces and punctuation aren't wanted.
     * ahora_no_space is identical.
     */
    public String now_no_space() {
        return DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
    }

    public void alert(String str) {
        Toasty.normal(cntxt, str).show();
    }

    /**
     * The type is matched case-insensitively, so "Error" and "error" both give the error toast.
     * Any unknown type falls back to the neutral toast.
     */
    public void alert(String str, String type) {
        switch (type.toLowerCase()) {
            case "success":
                Toasty.success(cntxt, str).show();
                break;
            case "error":
                Toasty.error(cntxt, str).show();
                break;
            case "warning":
                Toasty.warning(cntxt, str).show();
                break;
            case "info":
                Toasty.info(cntxt, str).show();
                break;
            default:
                Toasty.normal(cntxt, str).show();
                break;
        }
    }

    public void alert_error(String str) {
        Toasty.error(cntxt, str).show();
    }

    public void alert_success(String str) {
        Toasty.success(cntxt, str).show();
    }

    public void alert_warning(String str) {
        Toasty.warning(cntxt, str).show();
    }

    public void alert_info(String str) {
    }

    /**
     * Returns every permission the manifest requests. Looking up the app's own package is not
     * expected to fail, so that failure is rethrown unchecked.
     */
    String[] retrievePermissions(Context context) {
        try {
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_PERMISSIONS;
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);

            return packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("This should have never happened.", ex);
        }
    }

    /**
     * Collects the requested permissions that are not yet granted and asks for all of them at once
     * with request code 888. hasAllPerms becomes true only when nothing is missing.
     */
    private void hasAllPermissions() {
        try {
            // While a request is pending the method does nothing, so a second permission prompt is
            // never launched over the first.
            if (!Constants.isAskingPermissions) {
                // Below Android M permissions are granted at install time, so everything is
                // treated as held.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    String[] permissions = retrievePermissions(cntxt);
                    ArrayList<String> perms = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        // Only manifest entries whose name contains "permission" are checked.
                        if (permissions[i].toLowerCase().contains("permission")) {
                            if (ContextCompat.checkSelfPermission(cntxt, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                                perms.add(permissions[i]);
                            }
                        }
                    }
                    Constants.hasAllPerms = true;
                    if (perms.size() > 0) {
                        Constants.hasAllPerms = false;
                        Constants.isAskingPermissions = true;
                        // The context is cast to Activity here, so calling this with a
                        // non-activity context throws, and the catch below swallows it.
                        ActivityCompat.requestPermissions((Activity) cntxt, perms.toArray(new String[perms.size()]), 888);
                    }
                } else {
                    Constants.hasAllPerms = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts GPS updates that feed the four given text views through an MLocationListener, which
     * also receives Constants.MAP_GPS. If neither fine nor coarse location is granted, it requests
     * permissions, or returns at once if a request is already pending, and then carries on. Any
     * exception, including one from the update request, is printed and swallowed.
     */
    public void activateLocationListener(TextView tb_lon, TextView tb_lat, TextView tb_pres, TextView tb_dist) {
        try {
            if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Constants.isAskingPermissions) {
                    return;
                }
                hasAllPermissions();
            }
            // The previous listener is unregistered before a new one is made, so these methods
            // keep only one listener attached to the shared manager.
            if (Constants.mlocManager != null) {
                if (Constants.mlocManager.getClass() == LocationManager.class) {
                    Constants.mlocManager.removeUpdates(Constants.mlocListener);
                }
            }
            //Use the LocationManager class to obtain GPS locations
            Constants.mlocManager = (LocationManager) cntxt.getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MLocationListener(cntxt, tb_lon, tb_lat, tb_pres, tb_dist, Constants.MAP_GPS);
            // A minimum time of zero and a minimum distance of zero ask for every fix the GPS
            // provider delivers.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, Constants.mlocListener);
            // hasGPS records whether the GPS provider is enabled at this moment; it is not updated
            // here later.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the four-view overload, but the listener also gets a fifth view for distance
     * between points.
     */
    public void activateLocationListener(TextView tb_lon, TextView tb_lat, TextView tb_pres, TextView tb_dist, TextView tb_dist_pts) {
        try {
            if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Constants.isAskingPermissions) {
                    return;
                }
                hasAllPermissions();
            }
            if (Constants.mlocManager != null) {
                if (Constants.mlocManager.getClass() == LocationManager.class) {
                    Constants.mlocManager.removeUpdates(Constants.mlocListener);
                }
            }
            //Use the LocationManager class to obtain GPS locations
            Constants.mlocManager = (LocationManager) cntxt.getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MLocationListener(cntxt, tb_lon, tb_lat, tb_pres, tb_dist, Constants.MAP_GPS, tb_dist_pts);
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow, but the listener gets a ListView instead of a fifth text view.
     */
    public void activateLocationListener(TextView tb_lon, TextView tb_lat, TextView tb_pres, TextView tb_dist, ListView lst_shp) {
        try {
            if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Constants.isAskingPermissions) {
                    return;
                }
                hasAllPermissions();
            }
            if (Constants.mlocManager != null) {
                if (Constants.mlocManager.getClass() == LocationManager.class) {
                    Constants.mlocManager.removeUpdates(Constants.mlocListener);
                }
            }
            //Use the LocationManager class to obtain GPS locations
            Constants.mlocManager = (LocationManager) cntxt.getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MLocationListener(cntxt, tb_lon, tb_lat, tb_pres, tb_dist, Constants.MAP_GPS, lst_shp);
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the login dialog, at most one at a time, guarded by Constants.isAskingUser. The dialog
     * is kept in Constants.current_dialog, and its progress bar becomes Constants.progressBar so
     * that showProgress(true) acts on it during the request.
     */
    public void show_login() {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) cntxt);

        LayoutInflater inflater = ((Activity) cntxt).getLayoutInflater();
        View loginView = inflater.inflate(R.layout.login, null);

        EditText et_user = loginView.findViewById(R.id.txt_user);
        EditText et_password = loginView.findViewById(R.id.txt_password);
        Constants.progressBar = loginView.findViewById(R.id.pb_login_loading);

        if (!Constants.isAskingUser) {
            Constants.isAskingUser = true;
            Constants.current_dialog = null;
            dialog = builder.setView(loginView).create();
            Constants.current_dialog = dialog;
            // On dismiss the guard is cleared before getUserID runs. If no user id has been stored
            // by then, getUserID opens the dialog again, so login repeats until an id exists.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Constants.isAskingUser = false;
                    Constants.my_user_id = getUserID();
                }
            });
            // The button handler is wired when the dialog is shown and works on the controls
            // through Constants.current_dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog_0) {
                    Button loginBtn = loginView.findViewById(R.id.btn_start_login);
                    loginBtn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Inputs are disabled while a login is checked so that a
                                        // second tap can't start another one. Every early return
                                        // below re-enables them.
                                        enable_dialog_controls("login", Constants.current_dialog, false);
                                        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);

                                        String user = et_user.getText().toString();
                                        String clave = et_password.getText().toString();
                                        if (user.isEmpty()) {
                                            alert(cntxt.getString(R.string.msg_verifique_usuario), "error");
                                            enable_dialog_controls("login", Constants.current_dialog, true);
                                            return;
                                        }
                                        if (clave.isEmpty()) {
                                            alert(cntxt.getString(R.string.msg_verifique_password), "error");
                                            enable_dialog_controls("login", Constants.current_dialog, true);
                                            return;
                                        }
                                        // Without a connection the user gets a warning and no
                                        // network call is made.
                                        if (!isOnline()) {
                                            alert(cntxt.getString(R.string.msg_error_no_connection), "warning");
                                            enable_dialog_controls("login", Constants.current_dialog, true);
                                            return;
                                        }
                                        showProgress(true);
                                        APICalls api = new APICalls(cntxt);
                                        // APICalls performs the login. Hiding the progress bar,
                                        // storing the user and closing the dialog after a response
                                        // are not done in this method.
                                        api.login(user, clave);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        enable_dialog_controls("login", Constants.current_dialog, true);
                                    }
                                }
                            });
                }
            });
            dialog.show();
        }
    }

    /**
     * Replaces content_frame with the fragment, remembers it in MAP_FR under its class and sets
     * the action bar title to the app name plus the title MAP_FR_TITLES holds for that class. It
     * then closes the navigation drawer. Returns true only when every step finished without an
     * exception.
     */
    public boolean changeFragment(Fragment frag) {
        boolean success = false;
        try {
            AppCompatActivity mainActivity = (AppCompatActivity) cntxt;
            String app_name = cntxt.getString(R.string.app_name);
            if (frag != null) {
                FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, frag);
                ft.commit();
                Constants.MAP_FR.put(frag.getClass(), frag);
            }
            // The title comes from MAP_FR_TITLES, so resetMaps must already have filled that map
            // before any fragment change.
            if (mainActivity.getSupportActionBar() != null)
                mainActivity.getSupportActionBar().setTitle(app_name + " - " + Constants.MAP_FR_TITLES.get(frag.getClass()));
            DrawerLayout drawer = mainActivity.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Startup path when a navigation drawer is present. It wires the drawer listener, reads the
     * user id, resets session state, shows Seleccion and marks its menu item checked, remembering
     * that item as Constants.selectedItem.
     */
    public void continuarEjecucion(NavigationView.OnNavigationItemSelectedListener listener) {
        final NavigationView navigationView = ((AppCompatActivity) cntxt).findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(listener);
        Constants.my_user_id = getUserID();
        // restartApp must come before changeFragment because it rebuilds the fragment title map
        // that the title lookup reads.
        restartApp();
        changeFragment(new Seleccion());
        if (Constants.selectedItem != null) {
            Constants.selectedItem.setChecked(false);
        }
        Constants.mainMenu = navigationView.getMenu();
        MenuItem item = Constants.mainMenu.findItem(R.id.nav_seleccion);
        item.setChecked(true);
        Constants.selectedItem = item;
    }

    /**
     * Startup path without menu wiring. It also starts the Firebase token fetch after state has
     * been reset.
     */
    public void continuarEjecucion() {
        Constants.my_user_id = getUserID();
        restartApp();
        get_token_for_firebase();
        changeFragment(new Seleccion());
    }

    /**
     * Dismisses any open dialog and forgets it, then starts fresh fragment and title maps and
     * clears the selected menu item.
     */
    public void restartApp() {
        if (Constants.current_dialog != null) {
            Constants.current_dialog.dismiss();
            Constants.current_dialog = null;
        }
        Constants.MAP_FR = new HashMap<>();
        Constants.MAP_FR_TITLES = new HashMap<>();
        Constants.selectedItem = null;
        // MAP_FR_TITLES must be a new map before this call because resetMaps puts the five
        // fragment titles into it.
        resetMaps();
    }

    /**
     * Starts every per-session map anew: registers, ids, id sets, images, GPS values and catalog
     * ids. It also sets the selected location, site type, commercial type and main record id back
     * to -1, and the stored coordinates to zero.
     */
    public void resetMaps() {
        Constants.MAP_APP = new HashMap<String, Map<String, Map<String, String>>>();
        Constants.MAP_APP_IDS = new HashMap<String, Integer>();
        Constants.MAP_APP_IDS_HASH = new HashMap<String, HashSet<Integer>>();
        Constants.MAP_REG = new HashMap<String, String>();
        Constants.MAP_REG_DET = new HashMap<String, String>();
        Constants.MAP_IMAGES = new HashSet<String>();
        Constants.MAP_GPS = new HashMap<>();
        Constants.mapCatalogosID = new HashMap<>();
        Constants.ubicacion_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.ubicacion_tipo_comercial = -1;
        Constants.main_id = -1;
        Constants.method = 0;
        Constants.qr_raw_text = "";
        // Each fragment class gets its screen title here, and changeFragment reads these when
        // setting the action bar.
        Constants.MAP_FR_TITLES.put(Seleccion.class, cntxt.getString(R.string.title_seleccion));
        Constants.MAP_FR_TITLES.put(SyncCat.class, cntxt.getString(R.string.title_sincronizar2));
        Constants.MAP_FR_TITLES.put(Revisar.class, cntxt.getString(R.string.title_revision));
        Constants.MAP_FR_TITLES.put(Registro.class, cntxt.getString(R.string.title_registro));
        Constants.MAP_FR_TITLES.put(Subir_datos.class, cntxt.getString(R.string.title_sincronizar));
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.ubicacion_id = -1;
        Constants.ubicacion_lat = 0f;
        Constants.ubicacion_lon = 0f;

        // With queueing off, Toasty doesn't hold toasts back to show one after another.
        Toasty.Config.getInstance().allowQueue(false).apply();
    }

    /**
     * Returns false when permissions are all held but no user id is stored and no login is open,
     * or when mock locations are allowed. Otherwise it returns true, including while a permission
     * request is still pending. Calling it may launch the permission prompt and, through
     * getUserID, the login dialog.
     */
    public boolean puedeEjecutar() {
        hasAllPermissions();
        if (Constants.hasAllPerms && getUserID() < 0 && !Constants.isAskingUser) {
            alert(cntxt.getString(R.string.msg_error_no_permissions));
            return false;
        }
        if (Constants.hasAllPerms && isMockLocationOn()) {
            alert(cntxt.getString(R.string.msg_error_mock_gps));
            return false;
        }
        return true;
    }

    /**
     * Reads the secure ALLOW_MOCK_LOCATION setting, and any value other than "0" counts as on.
     */
    public boolean isMockLocationOn() {
        boolean mock = !Settings.Secure.getString(cntxt.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        return mock;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden bar takes no layout space.
     */
    public void showProgress(boolean show, ProgressBar progressBar) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on whichever bar last set Constants.progressBar, such as the login dialog's bar, and on
     * progressText when one is set. Failures, such as no bar being set yet, are printed and
     * ignored.
     */
    public void showProgress(boolean show) {
        try {
            if (show) {
                Constants.progressBar.setVisibility(View.VISIBLE);
                if (Constants.progressText != null) {
                    Constants.progressText.setVisibility(View.VISIBLE);
                }
            } else {
                Constants.progressBar.setVisibility(View.GONE);
                if (Constants.progressText != null) {
                    Constants.progressText.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when there is an active network that reports being connected. In airplane mode,
     * for example, it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public String getIMEI() {
        return "TO-DEFINE";
    }

    /**
     * The "subir_bd" option changes nothing. "login" and any other option enable or disable the
     * user field, the password field and the login button of the given dialog.
     */
    public void enable_dialog_controls(String option, AlertDialog current_dialog, boolean state) {
        switch (option) {
            case "subir_bd":
                break;
            case "login":
            default:
                int[] controls_list = new int[]{R.id.txt_user, R.id.txt_password, R.id.btn_start_login};
                for (int i = 0; i < controls_list.length; i++) {
                    current_dialog.findViewById(controls_list[i]).setEnabled(state);
                }
                break;
        }
    }

    /**
     * Every option enables or disables the pending-load and upload buttons found in the given
     * view.
     */
    public void enable_view_controls(String option, View current_view, boolean state) {
        switch (option) {
            case "subir_bd":
            default:
                int[] controls_list = new int[]{R.id.btn_cargar_pendientes, R.id.btn_subir_archivo};
                for (int i = 0; i < controls_list.length; i++) {
                    current_view.findViewById(controls_list[i]).setEnabled(state);
                }
                break;
        }
    }

    /**
     * Hides the keyboard using the view's own window token and the stored context.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) cntxt.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Static variant that needs no instance and uses the view's application window token with the
     * given activity.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Fills a spinner from a table's catalog cursor. try-with-resources closes the cursor even
     * when filling fails.
     */
    public void fillComboFromTable(DBHelper dbh, String table, Spinner cbo, boolean addSelect, boolean ucFirst) {
        try (Cursor cursor = dbh.selectFromTableForCbo(table)) {
            fillCombo(cbo, cursor, addSelect, false, ucFirst);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the spinner list from column 1 of the cursor, after an optional select prompt.
     * Entries equal to the "other" string (trimmed and uppercased) are taken out of their place
     * and added once at the end in uppercase, so they always sit last. For example, rows X, other,
     * Y with addSelect give [prompt, X, Y, OTHER]. def forces that last entry even when no row
     * matches.
     */
    public void fillCombo(Spinner cbo, Cursor cursor, boolean addSelect, boolean def, boolean ucFirst) {
        List<String> datos = new ArrayList<String>();

        if (addSelect) {
            datos.add(cntxt.getString(R.string.msg_seleccione_cbo));
        }

        if (cursor.moveToFirst()) {
            do {
                String dato = cursor.getString(1);
                if (ucFirst) {
                    // When ucFirst is set, underscores become spaces and the text is uppercased
                    // before the "other" check, so "red_clay" is listed as "RED CLAY".
                    dato = changeSpaces(dato, ucFirst);
                }
                if (dato.trim().toUpperCase().equals(cntxt.getString(R.string._otro))) {
                    def = true;
                } else {
                    datos.add(dato);
                }
            } while (cursor.moveToNext());
        }

        if (def)
            datos.add(cntxt.getString(R.string._otro).toUpperCase());

        ArrayAdapter<String> adp = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, datos);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbo.setAdapter(adp);
    }

    /**
     * true turns underscores into spaces and uppercases; false turns spaces into underscores and
     * lowercases. "ab_c" gives "AB C", and "Ab C" gives "ab_c".
     */
    public String changeSpaces(String str, boolean upperCase) {
        String final_str = "";
        if (upperCase) {
            final_str = str.replace("_", " ").toUpperCase();
        } else {
            final_str = str.replace(" ", "_").toLowerCase();
        }
        return final_str;
    }

    /**
     * Lists cursor rows nearest-first from a given GPS point. For each row it takes the id from
     * column 0 and the text from column 1, reads the coordinates from the nomLongitud and
     * nomLatitud columns, and works out the distance in meters and a compass direction. It shows
     * the sorted labels in the ListView and returns one result row per entry, or null when the
     * cursor is empty or anything throws. The working arrays are instance fields and are
     * overwritten on every call.
     */
    public String[][] fillList(Cursor cursor, ListView lst, double longitud, double latitud) {
        try {
            // Formatting always uses '.' for decimals and ',' for grouping whatever the locale,
            // with at most one decimal. For example, 1234.56 becomes "1,234.6".
            DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
            custom.setDecimalSeparator('.');
            custom.setGroupingSeparator(',');

            DecimalFormat df = new DecimalFormat("###,###,###.#", custom);

            // A single Location is reused for every row; only its coordinates change.
            Location locQR = new Location("QR");
            Location locGPS = new Location("GPS");
            locGPS.setLongitude(longitud);
            locGPS.setLatitude(latitud);

            if (cursor.moveToFirst()) {
                texto = new String[cursor.getCount()];
                orient = new String[cursor.getCount()];
                ids = new int[cursor.getCount()];
                datos = new String[cursor.getCount()][2];
                dists = new float[cursor.getCount()][2];
                int i = 0;
                do {
                    texto[i] = cursor.getString(1);
                    ids[i] = cursor.getInt(0);
                    locQR.setLongitude(cursor.getDouble(cursor.getColumnIndex(Constants.nomLongitud)));
                    locQR.setLatitude(cursor.getDouble(cursor.getColumnIndex(Constants.nomLatitud)));
                    // Column 0 keeps the row's original index, stored as a float, so it survives
                    // the sort and is cast back to int below.
                    dists[i][0] = i;
                    dists[i][1] = locGPS.distanceTo(locQR);
                    // bearingTo gives degrees east of north in the range -180 to 180, which
                    // getOrien turns into a compass label.
                    orient[i] = getOrien(locGPS.bearingTo(locQR));
                    i += 1;
                } while (cursor.moveToNext());

                // sort by distance, keeping the original row index in column 0
                Arrays.sort(dists, new Comparator<float[]>() {
                    public int compare(float[] f1, float[] f2) {
                        if (f1[1] > f2[1]) {
                            return 1;
                        } else if (f1[1] < f2[1]) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                // Rebuilds the output in sorted order. Distances [250, 40, 900] sort to original
                // indexes 1, 0, 2, so row 1 comes first with a label such as "name ( 40 m | Dir: N
                // )".
                int[] ides = new int[dists.length];
                String[] vals = new String[dists.length];
                String[][] result = new String[dists.length][4];
                for (int k = 0; k < dists.length; k++) {
                    int j = (int) dists[k][0];
                    ides[k] = ids[j];
                    vals[k] = texto[j] + " ( " + df.format(dists[k][1]) + " m | Dir: " + orient[j] + " )";
                    result[k][0] = String.valueOf(ids[j]);
                    result[k][1] = vals[k];
                    result[k][2] = this.datos[(int) dists[k][0]][0];
                    result[k][3] = this.datos[(int) dists[k][0]][1];
                }

                ArrayAdapter<String> adp = new ArrayAdapter<String>(cntxt, R.layout.spinner_item, vals);
                lst.setAdapter(adp);
                return result;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * When online, asks the API to refresh the given catalog tables. When offline it shows the
     * no-connection message and returns.
     */
    public void updateTable(HashSet<String> tablas) {
        if (!isOnline()) {
            alert(cntxt.getString(R.string.msg_error_no_connection));
            return;
        }
        APICalls api = new APICalls(cntxt);
        api.actualizarCatalogo(tablas);
    }

    /**
     * Renders an HTML string in a WebView with JavaScript on and an "Android" interface for page
     * callbacks. It uses a wide viewport with zoom controls and a transparent background. The base
     * URL is the app's asset folder, so the relative links to bootstrap.min.css and the DataTables
     * files load from assets.
     */
    public void setHTMLValue(WebView target_webview, String value) {
        try {
            // Loading a blank page first clears whatever the view showed before.
            target_webview.loadUrl("about:blank");

            target_webview.setWebViewClient(new WebViewClient());
            target_webview.setWebChromeClient(new WebChromeClient());

            // Build.VERSION.SDK is the SDK level as a string, so it is parsed before the
            // comparison with 11.
            if (Integer.valueOf(Build.VERSION.SDK) >= 11) {
                target_webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            WebSettings webSettings = target_webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The page functions ver, eliminar, marcar_envio, ver2 and ver_ubic all call methods
            // on this interface object.
            target_webview.addJavascriptInterface(new WebAppInterface(cntxt, target_webview), "Android");
            target_webview.getSettings().setLoadWithOverviewMode(true);
            target_webview.getSettings().setUseWideViewPort(true);
            target_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            target_webview.setBackgroundColor(Color.argb(0, 255, 255, 255));
            target_webview.setVerticalScrollBarEnabled(true);

            target_webview.getSettings().setSupportZoom(true);
            target_webview.getSettings().setBuiltInZoomControls(true);

            target_webview.loadDataWithBaseURL("file:///android_asset/", value, "text/html", "utf-8", null);

            target_webview.refreshDrawableState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both dates are expected as "yyyy-MM-dd". Returns true only if neither date is after the
     * current moment and entrada is not after salida. Entrada yesterday with salida today gives
     * true, salida tomorrow gives false, and text that can't be parsed gives false.
     */
    public boolean validaFecha(String fecha_entrada, String fecha_salida) {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        try {
            String[] parts = fecha_entrada.split("-");
            // The month is reduced by one because Calendar months start at 0. set keeps the
            // current time of day, so a date equal to today has exactly the same millis as today
            // and passes the check.
            calendar.set(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) - 1, Integer.valueOf(parts[2]));
            Date d_fecha_entrada = calendar.getTime();

            parts = fecha_salida.split("-");
            calendar.set(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) - 1, Integer.valueOf(parts[2]));
            Date d_fecha_salida = calendar.getTime();

            if (d_fecha_entrada.getTime() <= today.getTime() && d_fecha_salida.getTime() <= today.getTime() && d_fecha_entrada.getTime() <= d_fecha_salida.getTime()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Builds the detail list of one master record: its rows with muestreo_id equal to parent_id
     * and status above 0, newest id first, with per-disease totals. Method 10 shows only a yes/no
     * column for escoba bruja. The page shows 5 rows at a time and has view and delete buttons.
     */
    public void updateWebView(WebView myWebView, int parent_id, String main_table) {
        String query = "SELECT t.id,t.numero_planta as '#',TIME(t.fecha_hora) as 'Hora',t.mazorcas_totales as tot,t.monilla_total as mon,t.phytophthor_total as phy,t.escoba_bruja_total as eb FROM " + main_table + " t WHERE t.muestreo_id = " + parent_id + " AND t.status > 0 ORDER BY 1 DESC ";
        if (Constants.method == 10) {
            query = "SELECT t.id,t.numero_planta as '#',TIME(t.fecha_hora) as 'Hora',CASE WHEN t.escoba_bruja_total > 0 THEN 'Si' ELSE 'No' END  as 'Escoba Bruja' FROM " + main_table + " t WHERE t.muestreo_id = " + parent_id + " AND t.status > 0 ORDER BY 1 DESC ";
        }
        // Same database name and version 46 as every other DBHelper call in this class.
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        try (Cursor cursor = dbh.getCursorFromQuery(query)) {
            String scriptTableHTML = getGridHTMLFromCursor(cursor, main_table, 5, true, true);
            setHTMLValue(myWebView, scriptTableHTML);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a full DataTables page from a cursor. Every column except id and table_id becomes a
     * rotated header and a cell, and a status cell gets the class c_<status>, which the header
     * styles colour. The last column holds view and delete buttons that call ver and eliminar with
     * the row id and the table name. An empty cursor gives a centred no-records message instead.
     * The cursor is left past its last row.
     */
    public String getGridHTMLFromCursor(Cursor cursor, String table, int i_page_size, boolean show_vw, boolean show_del) {
        String html = "<!DOCTYPE HTML><html><head>";
        html += getAllTableHeadersNoZoom(true, true, i_page_size, table);
        html += "</head>";
        html += "<body>";
        if (cursor.moveToFirst()) {
            html += "<div class='table-responsive'>" + "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed table-inverse table-responsive' width='100%'>";
            html += "<thead><tr>";
            String[] columnas = cursor.getColumnNames();
            for (int i = 0; i < columnas.length; i++) {
                // The id and table_id columns are hidden by name in any case; id still supplies
                // the button arguments.
                if (columnas[i].toLowerCase().compareTo("id") != 0 && columnas[i].toLowerCase().compareTo("table_id") != 0) {
                    html += "<th><div class=\"rotate\">" + columnas[i].toUpperCase().replace("_", " ") + "</div></th>";
                }
            }
            html += "<th></th>";
            html += "</tr></thead>";
            html += "<tbody>";
            do {
                html += "<tr >";
                for (int i = 0; i < columnas.length; i++) {
                    if (columnas[i].toLowerCase().compareTo("id") != 0 && columnas[i].toLowerCase().compareTo("table_id") != 0) {
                        String ic = "";
                        if (columnas[i].toLowerCase().compareTo("status") == 0) {
                            // A status of "Por enviar" becomes the class c_por_enviar, which
                            // matches a style in the page header.
                            ic = "c_" + cursor.getString(i).replace(" ", "_").toLowerCase();
                        }
                        html += "<td class='" + ic + "'>" + getStringValueFromCursor(cursor, i) + "</td>";
                    }
                }
                html += "<th>";
                // Buttons are added only when the cursor has an "id" column.
                if (cursor.getColumnIndex("id") >= 0) {
                    html += "<div class=\"btn-group\">";
                    if (show_vw)
                        html += "<button type=\"button\" onclick=\"ver(" + String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))) + ", '" + table + "');\" class='btn  btn-sm btn-info'><b>&#x2026;</b></button>";
                    if (show_del)
                        html += "<button type=\"button\" onclick=\"eliminar(" + String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))) + ", '" + table + "');\" class='btn  btn-sm btn-danger'><b>&#x2718;</b></button>";
                    html += "</div>";
                }
                html += "</th>";
                html += "</tr>";

            } while (cursor.moveToNext());
            html += "</tbody>";
            html += "</table>";
            html += "</div>";
        } else {
            html += "<center> " + cntxt.getString(R.string.msg_no_records) + " </center>";
        }
        html += "</body>";
        html += "</html>";

        // The full page is logged at debug level.
        Log.d("HTML", html);
        return html;
    }

    /**
     * Like getGridHTMLFromCursor, but the key column is the one hidden and it supplies the button
     * ids. Headers are not rotated, and the buttons depend on the row's status: delete only when
     * the status isn't "enviado", and the upload mark only when it is.
     */
    public String getHTMLTableFromCursor(Cursor cursor, String table, String key, int i_page_size, boolean show_del, boolean show_vw, boolean show_send) {
        String html = "<!DOCTYPE HTML><html><head>";
        html += getAllTableHeaders(true, i_page_size, table);
        html += "</head>";
        html += "<body>";
        if (cursor != null && cursor.moveToFirst()) {
            html += "<div class='table-responsive'>" + "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed table-responsive' width ='100%'>";
            html += "<thead class='thead-inverse'><tr>";
            String[] columnas = cursor.getColumnNames();
            for (int i = 0; i < columnas.length; i++) {
                // Column names are lowercased before being compared with key, so key must be given
                // in lowercase to hide its column.
                if (columnas[i].toLowerCase().compareTo(key) != 0 && columnas[i].toLowerCase().compareTo("table_id") != 0) {
                    html += "<th>" + columnas[i].toUpperCase().replace("_", " ") + "</th>";
                }
            }
            html += "<th></th>";
            html += "</tr></thead>";
            html += "<tbody>";
            // Set only once, before the rows. With a status column every row updates it. Without
            // one every row sees "-1", so it gets delete and never the upload mark.
            String estado = "-1";
            do {
                html += "<tr >";
                for (int i = 0; i < columnas.length; i++) {
                    if (columnas[i].toLowerCase().compareTo(key) != 0 && columnas[i].toLowerCase().compareTo("table_id") != 0) {
                        String ic = "";
                        if (columnas[i].toLowerCase().compareTo("status") == 0) {
                            ic = "c_" + cursor.getString(i).replace(" ", "_").toLowerCase();
                            estado = cursor.getString(i);
                        }
                        html += "<td class='" + ic + "'>" + getStringValueFromCursor(cursor, i) + "</td>";
                    }
                }
                html += "<th>";
                if (cursor.getColumnIndex("id") >= 0) {
                    html += "<div class=\"btn-group\">";
                    if (show_vw)
                        html += "<button type=\"button\" onclick=\"ver(" + String.valueOf(cursor.getInt(cursor.getColumnIndex(key))) + ", '" + table + "');\" class='btn btn-info'>&#x2026;</button>";
                    // Button visibility still needs an "id" column, even though the button value
                    // is read from key.
                    if (show_del && estado.toLowerCase().compareTo("enviado") != 0)
                        html += "<button type=\"button\" onclick=\"eliminar(" + String.valueOf(cursor.getInt(cursor.getColumnIndex(key))) + ", '" + table + "');\" class='btn btn-danger'><b>&#x2718;</b></button>";
                    if (show_send && estado.toLowerCase().compareTo("enviado") == 0)
                        html += "<button type=\"button\" onclick=\"marcar_envio(" + String.valueOf(cursor.getInt(cursor.getColumnIndex(key))) + ", '" + table + "');\" class='btn btn-warning'><b>&#x2191;</b></button>";
                    html += "</div>";
                }
                html += "</th>";
                html += "</tr>";

            } while (cursor.moveToNext());
            html += "</tbody>";
            html += "</table>";
            html += "</div>";
        } else {
            html += "<center> " + cntxt.getString(R.string.msg_no_records) + " </center>";
        }
        html += "</body>";
        html += "</html>";

        return html;
    }

    /**
     * Two-column table of every preference, raw key and value, wrapped in a page that pages 10
     * rows at a time.
     */
    public String getHTMLForPreferences() {
        Map<String, ?> allEntries = getPreferencesAsMap();

        String datos = "";

        datos = "<div class='table-responsive'>" + "<table width ='100%' class='table table-condensed table-striped'>";

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            datos += "<tr>";
            datos += "<th>" + entry.getKey() + "</th>";
            datos += "<td>" + entry.getValue().toString() + "</td>";
            datos += "</tr>";
        }


        datos += "</table>";

        datos += "</div>";
        return getHTMLBodyFromString(datos, "", 10);
    }

    /**
     * Wraps a body fragment in a document that has the DataTables header for rsn, plus its own
     * viewport tag and bootstrap link. Returns null if building the string throws.
     */
    public String getHTMLBodyFromString(String datos, String rsn, int i_page_size) {
        String html = "";
        try {
            html = "<!DOCTYPE HTML><html><head>";
            html += getAllTableHeaders(true, i_page_size, rsn);
            html += "<meta name=\"viewport\" content=\"width=device-width\"><link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
            html += "<body>";

            html += datos;

            html += "</body>";
            html += "</html>";
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return html;
    }

    /**
     * Header set that allows the user to zoom.
     */
    public String getAllTableHeaders(boolean paging, int i_page_size, String table) {
        return getAllTableHeadersNoZoom(paging, false, i_page_size, table);
    }

    /**
     * Builds the head content. It adds a viewport that locks zoom when nozoom is set, the
     * bootstrap and DataTables stylesheets, inline styles coloured from app resources, JavaScript
     * wrappers for the Android bridge, and a DataTables setup for the table with id main_table.
     */
    public String getAllTableHeadersNoZoom(boolean paging, boolean nozoom, int i_page_size, String table) {
        String html = "";

        String pcl = "";
        if (nozoom) {
            pcl = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1 ";
            pcl += ", maximum-scale=1, user-scalable=no ";
        } else {
            pcl = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1 ";
            pcl += ", user-scalable=yes ";
        }

        pcl += " \"><link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" /><link href=\"datatables.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
        html = pcl;
        String styles = "<style type='text/css'>*{text-align:center !important;}";
        // Each colour has its alpha masked off and is written in hex, left-padded to six digits.
        // For example, 0xFF00A0FF becomes 0x00A0FF, then "a0ff", then "  a0ff", then "00a0ff".
        styles += "html, body{background-color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.app_background) & 0x00ffffff)).replace(' ', '0') + " !important;}";
        styles += "table thead tr th{text-align: center !important; font: bold 15px tahoma; text-transform:capitalize; background-color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.table_header_background) & 0x00ffffff)).replace(' ', '0') + " !important; color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.table_header_font_color) & 0x00ffffff)).replace(' ', '0') + " !important;}";
        // The c_ classes match the status classes the table builders put on cells: enviado green,
        // eliminado red, pendiente blue and por_enviar yellow, all translucent.
        styles += "td.c_enviado{background-color:rgba(0,200,0,.4);font-weight:bold; color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.tab_active_background) & 0x00ffffff)).replace(' ', '0') + " !important;}";
        styles += "td.c_eliminado{background-color:rgba(255,0,0,.4);font-weight:bold; color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.tab_active_background) & 0x00ffffff)).replace(' ', '0') + " !important;}";
        styles += "td.c_pendiente{background-color:rgba(20,169,255,.4);font-weight:bold; color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.tab_active_background) & 0x00ffffff)).replace(' ', '0') + " !important;}";
        styles += "td.c_por_enviar{background-color:rgba(218,228,68, .4);color: #" + String.format("%1$6s", Integer.toHexString(ContextCompat.getColor(cntxt, R.color.tab_active_background) & 0x00ffffff)).replace(' ', '0') + " !important;font-weight:bold;}";
        styles += ".rotate90 {" +
                "    -webkit-transform: rotate(90deg);" +
                "    -moz-transform: rotate(90deg);" +
                "    -o-transform: rotate(90deg);" +
                "    -ms-transform: rotate(90deg);" +
                "    transform: rotate(90deg);" +
                "}";
        styles += "th.rotate {" +
                "height: 150px;" +
                "padding: 0px;" +
                "/*width: 20px !important;*/" +
                "font-weight: normal;" +
                "}";
        styles += ".rotate {" +
                "             filter:  progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083);  /* IE6,IE7 */" +
                "         -ms-filter: \"progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083)\"; /* IE8 */" +
                "     -moz-transform: rotate(-90.0deg);  /* FF3.5+ */" +
                "      -ms-transform: rotate(-90.0deg);  /* IE9+ */" +

                "       -o-transform: rotate(-90.0deg);  /* Opera 10.5 */" +
                "  -webkit-transform: rotate(-90.0deg);  /* Safari 3.1+, Chrome */" +
                "          transform: rotate(-90.0deg);  /* Standard */" +
                "}";
        styles += "</style>";
        html += styles;
        String scripts = "";
        scripts += "";
        scripts += "<script type=\"text/javascript\" src=\"datatables.min.js\"></script>";
        // Each wrapper passes an onclick on to the JavaScript interface that setHTMLValue
        // registers as Android.
        scripts += "<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
        scripts += "<script>function eliminar(ind, tbl){Android.eliminar(ind, tbl);}</script>";
        scripts += "<script>function marcar_envio(ind, tbl){Android.marcar_envio(ind, tbl);}</script>";
        scripts += "<script>function ver2(ind){Android.ver2(ind);}</script>";
        scripts += "<script>function ver_ubic(ind, tbl, tbl_id){Android.ver_ubic(ind, tbl, tbl_id);}</script>";
        // Filtering and sorting are always off, so rows keep the order of the cursor.
        scripts += "<script type=\"text/javascript\">$(document).ready(function() {" +
                "$('#main_table').DataTable({" +
                "\"bFilter\": false,\"bSort\": false,";

        // With paging on, i_page_size rows show per page. With paging off, every row shows and the
        // info line is hidden.
        if (paging) {
            scripts += "\"bPaginate\": true,\"pageLength\": " + String.valueOf(i_page_size) + ",\n";
        } else {
            scripts += "\"bPaginate\": false,\n";
            scripts += "\"bInfo\": false,\n";
        }

        // Resource strings are placed inside JavaScript double quotes exactly as stored.
        scripts += "\"bLengthChange\": false," +
                "\"language\": {" +
                "            \"lengthMenu\": \"" + cntxt.getString(R.string.dt_length_menu) + "\"," +
                "            \"zeroRecords\": \"" + cntxt.getString(R.string.dt_zero_records) + "\"," +
                "            \"info\": \"" + cntxt.getString(R.string.dt_info) + "\"," +
                "            \"sInfo\": \"" + cntxt.getString(R.string.dt_s_info) + "\"," +
                "            \"infoFiltered\": \"" + cntxt.getString(R.string.dt_info_filtered) + "\"," +
                "           \"infoEmpty\": \"" + cntxt.getString(R.string.dt_info_empty) + "\"," +
                "            \"paginate\": {" +
                "            \"next\": \"" + cntxt.getString(R.string.dt_next) + "\"," +
                "            \"previous\": \"" + cntxt.getString(R.string.dt_previous) + "\"," +
                "            \"first\": \"" + cntxt.getString(R.string.dt_first) + "\"," +
                "            \"last\": \"" + cntxt.getString(R.string.dt_last) + "\"" +
                "            }" +
                "        }" +
                "});" +
                "});</script>";

        html += scripts;
        return html;
    }

    /**
     * Turns one column into text according to its SQLite storage type. Integers go through getLong
     * so large ids keep every digit, and floats go through getFloat.
     */
    public String getStringValueFromCursor(Cursor cursor, int index) {
        String str_val = "";
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER: {
                str_val = "" + cursor.getLong(index);
                break;
            }
            case Cursor.FIELD_TYPE_STRING: {
                str_val = "" + cursor.getString(index);
                break;
            }
            case Cursor.FIELD_TYPE_FLOAT: {
                str_val = String.valueOf(cursor.getFloat(index));
                break;
            }
            case Cursor.FIELD_TYPE_BLOB: {
                str_val = "" + cursor.getBlob(index);
                break;
            }
            // For a NULL column getString gives null, which the concatenation turns into the four
            // letters "null".
            case Cursor.FIELD_TYPE_NULL: {
                str_val = "" + cursor.getString(index);
                break;
            }
        }
        return str_val;
    }

    /**
     * Detail dialog for one row. It uses the zoom-locked header without paging and adds a vertical
     * table of the row, shown in the WebView of the dlg_detalle layout.
     */
    protected void viewDetail(Context appContext, final String table, final String index) {
        try {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View perfil = inflater.inflate(R.layout.dlg_detalle, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

            String html = getAllTableHeadersNoZoom(false, true, 0, table);
            html += getHTMLFromRow(table, index);
            setHTMLValue(perfil.findViewById(R.id.wbv_detail), html);

            builder.setView(perfil);

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Detail dialog for a location row. It adds the app icon and title, uses the zoomable header,
     * and finds the row with table_id as well as the index.
     */
    protected void viewDetail_ubic(Context appContext, final String table, final String index, final String table_id) {
        try {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View perfil = inflater.inflate(R.layout.dlg_detalle, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.app_name);

            String html = getAllTableHeaders(false, 0, table);
            html += getHTMLFromRow(table, index, table_id);
            setHTMLValue(perfil.findViewById(R.id.wbv_detail), html);

            builder.setView(perfil);

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renders one record as a vertical table with one row per column: the name uppercased with
     * spaces as the header, and the value as the cell. Returns "" when no row is found, and the
     * exception message when reading fails, which the caller then renders as page text.
     */
    private String getHTMLFromRow(String table, String index) {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        HashSet<String> hs_img_cols = new HashSet<>();
        try (Cursor cursor = dbh.selectDetalles(table, index)) {
            String html = "";
            if (cursor.moveToFirst()) {
                String[] columnas = cursor.getColumnNames();
                String datos = "";
                datos = "<div class='table-responsive'>" + "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width ='100%'>";
                String images = "";
                for (int i = 0; i < columnas.length; i++) {
                    // Columns whose value is null, empty or the text "NULL" in any case are left
                    // out.
                    if (cursor.getString(i) == null || cursor.getString(i).compareTo("") == 0 || cursor.getString(i).toUpperCase().compareTo("NULL") == 0) {
                        continue;
                    }
                    datos += "<tr>";
                    if (!hs_img_cols.contains(columnas[i])) {
                        datos += "<th>" + columnas[i].toUpperCase().replace("_", " ") + "</th>";
                        datos += "<td>" + cursor.getString(i) + "</td>";
                    } else {
                        if (cursor.getString(i).compareTo("") != 0 && cursor.getString(i).toUpperCase().compareTo("NULL") != 0) {
                            try {
                                ExifInterface exif = new ExifInterface(cursor.getString(i));
                                int orientation1 = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                String ic = "";
                                if (orientation1 == 6 || orientation1 == 8) {
                                    ic = "rotate90";
                                }
                                int targetWidth = 256;
                                int targetHeight = 192;
                                images += "<div>" + "<img width='" + String.valueOf(targetWidth) + "px' height='" + String.valueOf(targetHeight) + "px' src='" + cursor.getString(i) + "' class='" + ic + "' />" + "</div>";
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    datos += "</tr>";
                }

                datos += "</table>";
                datos += "</div>";
                datos += images;
                html += datos;
            }
            return html;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * Same as the two-argument version, but it looks the row up with table_id as well and keeps
     * empty columns.
     */
    private String getHTMLFromRow(String table, String index, String table_id) {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        HashSet<String> hs_img_cols = new HashSet<>();
        try (Cursor cursor = dbh.selectDetalles(table, index, table_id)) {
            String html = "";
            if (cursor.moveToFirst()) {
                String[] columnas = cursor.getColumnNames();
                String datos = "";
                datos = "<div class='table-responsive'>" + "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
                String images = "";
                for (int i = 0; i < columnas.length; i++) {
                    datos += "<tr>";
                    if (!hs_img_cols.contains(columnas[i])) {
                        datos += "<th>" + columnas[i].toUpperCase().replace("_", " ") + "</th>";
                        datos += "<td>" + cursor.getString(i) + "</td>";
                    } else {
                        if (cursor.getString(i).compareTo("") != 0) {
                            try {
                                ExifInterface exif = new ExifInterface(cursor.getString(i));
                                int orientation1 = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                String ic = "";
                                if (orientation1 == 6 || orientation1 == 8) {
                                    ic = "rotate90";
                                }
                                int targetWidth = 256;
                                int targetHeight = 192;
                                images += "<div>" + "<img width='" + String.valueOf(targetWidth) + "px' height='" + String.valueOf(targetHeight) + "px' src='" + cursor.getString(i) + "' class='" + ic + "' />" + "</div>";
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    datos += "</tr>";
                }

                datos += "</table>";
                datos += "</div>";
                datos += images;
                html += datos;
            }
            return html;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    ///////////////////////////////////////////////// FECHAS
    public String hoy() {
        // Today's local date as "yyyy-MM-dd".
        return DateFormat.format("yyyy-MM-dd", new Date()).toString();
    }

    /**
     * Date that many days before today, as "yyyy-MM-dd". Calendar.add rolls across month and year
     * ends, so 3 days back from the 1st lands in the previous month, and a negative count gives a
     * later date.
     */
    public String hoyMenos(int dias) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -dias);
        Date date = cal.getTime();
        return DateFormat.format("yyyy-MM-dd", date).toString();
    }

    public String ahora() {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    }

    /**
     * Current year as a number, parsed from the formatted "yyyy".
     */
    public int getCurrentYear() {
        return Integer.valueOf(DateFormat.format("yyyy", new Date()).toString());
    }

    /**
     * Week of the year under the default locale's rules for the first day and minimal days, so the
     * same day can get different numbers in different locales.
     */
    public int getCurrentWeek() {
        return Integer.valueOf(new SimpleDateFormat("w").format(new Date()));
    }

    public String ahora_no_space() {
        return DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
    }


    /**
     * Working arrays that fillList fills for the current cursor, all sized to its row count: row
     * texts, compass labels, row ids, per-row pairs, and index/distance pairs.
     */
    String texto[];
    String orient[];
    int ids[];
    String datos[][];
    float dists[][];
    int status[];
    int table_ids[];

    /**
     * Maps a bearing in degrees (-180 to 180) to one of eight compass points, each 45 degrees wide
     * and centred on its direction, with the upper edge included. So 30 gives NE, -100 gives W,
     * 22.5 gives N, -22.5 gives NW, and 180 or -180 gives S. NaN or a value outside the range
     * matches nothing and gives "".
     */
    public String getOrien(float bearing) {
        try {
            if (bearing > -22.5 && bearing <= 0 || bearing > 0 && bearing <= 22.5) {
                return "N";
            }

            if (bearing > 22.5 && bearing <= 67.5) {
                return "NE";
            }

            if (bearing > 67.5 && bearing <= 112.5) {
                return "E";
            }

            if (bearing > 112.5 && bearing <= 157.5) {
                return "SE";
            }

            // South covers both ends of the range, because the bearing jumps from 180 to -180
            // there.
            if (bearing > 157.5 && bearing <= 180 || bearing < -157.5 && bearing >= -180) {
                return "S";
            }

            if (bearing > -157.5 && bearing <= -112.5) {
                return "SW";
            }

            if (bearing > -112.5 && bearing <= -67.5) {
                return "W";
            }

            if (bearing > -67.5 && bearing <= -22.5) {
                return "NW";
            }

            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * True only if latitude, longitude and precision are each non-empty, not "0" and not the given
     * Double limit written as text. All three keys must be present in the map.
     */
    public boolean hasAllGPSValues(Map<String, String> registerValues) {
        boolean ret = true;
        ret = ret && registerValues.get(Constants.nomLatitud).toString().compareTo("") != 0 && registerValues.get(Constants.nomLatitud).toString().compareTo("0") != 0 && registerValues.get(Constants.nomLatitud).toString().compareTo(String.valueOf(Double.MAX_VALUE)) != 0;
        ret = ret && registerValues.get(Constants.nomLongitud).toString().compareTo("") != 0 && registerValues.get(Constants.nomLongitud).toString().compareTo("0") != 0 && registerValues.get(Constants.nomLongitud).toString().compareTo(String.valueOf(Double.MIN_VALUE)) != 0;
        ret = ret && registerValues.get(Constants.nomPrecision).toString().compareTo("") != 0 && registerValues.get(Constants.nomPrecision).toString().compareTo("0") != 0 && registerValues.get(Constants.nomPrecision).toString().compareTo(String.valueOf(Double.MIN_VALUE)) != 0;
        return ret;
    }

    /**
     * Returns the id in column 0 of the last row from the lookup by table, date, field id and
     * status. Returns -1 when there are no rows or the lookup throws.
     */
    public int checkIfExistsOnTable(DBHelper dbh, String table, String fecha, String campo_id, String status) {
        try (Cursor cursor = dbh.getIDFechaCampo(table, fecha, campo_id, status)) {
            int row_id = -1;
            if (cursor.moveToFirst()) {
                do {
                    row_id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            return row_id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the id of the last row the lookup gives for that date and status, or -1 when there
     * are none or on error.
     */
    public int checkIfExistsOnTablePendingForDate(DBHelper dbh, String table, String fecha, String status) {
        try (Cursor cursor = dbh.getLastForDateWithStatus(table, fecha, status)) {
            int row_id = -1;
            if (cursor.moveToFirst()) {
                do {
                    row_id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            return row_id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the id of the last stored detail row the DBHelper lookup matches for these values,
     * or -1 when there are none or on error.
     */
    public int checkIfExistsDetalle(DBHelper dbh, String r_table, Map<String, String> detalle_valores) {
        try (Cursor cursor = dbh.getIDDetalleVerif(r_table, detalle_valores)) {
            int row_id = -1;
            if (cursor.moveToFirst()) {
                do {
                    row_id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            return row_id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Clears the map, then adds each of the table's column names with an empty value; the names
     * come from the "name" column of dbh.getColumns. Returns false, with the map left empty, when
     * no columns are found or the query fails.
     */
    public boolean initializeMapFromTable(String table, Map<String, String> map) {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        map.clear();
        try (Cursor cursor = dbh.getColumns(table)) {
            if (cursor.moveToFirst()) {
                do {
                    String column_name = cursor.getString(cursor.getColumnIndex("name"));
                    map.put(column_name, "");
                } while (cursor.moveToNext());
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sets every Spinner in the layout back to position 0, going into nested LinearLayouts.
     * Spinners inside other kinds of ViewGroup are not reached.
     */
    public void resetSpinnerInsideDiv(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Spinner) {
                ((Spinner) v).setSelection(0);
            }
            if (v instanceof LinearLayout) {
                resetSpinnerInsideDiv((LinearLayout) v);
            }
        }
    }

    /**
     * Clears every EditText in the layout and in nested LinearLayouts, with the same reach as the
     * spinner reset.
     */
    public void resetEditTextInsideDiv(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText(null);
            }
            if (v instanceof LinearLayout) {
                resetEditTextInsideDiv((LinearLayout) v);
            }
        }
    }

    /**
     * Writes the same value into every EditText in the layout and in nested LinearLayouts.
     */
    public void resetEditTextInsideDiv(LinearLayout layout, String value) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText(value);
            }
            if (v instanceof LinearLayout) {
                resetEditTextInsideDiv((LinearLayout) v, value);
            }
        }
    }

    /**
     * Fills the spinner from the catalog table with the select prompt at position 0. When
     * add_default is set and a non-empty value is stored for field, it looks up that value's
     * display text and selects its position. A null spinner returns at once.
     */
    public void prepareSpinner(DBHelper dbh, Spinner spinner, String field, String catalog_table, Map<String, String> values, boolean add_default) {
        if (spinner == null) return;
        try {
            fillComboFromTable(dbh, catalog_table, spinner, true, false);
            // In debug mode a random real entry is preselected.
            if (Constants.debug) {
                ArrayAdapter myAdap = (ArrayAdapter) spinner.getAdapter(); //cast to an ArrayAdapter

                int spinnerCount = myAdap.getCount();

                int min = 1;
                int max = spinnerCount - 1;

                Random rand = new Random();
                // The range skips the prompt at 0. With 5 items, nextInt(4) + 1 gives 1 to 4.
                int randomNum = rand.nextInt((max - min) + 1) + min;

                spinner.setSelection(randomNum);
            }
            if (add_default) {
                if (values.containsKey(field))
                    if (values.get(field).compareTo("") != 0) {
                        String value = values.get(field);
                        ArrayAdapter myAdap = (ArrayAdapter) spinner.getAdapter(); //cast to an ArrayAdapter
                        spinner.setSelection(myAdap.getPosition(dbh.getValorPorID(catalog_table, value)));
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies longitude, latitude, precision, distance and satellite time from Constants.MAP_GPS.
     * Keys missing there are stored as null.
     */
    public void GPSToMap(Map<String, String> targetMap) {
        try {
            targetMap.put(Constants.nomLongitud, Constants.MAP_GPS.get(Constants.nomLongitud));
            targetMap.put(Constants.nomLatitud, Constants.MAP_GPS.get(Constants.nomLatitud));
            targetMap.put(Constants.nomPrecision, Constants.MAP_GPS.get(Constants.nomPrecision));
            targetMap.put(Constants.nomDistancia, Constants.MAP_GPS.get(Constants.nomDistancia));
            targetMap.put(Constants.nomFechaHoraSat, Constants.MAP_GPS.get(Constants.nomFechaHoraSat));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns what dbh.insertar gives, or -1 when the insert throws.
     */
    public long insertFromMap(DBHelper dbh, String table, Map<String, String> map_a_insertar) {
        try {
            return dbh.insertar(table, map_a_insertar);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads every row of the cursor into saveStructure[table], keyed by row id. Each row is a map
     * from column name to string, and HS_POSITION columns are read as float. Returns false and
     * leaves saveStructure untouched when the cursor is empty.
     */
    public boolean addCursorToMap(Map<String, Map<String, Map<String, String>>> saveStructure, Cursor cursor, String table) {
        try {
            Map<String, Map<String, String>> datos = new HashMap<String, Map<String, String>>();
            // The id set for the table is replaced before any row is read, so it ends up empty
            // even when the cursor has no rows.
            Constants.MAP_APP_IDS_HASH.put(table, new HashSet<Integer>());
            if (cursor.moveToFirst()) {
                int contador = 1;
                do {
                    Map<String, String> innerMap = new HashMap<String, String>();
                    for (String column : cursor.getColumnNames()) {
                        if (Constants.HS_POSITION.contains(column)) {
                            innerMap.put(column, String.valueOf(cursor.getFloat(cursor.getColumnIndex(column))));
                        } else {
                            innerMap.put(column, cursor.getString(cursor.getColumnIndex(column)));
                        }
                    }
                    int actual_id = cursor.getInt(cursor.getColumnIndex("id"));
                    // The first row's id is stored under the bare table name and later rows under
                    // "table|n", with n the 1-based row number. Ids 7 and 9 in table t give {"t":
                    // 7, "t|2": 9}.
                    if (contador > 1) {
                        Constants.MAP_APP_IDS.put(table + "|" + String.valueOf(contador), cursor.getInt(cursor.getColumnIndex("id")));
                    } else {
                        Constants.MAP_APP_IDS.put(table, cursor.getInt(cursor.getColumnIndex("id")));
                    }
                    Constants.MAP_APP_IDS_HASH.get(table).add(cursor.getInt(cursor.getColumnIndex("id")));
                    datos.put(String.valueOf(actual_id), innerMap);
                    contador += 1;
                } while (cursor.moveToNext());
                saveStructure.put(table, datos);
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the master "muestreo" row and its "detalles_muestreo" rows (linked by muestreo_id)
     * into the structure. Returns false only if a query throws; empty results still give true.
     */
    public boolean populatingMap(Map<String, Map<String, Map<String, String>>> populateToStructure, String actual_id) {
        try {
            DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
            try (Cursor cursor = dbh.getInfoWithId(actual_id, "muestreo")) {
                if (cursor != null)
                    addCursorToMap(populateToStructure, cursor, "muestreo");
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            try (Cursor cursor = dbh.getInfoDetallesWithId(actual_id, "muestreo", "detalles_muestreo", "muestreo_id")) {
                if (cursor != null)
                    addCursorToMap(populateToStructure, cursor, "detalles_muestreo");
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uploads the database file together with user_id, created and app fields. If no user is
     * stored, getUserID opens the login dialog and sends -1.
     */
    public void subir_bd(View current_view) {
        SQLiteDatabase fd = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46).getReadableDatabase();
        // The helper's database is closed first, and its path is read afterwards from the same
        // object.
        if (fd.isOpen()) {
            fd.close();
        }
        String db_path = fd.getPath();
        Map<String, String> def_values = new HashMap<>();
        def_values.put("user_id", String.valueOf(getUserID()));
        def_values.put("created", ahora());
        def_values.put("app", "SATCACAO");
        File mFile = new File(db_path);
        APICalls apic = new APICalls(cntxt);
        apic.upload_file(def_values, mFile, current_view);
    }

    /**
     * Returns every entry stored in the "SATCACAO" preferences file.
     */
    public Map<String, ?> getPreferencesAsMap() {
        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        return settings.getAll();
    }

    /**
     * Returns the stored string, or the marker "SAFE_PARCELABLE_NULL_STRING" when the key is
     * missing. A key stored as a non-string type makes getString throw ClassCastException.
     */
    public String getSharedPreference(String key) {
        String defaultValue = "SAFE_PARCELABLE_NULL_STRING";
        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    /**
     * apply writes in the background, so the true result does not confirm the write reached disk.
     */
    public boolean storeStringSetting(String setting, String value) {
        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting, value);
        editor.apply();
        return true;
    }

    /**
     * Same as storeStringSetting for an int value, also written asynchronously.
     */
    public boolean storeIntSetting(String setting, Integer value) {
        SharedPreferences settings = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(setting, value);
        editor.apply();
        return true;
    }

    /**
     * Maps the four user setting keys to translated labels by position in two parallel arrays,
     * whose orders must match. Any other key is returned unchanged.
     */
    private String convert_settings_label(String current_field) {
        String[] prefSettings = new String[]{
                Constants.setting_field_user_full_name,
                Constants.setting_field_user_id,
                Constants.setting_field_user_name,
                Constants.setting_field_user_username
        };
        String[] prefSettingsLBL = new String[]{
                cntxt.getString(R.string.msg_sett_user_full_name),
                cntxt.getString(R.string.msg_sett_user_id),
                cntxt.getString(R.string.msg_sett_user_name),
                cntxt.getString(R.string.msg_sett_user_username)
        };
        if (Arrays.asList(prefSettings).contains(current_field)) {
            return Arrays.asList(prefSettingsLBL).get(Arrays.asList(prefSettings).indexOf(current_field));
        } else {
            return current_field;
        }
    }

    /**
     * Asks Firebase for the instance token asynchronously and quietly ignores a failure. On
     * success it stores the token and, only when a user id is already known, also saves it to the
     * realtime database.
     */
    public void get_token_for_firebase() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult().getToken();
                        Log.e("get_token_for_firebase", "token obtained");
                        storeStringSetting(Constants.setting_firebase_token, token);
                        if (Constants.my_user_id > 0) {
                            save_token_on_firebase();
                        }
                    }
                });
    }

    /**
     * Writes the stored token and the current time under SATCACAO_TOKEN/<user id>. getUserID may
     * open the login dialog here and give -1.
     */
    public void save_token_on_firebase() {
        String token = getSharedPreference(Constants.setting_firebase_token);
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("SATCACAO_token".toUpperCase()).child(String.valueOf(getUserID()));
        reference.child("Token").setValue(token);
        reference.child("Created").setValue(ahora());
    }

    /**
     * Posts a notification whose text is the body followed by one "key: value" line per data
     * entry. The random id from 0 to 8887 means notifications mostly stack rather than replace
     * each other.
     */
    public void showNotification(String title, String body, Map<String, String> data) {
        String data_fields = "";
        if (data != null) {
            for (String key : data.keySet()) {
                data_fields += key + ": " + data.get(key);
                data_fields += "\n";
            }
        }
        NotificationManager notificationManager = (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(cntxt, "Notificaciones");
        // From Android O a channel is required, so the high-importance "Notificaciones" channel is
        // created. Creating it again with the same id does not make a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Notificaciones", "Nuevo", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentText(body + "\n" + data_fields)
                .setContentIntent(clickNotif())
                .setContentInfo("Información");
        Random rand = new Random();
        int n = rand.nextInt(8888);
        notificationManager.notify(n, builder.build());
    }

    /**
     * Tapping the notification opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses the existing
     * instance when it is already in the task's back stack.
     */
    private PendingIntent clickNotif() {
        Intent intent = new Intent(cntxt, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(cntxt, 0, intent, 0);
    }

    /**
     * True while the number of detail rows matching ">= 1" for the main record is below
     * numeroDeRegistros. With a limit of 10, 9 rows gives true, and 10 rows gives a warning and
     * false.
     */
    public boolean puedeInsertar() {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        int realRecords = Constants.numeroDeRegistros;
        int can = dbh.getCountDetalle(String.valueOf(Constants.main_id), ">= 1", true);
        if (can < realRecords) {
            return true;
        } else {
            alert(String.format(cntxt.getString(R.string.msg_error_completo), String.valueOf(realRecords)), "warning");
            return false;
        }
    }

    /**
     * Decides whether a record may be closed. If registrosObligados is set, the detail count must
     * equal numeroDeRegistros exactly. Otherwise at least one detail is enough. A requirement of
     * 10 with 8 rows gives a warning and false.
     */
    public boolean puedeCerrar() {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        int realRecords = Constants.numeroDeRegistros;
        int can = dbh.getCountDetalle(String.valueOf(Constants.main_id), ">= 1", true);
        if (Constants.registrosObligados) {
            if (realRecords == can) {
                return true;
            } else {
                alert(String.format(cntxt.getString(R.string.msg_error_not_enough, String.valueOf(Constants.numeroDeRegistros)), String.valueOf(Constants.numeroDeRegistros)), "warning");
                return false;
            }
        } else {
            if (can > 0) {
                return true;
            } else {
                alert(String.format(cntxt.getString(R.string.msg_error_zero_muestreos, String.valueOf(Constants.numeroDeRegistros)), String.valueOf(Constants.numeroDeRegistros)), "warning");
                return false;
            }
        }
    }

    /**
     * Copies the master's summary columns into destinationMap, but only for keys the map already
     * has. When no summary row exists, those eight count and percentage fields are set to "0"
     * where present. Returns true unless something throws.
     */
    public boolean update_map_with_resumen(Map<String, String> destinationMap, String current_id) {
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        try (Cursor cursor = dbh.getResumenForMaster(current_id, "muestreo", "detalles_muestreo", "muestreo_id")) {
            if (cursor != null && cursor.moveToFirst()) {
                for (String column : cursor.getColumnNames()) {
                    if (destinationMap.containsKey(column)) {
                        destinationMap.put(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                }
            } else {
                // Defaults used only when the summary query gives no row; keys the destination
                // lacks are skipped.
                Map<String, String> def_values = new HashMap<>();
                def_values.put("cuenta_registros", "0");
                def_values.put("mazorcas_totales", "0");
                def_values.put("phytophthor_total", "0");
                def_values.put("porc_phytophthor", "0");
                def_values.put("monilla_total", "0");
                def_values.put("porc_monilla", "0");
                def_values.put("escoba_bruja_total", "0");
                def_values.put("porc_escoba_bruja", "0");
                for (String column : def_values.keySet()) {
                    if (destinationMap.containsKey(column)) {
                        destinationMap.put(column, def_values.get(column));
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Lowercases, then turns underscores into spaces (toSpace) or spaces into underscores.
     * "Zona_Norte" with toSpace gives "zona norte".
     */
    public String replace_spaces(String str, boolean toSpace) {
        if (toSpace) {
            return str.toLowerCase().replace("_", " ");
        } else {
            return str.toLowerCase().replace(" ", "_");
        }
    }
}
