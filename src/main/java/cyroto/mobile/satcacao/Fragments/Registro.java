/*
 * Drives a field form that records a cacao sampling ("muestreo") for one location, together with
 * its per-plant detail rows ("detalles_muestreo"), and saves them to the local SQLite database
 * before sending them out. Static state in Constants (method, main_id and the ubicacion_* fields)
 * is read and written here. That state picks where the location comes from, which sections are
 * shown, and which header record the details belong to. Setup runs onCreateView, then setDefaults,
 * which fills the location, resets the form and may resume a stored record. The "save point"
 * button creates the header record on first use and appends a detail each time. The "save" button
 * validates, closes the record with status 2 and either sends it through APICalls or, when
 * offline, returns to the selection fragment.
 */
package cyroto.mobile.satcacao.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.API.APICalls;
import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;
import cyroto.mobile.satcacao.Validaciones;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class Registro extends Fragment {
    View rootView;
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    //Variables locales
    Map<String, String> MAP_LOCAL;
    /**
     * Detail row currently being validated and inserted; a new map is built on each
     * validateAndSetValuesDetails call, so a map already stored in MAP_LOCAL_DETAIL is not changed
     * by the next point.
     */
    Map<String, String> MAP_LOCAL_DETAIL_TMP;
    /**
     * Saved detail rows keyed by the row id returned from the insert; created lazily by
     * fnSavePoint.
     */
    Map<Integer, Map<String, String>> MAP_LOCAL_DETAIL;
    /**
     * Filled by createCapturasEdits: the first map goes from a generated EditText id to the pest
     * id read from the cursor, the second from the same EditText id to its label's generated id.
     */
    Map<Integer, Integer> MAP_PLAGAS_VIEWS, MAP_PLAGAS_VIEWS_LBLS;
    Spinner cbo;
    /**
     * Section container ids that both actualiza_divs overloads walk; only ids placed here by
     * resetForm are ever shown or hidden.
     */
    HashSet<Integer> Divs;
    TextView tvResumen;
    /**
     * True while fnSavePoint runs; habilitar does nothing while it is set, so the save buttons
     * cannot be re-enabled or disabled in the middle of a save.
     */
    boolean sending =false;
    /**
     * Legend keys mapped to their short labels; a LinkedHashMap keeps the insertion order, which
     * is the order updateLegend prints them in.
     */
    LinkedHashMap<String, String> MAP_TO_SHOW;
    //
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        try{
            // Any exception during setup is printed and null is returned, so no view is shown for
            // this fragment.
            rootView = inflater.inflate(
                    R.layout.fr_registro, container, false);
            final ListView listPoints = rootView.findViewById(R.id.listPoints);
            cntxt = getActivity();
            func = FuncionesGenerales.getInstance(cntxt);
            dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
            // Registers this instance under key 1 in the shared fragment map and marks tab 1
            // active before setDefaults runs.
            Constants.MAP_FR.put(1, this);
            Constants.tab_active = 1;
            setDefaults();
            return rootView;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    //
    //Resetea el objeto padre, y/o los campos
    public void setDefaults(){
        try{
            // Rebuilds the header map from the column list of the "muestreo" table, so every save
            // starts from the table's full set of keys.
            MAP_LOCAL = new HashMap<>();

            MAP_TO_SHOW = new LinkedHashMap<>();
            MAP_TO_SHOW.put("cuenta_registros", "#Reg");
            MAP_TO_SHOW.put("mazorcas_totales", "Mazorcas");
            MAP_TO_SHOW.put("porc_phytophthor", "% PHY");
            MAP_TO_SHOW.put("porc_escoba_bruja", "% EB");
            MAP_TO_SHOW.put("porc_monilla", "% MON");
            //----------------------------------------------------
            func.initializeMapFromTable("muestreo", MAP_LOCAL);
            //----------------------------------------------------
            TextView txtLat = rootView.findViewById(R.id.txtLat);
            TextView txtLon = rootView.findViewById(R.id.txtLon);
            TextView txtAcc = rootView.findViewById(R.id.txtAcc);
            TextView txtVal4 = rootView.findViewById(R.id.txtVal4);
            TextView lblInfoBottom = rootView.findViewById(R.id.lblInfoBottom);
            TextView lblInfoGPS = rootView.findViewById(R.id.lblInfoGPS);
            tvResumen = rootView.findViewById(R.id.lbl_resumen);

            // The location listener writes into these text views and is started before any
            // validation, which later relies on Constants.hasGPS, hasAccuracy and MAP_GPS.
            func.activateLocationListener(txtLat, txtLon, txtAcc, lblInfoGPS, txtVal4);
            //
            getValues();
            // Order matters here: getValues loads the location for the current method,
            // checkUbicacion shows or hides sections from it, and resetForm(false) clears main_id.
            // getOldInfo runs last so that it can set main_id again to a stored record that should
            // be resumed.
            checkUbicacion();
            this.resetForm(false);
            setButtonListeners();
            setTopInfo();
            getOldInfo();
            //
            if(Constants.main_id > 0){
                fillFormFromDB();
                updateLegend(tvResumen);
            }

            //
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //
    private void resetForm(boolean conindice){
        try{

            // Sections registered here are the only ones updateFormByMethod can toggle; the set
            // must exist before that call.
            Divs = new HashSet<>();
            Divs.add(R.id.div_main_info);
            Divs.add(R.id.div_tipo_sitio);
            Divs.add(R.id.div_fenologia);
            Divs.add(R.id.div_mazorcas);
            Divs.add(R.id.div_monilia);
            Divs.add(R.id.div_phytophtora);
            Divs.add(R.id.div_escoba_bruja);
            Divs.add(R.id.div_presencia_escoba_bruja);
            //
            updateFormByMethod();
            //Spinner de tipo de huerto
            Spinner cboTipoSitio = rootView.findViewById(R.id.cbo_tipo_sitio);
            // Both spinners take MAP_LOCAL and conindice. When getOldInfo resumes a record,
            // fillFormFromDB has already put the stored values into MAP_LOCAL before this call.
            func.prepareSpinner(dbH, cboTipoSitio, "tipo_huerto", "tipohuertas", MAP_LOCAL, conindice);
            //Spinner de fenologia
            Spinner cboFenologia = rootView.findViewById(R.id.cbo_fenologia);
            func.prepareSpinner(dbH, cboFenologia, "fenologia_id", "catfenologias", MAP_LOCAL, conindice);

            resetFormDetails();
            //
            updateLegend(tvResumen);
            //
            if(!conindice){
                // A plain reset forgets the current header record, so the next save point inserts
                // a new one; with conindice the id is kept and the list of its saved details is
                // redrawn.
                Constants.main_id = -1;
            }else{
                WebView wvRegistros = rootView.findViewById(R.id.wvRegistros);
                func.updateWebView(wvRegistros, (int) Constants.main_id, "detalles_muestreo");
            }
            // Both save buttons start disabled; nothing in this class enables them again except a
            // later habilitar(true) call.
            this.habilitar(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the per-plant inputs to their starting state: counts to "0" and the presence toggle
     * to off.
     */
    private void resetFormDetails(){
        HashSet<Integer> detailFields = new HashSet<>();
        detailFields.add(R.id.txt_mazorcas);
        detailFields.add(R.id.txt_monilia);
        detailFields.add(R.id.txt_phytophtora);
        detailFields.add(R.id.txt_escoba_bruja);
        detailFields.add(R.id.tb_presencia_escoba_bruja);

        for(int vw : detailFields){
            View tmp = rootView.findViewById(vw);
            // The exact runtime class is compared, so a view of any other EditText or ToggleButton
            // subclass is left unchanged.
            if (tmp.getClass() == EditText.class || tmp.getClass() == AppCompatEditText.class) {
                ((EditText) tmp).setText("0");
            }else if(tmp.getClass() == ToggleButton.class || tmp.getClass() == AppCompatToggleButton.class) {
                ((ToggleButton) tmp).setChecked(false);
            }
        }
    }
    /**
     * Looks for a stored header record to resume. For located methods it searches from today minus
     * Constants.num_dias_registro_valido for the current location. For the manual method it looks
     * for today's pending record. The "3" argument is the same number fnSavePoint passes to
     * update_main_record after each saved detail.
     */
    private void getOldInfo(){
        try{
            int exists = -1;
            if(Constants.method != 10) {
                exists = func.checkIfExistsOnTable(dbH, "muestreo", func.hoyMenos(Constants.num_dias_registro_valido), String.valueOf(Constants.ubicacion_id), "3");
            }else {
                exists = func.checkIfExistsOnTablePendingForDate(dbH, "muestreo", func.hoy(), "3");
            }
            // A found id becomes main_id, and the record is loaded before resetForm(true), so the
            // spinners receive the stored values and the detail list is shown.
            if(exists > 0){
                Constants.main_id = exists;
                fillFormFromDB();
                resetForm(true);
            }else{
                //Crear nuevo
                Constants.main_id = -1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //Obtiene los valores del QR de la trampa
    public void getValues(){
        // Fills the Constants.ubicacion_* fields according to Constants.method. Any parse or
        // lookup error is only printed, so fields assigned before the failure keep their new
        // values.
        try{
            switch(Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                    // Methods 1 and 3 read the location row from "catcampos" using the id that is
                    // already stored in Constants.ubicacion_id.
                    Cursor rec = dbH.getWithId("catcampos", String.valueOf(Constants.ubicacion_id));

                    // Closes the cursor if reading fails, adds any close error as suppressed, then
                    // rethrows to the outer catch; on success it is closed after the block.
                    try{
                        if(rec.moveToFirst()){
                            Constants.ubicacion_name = rec.getString(rec.getColumnIndex(Constants.fld_ubicacion_name));
                            Constants.ubicacion_lat = rec.getFloat(rec.getColumnIndex("latitud"));
                            Constants.ubicacion_lon = rec.getFloat(rec.getColumnIndex("longitud"));
                            Constants.ubicacion_comunidad = rec.getString(rec.getColumnIndex(Constants.fld_ubicacion_comunidad));
                            Constants.ubicacion_superficie = rec.getFloat(rec.getColumnIndex(Constants.fld_ubicacion_superficie));
                            Constants.ubicacion_tipo_comercial = rec.getInt(rec.getColumnIndex(Constants.fld_tipo_comercial));
                        }else{
                            // With no matching row the id is cleared and checkUbicacion hides the
                            // capture sections and shows the no-location message.
                            func.alert(getString(R.string.edo_no_ubicacion));
                            Constants.ubicacion_id = -1;
                            checkUbicacion();
                        }
                    }catch (Throwable e){
                        try{rec.close();}catch (Throwable e2){e.addSuppressed(e2);}
                        throw e;
                    }
                    rec.close();
                    break;
                case 2:
                    // Method 2 parses the scanned QR text; an empty text leaves every location
                    // field untouched.
                    if(Constants.qr_raw_text.compareTo("") != 0){
                        // Fields are separated by "&" and read at the positions configured in
                        // Constants. For example "a&b" yields two fields, so a configured position
                        // of 2 or more throws, and the outer catch leaves only the earlier fields
                        // set.
                        String[] vals = Constants.qr_raw_text.split("&");
                        Constants.ubicacion_id = Integer.valueOf(vals[Constants.qr_id_position]);
                        Constants.ubicacion_name = String.valueOf(vals[Constants.qr_name_position]);
                        Constants.ubicacion_lat = Float.valueOf(vals[Constants.qr_latitud_position]);
                        Constants.ubicacion_lon = Float.valueOf(vals[Constants.qr_longitud_position]);
                        Constants.ubicacion_comunidad = String.valueOf(vals[Constants.qr_campo_name_position]);
                        Constants.ubicacion_problem_trap_id = Integer.valueOf(vals[Constants.qr_problem_trap_id_position]);
                        Constants.ubicacion_table_id = Integer.valueOf(vals[Constants.qr_table_id_position]);
                        Constants.ubicacion_tipo_comercial = Integer.valueOf(vals[Constants.qr_tipo_comercial_position]);
                    }
                    break;
                case 10://Registro sin identificador de ubicacion, agregar cordenadas manuales
                    Constants.ubicacion_name = getString(R.string.lbl_no_aplica);
                    Constants.ubicacion_comunidad = getString(R.string.lbl_no_aplica);
                    // The manual method has no stored location, so name and community get the "not
                    // applicable" text and the coordinates get fixed values; setTopInfo returns
                    // before it checks coordinates for this method.
                    Constants.ubicacion_lat = 30f;
                    Constants.ubicacion_lon = -110f;
                    Constants.ubicacion_tipo_comercial = -1;
                break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //Llena el MAP_LOCAL con los valores de la DB el registro actual de la trampa (QR)
    private void fillFormFromDB(){
        // Loads the header record main_id into MAP_LOCAL. The map is first reset to the table's
        // columns, then only keys that exist both in the map and in the cursor are copied. If no
        // row is found the map is left as it was.
        try{
            final Cursor c = dbH.getWithId("muestreo", String.valueOf(Constants.main_id));
            if (c.moveToFirst()) {
                func.initializeMapFromTable("muestreo", MAP_LOCAL);
                // Iterates the map's keys rather than the cursor's columns, so extra cursor
                // columns are ignored.
                for (String key : MAP_LOCAL.keySet()) {
                    if(c.getColumnIndex(key) >= 0){
                        MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
                    }
                }
            }
            c.close();
        }catch( Exception e){
            e.printStackTrace();
        }
    }
    //Verifica que haya ubicacion -- Llamar al cambio del estado de la misma
    private void checkUbicacion(){
        // Shows the GPS, main info, capture and button sections only when a location id is set or
        // the method is manual. Otherwise it hides them and puts the no-location message in the
        // bottom label. When the location is present the label is cleared to "".
        try{
            String val = "";
            int show = 0;
            if(Constants.ubicacion_id > 0 || Constants.method == 10){
                show = View.VISIBLE;
            }else{
                show = View.GONE;
                val = getString(R.string.edo_no_ubicacion);
            }
            LinearLayout divGPS = rootView.findViewById(R.id.div_gps);
            if(divGPS != null) divGPS.setVisibility(show);
            //
            LinearLayout divMain = rootView.findViewById(R.id.div_main_info);
            if(divMain != null) divMain.setVisibility(show);
            //
            LinearLayout divCapturas = rootView.findViewById(R.id.div_registro);
            if(divCapturas != null) divCapturas.setVisibility(show);
            LinearLayout divButtons = rootView.findViewById(R.id.div_buttons);
            if(divButtons != null)divButtons.setVisibility(show);
            //
            //
            TextView lblInfoBottom = rootView.findViewById(R.id.lblInfoBottom);
            lblInfoBottom.setText(val);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Turns both save buttons on or off; each lookup is checked for null, so a layout without one
     * of them still works for the other.
     */
    public void habilitar(boolean enabled){
        // Calls made while fnSavePoint is running are ignored.
        if(!sending){
            try{
                Button btnb = rootView.findViewById(R.id.btnGuardar);
                if(btnb != null) {
                    btnb.setClickable(enabled);
                    btnb.setEnabled(enabled);
                }
                btnb = rootView.findViewById(R.id.btn_save_point);
                if(btnb != null) {
                    btnb.setClickable(enabled);
                    btnb.setEnabled(enabled);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    //Lenar los parametros informativos, de la parte superior del formcapt, y se usan en la construccion
    //  del objeto respuesta para su envio al servidor
    private boolean setTopInfo(){
        // Fills the header strip from the location and records campo_id in MAP_LOCAL. It returns
        // false when no valid location is left; setDefaults ignores that return value.
        try{
            setLimits();
            // setLimits already ran above, so the manual method still updates
            // Constants.registrosObligados before returning early.
            if(Constants.method == 10){
                return true;
            }
            // Both coordinates must be non-zero. With a location id the strip shows name,
            // community and "( lon, lat )" to five decimals; without one the QR state is cleared,
            // method drops to 0 and campo_id becomes "-1".
            if(Constants.ubicacion_lat != 0f && Constants.ubicacion_lon != 0f){
                if(Constants.ubicacion_id > 0){
                    MAP_LOCAL.put("campo_id", String.valueOf(Constants.ubicacion_id));
                    TextView txtVal1 = rootView.findViewById(R.id.txtVal1);
                    TextView txtVal2 = rootView.findViewById(R.id.txtVal2);
                    TextView txtVal3 = rootView.findViewById(R.id.txtVal3);
                    TextView txtVal4 = rootView.findViewById(R.id.txtVal4);
                    //
                    txtVal1.setText(Constants.ubicacion_name);
                    txtVal2.setText(Constants.ubicacion_comunidad);
                    txtVal3.setText("( "+ Constants.frmt_decimal_5.format(Constants.ubicacion_lon)+", "+Constants.frmt_decimal_5.format(Constants.ubicacion_lat)+" )");
                }else{
                    Constants.ubicacion_id = -1;
                    Constants.qr_raw_text = "";
                    MAP_LOCAL.put("campo_id", String.valueOf(Constants.ubicacion_id));
                    Constants.method = 0;
                    return false;
                }

            }else{
                //Desactiva todo
                func.alert(getString(R.string.msg_error_no_qr_posicion));
                // After the alert, this throw is caught by this method's own catch, which turns
                // the missing position into a false return.
                throw new EmptyStackException();
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    public void setButtonListeners(){
        // Each handler disables its button, runs the save synchronously, then re-enables it and
        // hides the keyboard. The cast assumes cntxt is the hosting Activity, as set in
        // onCreateView.
        try{//Entrada
            final Button btnContinuar = rootView.findViewById(R.id.btn_save_point);
            if(btnContinuar != null) btnContinuar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // fnSavePoint also gets the button as v and may re-enable it itself on a
                    // validation failure; the line after the call re-enables it in every case.
                    btnContinuar.setEnabled(false);
                    fnSavePoint(v);
                    btnContinuar.setEnabled(true);
                    FuncionesGenerales.hideSoftKeyboard((Activity) cntxt, v);
                    v.requestFocus();
                }
            });
            //Guardar
            final Button btnGuardar = rootView.findViewById(R.id.btnGuardar);
            if(btnGuardar != null) btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // This save only opens a dialog and returns, so the button is enabled again
                    // before the user answers it.
                    btnGuardar.setEnabled(false);
                    fnSaveSimpleWithConfirmAndObservation(v);
                    btnGuardar.setEnabled(true);
                    FuncionesGenerales.hideSoftKeyboard((Activity) cntxt, v);
                    v.requestFocus();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //Muestra los divs segun la actividad indicada por su nombre
    void updateForm(String name){
        // Looks up the id of the named activity in "cat_activity" and shows fenología for ids 1 to
        // 8. Any other id shows no section, because actualiza_divs hides every registered section
        // not in the set.
        String id_str = dbH.getIDPorValor("cat_activity", name, "name");
        HashSet<Integer> Divs = new HashSet<>();
        switch(Integer.valueOf(id_str)){
            case 1:
                Divs.add(R.id.div_fenologia);
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                Divs.add(R.id.div_fenologia);
                break;
            case 5:
            case 8:
                Divs.add(R.id.div_fenologia);
                break;
            default:
                break;
        }
        // The local set shadows the Divs field, but actualiza_divs still walks the field, so only
        // sections registered by resetForm are affected.
        actualiza_divs(Divs);
    }

    //Este metodo depende de la variable (method) que se encuentra en constants
    void updateFormByMethod(){
        // The list is passed with atributoNotGone false, which inverts it: the sections listed
        // here are hidden and every other registered section is shown. For a located method, site
        // type and witch's-broom presence are hidden; for the manual method, main info and the
        // four count sections are hidden.
        HashSet<Integer> mostrarDivs = new HashSet<>();
        if(Constants.method != 10){
            mostrarDivs.add(R.id.div_presencia_escoba_bruja);
            mostrarDivs.add(R.id.div_tipo_sitio);
        }else{
            //Metodo manual
            mostrarDivs.add(R.id.div_main_info);
            mostrarDivs.add(R.id.div_mazorcas);
            mostrarDivs.add(R.id.div_monilia);
            mostrarDivs.add(R.id.div_phytophtora);
            mostrarDivs.add(R.id.div_escoba_bruja);
        }

        actualiza_divs(mostrarDivs, false);
    }
    //
    void actualiza_divs(HashSet<Integer> hs){
        // Shows registered sections that are in hs and hides the rest; a registered id missing
        // from the layout would make tmpDiv null and throw here.
        for(int D : Divs){
            LinearLayout tmpDiv = rootView.findViewById(D);
            if(hs.contains(D)){
                tmpDiv.setVisibility(View.VISIBLE);
            }else{
                tmpDiv.setVisibility(View.GONE);
            }
        }
    }

    void actualiza_divs(HashSet<Integer> hs, boolean atributoNotGone){
        // With atributoNotGone true this behaves like the one-argument overload. With false the
        // two states swap, so sections in hs become GONE and the others VISIBLE.
        int visible = View.VISIBLE;
        int gone = View.GONE;

        if(!atributoNotGone){
            visible = View.GONE;
            gone = View.VISIBLE;
        }
        for(int D : Divs){
            LinearLayout tmpDiv = rootView.findViewById(D);
            if(hs.contains(D)){
                tmpDiv.setVisibility(visible);
            }else{
                tmpDiv.setVisibility(gone);
            }
        }
    }
    //Inserta o actualiza y sale del flujo
    public void fnSaveSimple(View v){
        // Validates the header, asks whether the record may be closed, and stores it with status
        // 2. Offline it resets and leaves through finished(). Online it passes only the current
        // main_id to APICalls.enviaRegistro.
        try{
            v.setEnabled(false);
            if(!validateAndSetValues()){
                return;
            }
            if(!canCloseRecord()){
                return;
            }
            // update_main_record recomputes the shared fields and totals before writing; the
            // success alert appears only if the database update reported success.
            if(update_main_record(2)){
                func.alert(this.getString(R.string.msg_finalizado), "success");//Es la finalizacion
            }
            //Finalizando
            if(!func.isOnline()){
                finished();
                return;
            }
            HashSet<String> hsConditions = new HashSet<>();
            hsConditions.add(String.valueOf(Constants.main_id));
            // Enviar todo!

            final APICalls api = new APICalls(cntxt);
            api.enviaRegistro(hsConditions);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //Inserta o actualiza y sale del flujo
    public void fnSaveSimpleWithConfirmAndObservation(View v){
        // Same closing flow as fnSaveSimple, but it first shows a dialog with the summary legend
        // and an observation box. Only the positive answer stores and sends; the negative answer
        // leaves the header unsaved, with MAP_LOCAL already updated by validation.
        try{
            v.setEnabled(false);
            if(!validateAndSetValues()){
                return;
            }
            if(!canCloseRecord()){
                return;
            }
            // Set up the input
            final View dlgRootView = getLayoutInflater().inflate(R.layout.dlg_observacion, null);
            // The dialog layout has its own summary label, filled from the current MAP_LOCAL
            // values.
            updateLegend(dlgRootView.findViewById(R.id.lbl_resumen_dialog));
            new AlertDialog.Builder(cntxt)
                    .setView(dlgRootView)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setNegativeButton(getString(R.string.lbl_no), null)
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //DO THE FINAL OPERATIONS
                            final EditText input = dlgRootView.findViewById(R.id.txt_observaciones);
                            // The observation is copied into MAP_LOCAL before update_main_record,
                            // so it is written with the closing status.
                            MAP_LOCAL.put("observacion", input.getText().toString());

                            // Registro.this is needed because inside the listener plain "this" is
                            // the anonymous DialogInterface.OnClickListener.
                            if(update_main_record(2)){
                                func.alert(Registro.this.getString(R.string.msg_finalizado), "success");//Es la finalizacion
                            }
                            //Finalizando
                            if(!func.isOnline()){
                                finished();
                                return;
                            }
                            HashSet<String> hsConditions = new HashSet<>();
                            hsConditions.add(String.valueOf(Constants.main_id));
                            // Enviar todo!

                            final APICalls api = new APICalls(cntxt);
                            api.enviaRegistro(hsConditions);
                        }
                    }).show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //Inserta o actualiza y sale del flujo
    public void fnSaveWithDetails(View v){
        // Inserts MAP_LOCAL as a new "muestreo" row regardless of main_id, then sends or finishes
        // like the other saves, using the new row's id.
        try{
            v.setEnabled(false);
            if(!validateAndSetValues()){
                return;
            }
            if(!canCloseRecord()){
                return;
            }

            // A non-positive id counts as a failed insert; the error alert is shown and nothing is
            // sent.
            final long id = func.insertFromMap(dbH, "muestreo", MAP_LOCAL);
            if(id <= 0){
                //Ha acurrido un error al grabar los datos
                func.alert( getString(R.string.msg_error_insercion),"error");
                return;
            }
            func.alert( getString(R.string.msg_insertado),"success");
            if(!func.isOnline()){
                finished();
                return;
            }
            HashSet<String> hsConditions = new HashSet<>();
            hsConditions.add(String.valueOf(id));
            // Enviar todo!

            final APICalls api = new APICalls(cntxt);
            api.enviaRegistro(hsConditions);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //Crea el registro principal si no existe e inserta un detalle
    public boolean fnSavePoint(View v){
        // Adds one plant detail to the current header record, creating that record on the first
        // call. It returns true only when the detail row was inserted, and clears sending on every
        // path.
        boolean ret = false;
        try{
            // Raised before any work so that habilitar calls made during this save are ignored.
            sending = true;
            long id = Constants.main_id;
            // A header record is inserted only when none exists yet. Once main_id is set, later
            // taps skip header validation and reuse it, even if the detail below then fails.
            if(id <= 0){
                if(!validateAndSetValues()){
                    sending = false;
                    return false;
                }
                id = func.insertFromMap(dbH, "muestreo", MAP_LOCAL);
                if(id <= 0){
                    //Ha acurrido un error al grabar los datos
                    func.alert( getString(R.string.msg_error_insercion),"error");
                    sending = false;
                    return false;
                }
                Constants.main_id = id;
            }
            // canInsertDetail is checked only after the header is ensured, so a refused detail
            // still leaves a created header record.
            if(!this.canInsertDetail()){
                sending = false;
                return false;
            }
            // Detail validation runs mainValidation again, because GPS state may have changed
            // since the header was created.
            if(!validateAndSetValuesDetails()){
                v.setEnabled(true);
                sending = false;
                return false;
            }
            // Links the detail to its header through the id found or created above.
            MAP_LOCAL_DETAIL_TMP.put("muestreo_id", String.valueOf(id));
            long id_detalle = func.insertFromMap(dbH, "detalles_muestreo", MAP_LOCAL_DETAIL_TMP);
            if(id_detalle <= 0){
                //Ha acurrido un error al grabar los datos
                func.alert( getString(R.string.msg_error_insercion_details),"error");
                sending = false;
                return false;
            }

            // The cached map is the same instance that was inserted; the next point builds a new
            // one, so this entry is not reused.
            if(MAP_LOCAL_DETAIL == null) MAP_LOCAL_DETAIL = new HashMap<Integer, Map<String, String>>();
            MAP_LOCAL_DETAIL.put((int)id_detalle, MAP_LOCAL_DETAIL_TMP);
            //
            func.alert( getString(R.string.msg_insertado), "success");
            //
            WebView wvRegistros = rootView.findViewById(R.id.wvRegistros);
            // Redraws the detail list for the header, then update_main_record(3) writes status 3
            // and fresh totals to the header, and only the detail inputs are reset, so the header
            // selections stay for the next plant.
            func.updateWebView(wvRegistros, (int) Constants.main_id, "detalles_muestreo");
            //
            update_main_record(3);
            //
            //  ***Reseteo de form segun el caso
            resetFormDetails();
            ret = true;
        }catch(Exception e){
            e.printStackTrace();
            v.setEnabled(true);
        }
        // Reached after a normal finish and after an exception; early returns clear the flag
        // themselves.
        sending = false;
        return ret;
    }
    public boolean mainValidation() {
        // Checks that must pass before any record is stored: GPS enabled, a full position, enough
        // accuracy, and, except in the manual method, a positive campo_id. The first failure shows
        // its own alert and returns false.
        try {

            //----------------------------------------------------
            //Validacion de GPS, Precisión, y Ubicación (QR / GPS)
            if(!Constants.hasGPS){
                func.alert(getString(R.string.msg_habilitar_GPS));
                // Returns the flag that was just found false, so this is always a false return.
                return Constants.hasGPS;
            }
            // All keys that hasAllGPSValues checks in Constants.MAP_GPS must hold values; until
            // the listener fills them the save waits.
            if(!func.hasAllGPSValues(Constants.MAP_GPS)){
                func.alert(getString(R.string.msg_esperando_posicion));
                return false;
            }

            if(!Constants.hasAccuracy){
                func.alert(getString(R.string.msg_precision));
                return Constants.hasAccuracy;
            }
            if(Constants.method != 10){
                // A campo_id that is not an integer throws and the catch returns false. A value of
                // 0 or less clears the QR location, sets method to 0 and rebuilds the form through
                // setDefaults before alerting.
                if(Integer.valueOf(MAP_LOCAL.get("campo_id")) <= 0){
                    Constants.ubicacion_id = -1;
                    Constants.qr_raw_text = "";
                    Constants.method = 0;
                    setDefaults();
                    func.alert(getString(R.string.msg_error_no_qr_posicion));
                    return false;
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    //Valida formulario
    public boolean validateAndSetValues(){
        try{
            boolean finalOK = mainValidation();
            if(!finalOK){
                return finalOK;
            }
            //----------------------------------------------------
            Validaciones vs = Validaciones.getInstance(cntxt);
            //----------------------------------------------------
            //Tiene un widget que generalmente se deshabilita junto con el Contenedor
            //  por lo que se ultiliza la Vista del widget, que una clase padre, para
            //  intentar capturar.
            Spinner cboTipoSitio = rootView.findViewById(R.id.cbo_tipo_sitio);
            // Each spinner key is cleared first, so a hidden section stores "" rather than an
            // older value; validation runs only when the spinner's parent layout is not GONE.
            // After both spinners, setAdditionalValues fills MAP_LOCAL with status 3.
            MAP_LOCAL.put("tipo_huerto", "");
            LinearLayout tmpParent = (LinearLayout) cboTipoSitio.getParent();
            // The label becomes "SITIO" in the generic message; the same pattern below gives
            // "FENOLOGÍA".
            String msg = getString(R.string.msg_valida_generico,"Sitio".replace("_", " ").toUpperCase());
            if(tmpParent.getVisibility() != View.GONE) {
                if(!vs.validarSpin(cboTipoSitio, msg, "tipohuertas", MAP_LOCAL, "tipo_huerto")){
                    cboTipoSitio.requestFocus();
                    return false;
                }
            }
            //Fenologia
            Spinner cboFenologia = rootView.findViewById(R.id.cbo_fenologia);
            MAP_LOCAL.put("fenologia_id", "");
            tmpParent = (LinearLayout) cboFenologia.getParent();
            msg = getString(R.string.msg_valida_generico,"Fenología".replace("_", " ").toUpperCase());
            if(tmpParent.getVisibility() != View.GONE) {
                if(!vs.validarSpin(cboFenologia, msg, "catfenologias", MAP_LOCAL, "fenologia_id")){
                    cboFenologia.requestFocus();
                    return false;
                }
            }
            //ACTUALIZAR MAP_LOCAL CON LOS VALORES FIJOS
            //----------------------------------------------------
            setAdditionalValues(MAP_LOCAL, 3);
            //----------------------------------------------------
        }catch(Exception e){
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_validaciones));
            return false;
        }
        return true;
    }
    //Valida los detalles del formulario
    public boolean validateAndSetValuesDetails(){
        // Builds a new detail map from the "detalles_muestreo" columns and validates only the
        // visible count fields. It derives each disease percentage from its count and the total
        // pods, then adds the shared detail fields.
        try{
            boolean finalOK = mainValidation();
            if(!finalOK){
                return finalOK;
            }
            //
            MAP_LOCAL_DETAIL_TMP = new HashMap<>();
            // Starting from the table's columns means keys that no visible field sets keep the
            // defaults given by initializeMapFromTable.
            func.initializeMapFromTable("detalles_muestreo", MAP_LOCAL_DETAIL_TMP);
            //----------------------------------------------------
            Validaciones vs = Validaciones.getInstance(cntxt);
            //----------------------------------------------------
            //Entrada
            Integer total_mazorcas = 0;
            EditText txtMazorcas = rootView.findViewById(R.id.txt_mazorcas);
            // A hidden field stores "" for its count and, for the diseases, no percentage; a
            // visible field overwrites it through the validator.
            MAP_LOCAL_DETAIL_TMP.put("mazorcas_totales", "");
            LinearLayout tmpParent = (LinearLayout) txtMazorcas.getParent();
            if(tmpParent.getVisibility() != View.GONE) {
                String msg = getString(R.string.msg_valida_generico, "mazorcas_totales".replace("_", " ").toUpperCase());
                // Pods must be at least 0; once that passes, the text is read again as the total
                // used as the upper bound for each disease count.
                if(!vs.validaEditTextMin(txtMazorcas, msg, 0f, MAP_LOCAL_DETAIL_TMP, "mazorcas_totales")){
                    txtMazorcas.requestFocus();
                    return false;
                }else {
                    total_mazorcas = Integer.valueOf(txtMazorcas.getText().toString());
                }
            }
            //
            EditText txtMonilia = rootView.findViewById(R.id.txt_monilia);
            Float porcentaje = 0f;
            MAP_LOCAL_DETAIL_TMP.put("monilla_total", "");
            tmpParent = (LinearLayout) txtMonilia.getParent();
            if(tmpParent.getVisibility() != View.GONE) {
                String msg = getString(R.string.msg_valida_generico, "monilla_total".replace("_", " ").toUpperCase());
                // Each disease count must lie between 0 and the total pods. If the pods field is
                // hidden the total stays 0, so the upper bound is 0.
                if (!vs.validaTextRango(txtMonilia, msg, 0f, total_mazorcas, MAP_LOCAL_DETAIL_TMP, "monilla_total")) {
                    txtMonilia.requestFocus();
                    return false;
                }
                // Division happens only for a positive count. For example 10 monilia out of 40
                // pods gives 10 / 40 * 100 = 25.0, stored as "25.0"; a count of 0 stores "0.0" and
                // never divides.
                if (Integer.valueOf(MAP_LOCAL_DETAIL_TMP.get("monilla_total")) > 0) {
                    porcentaje =
                            (Float.valueOf(MAP_LOCAL_DETAIL_TMP.get("monilla_total")) / Float.valueOf(total_mazorcas)) * 100;
                }

                MAP_LOCAL_DETAIL_TMP.put("porc_monilla", String.valueOf(porcentaje));
            }
            //
            EditText txtPhytophtora = rootView.findViewById(R.id.txt_phytophtora);
            porcentaje = 0f;
            MAP_LOCAL_DETAIL_TMP.put("phytophthor_total", "");
            tmpParent = (LinearLayout) txtPhytophtora.getParent();
            if(tmpParent.getVisibility() != View.GONE) {
                String msg = getString(R.string.msg_valida_generico, "phytophthor_total".replace("_", " ").toUpperCase());
                if (!vs.validaTextRango(txtPhytophtora, msg, 0f, total_mazorcas, MAP_LOCAL_DETAIL_TMP, "phytophthor_total")) {
                    txtPhytophtora.requestFocus();
                    return false;
                }
                if (Integer.valueOf(MAP_LOCAL_DETAIL_TMP.get("phytophthor_total")) > 0) {
                    porcentaje =
                            (Float.valueOf(MAP_LOCAL_DETAIL_TMP.get("phytophthor_total")) / Float.valueOf(total_mazorcas)) * 100;
                }

                MAP_LOCAL_DETAIL_TMP.put("porc_phytophthor", String.valueOf(porcentaje));
            }
            //
            EditText txtEscobaBruja = rootView.findViewById(R.id.txt_escoba_bruja);
            porcentaje = 0f;
            MAP_LOCAL_DETAIL_TMP.put("escoba_bruja_total", "");
            tmpParent = (LinearLayout) txtEscobaBruja.getParent();
            if(tmpParent.getVisibility() != View.GONE) {
                String msg = getString(R.string.msg_valida_generico,  "escoba_bruja_total".replace("_", " ").toUpperCase());
                if (!vs.validaTextRango(txtEscobaBruja, msg, 0f, total_mazorcas, MAP_LOCAL_DETAIL_TMP, "escoba_bruja_total")) {
                    txtEscobaBruja.requestFocus();
                    return false;
                }
                if (Integer.valueOf(MAP_LOCAL_DETAIL_TMP.get("escoba_bruja_total")) > 0) {
                    porcentaje =
                            (Float.valueOf(MAP_LOCAL_DETAIL_TMP.get("escoba_bruja_total")) / Float.valueOf(total_mazorcas)) * 100;
                }

                MAP_LOCAL_DETAIL_TMP.put("porc_escoba_bruja", String.valueOf(porcentaje));
            }

            //Escoba de bruja
            ToggleButton tbPresencia = rootView.findViewById(R.id.tb_presencia_escoba_bruja);
            tmpParent = (LinearLayout) tbPresencia.getParent();
            String msg = getString(R.string.msg_valida_generico, "escoba_bruja_total".replace("_", " ").toUpperCase());
            if(tmpParent.getVisibility() != View.GONE) {
                // When the presence toggle is visible it overrides the counts: escoba_bruja_total
                // becomes "1" or "0" from the toggle, and mazorcas_totales is set to "1".
                String stEscoba = (tbPresencia.isChecked() ? "1" : "0");
                MAP_LOCAL_DETAIL_TMP.put("escoba_bruja_total", stEscoba);
                MAP_LOCAL_DETAIL_TMP.put("mazorcas_totales", "1");
            }

            //----------------------------------------------------
            setAdditionalDetailValues(MAP_LOCAL_DETAIL_TMP);
            //----------------------------------------------------
        }catch(Exception e){
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_validaciones));
            return false;
        }
        return true;
    }
    //
    private boolean canInsertDetail(){
        // Both checks only delegate to FuncionesGenerales and add no local rules.
        return func.puedeInsertar();
    }
    private boolean canCloseRecord(){
        return func.puedeCerrar();
    }
    //
    public boolean update_main_record(int status){
        // Refreshes MAP_LOCAL with the given status and recomputed totals, redraws the legend from
        // it, then writes it over header row main_id. It returns false if the update fails or
        // throws.
        boolean actualizado = false;
        try{
            //
            setAdditionalValues(MAP_LOCAL, status);
            //
            updateLegend(tvResumen);
            //
            actualizado = dbH.updateWithMap("muestreo",(int)Constants.main_id, MAP_LOCAL);
        }catch (Exception e){
            e.printStackTrace();
        }
        return actualizado;
    }
    //
    private void setAdditionalValues(Map<String , String> mp, int status){
        // Stamps the header map with GPS, dates, user, year, week, access method, commercial type,
        // prospection area and totals. The status argument is written as given, and these values
        // are rebuilt on every save.
        func.GPSToMap(mp);
            // nomCreated keeps the time of the record's first save; nomUpdated takes the current time.
            mp.put(Constants.nomFecha, func.hoy());
            mp.put(Constants.nomUpdated, func.ahora());
            if(mp.get(Constants.nomCreated) == null || mp.get(Constants.nomCreated).isEmpty()) mp.put(Constants.nomCreated, func.ahora());
            mp.put(Constants.nomStatus, String.valueOf(status));
            mp.put(Constants.nomFechaHora, func.ahora());
            mp.put(Constants.nomUserID, String.valueOf(func.getUserID()));
            // "method" is always stored as "1"; the active Constants.method value goes to
            // "metodo_acceso" instead.
            mp.put("method", "1");
            mp.put("ano", String.valueOf(func.getCurrentYear()));
            mp.put("semana", String.valueOf(func.getCurrentWeek()));
            mp.put("metodo_acceso", String.valueOf(Constants.method));
            mp.put("tipo_comercial", String.valueOf(Constants.ubicacion_tipo_comercial));
            // The area comes from the location's surface through getAreaProspeccion; for example a
            // surface of 7.5 stores "2.0".
            mp.put("area_prospeccion", String.valueOf(getAreaProspeccion(Constants.ubicacion_superficie)));
            String id_str = String.valueOf(Constants.main_id);
            // Totals for the current main_id are merged into the map here, which is what
            // updateLegend shows afterwards.
            func.update_map_with_resumen(mp, id_str);//Totalizar
        // For located methods the site type is forced to 1 after the spinner value was validated,
        // overriding it; the manual method keeps its own selection.
        if(Constants.method != 10){
            mp.put("tipo_huerto", String.valueOf(1));//Solamente 1
        }
    }
    private void setAdditionalDetailValues(Map<String , String> mp){
        // Each detail map is new, so created and updated get the same current time, and status is
        // fixed at "2".
        func.GPSToMap(mp);
        mp.put(Constants.nomUpdated, func.ahora());
        mp.put(Constants.nomCreated, func.ahora());
        mp.put(Constants.nomStatus, "2");
        mp.put(Constants.nomFechaHora, func.ahora());
        mp.put(Constants.nomUserID, String.valueOf(func.getUserID()));
        // The plant number continues the series of the current header; with 3 saved details for
        // main_id the next one gets "4".
        mp.put("numero_planta", String.valueOf(dbH.getCountDetalle(String.valueOf(Constants.main_id)) + 1) );//Numero_consecutivo en la serie
    }

    //final O cancel
    public void finished(){
        // Clears the shared location and record state, rebuilds the form for a fresh start, and
        // switches to the Seleccion fragment.
        FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        //-------------------------------------------------------------------------------
        Constants.ubicacion_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.method = 0;
        Constants.main_id = -1;
        // Float.MIN_VALUE is the smallest positive float, so getAreaProspeccion returns that value
        // itself, not -1, until a new location sets the surface.
        Constants.ubicacion_superficie = Float.MIN_VALUE;
        //-------------------------------------------------------------------------------
        setDefaults();
        // setDefaults already runs resetForm(false) once; this second call repeats it with the now
        // cleared state.
        resetForm(false);
        //-------------------------------------------------------------------------------
        func.changeFragment(new Seleccion());
    }
    //
    private void createCapturasEdits(View container){
        // Builds one label and numeric input row per pest of the location's problem trap inside
        // the given container, which must be a LinearLayout. With no trap id it adds only a "no
        // problems found" label.
        try{
            MAP_PLAGAS_VIEWS = new HashMap<>();
            MAP_PLAGAS_VIEWS_LBLS = new HashMap<>();
            // The maps are replaced before the check, so a location without a trap leaves them
            // empty rather than holding views from an earlier location.
            if(Constants.ubicacion_problem_trap_id <= 0){
                TextView tvNoFound = new TextView(cntxt);
                tvNoFound.setText(getString(R.string.lbl_no_problems_found));
                ((LinearLayout)container).addView(tvNoFound);
                return;
            }
            // The cursor is closed on the error path with any close failure suppressed, and after
            // the loop on success.
            Cursor rec = dbH.getPlagasPorCombinacion(String.valueOf(Constants.ubicacion_problem_trap_id));
            try{
                if(rec.moveToFirst()){
                    do{
                        TextView tvEdit = new TextView(cntxt, null, 0, R.style.lblcaptura_right );
                        EditText eEdit = new EditText(cntxt, null, 0, R.style.txtBox_number);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,  LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,  LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        params.setMarginEnd(5);
                        //Diseno del parent
                        LinearLayout div = new LinearLayout(cntxt);
                        div.setLayoutParams(layoutParams);
                        div.setOrientation(LinearLayout.HORIZONTAL);
                        //Diseno de los hijos
                        tvEdit.setLayoutParams(params);
                        tvEdit.setText(rec.getString(rec.getColumnIndex("txt"))+":");
                        int tvId = View.generateViewId();
                        tvEdit.setId(tvId);
                        //
                        eEdit.setLayoutParams(params2);
                        int eEditId = View.generateViewId();
                        eEdit.setId(eEditId);
                        //
                        MAP_PLAGAS_VIEWS.put(eEditId, rec.getInt(rec.getColumnIndex("id")));
                        MAP_PLAGAS_VIEWS_LBLS.put(eEditId, tvId);
                        //Agregar hijos al parent
                        div.addView(tvEdit);
                        div.addView(eEdit);
                        //Agregar Parent al contenedor (panel)
                        ((LinearLayout)container).addView(div);
                    }while(rec.moveToNext());
                }
            }catch (Throwable e){
                try{rec.close();}catch (Throwable e2){e.addSuppressed(e2);}
                throw e;
            }
            rec.close();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    //Area de prospeccion segun la superficie de la ubicacion
    private float getAreaProspeccion(Float superficie){
        // Maps a surface to a prospection area in tiers. Values between 0 and 1 are returned as
        // is, for example 0.4 gives 0.4. Then [1,5) gives 1, [5,12) gives 2, [12,30) gives 4, and
        // 30 or more gives 5. Zero or negative surfaces give -1.
        float retVal = -1;
        if(superficie > 0 && superficie < 1){
            retVal =  superficie;
        }else if(superficie >= 1 && superficie < 5){
            retVal =  1;
        }else if(superficie >= 5 && superficie < 12){
            retVal =  2;
        }else if(superficie >= 12 && superficie < 30){
            retVal =  4;
        }else if(superficie >= 30){
            retVal =  5;
        }
        return retVal;
    }
    /**
     * setTopInfo calls this first, so the flag matches the current method even when that method
     * returns early.
     */
    private void setLimits(){
        //Los registros son obligados salvo en el metodo manual
        if( Constants.method == 10){
            Constants.registrosObligados = false;
        }else{
            Constants.registrosObligados = true;
        }
    }

    private void updateLegend(TextView tvInfo){
        // Builds an HTML summary in MAP_TO_SHOW order from MAP_LOCAL, skipping missing keys and
        // values that are "" or "0".
        String leyenda = "";

        for (String key : MAP_TO_SHOW.keySet()) {
            if(MAP_LOCAL.containsKey(key)){
                //Si el valor no es vacio
                if(MAP_LOCAL.get(key).compareTo("") != 0 && MAP_LOCAL.get(key).compareTo("0") != 0){
                    // Values with a "." after the first character are shown with two decimals
                    // using the default locale. For example cuenta_registros "3" and porc_monilla
                    // "25.0" give "<b>#Reg:</b> 3 | <b>% MON:</b> 25.00".
                    leyenda += "<b>"+MAP_TO_SHOW.get(key)+":</b> "+ (MAP_LOCAL.get(key).indexOf(".") > 0 ? String.format("%.2f", Float.valueOf(MAP_LOCAL.get(key)) ) :  MAP_LOCAL.get(key) )+" | ";
                }
            }
        }
        if(leyenda.length() > 0){
            // Drops the trailing " | " separator, three characters long, left by the last shown
            // entry.
            leyenda = leyenda.substring(0, leyenda.length() -3 );
        }
        // Html.fromHtml turns the <b> tags into bold label text; an empty legend clears the view.
        tvInfo.setText(Html.fromHtml(leyenda));
    }
}
