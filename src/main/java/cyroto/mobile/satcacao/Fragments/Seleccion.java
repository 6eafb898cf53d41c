/*
 * Lets the user pick a field from catcampos, or start a sample without one, and then switches to a
 * new Registro fragment. onCreateView registers the fragment under key 0 in Constants.MAP_FR and
 * calls func.resetMaps. setDefaults then starts func.activateLocationListener with the coordinate
 * labels and the points list, fills the spinner from catcampos and shows how many locations are
 * stored. The choice is handed on only through static fields in Constants: method is 3 with the
 * field's id for a chosen field, 10 with Integer.MIN_VALUE for the traspatio button, and 0 with -1
 * when nothing is selected.
 */
package cyroto.mobile.satcacao.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;

public class Seleccion extends Fragment {

    DBHelper dbH;
    Spinner cbo;
    View rootView;
    Context cntxt;
    ListView lv;
    FuncionesGenerales func;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fr_seleccion, container, false);
            cntxt = getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
            Constants.MAP_FR.put(0, this);
            Constants.tab_active = 0;
            func.resetMaps();
            this.setDefaults();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return rootView;
    }
    public void setDefaults() {
        try {
            TextView txtLat = rootView.findViewById(R.id.txtLat);
            TextView txtLon = rootView.findViewById(R.id.txtLon);
            TextView txtAcc = rootView.findViewById(R.id.txtAcc);
            TextView lblInfo = rootView.findViewById(R.id.lblInfoBottom);
            lv = rootView.findViewById(R.id.listPoints);

            func.hideSoftKeyboard(txtLat);
            func.activateLocationListener(txtLat, txtLon, txtAcc, lblInfo, lv);

            /** CARGAMOS COMBOS **/
            cbo = rootView.findViewById(R.id.spin_list);
            // The spinner listener ignores position 0, so the first entry of this list never
            // selects a field.
            func.fillComboFromTable(dbH, "catcampos",cbo, true, false);

            // Position 0 is set before the listener is attached, and the listener returns early on
            // 0 in any case, so opening the screen does not jump to Registro.
            cbo.setSelection(0, false);
            this.listenerToSpinner(cbo);
            // resetRegistro only acts when passed true, so this call changes nothing.
            this.resetRegistro(false);

            this.setButtonListeners();

            this.updateList();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void fnListAll(View view) {
        try {
            cbo = rootView.findViewById(R.id.spin_list);
            // performClick opens the spinner's dropdown, so "list all" goes through the same
            // selection listener as a normal pick.
            cbo.performClick();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void fnTraspatioSilvestreVivero(View view) {
        try {
            // Sets method 10 and ubicacion_id Integer.MIN_VALUE. These values differ both from a
            // chosen field (3 and the real id) and from onNothingSelected (0 and -1).
            Constants.method = 10;
            Constants.ubicacion_id = Integer.MIN_VALUE;
            this.resetRegistro(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void updateList() {
        // Stays -1 if the count cursor has no row, and in that case the labels and list keep their
        // layout state.
        int total_ubicaciones = -1;
        TextView lblInfo = rootView.findViewById(R.id.lblUbicInfo);
        TextView lblTitle = rootView.findViewById(R.id.lblTitleUbic);
        String title = getString(R.string.lbl_ubic_cercanas, Constants.distLat);
        lblTitle.setText(title);
        try {
            Cursor c = dbH.getCountFromTable("catcampos", true);
            if (c.moveToFirst()) {
                total_ubicaciones = c.getInt(0);
                // Example: a count of 0 hides the list and title and shows msg_no_ubicaciones in
                // the error colour. Any positive count shows both, with the total formatted by
                // frmt_int_miles.
                if(total_ubicaciones > 0) {
                    lv.setVisibility(View.VISIBLE);
                    lblTitle.setVisibility(View.VISIBLE);
                    lblInfo.setText(getString(R.string.lbl_ubic_info, Constants.frmt_int_miles.format(total_ubicaciones)));
                    lblInfo.setTextColor(getResources().getColor(R.color.info_text));
                } else {
                    lv.setVisibility(View.GONE);
                    lblTitle.setVisibility(View.GONE);
                    lblInfo.setText(getString(R.string.msg_no_ubicaciones));
                    lblInfo.setTextColor(getResources().getColor(R.color.error_color));
                }
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
            // On failure, the exception's message appears in lblInfo.
            lblInfo.setText(e.getMessage());
            lblInfo.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    public void setButtonListeners() {
        Button btnTraspatioSilv = rootView.findViewById(R.id.btn_trassilviv);
        btnTraspatioSilv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnTraspatioSilvestreVivero(view);
            }
        });
        Button btnListAllUbic = rootView.findViewById(R.id.btnListAll);
        btnListAllUbic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnListAll(view);
            }
        });
    }
    
    public void listenerToSpinner(Spinner cbo) {
        cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    // Position 0 returns without touching any Constants field.
                    if (position == 0) { return; }
                    String selName = parentView.getItemAtPosition(position).toString();
                    // Both sides are trimmed and lower-cased, so the entry " Campo A " matches a
                    // stored "campo a" in any case. The name is bound as a parameter, and when
                    // several rows match, moveToFirst takes the first one SQLite returns.
                    String sql_sel = "SELECT "+Constants.fld_ubicacion_id+" FROM catcampos"+
                            " WHERE trim(lower("+Constants.fld_ubicacion_name+")) = ?";
                    try (Cursor c = dbH.getWritableDatabase().rawQuery(sql_sel, new String[]{selName.toLowerCase().trim()});) {
                         if (c.moveToFirst()) {
                             Constants.method = 3;
                             Constants.ubicacion_id = c.getInt(c.getColumnIndex(Constants.fld_ubicacion_id));
                             // Navigates only when a matching row was found. With no match, method
                             // and ubicacion_id keep their previous values.
                             resetRegistro(true);
                         }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Constants.method = 0;
                Constants.ubicacion_id = -1;
                Constants.qr_raw_text = "";
                Constants.ubicacion_tipo_sitio_id = -1;
            }
        });
    }

    public void resetRegistro(boolean isResetRegistro) {
        if(isResetRegistro) {
            // Creates a new Registro instance on every call, so nothing is reused from an earlier
            // one.
            Fragment fragment = new Registro();
            /** Desmarcamos el elemento seleccionado del menú **/
            if(Constants.selectedItem != null) {
                Constants.selectedItem.setChecked(false);
            }
            /** CAMBIAMOS A MENU REGISTRO **/
            func.changeFragment(fragment);
        }
    }
}
