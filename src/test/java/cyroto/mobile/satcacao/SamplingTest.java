/*
 * Drives the app through sampling a campo under Robolectric and checks the outcome on screen, in
 * toasts, in the SQLite tables muestreo and detalles_muestreo, and in BackendServer's stored rows.
 * Every test begins from TestApp.start(7) and reaches the Registro fragment by one of three
 * routes: the campo spinner, the list built from a GPS fix, or the btn_trassilviv button. The view
 * helpers look up whatever fragment fills content_frame at the moment of the call, so after each
 * navigation they read the new screen. Each UI step is followed by TestApp.idle so that posted
 * work runs before the next assertion.
 */
package cyroto.mobile.satcacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.Fragments.Registro;
import cyroto.mobile.satcacao.Fragments.Seleccion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 3 to 5: choose a campo, record sample points, close and send the record. */
@RunWith(RobolectricTestRunner.class)
public class SamplingTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh activity for each test; the positive id 7 stores a user in the preferences, so
        // the activity opens as that user.
        activity = TestApp.start(7);
    }

    /**
     * Looked up again on every call rather than cached, because choosing a campo or a navigation
     * item replaces the fragment in content_frame.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast means a wrong expected type fails only at the caller, with a
        // ClassCastException; an id missing from the current fragment's layout gives null.
        return (T) screen().getView().findViewById(id);
    }

    private void select(int spinnerId, String text) {
        Spinner spinner = view(spinnerId);
        // getPosition gives -1 for text the adapter does not hold, and the assertion, which
        // reports the text on failure, also refuses the first entry, so position 0 can never be
        // chosen through this helper.
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(text);
        assertTrue(text, position > 0);
        spinner.setSelection(position);
        // Running the main looper lets the spinner's selection listener, and any screen change it
        // starts, finish before the caller inspects the screen.
        TestApp.idle();
    }

    private void openCampo(String name) {
        select(R.id.spin_list, name);
        assertTrue(screen() instanceof Registro);
        // The 5 m fix is delivered only after the selection has opened Registro; the first test
        // expects the distance-and-direction label and an enabled save button once it has arrived.
        TestApp.gpsFix(13.3322, -85.3713, 5f);
    }

    private void openSeleccion() {
        // Calls the activity's navigation handler directly with the drawer's nav_seleccion item
        // instead of opening the drawer and tapping it.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_seleccion));
        TestApp.idle();
        assertTrue(screen() instanceof Seleccion);
    }

    /**
     * Values go in as strings, in the order pods, monilia, phytophthora, escoba de bruja, so a
     * test can also leave a field empty.
     */
    private void setCounts(String mazorcas, String monilia, String phytophtora, String escoba) {
        ((EditText) view(R.id.txt_mazorcas)).setText(mazorcas);
        ((EditText) view(R.id.txt_monilia)).setText(monilia);
        ((EditText) view(R.id.txt_phytophtora)).setText(phytophtora);
        ((EditText) view(R.id.txt_escoba_bruja)).setText(escoba);
    }

    /**
     * Every point gets the same values: Fructificación, 20 pods, 2 monilia, 1 phytophthora and 0
     * escoba. The button must be enabled before each click, so the loop fails on the first point
     * where it is not.
     */
    private void savePoints(int count) {
        for (int i = 0; i < count; i++) {
            select(R.id.cbo_fenologia, "Fructificación");
            setCounts("20", "2", "1", "0");
            Button save = view(R.id.btn_save_point);
            assertTrue(save.isEnabled());
            save.performClick();
            TestApp.idle();
        }
    }

    private String webViewData(WebView webView) {
        // Only HTML passed through loadDataWithBaseURL is seen, and only that of the last call, so
        // this reads the page as it was last rendered.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private int count(String sql) {
        // Opens the database through DBHelper.getInstance with version 46 and returns the first
        // column of the first row as an int, which is why it also serves for SELECT status and
        // SELECT min(id). An empty result leaves moveToFirst false, and getInt then throws; the
        // try block closes the cursor either way.
        try (Cursor c = DBHelper.getInstance(activity, Constants.SQLITE_DB_NAME, null, 46).getCursorFromQuery(sql)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void closeRecord(String observacion) {
        ((Button) view(R.id.btnGuardar)).performClick();
        TestApp.idle();
        // Assumes the click opened a new AlertDialog holding the txt_observaciones field; the
        // positive button then submits the typed observation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txt_observaciones)).setText(observacion);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * The spinner route is expected to set Constants.method to 3, while the nearby-list route in
     * the next test expects 1, so the value records which route chose the campo.
     */
    @Test
    public void choosingCampoInSpinnerOpensRegistroForIt() {
        // Read before any GPS fix has arrived, while the label still shows the size of the
        // catalog.
        assertEquals("3 campos en el catálogo", ((TextView) view(R.id.lblUbicInfo)).getText().toString());
        openCampo("La Esperanza");
        assertEquals(3, Constants.method);
        assertEquals("SATCACAO - Registro", activity.getSupportActionBar().getTitle().toString());
        assertEquals("La Esperanza", ((TextView) view(R.id.txtVal1)).getText().toString());
        assertEquals("Waslala", ((TextView) view(R.id.txtVal2)).getText().toString());
        assertTrue(((TextView) view(R.id.txtVal4)).getText().toString().contains(" m. | Dir: "));
        assertTrue(((Button) view(R.id.btn_save_point)).isEnabled());
    }

    @Test
    public void gpsFixListsNearbyCamposByDistanceAndTapOpensRegistro() {
        // Two catalog campos are expected near this fix, nearest first, each row read as "name (
        // distance m | Dir: direction )".
        TestApp.gpsFix(13.3320, -85.3711, 5f);
        ListView list = view(R.id.listPoints);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("La Esperanza ( "));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("El Cacaotal ( "));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith(" m | Dir: NE )"));
        // A null view is enough for performItemClick to reach the list's item listener; position 1
        // picks El Cacaotal.
        list.performItemClick(null, 1, 0);
        TestApp.idle();
        assertTrue(screen() instanceof Registro);
        assertEquals(1, Constants.method);
        assertEquals("El Cacaotal", ((TextView) view(R.id.txtVal1)).getText().toString());
    }

    @Test
    public void savePointAddsRowAndTotals() {
        openCampo("La Esperanza");
        savePoints(1);
        assertEquals("Registro guardado", ShadowToast.getTextOfLatestToast());
        // While the record is still open, its muestreo row is expected at status 3; in the detail
        // table the column is spelled monilla_total.
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 3"));
        assertEquals(1, count("SELECT count(1) FROM detalles_muestreo WHERE numero_planta = 1 AND monilla_total = 2"));
        String html = webViewData(view(R.id.wvRegistros));
        assertTrue(html.contains("<td class=''>20</td>"));
        String legend = ((TextView) view(R.id.lbl_resumen)).getText().toString();
        // One point with 20 pods, 1 phytophthora and 2 monilia gives PHY 1/20 = 5 % and MON 2/20 =
        // 10 %.
        assertTrue(legend, legend.startsWith("#Reg: 1 | Mazorcas: 20 | % PHY: 5"));
        assertTrue(legend, legend.contains("% MON: 10"));
    }

    @Test
    public void closeSendsRecordAndMarksRowsSent() throws Exception {
        openCampo("El Cacaotal");
        savePoints(10);
        // The eleventh point is refused with a toast, so the record keeps 10 points and
        // cuenta_registros is expected to be 10.
        savePoints(1);
        assertEquals("Ya se registraron los 10 puntos", ShadowToast.getTextOfLatestToast());
        // Kept from before closing so that the later query can find the closed row by its local
        // id.
        long mainId = Constants.main_id;
        closeRecord("Mazorcas sanas");
        // The close goes over HTTP to BackendServer, whose answer arrives on its own thread, so
        // waitFor keeps running the looper until the app is back on Seleccion.
        TestApp.waitFor(() -> screen() instanceof Seleccion);
        // 11 counts the muestreo row plus its 10 detail rows; after the answer, both tables are
        // expected at status 1 with the remote ids handed out by guarda.
        assertEquals("11 registros enviados", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 1 AND remote_id > 0 AND id = " + mainId
                + " AND observacion = 'Mazorcas sanas' AND cuenta_registros = 10"));
        assertEquals(10, count("SELECT count(1) FROM detalles_muestreo WHERE status = 1 AND remote_id > 0"));
        boolean stored = false;
        // BackendServer keeps every row it receives under its table name, so this confirms that
        // the observation reached the server.
        for (Map<String, String> row : TestApp.backend().stored.get("muestreo").values()) {
            stored |= "Mazorcas sanas".equals(row.get("observacion"));
        }
        assertTrue(stored);
    }

    @Test
    public void countsOutsideZeroToPodsAreRefused() {
        openCampo("La Esperanza");
        select(R.id.cbo_fenologia, "Floración");
        // 11 monilia against 10 pods is refused, so a disease count may not exceed the pod count.
        setCounts("10", "11", "0", "0");
        ((Button) view(R.id.btn_save_point)).performClick();
        TestApp.idle();
        assertEquals("Verifique el valor de MONILLA TOTAL", ShadowToast.getTextOfLatestToast());
        // An empty pod field is refused before the other counts are judged.
        setCounts("", "0", "0", "0");
        ((Button) view(R.id.btn_save_point)).performClick();
        TestApp.idle();
        assertEquals("Verifique el valor de MAZORCAS TOTALES", ShadowToast.getTextOfLatestToast());
        // 10 escoba against 10 pods is saved, so a count equal to the pod count is allowed.
        setCounts("10", "0", "0", "10");
        ((Button) view(R.id.btn_save_point)).performClick();
        TestApp.idle();
        assertEquals(1, count("SELECT count(1) FROM detalles_muestreo WHERE escoba_bruja_total = 10"));
    }

    @Test
    public void closingNeedsTenPointsAndOfflineRecordWaitsAtStatusTwo() {
        openCampo("La Esperanza");
        // Nine points are one short: the close button only shows a toast, and the record stays
        // open at status 3.
        savePoints(9);
        ((Button) view(R.id.btnGuardar)).performClick();
        TestApp.idle();
        assertEquals("Se necesitan 10 puntos para cerrar el registro", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 3"));
        savePoints(1);
        // Clearing the active network makes the close run offline; the record is then expected at
        // status 2, and the screen returns to Seleccion without any wait for the server.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        closeRecord("");
        assertTrue(screen() instanceof Seleccion);
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 2"));
    }

    @Test
    public void choosingCampoAgainReopensPendingRecord() {
        openCampo("La Esperanza");
        savePoints(2);
        long mainId = Constants.main_id;
        // Leaving for Seleccion and choosing the same campo again is expected to reuse the open
        // record: the same main_id, a legend still counting 2 points, and the next point joining
        // it as the third detail row.
        openSeleccion();
        openCampo("La Esperanza");
        assertEquals(mainId, Constants.main_id);
        assertTrue(((TextView) view(R.id.lbl_resumen)).getText().toString().startsWith("#Reg: 2"));
        savePoints(1);
        assertEquals(3, count("SELECT count(1) FROM detalles_muestreo WHERE muestreo_id = " + mainId));
    }

    @Test
    public void traspatioRecordsWithoutCampoAndClosesFromOnePoint() throws Exception {
        ((Button) view(R.id.btn_trassilviv)).performClick();
        TestApp.idle();
        // The button opens Registro with no campo chosen; the form shows the site type and escoba
        // presence fields and hides the pod and monilia counts.
        assertTrue(screen() instanceof Registro);
        assertEquals(View.VISIBLE, view(R.id.div_tipo_sitio).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.div_presencia_escoba_bruja).getVisibility());
        assertEquals(View.GONE, view(R.id.div_mazorcas).getVisibility());
        assertEquals(View.GONE, view(R.id.div_monilia).getVisibility());
        // A fix is delivered before saving, as openCampo does after a spinner choice.
        TestApp.gpsFix(13.1, -85.1, 8f);
        select(R.id.cbo_fenologia, "Floración");
        ((Button) view(R.id.btn_save_point)).performClick();
        TestApp.idle();
        // With no site type chosen, the save is refused with a toast naming SITIO.
        assertEquals("Verifique el valor de SITIO", ShadowToast.getTextOfLatestToast());
        select(R.id.cbo_tipo_sitio, "Vivero");
        ((ToggleButton) view(R.id.tb_presencia_escoba_bruja)).setChecked(true);
        ((Button) view(R.id.btn_save_point)).performClick();
        TestApp.idle();
        // The record is expected with access method 10 and tipo_huerto 4 for Vivero, still open at
        // status 3; the checked toggle shows as "Si" in the table.
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE metodo_acceso = 10 AND tipo_huerto = 4 AND status = 3"));
        assertTrue(webViewData(view(R.id.wvRegistros)).contains("<td class=''>Si</td>"));
        long mainId = Constants.main_id;
        openSeleccion();
        ((Button) view(R.id.btn_trassilviv)).performClick();
        TestApp.idle();
        // Pressing the button again reuses the open record, and a new fix is delivered to the new
        // Registro before it closes.
        assertEquals(mainId, Constants.main_id);
        TestApp.gpsFix(13.1, -85.1, 8f);
        closeRecord("Vivero");
        TestApp.waitFor(() -> screen() instanceof Seleccion);
        // This record closes with a single point, and the one checked toggle gives
        // escoba_bruja_total 1.
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE metodo_acceso = 10 AND status = 1 AND escoba_bruja_total = 1"));
    }

    @Test
    public void webViewButtonsDeleteAndViewAPoint() {
        openCampo("La Esperanza");
        savePoints(2);
        WebView webView = view(R.id.wvRegistros);
        // The page's JavaScript bridge is registered under the name "Android"; the test calls its
        // ver and eliminar methods directly instead of clicking the HTML buttons.
        WebAppInterface android = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        assertNotNull(android);
        int firstId = count("SELECT min(id) FROM detalles_muestreo");
        android.ver(firstId, "detalles_muestreo");
        TestApp.idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        // ver is expected to open a dialog with its own WebView, which lists the row's fields.
        assertTrue(webViewData(detail.findViewById(R.id.wbv_detail)).contains("<th>NUMERO PLANTA</th><td>1</td>"));
        detail.dismiss();
        android.eliminar(firstId, "detalles_muestreo");
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Registro eliminado", ShadowToast.getTextOfLatestToast());
        // The row is kept with status 0 rather than removed, so here count returns the status
        // itself.
        assertEquals(0, count("SELECT status FROM detalles_muestreo WHERE id = " + firstId));
        String legend = ((TextView) view(R.id.lbl_resumen)).getText().toString();
        assertTrue(legend, legend.startsWith("#Reg: 1 | Mazorcas: 20"));
        // With one delete button left, splitting the page on its onclick text gives 2 pieces: the
        // text before it and the text after it.
        assertEquals(2, webViewData(view(R.id.wvRegistros)).split("onclick=\"eliminar\\(").length);
    }
}
