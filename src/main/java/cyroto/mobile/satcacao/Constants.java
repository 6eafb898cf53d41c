/*
 * Holds the app's settings and its shared mutable state as static fields. These cover the database
 * name, preference keys, column names, sampling limits, number formats and QR field positions,
 * plus the selected campo, the last GPS reading and session UI objects. The class has no methods,
 * so each non-final value stays as it is until some code assigns it, and every screen sees the
 * same values.
 */
package cyroto.mobile.satcacao;

import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Static state and settings shared across the app. The column-name constants equal the columns of
 * DB.DBCreation.
 */
public class Constants {
    /**
     * Tests open this file through DBHelper at version 46, and the upload on the Subir datos
     * screen is stored under this same name.
     */
    public static final String SQLITE_DB_NAME = "satcacao.db";
    public static boolean debug = false;

    // Preference keys; the login response carries the user under the same keys.
    public static final String setting_field_user_id = "user_id";
    /**
     * LoginTest reads the stored user back under these keys after a good login.
     */
    public static final String setting_field_user_name = "name";
    public static final String setting_field_user_username = "username";
    public static final String setting_field_user_full_name = "full_name";
    /**
     * After a good login the token under this key is non-empty and equals the one written to
     * Firebase.
     */
    public static final String setting_firebase_token = "firebase_token";

    // Column names
    public static final String nomId = "id";
    public static final String nomLatitud = "latitud";
    public static final String nomLongitud = "longitud";
    /**
     * Some Java names differ from their column text, for example nomPrecision is "accuracy" and
     * nomUpdated is "modified".
     */
    public static final String nomPrecision = "accuracy";
    public static final String nomDistancia = "distancia_qr";
    public static final String nomFechaHoraSat = "hora_sat";
    public static final String nomFecha = "fecha";
    public static final String nomFechaHora = "fecha_hora";
    public static final String nomCreated = "created";
    public static final String nomUpdated = "modified";
    public static final String nomStatus = "status";
    /**
     * This is the same text as setting_field_user_id.
     */
    public static final String nomUserID = "user_id";
    public static final String nomRemoteId = "remote_id";
    public static final boolean hasRemoteId = true;
    /**
     * Lets code test with contains whether a column name is one of the two position columns.
     */
    public static final HashSet<String> HS_POSITION = new HashSet<>(Arrays.asList(nomLatitud, nomLongitud));

    // catcampos columns
    public static final String fld_ubicacion_id = "id";
    public static final String fld_ubicacion_name = "name";
    public static final String fld_ubicacion_comunidad = "comunidad";
    public static final String fld_ubicacion_superficie = "superficie";
    public static final String fld_tipo_comercial = "tipocomercial_id";

    // Field sampling settings
    public static final int numeroDeRegistros = 10;
    /**
     * These are final. registrosObligados below is the only mutable setting in this group.
     */
    public static final float MIN_ACCURACY = 20f;
    public static final int distLat = 1000;
    public static final int distLon = 1000;
    public static final int num_dias_registro_valido = 7;
    public static boolean registrosObligados = true;

    /**
     * Prints up to five decimals and drops trailing zeros, so 13.330100 becomes "13.3301". The
     * default locale decides the decimal sign.
     */
    public static final DecimalFormat frmt_decimal_5 = new DecimalFormat("#.#####");
    /**
     * Groups thousands and prints no decimals, rounding half-even, so 1234567.5 becomes
     * "1,234,568" where the locale groups with commas.
     */
    public static final DecimalFormat frmt_int_miles = new DecimalFormat("#,###");

    // Positions of the fields in a QR text ("&"-separated)
    public static final int qr_id_position = 0;
    public static final int qr_name_position = 1;
    public static final int qr_latitud_position = 2;
    public static final int qr_longitud_position = 3;
    public static final int qr_campo_name_position = 4;
    public static final int qr_problem_trap_id_position = 5;
    public static final int qr_table_id_position = 6;
    public static final int qr_tipo_comercial_position = 7;
    public static String qr_raw_text = "";

    // Selected campo
    public static int method = 0;
    public static long main_id = -1;
    public static int ubicacion_id = -1;
    public static String ubicacion_name = "";
    public static String ubicacion_comunidad = "";
    public static float ubicacion_lat = 0f;
    public static float ubicacion_lon = 0f;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4E-45, not a negative number, so a
     * test for a value below zero does not detect the starting value.
     */
    public static float ubicacion_superficie = Float.MIN_VALUE;
    public static int ubicacion_tipo_comercial = -1;
    public static int ubicacion_tipo_sitio_id = -1;
    public static int ubicacion_problem_trap_id = -1;
    public static int ubicacion_table_id = -1;

    // GPS
    public static LocationManager mlocManager;
    /**
     * Both are static, so the location service and its listener outlive whichever screen
     * registered them.
     */
    public static LocationListener mlocListener;
    public static boolean hasGPS = false;
    public static boolean hasFix = false;
    public static boolean hasAccuracy = false;
    public static double lastLatitud;
    public static double lastLongitud;
    public static float lastAccuracy;

    // Session
    public static int my_user_id = -1;
    public static boolean hasAllPerms = false;
    /**
     * MainActivity.onRequestPermissionsResult sets this back to false.
     */
    public static boolean isAskingPermissions = false;
    public static boolean isAskingUser = false;
    public static AlertDialog current_dialog;
    public static ProgressBar progressBar;
    public static TextView progressText;
    public static Menu mainMenu;
    /**
     * MainActivity unchecks this item before checking a newly opened one, so only one drawer item
     * stays checked.
     */
    public static MenuItem selectedItem;
    public static int tab_active = 0;

    // Screens, under their tab number and under their class
    public static Map<Object, Fragment> MAP_FR = new HashMap<>();
    public static Map<Class<?>, String> MAP_FR_TITLES = new HashMap<>();

    /**
     * Three levels of string keys lead to a string value.
     */
    public static Map<String, Map<String, Map<String, String>>> MAP_APP = new HashMap<>();
    public static Map<String, Integer> MAP_APP_IDS = new HashMap<>();
    /**
     * Each key holds a set of integer ids, so adding the same id twice keeps one copy.
     */
    public static Map<String, HashSet<Integer>> MAP_APP_IDS_HASH = new HashMap<>();
    public static Map<String, String> MAP_REG = new HashMap<>();
    public static Map<String, String> MAP_REG_DET = new HashMap<>();
    public static HashSet<String> MAP_IMAGES = new HashSet<>();
    public static Map<String, String> MAP_GPS = new HashMap<>();
    public static Map<String, String> mapCatalogosID = new HashMap<>();
}
