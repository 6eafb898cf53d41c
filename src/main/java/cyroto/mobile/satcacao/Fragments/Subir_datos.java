/*
 * Sends local records with status 2 to the server, either by their ids or by uploading the whole
 * database file. updateLegend counts those rows across all tables and shows the count.
 * fnCargarDatos collects their id values and passes the set to APICalls.enviaRegistro, while
 * fnSubirArchivo disables the screen's controls, points the shared progress views at this screen
 * and calls func.subir_bd. Both actions stop with a warning, before any query or upload, when
 * func.isOnline returns false.
 */
package cyroto.mobile.satcacao.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.API.APICalls;
import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;

import java.util.HashSet;

import org.json.JSONObject;

public class Subir_datos extends Fragment {

    TextView tv;
    View rootView;
    private JSONObject res;
    /**
     * Reset to 0 at the start of every fnCargarDatos call.
     */
    private int RegInsertados = 0;
    Context cntxt;
    DBHelper dbH;
    FuncionesGenerales func;
    /**
     * Set by updateLegend, which setDefaults calls when the view is created.
     */
    private int NUM_REG;
    int delay = 40;
    int maxBarValue = 200;
    int typeBar = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_subir_datos, container, false);
        cntxt = getActivity();
        func = FuncionesGenerales.getInstance(cntxt);
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        Constants.MAP_FR.put(2, this);
        Constants.tab_active = 2;
        this.setDefaults();
        return rootView;
    }
    public void setDefaults() {
        try {
            updateLegend();

            this.setButtonListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fnCargarDatos(final View view) {
        RegInsertados = 0;
        // Because this is a set, an id value read from several rows is kept and sent only once.
        HashSet<String> ids = new HashSet<>();
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        if(!func.isOnline()) { func.alert(getString(R.string.msg_error_no_connection),"warning"); return; };

        try (Cursor c = dbH.selectIdsPorStatusAllTables(2);) {
            maxBarValue = NUM_REG;
            // A cursor with zero rows and one where moveToFirst fails both end in the same "cero
            // registros" warning. The id column index is looked up on each row, and a row without
            // that column adds nothing.
            if(c.getCount() > 0) {
                if(c.moveToFirst()) {
                    int index;
                    do {
                        index = c.getColumnIndex("id");
                        if (index >= 0) ids.add(func.getStringValueFromCursor(c, index));
                    } while (c.moveToNext());
                    if (ids.size() > 0) {
                        // Called only when at least one id was read, so an all-skipped cursor
                        // sends nothing and shows no warning.
                        new APICalls(cntxt).enviaRegistro(ids);
                    }
                } else { func.alert(getString(R.string.msg_error_cero_registros),"warning"); }
            } else { func.alert(getString(R.string.msg_error_cero_registros),"warning"); }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLegend() {
        NUM_REG = dbH.getNumRegistrosPorStatusAllTables(2);
        TextView lblConteo = rootView.findViewById(R.id.lblConteo);
        String msg = getString(R.string.msg_registros_pendientes, String.valueOf(NUM_REG));
        lblConteo.setText(msg);
    }

    public void fnSubirArchivo(View view) {
        if(!func.isOnline()) { func.alert(getString(R.string.msg_error_no_connection),"warning"); return; };
        try {
            // Reassigns the shared progress views to this screen before subir_bd runs. Revisar
            // also writes Constants.progressBar.
            Constants.progressText = rootView.findViewById(R.id.lbl_info_subir_archivo);
            Constants.progressBar = rootView.findViewById(R.id.pb_subir_archivo);
            func.enable_view_controls("subir_bd",rootView, false);
            func.showProgress(true);
            func.subir_bd(rootView);
        } catch(Exception e) {
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_file_upload),"error");
            // The controls are re-enabled here only when an exception is thrown.
            func.enable_view_controls("subir_bd",rootView, true);
        }
    }

    enum types{
        INTEGER,
        INT,
        TEXT,
        REAL,
        NULL
    }

    public void setButtonListeners() {
        rootView.findViewById(R.id.btn_cargar_pendientes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCargarDatos(view);
            }
        });
        rootView.findViewById(R.id.btn_subir_archivo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnSubirArchivo(view);
            }
        });
    }
}
