/*
 * Drives the drawer screens of MainActivity under Robolectric after TestApp.start(7), with
 * DBHelper opened at version 46. Each test asserts on toasts, views, WebView HTML, database counts
 * or the TestApp backend. The helpers open a drawer item, find views in the fragment inside
 * content_frame, read a single count and insert a muestreo header with one detalles_muestreo row.
 * Work that finishes later is awaited with TestApp.waitFor on a condition, so assertions run only
 * once a toast or a backend entry appears.
 */
package cyroto.mobile.satcacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import cyroto.mobile.satcacao.DB.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 6 to 11: Subir datos, Revisión, Sincronizar catálogos, Acerca de, notification, database. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    private MainActivity activity;
    private DBHelper dbH;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test gets a freshly started activity. The version 46 is
        // the same one Validaciones passes.
        activity = TestApp.start(7);
        dbH = DBHelper.getInstance(activity, Constants.SQLITE_DB_NAME, null, 46);
    }

    private void openDrawerItem(int itemId) {
        // Calls the listener directly instead of tapping the drawer, then calls TestApp.idle
        // before view() looks up the new fragment.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        TestApp.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Looks in whichever fragment sits in content_frame now, so it only finds views after
        // openDrawerItem. The unchecked cast fails with ClassCastException at the caller's
        // assignment if the type is wrong.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (T) screen.getView().findViewById(id);
    }

    private int count(String sql) {
        // Expects a query that returns one row with an integer in column 0. The cursor is closed
        // even when an assertion throws.
        try (Cursor c = dbH.getCursorFromQuery(sql)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Each call adds one header with the given status and one detail row with status 2. The
     * returned header id links the two rows through muestreo_id.
     */
    private long insertRecord(String status, String observacion) {
        Map<String, String> header = new HashMap<>();
        header.put("campo_id", "1");
        header.put("fecha", "2026-12-01");
        header.put("status", status);
        header.put("observacion", observacion);
        long id = dbH.insertar("muestreo", header);
        Map<String, String> point = new HashMap<>();
        point.put("muestreo_id", String.valueOf(id));
        point.put("numero_planta", "1");
        point.put("mazorcas_totales", "12");
        point.put("status", "2");
        dbH.insertar("detalles_muestreo", point);
        return id;
    }

    private void offline() {
        // With no active network, the app's connection checks see the device as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private String webViewData(WebView webView) {
        // Returns the HTML most recently passed to loadDataWithBaseURL on this WebView.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void subirDatosSendsPendingRecordsAndUploadsDatabase() throws Exception {
        insertRecord("2", "primero");
        insertRecord("2", "segundo");
        openDrawerItem(R.id.nav_subir_datos);
        assertEquals("SATCACAO - Subir datos", activity.getSupportActionBar().getTitle().toString());
        // The label counts headers only. Two status-2 headers give "2 registros pendientes".
        assertEquals("2 registros pendientes", ((TextView) view(R.id.lblConteo)).getText().toString());

        ((Button) view(R.id.btn_cargar_pendientes)).performClick();
        // The toast counts 4 because each of the two headers carries one detail row. Afterwards
        // both headers have status 1 and a remote_id above 0.
        TestApp.waitFor(() -> "4 registros enviados".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0 registros pendientes", ((TextView) view(R.id.lblConteo)).getText().toString());
        assertEquals(2, count("SELECT count(1) FROM muestreo WHERE status = 1 AND remote_id > 0"));
        List<String> sent = new ArrayList<>();
        for (Map<String, String> row : TestApp.backend().stored.get("muestreo").values()) {
            sent.add(row.get("observacion"));
        }
        assertTrue(sent.contains("primero") && sent.contains("segundo"));

        ((Button) view(R.id.btn_cargar_pendientes)).performClick();
        // A second send with nothing left pending only shows a toast.
        TestApp.idle();
        assertEquals("No hay registros pendientes", ShadowToast.getTextOfLatestToast());

        ((Button) view(R.id.btn_subir_archivo)).performClick();
        TestApp.waitFor(() -> TestApp.backend().uploads.containsKey("satcacao.db"));
        // The button is awaited as well as the upload, because the size toast is checked after
        // both.
        TestApp.waitFor(() -> ((Button) view(R.id.btn_subir_archivo)).isEnabled());
        int size = TestApp.backend().uploads.get("satcacao.db").length;
        assertTrue(size > 0);
        assertEquals("Archivo satcacao.db recibido: " + size + " bytes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadWithServerUnreachableHidesProgressAndReenablesButtons() {
        openDrawerItem(R.id.nav_subir_datos);
        // The click runs while TestApp reports the backend as down. The button comes back enabled
        // and the progress bar is gone.
        TestApp.withBackendDown(() -> {
            ((Button) view(R.id.btn_subir_archivo)).performClick();
            TestApp.waitFor(() -> ((Button) view(R.id.btn_subir_archivo)).isEnabled());
        });
        assertEquals(View.GONE, view(R.id.pb_subir_archivo).getVisibility());
    }

    @Test
    public void offlineSubirDatosAndSyncAreRefused() {
        insertRecord("2", "pendiente");
        openDrawerItem(R.id.nav_subir_datos);
        // The network goes away after the screen has opened, so the pending count was loaded
        // first. The record stays at status 2 and catcampos keeps its three seeded rows.
        offline();
        ((Button) view(R.id.btn_cargar_pendientes)).performClick();
        TestApp.idle();
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((Button) view(R.id.btn_subir_archivo)).performClick();
        TestApp.idle();
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 2"));
        openDrawerItem(R.id.nav_sync_cat);
        ShadowToast.reset();
        ((Button) view(R.id.start_sync)).performClick();
        TestApp.idle();
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count("SELECT count(1) FROM catcampos"));
    }

    @Test
    public void revisionShowsTableRowsAndRowDetail() {
        openDrawerItem(R.id.nav_revision);
        Spinner tables = view(R.id.cbo_tablas);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) tables.getAdapter();
        // Six table names are listed in upper case. Selecting TIPOHUERTAS renders its rows, and
        // the row with id 4, named Vivero, carries an onclick that calls ver.
        assertEquals(6, adapter.getCount());
        assertEquals("DETALLES MUESTREO", adapter.getItem(3));
        tables.setSelection(adapter.getPosition("TIPOHUERTAS"));
        TestApp.idle();
        WebView wv = view(R.id.wbv);
        String html = webViewData(wv);
        assertTrue(html.contains("<td class=''>Vivero</td>"));
        assertTrue(html.contains("onclick=\"ver(4, 'tipohuertas');\""));

        ((WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).ver(4, "tipohuertas");
        TestApp.idle();
        WebView detail = ShadowDialog.getLatestDialog().findViewById(R.id.wbv_detail);
        assertTrue(webViewData(detail).contains("<th>NAME</th><td>Vivero</td>"));
    }

    @Test
    public void marcarEnvioSetsRecordBackToPending() {
        long id = insertRecord("1", "enviado");
        openDrawerItem(R.id.nav_revision);
        WebView wv = view(R.id.wbv);
        ((WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).marcar_envio((int) id, "muestreo");
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(ShadowToast.showedToast("Registro marcado para envío"));
        assertEquals(1, count("SELECT count(1) FROM muestreo WHERE status = 2 AND id = " + id));
    }

    @Test
    public void syncReplacesCheckedCatalogsFromServer() {
        openDrawerItem(R.id.nav_sync_cat);
        assertEquals("SATCACAO - Sincronizar catálogos", activity.getSupportActionBar().getTitle().toString());
        TableLayout tbl = view(R.id.tbl_tables);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < tbl.getChildCount(); i++) {
            TableRow row = (TableRow) tbl.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                boxes.add((CheckBox) row.getChildAt(j));
            }
        }
        // The table holds four checkboxes. Clearing and then setting chk_sel_all must clear and
        // set every one of them.
        assertEquals(4, boxes.size());
        CheckBox all = view(R.id.chk_sel_all);
        all.setChecked(false);
        for (CheckBox box : boxes) {
            assertFalse(box.isChecked());
        }
        all.setChecked(true);
        CheckBox fenologias = null;
        for (CheckBox box : boxes) {
            assertTrue(box.isChecked());
            if (box.getText().toString().equals("catfenologias")) fenologias = box;
        }
        fenologias.setChecked(false);
        // catfenologias is unchecked and one of its rows is deleted locally. Its count of 2 after
        // the sync shows that an unchecked table is left alone, while the other three are replaced
        // from the server.
        dbH.execute("DELETE FROM catfenologias WHERE id = 3");

        ((Button) view(R.id.start_sync)).performClick();
        TestApp.waitFor(() -> "3 tablas actualizadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, count("SELECT count(1) FROM catcampos"));
        assertEquals(1, count("SELECT count(1) FROM catcampos WHERE name = 'Santa Rosa' AND latitud = 13.3301"));
        assertEquals(3, count("SELECT count(1) FROM catvariedades"));
        assertEquals(2, count("SELECT count(1) FROM catfenologias"));
    }

    @Test
    public void aboutShowsCreditsAndroidVersionAndPreferences() {
        openDrawerItem(R.id.nav_about);
        List<String> texts = TestApp.dialogTexts();
        // The list of texts is the failure message. The about dialog shows the version, the SDK
        // number and release, and the stored full name in upper case after its label.
        assertTrue(texts.toString(), texts.get(0).startsWith("SATCACAO versión 1.0"));
        assertTrue(texts.contains(android.os.Build.VERSION.SDK_INT + " | " + android.os.Build.VERSION.RELEASE));
        int label = texts.indexOf("NOMBRE COMPLETO:");
        assertEquals("ANA MARÍA LÓPEZ", texts.get(label + 1));
        assertEquals("7", texts.get(texts.indexOf("ID DE USUARIO:") + 1));
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("campo", "La Esperanza");
        FuncionesGenerales.getInstance(activity).showNotification("Nuevo catálogo", "Sincronice", data);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Notificaciones", n.getChannelId());
        assertEquals("Nuevo catálogo", n.extras.getString(Notification.EXTRA_TITLE));
        // The body is followed by one "key: value" line per data entry, each ending in a newline.
        // Sending contentIntent starts MainActivity.
        assertEquals("Sincronice\ncampo: La Esperanza\n", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void databaseIsSeededFromAssetsAndRecreatedOnUpgrade() {
        assertEquals(3, count("SELECT count(1) FROM catcampos WHERE latitud <> 0 AND status = 1"));
        assertEquals(3, count("SELECT count(1) FROM catfenologias"));
        assertEquals(4, count("SELECT count(1) FROM tipohuertas"));
        assertEquals(0, count("SELECT count(1) FROM catvariedades"));
        insertRecord("3", "pendiente");
        dbH.execute("DELETE FROM tipohuertas");
        SQLiteDatabase db = dbH.getWritableDatabase();
        // Before the upgrade, catcampos, catfenologias and tipohuertas hold seeded rows. Moving
        // from version 46 to 47 removes the inserted muestreo and brings the emptied tipohuertas
        // back to four rows.
        dbH.onUpgrade(db, 46, 47);
        assertEquals(0, count("SELECT count(1) FROM muestreo"));
        assertEquals(4, count("SELECT count(1) FROM tipohuertas"));
    }
}
