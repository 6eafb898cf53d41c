/*
 * Shows the rows of a chosen local SQLite table as an HTML table inside a WebView. setDefaults
 * fills a spinner from dbH.getTablesFromDatabase, and each selection runs getTableInfo, which
 * picks a query, shows or hides the date filter and renders the cursor into the WebView. The
 * Generar button then runs fnGenerar, which queries again with the typed date range and renders
 * the result. setDefaults must run after rootView is inflated, because every view lookup goes
 * through it, and the fragment registers itself under key 4 in the shared Constants.MAP_FR.
 */
package cyroto.mobile.satcacao.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.DateDisplayPicker;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;

import java.util.HashSet;

public class Revisar extends Fragment {
    View rootView;
    WebView wv;
    Spinner cbo;
    DBHelper dbH;
    Context cntxt;
    ProgressBar pb;
    FuncionesGenerales func;
    String style;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fr_revisar, container, false);
            // If anything in this block throws, the stack trace is printed and onCreateView
            // returns null, so the fragment ends up with no view.
            Constants.MAP_FR.put(4, this);
            Constants.tab_active = 4;
            this.setDefaults();
            this.setButtonListeners();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return rootView;
    }
    public void setDefaults() {
        try {
            cntxt = getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            // Passes the same database name and version 46 that Seleccion and Subir_datos pass.
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
            cbo = rootView.findViewById(R.id.cbo_tablas);
            wv = rootView.findViewById(R.id.wbv);
            pb = rootView.findViewById(R.id.pb_revisar_loading);
            // Constants.progressBar is shared: Subir_datos also assigns its own bar to it, so the
            // bar used is whichever fragment set it last.
            Constants.progressBar = pb;
            HashSet<String> hs = new HashSet<>();
            // Each spinner entry must become a table name once passed through
            // func.replace_spaces(…, false), because getTableInfo puts that result straight into
            // "SELECT * FROM".
            Cursor c = dbH.getTablesFromDatabase(hs);
            func.fillCombo(cbo, c, false, false, true);
            cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    func.showProgress(true);
                    // Writes the loading message first, then overwrites it with the table HTML.
                    // Both writes happen in the same callback, after getTableInfo returns.
                    func.setHTMLValue(wv, getString(R.string.msg_cargando));
                    func.setHTMLValue(wv,getTableInfo(cbo.getSelectedItem().toString()));
                    func.showProgress(false);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // Clears the WebView until a selection renders a table.
            wv.loadUrl("about:blank");
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void mostrarFiltroFecha(boolean mostrar) {
        int visibility = (mostrar) ? View.VISIBLE : View.GONE;
        // Prefills both date fields from dbH.getDateLimit, so fnGenerar has values to check with
        // func.validaFecha.
        rootView.findViewById(R.id.divFechas).setVisibility(visibility);
        if(mostrar) {
            DateDisplayPicker txt_ini = rootView.findViewById(R.id.txtInicio);
            DateDisplayPicker txt_fin = rootView.findViewById(R.id.txtFin);
            txt_ini.setText(dbH.getDateLimit("max"));
            txt_fin.setText(dbH.getDateLimit("max"));
        }
    }

    /**
     * Filters by the typed date range. When func.validaFecha fails, it alerts and returns without
     * running any query. "capturas" filters muestreo, the table getTableInfo shows for it.
     */
    public void fnGenerar(String table_name) {
        // Example: for an entry that reduces to "capturas", the name becomes muestreo,
        // getRegistrosQuery takes its default branch and builds "SELECT * FROM muestreo WHERE 1 =
        // 1  AND fecha BETWEEN 'ini' AND 'fin'".
        if(func.replace_spaces(table_name, false).equals("capturas")) table_name = "muestreo";
        String fecha_ini = ((TextView)rootView.findViewById(R.id.txtInicio)).getText().toString();
        String fecha_fin = ((TextView)rootView.findViewById(R.id.txtFin)).getText().toString();
        String sql = "";
        boolean validaFechas = func.validaFecha(fecha_ini, fecha_fin);
        if(validaFechas) {
            sql = getRegistrosQuery(table_name, " AND fecha BETWEEN '"+fecha_ini+"' AND '"+fecha_fin+"'");
        } else {
            func.alert(getString(R.string.msg_verifique_fechas));
            return;
        }
        // Try-with-resources closes the cursor even if rendering throws. An exception is only
        // printed, so the WebView keeps whatever it showed before.
        try (Cursor c = dbH.getCursorFromQuery(sql))  {
            String tabla = func.getHTMLTableFromCursor(c,table_name,"id",200,false,true,true);
            func.setHTMLValue(wv, tabla);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getRegistrosQuery(String condiciones) {
        return "SELECT * FROM muestreo WHERE 1 = 1 "+condiciones;
    }

    /**
     * "WHERE 1 = 1" lets every caller append conditions that start with AND, or append an empty
     * string. getTableInfo's capturas case passes "muestreo", so it gets the default SELECT *
     * branch.
     */
    private String getRegistrosQuery(String tabla_name, String condiciones) {
        String headerSQL = "";
        switch(tabla_name.toLowerCase()) {
            case "capturas":
                headerSQL = "SELECT t.id, tr.name as trampa, tr.nombre_campo as campo, t.fecha, act.name actividad, "+
                "CASE "+
                " WHEN t.status = 1 THEN 'Enviado'"+
                " WHEN t.status = 2 THEN 'Por Enviar' "+
                " WHEN t.status = 3 THEN 'Pendiente' "+
                " ELSE 'Otro'"+
                "END as status FROM "+tabla_name+" t INNER JOIN trampas tr on t.trampa_id = tr.id INNER JOIN catActividades act on t.actividad_id = act.id WHERE t.status > 0 "+condiciones;
                break;
            default:
                headerSQL = "SELECT * FROM "+tabla_name + " WHERE 1 = 1 "+condiciones;
                break;
        }
        return headerSQL;
    }

    private String getTableInfo(String table) {
        String table_info = "";
        try {
            // dbH is fetched again from getInstance because an earlier render of a table other
            // than capturas ended with dbH.close().
            dbH.getTablesFromDatabase(true);
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
            String query = "";
            String tabla_html = "";
            boolean esCapturas = false;
            // Example: "capturas" shows the date filter, queries muestreo and sets esCapturas to
            // true. That flag goes to the HTML builder as its last argument and keeps dbH open
            // afterwards. Any other name hides the filter and selects every row of that table.
            switch(func.replace_spaces(table, false)) {
                case "capturas":
                    this.mostrarFiltroFecha(true);
                    query = getRegistrosQuery("muestreo", "");
                    tabla_html = "muestreo";
                    esCapturas = true;
                    break;
                default:
                    this.mostrarFiltroFecha(false);
                    query = "SELECT * FROM "+func.replace_spaces(table, false);
                    tabla_html = func.replace_spaces(table, false);
                    break;
            }
            /** CREATING TABLE **************************************************************************************/
            try (Cursor cursor = dbH.getCursorFromQuery(query);) {
                table_info = func.getHTMLTableFromCursor(cursor, tabla_html, "id", 30, false, true, esCapturas);
                cursor.close();
                // Only renders of tables other than capturas close dbH. The capturas path leaves
                // it open, and fnGenerar later queries through the same dbH.
                if (!esCapturas) {
                    dbH.close();
                }
            } catch(Exception e) { e.printStackTrace(); table_info = ""; }
        } catch (Exception e) { e.printStackTrace(); table_info = ""; }
        // Any exception in either try block leaves an empty string, so the WebView is cleared
        // rather than showing an error.
        return table_info;
    }

    /**
     * Generar reads the spinner item when it is pressed, so it uses the table selected at that
     * moment.
     */
    public void setButtonListeners() {
        Button btnGenerar = rootView.findViewById(R.id.btnGenerar);
        final Spinner cbo = rootView.findViewById(R.id.cbo_tablas);
        try {
            btnGenerar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fnGenerar(cbo.getSelectedItem().toString());
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
