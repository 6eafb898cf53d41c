/*
 * Builds a grid of checkboxes, one for each name returned by the database helper's sync query, and
 * passes the set of checked names to the general-functions helper when the start button is
 * pressed. onCreateView inflates the layout and gets both singleton helpers. It also stores this
 * fragment in the shared fragment map under key 7 and records tab 7 as active, then calls
 * setDefaults to fill the grid and wire the controls. The checkboxes themselves are the only
 * record of which names are selected. Both the start button and the select-all box read them from
 * the table layout at click time.
 */
package cyroto.mobile.satcacao.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;

import java.util.HashSet;

import org.json.JSONObject;

public class SyncCat extends Fragment {
    Context cntxt;
    View rootView;
    DBHelper dbH;
    private int NUM_REG;
    private int RegInsertados = 0;
    FuncionesGenerales func;
    int delay = 40;
    private JSONObject res;
    TextView tv;
    int maxBarValue = 200;
    int MAX_VALUE;
    int typeBar = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_sync_cat, container, false);
        cntxt = getActivity();
        func = FuncionesGenerales.getInstance(cntxt);
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        // Other code can reach this fragment through the shared map and the active-tab value,
        // which are both set here.
        Constants.MAP_FR.put(7, this);
        Constants.tab_active = 7;
        setDefaults();
        return rootView;
    }
    public void setDefaults(){
        // Any exception from building the grid is printed and swallowed. An exception thrown
        // before createList's own try block also skips setButtonListeners, leaving the button and
        // select-all box unwired.
        try {
            createList();
            setButtonListeners();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Places checkboxes two per row. col starts at 1 and rises after each add, and reaching 3
     * attaches the full row and starts a new one. For example, five names give rows of 2, 2 and 1.
     * An empty cursor attaches no row at all.
     */
    public void createList(){
        TableLayout tbl = rootView.findViewById(R.id.tbl_tables);
        TableRow tbl_row = new TableRow(cntxt);
        tbl_row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT));
        // Try-with-resources closes the cursor even when a row fails. Each label comes from the
        // cursor's "name" column.
        try(Cursor cTables = dbH.getTablesFromDatabaseForSync()){
            int col= 1;
            if (cTables.moveToFirst()) {
                do{
                    // two checkboxes per row
                    if(col==3){
                        tbl.addView(tbl_row);
                        tbl_row = new TableRow(cntxt);
                        tbl_row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                                TableLayout.LayoutParams.WRAP_CONTENT,1));
                        col = 1;
                    }
                    CheckBox chk = new CheckBox(cntxt);
                    chk.setText(cTables.getString(cTables.getColumnIndex("name")));
                    chk.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    // Every name starts checked, so pressing start without changes sends all
                    // listed names.
                    chk.setChecked(true);
                    tbl_row.addView(chk);
                    col++;
                }
                while (cTables.moveToNext());
                tbl.addView(tbl_row);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Walks every row and every cell, casting each child to TableRow and CheckBox, and keeps the
     * text of the checked ones. The HashSet collapses duplicate labels into one entry. A failed
     * cast aborts the walk, and updateTable is then never called.
     */
    public void fnStartSync(View v){
        try {
            HashSet<String> tablas = new HashSet<>();
            TableLayout tbl = rootView.findViewById(R.id.tbl_tables);
            // obtiene cada row
            for (int i = 0; i < tbl.getChildCount(); i++) {
                TableRow row = (TableRow) tbl.getChildAt(i);
                // obtiene cada colum
                for (int j = 0; j < row.getChildCount(); j++) {
                    CheckBox chk = (CheckBox) row.getChildAt(j);
                    if (chk.isChecked()) {
                        tablas.add(chk.getText().toString());
                    }
                }
            }
            func.updateTable(tablas);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    public void setButtonListeners(){
        Button btn_download = rootView.findViewById(R.id.start_sync);
        btn_download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fnStartSync(v);
            }
        });
        CheckBox chkAll = rootView.findViewById(R.id.chk_sel_all);
        chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    TableLayout tbl = rootView.findViewById(R.id.tbl_tables);
                    // obtiene cada row
                    for (int i = 0; i < tbl.getChildCount(); i++) {
                        // The exact-class test skips any child that is not a plain TableRow or
                        // CheckBox, subclasses included, instead of failing on a cast.
                        if (tbl.getChildAt(i).getClass() == TableRow.class) {
                            TableRow row = (TableRow) tbl.getChildAt(i);
                            // obtiene cada colum
                            for (int j = 0; j < row.getChildCount(); j++) {
                                if (row.getChildAt(j).getClass() == CheckBox.class) {
                                    CheckBox chk = (CheckBox) row.getChildAt(j);
                                    // Each box is set to the master box's new state, so unchecking
                                    // select-all clears the whole grid.
                                    chk.setChecked(isChecked);
                                }
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
}
