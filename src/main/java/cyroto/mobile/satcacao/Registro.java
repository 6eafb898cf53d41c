/*
 * Runs the point-by-point sampling screen. It works out which location is being sampled from the
 * access mode in Constants.method, shows the matching input groups, checks each entry and saves it
 * as a detail row, then closes the sample and tries to upload it. State is shared through static
 * fields of Constants: MAP_REG holds the main record and MAP_REG_DET the current detail, and
 * validation fills both before the insert methods read them. setDefaults runs after the view is
 * inflated, and its steps keep a fixed order because later steps read values that earlier ones
 * set. Saving a point goes through validateAndSetValues and then guardaPunto, and finishing goes
 * through terminarRegistro, which ends by resetting everything through finished.
 */
package cyroto.mobile.satcacao;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and helpers are looked up again on every setDefaults call, so these fields hold only the
 * references from the latest rebuild of the screen.
 */
public class Registro extends Fragment {
	/**
	 * Every findViewById call goes through this inflated layout, so any method other than
	 * onCreateView needs it to be non-null.
	 */
	View rootView;
	Context cntxt;
	/**
	 * A new helper is created on every setDefaults call, including the calls made after a failed
	 * location check and from finished.
	 */
	DBHelper dbH;
	
	TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5;
	TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom, lblInfoGPS, txtDistancia;
	/**
	 * Today's date as year-month-day text, set in setDefaults. It is used both to find today's
	 * unfinished record and as the fecha column, so a screen left open across midnight keeps the
	 * old day until setDefaults runs again.
	 */
	String hoy;
	FuncionesGenerales func;

	/**
	 * Set to true only when getValues sees mode 3. It selects the looser limits in setLimits and
	 * the "2" flag in the same-day record lookup.
	 */
	boolean isTraspatioSilvestre = false;

	/**
	 * Prints at most five decimals and drops trailing zeros: 17.5 prints as "17.5" and -93.123456
	 * as "-93.12346".
	 */
	DecimalFormat format = new DecimalFormat("#.#####");

	public Registro() {
	}

	/**
	 * Inflates the layout and runs the whole setup. Any exception returns null, which leaves the
	 * fragment without a view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		try{
			rootView = null;
			rootView = inflater.inflate(R.layout.registro, container, false);
			// The activity is the context for the helpers and the location service, so it must be
			// set before setDefaults runs.
			cntxt = this.getActivity();
			setDefaults();
			return rootView;
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the screen state and may run many times, so each step must cope with repeated runs.
	 * Order matters: checkUbicacion picks the visible sections, resetForm fills the spinners and
	 * sets main_id to -1, getValues may then set main_id and select a spinner entry from the
	 * adapter that resetForm filled, and setTopInfo reads the coordinates that getValues loaded.
	 */
	public void setDefaults(){
		try{
			func = new FuncionesGenerales(cntxt);

			dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, 4);

			tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
			tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
			tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
			tvDist = (TextView) rootView.findViewById(R.id.txtVal4);
			lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
			lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

			hoy = DateFormat.format("yyyy-MM-dd", new Date()).toString();

			Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// The listener of an earlier run is removed so only one receives fixes.
			if(Constants.mlocListener != null) Constants.mlocManager.removeUpdates(Constants.mlocListener);
			// The listener is kept in Constants so the next setDefaults run can remove it. It is
			// handed the coordinate views, MAP_REG and the GPS label to work with.
			Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, Constants.MAP_REG, lblInfoGPS);
			// A minimum time and distance of zero ask for every fix the GPS provider delivers.
			Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, Constants.mlocListener);
			// Read once here. validateAndSetValues checks this saved value, so turning GPS on
			// later is only seen after setDefaults runs again.
			Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			checkUbicacion();
			resetForm();
			getValues();
			setTopInfo();
			setButtonListeners();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the location details for the current access mode into Constants, applies the mode's
	 * limits, and reopens today's in-progress record for the same location if one exists.
	 */
	public void getValues(){
		try{
			// The defaults are reset before the switch so that only mode 3 changes them.
			isTraspatioSilvestre = false;
			Constants.valorReferencia = 35;
			Constants.numeroDeLineas = 10;

			switch(Constants.method){
			case 0:
				// Mode 0 has no location. The negative id skips both the database lookup and the
				// search for today's record.
				Constants.ubicacion_id = -9999;
				break;
			// Modes 1 and 4 read the stored location by id. If no row is found, the previous
			// Constants values stay and only an alert is shown.
			case 1: case 4:
				//Obtiene la ubicación de la Base de datos.
				if(Constants.ubicacion_id > 0){

					// The cursor is closed in the finally block even when reading a column throws.
					Cursor cursor = null;
					try {
						cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
						if (cursor.moveToFirst()) {
							Constants.ubic_campo_name = cursor.getString(cursor.getColumnIndex("referencia"));
							Constants.ubic_comunidad_name = cursor.getString(cursor.getColumnIndex("comunidad"));
							Constants.ubic_superficie = cursor.getFloat(cursor.getColumnIndex("superficie"));
							Constants.ubic_tipo_huerto = cursor.getInt(cursor.getColumnIndex("tipo_huerto"));
							Constants.ubic_tipo_comercial = cursor.getInt(cursor.getColumnIndex("tipocomercial_id"));
							Constants.ubicacion_lat = cursor.getFloat(cursor.getColumnIndex("latitud"));
							Constants.ubicacion_lon = cursor.getFloat(cursor.getColumnIndex("longitud"));
						}else{
							func.alert(getString(R.string.msg_adv_nocencuentra));
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						if(cursor != null){
							cursor.close();
						}
					}
				}
				break;
			case 2:
				//Lee el QR de la forma antigua.
				if(Constants.qrRawText.compareTo("") != 0){
					// The old-format text is split on ampersands and needs at least ten fields:
					// index 0 is the id, 1 the field name, 2 the area, 3 and 4 latitude and
					// longitude, 5 the orchard type, 8 the community and 9 the commercial type; 6
					// and 7 are not read. Too few fields or a non-number throws and shows the QR
					// error, and values assigned before the failure are kept.
					try {
						String tempInfo[] = Constants.qrRawText.split("&");
						Constants.ubicacion_id = Integer.valueOf(tempInfo[0]);
						Constants.ubicacion_lat = Float.valueOf(tempInfo[3]);
						Constants.ubicacion_lon = Float.valueOf(tempInfo[4]);

						//Más información
						Constants.ubic_campo_name = tempInfo[1];
						Constants.ubic_comunidad_name = tempInfo[8];
						Constants.ubic_superficie = Float.valueOf(tempInfo[2]);
						Constants.ubic_tipo_huerto = Integer.valueOf(tempInfo[5]);
						Constants.ubic_tipo_comercial = Integer.valueOf(tempInfo[9]);
					} catch (Exception ex) {
						func.alert(getString(R.string.msg_error_QR));
						ex.printStackTrace();
					}
					
				}
				break;
			case 3:	//Modalidad Traspatio o Silvestre
				// Mode 3 uses different limits and sets both coordinates to -1. The -1 keeps
				// setTopInfo from rejecting the position as zero.
				Constants.valorReferencia = 45;
				Constants.numeroDeLineas = 6;
				isTraspatioSilvestre = true;
				Constants.ubicacion_lat = -1;
				Constants.ubicacion_lon = -1;
				break;
			}

			// Must follow the switch because it reads isTraspatioSilvestre.
			setLimits();

			Constants.MAP_REG.put("metodo_acceso", String.valueOf(Constants.method));
			
			//Busca si ya existe un registro del día con las mismas caracteristicas para continuarlo...
			if(Constants.ubicacion_id > 0){
				// Only a positive location id can match. checkIfExists receives today's date, the
				// id, status "3" (the in-progress status that actualizaPrincipal writes) and "2"
				// in mode 3 or "1" otherwise. A positive result reopens that record instead of
				// starting a new one.
				int recordFound;
				recordFound = func.checkIfExists(dbH, hoy, String.valueOf(Constants.ubicacion_id), "3", (isTraspatioSilvestre ? "2" : "1"));
				if(recordFound > 0){
					Constants.main_id = recordFound;
					fillFormFromDB();
				}else{
					// A value of -1 makes guardaPunto insert a fresh main row on the next save.
					Constants.main_id = -1;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the stored main row into MAP_REG, but only for keys that MAP_REG already holds;
	 * columns without a matching key are ignored. It then restores the phenology spinner by
	 * turning the stored id back into its display text and finding that text's position in the
	 * adapter, redraws the list of saved points and restores the notes. The spinner must already
	 * have been filled by resetForm.
	 */
	private void fillFormFromDB(){
		try{
			Cursor cursor = dbH.getWithId("muestreo", String.valueOf(Constants.main_id));
			if(cursor.moveToFirst()){
				for (String key : Constants.MAP_REG.keySet()) {
					if(cursor.getColumnIndex(key) >= 0){
						Constants.MAP_REG.put(key, cursor.getString(cursor.getColumnIndex(key)));
					}
				}

				Spinner cboFenologia = (Spinner) rootView.findViewById(R.id.cboFenologias);
				ArrayAdapter adapter = (ArrayAdapter)cboFenologia.getAdapter();
				cboFenologia.setSelection(adapter.getPosition(dbH.getValorPorID("catfenologias", Constants.MAP_REG.get("fenologia_id"))));

				WebView wvRegistros = (WebView) rootView.findViewById(R.id.wvRegistros);
				func.updateMainWebView(wvRegistros);

				EditText txtObservacion =  (EditText) rootView.findViewById(R.id.txt_observacion);
				txtObservacion.setText(null);
				txtObservacion.setText(Constants.MAP_REG.get("observacion"));
			}
			cursor.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Runs checks in a fixed order and stops at the first failure, which shows an alert and
	 * usually focuses the input at fault. The order is: GPS enabled, a complete fix, a position
	 * different from the last, acceptable accuracy, then the location or orchard type, phenology,
	 * the counts and the notes. Values that pass are written into MAP_REG and MAP_REG_DET along
	 * the way, so a later failure can leave earlier keys already updated. Any exception returns
	 * false.
	 */
	private boolean validateAndSetValues(){
		try{
			boolean isValid;
			String tempMSG;

			isValid = Constants.hasGPS;
			if(!isValid){
				tempMSG = getString(R.string.msg_habilitar_GPS);
				func.alert(tempMSG);
				return isValid;
			}

			isValid = func.hasAllGPSValues();
			if(!isValid){
				tempMSG = getString(R.string.msg_esperando_posicion);
				func.alert(tempMSG);
				return isValid;
			}

			isValid = func.isDifferentPoint();
			if(!isValid){
				tempMSG = getString(R.string.msg_esperando_cambios);
				func.alert(tempMSG);
				return isValid;
			}

			isValid = Constants.hasAccuracy;
			if(!isValid){
				tempMSG = getString(R.string.msg_precision);
				func.alert(tempMSG);
				return isValid;
			}

			// Outside mode 3 a sample needs a location id in campo_id, which setTopInfo fills.
			// Without one, the screen falls back to mode 0 and is rebuilt by setDefaults before
			// the alert is shown.
			if(Constants.method != 3){
				isValid = (Constants.MAP_REG.get("campo_id") != null && !"".equals(Constants.MAP_REG.get("campo_id")));
				if(!isValid){
					Constants.ubicacion_id = -9999; 
					Constants.qrRawText = "";
					Constants.method = 0;
					Constants.MAP_REG.put("metodo_acceso", String.valueOf(Constants.method));
					setDefaults();
					tempMSG = getString(R.string.msg_error_no_QR);
					func.alert(tempMSG);
					return isValid;
				}

				// A non-numeric campo_id throws here, and the outer catch returns false.
				isValid = (Integer.valueOf(Constants.MAP_REG.get("campo_id")) > 0);
				if(!isValid){
					Constants.ubicacion_id = -9999; 
					Constants.qrRawText = "";
					Constants.method = 0;
					Constants.MAP_REG.put("metodo_acceso", String.valueOf(Constants.method));
					setDefaults();
					tempMSG = getString(R.string.msg_error_no_QR);
					func.alert(tempMSG);
					return isValid;
				}
				Constants.MAP_REG.put("tipo_huerto", "1");
			}else{
				// In mode 3 the orchard type comes from the spinner. Its text is mapped back to an
				// id, and only an id above 0 is accepted.
				tempMSG = getString(R.string.msg_valida_9);
				Spinner cboTipoHuerto = (Spinner) rootView.findViewById(R.id.cbo_tipo_finca);
				String tempObj = cboTipoHuerto.getSelectedItem().toString();
				isValid = func.isNotEmpty(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					cboTipoHuerto.requestFocus();
					return isValid;
				}

				isValid = func.isValidSelection(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					cboTipoHuerto.requestFocus();
					return isValid;
				}

				int ID = Integer.valueOf(dbH.getIDPorValor("tipohuertas", tempObj));
				isValid = (ID > 0);
				if(!isValid){
					func.alert(tempMSG);
					cboTipoHuerto.requestFocus();
					return isValid;
				}
				Constants.MAP_REG.put("tipo_huerto", String.valueOf(ID));
			}

			tempMSG = getString(R.string.msg_valida_1);
			Spinner cboFenologia = (Spinner) rootView.findViewById(R.id.cboFenologias);
			String tempObj = cboFenologia.getSelectedItem().toString();
			isValid = func.isNotEmpty(tempObj, tempMSG);
			if(!isValid){
				func.alert(tempMSG);
				cboFenologia.requestFocus();
				return isValid;
			}

			isValid = func.isValidSelection(tempObj, tempMSG);
			if(!isValid){
				func.alert(tempMSG);
				cboFenologia.requestFocus();
				return isValid;
			}
			// Stores the id rather than the displayed text, so fillFormFromDB can map it back to a
			// spinner entry.
			Constants.MAP_REG.put("fenologia_id", dbH.getIDPorValor("catfenologias", tempObj));


			/***************************************************************************************
			 Inicio de la captura del detalle
			 ***************************************************************************************/
			if(Constants.method != 3){
				// The pod total must be a number from 0 to 10000. That total then caps each
				// disease count below it; for example, with 20 pods a monilia count of 25 fails.
				tempMSG  = getString(R.string.msg_valida_2);
				EditText tempEdit = (EditText) rootView.findViewById(R.id.txtMazorcas);
				tempObj = tempEdit.getText().toString();
				isValid = func.isNotEmpty(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.isNumeric(tempObj);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.validaRango(Float.valueOf(tempObj), tempMSG, 0, 10000);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}
				Constants.MAP_REG_DET.put("mazorcas_totales", tempObj);

				float MAX_VALUE = Float.valueOf(tempObj);
				tempMSG = getString(R.string.msg_valida_3);
				tempEdit = (EditText) rootView.findViewById(R.id.txtMonilia);
				tempObj = tempEdit.getText().toString();
				isValid = func.isNotEmpty(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.isNumeric(tempObj);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.validaRango(Float.valueOf(tempObj), tempMSG, 0, MAX_VALUE);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}
				Constants.MAP_REG_DET.put("monilla_total", tempObj);

				tempMSG = getString(R.string.msg_valida_4);
				tempEdit = (EditText) rootView.findViewById(R.id.txtPhytophtora);
				tempObj = tempEdit.getText().toString();
				isValid = func.isNotEmpty(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.isNumeric(tempObj);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.validaRango(Float.valueOf(tempObj), tempMSG, 0, MAX_VALUE);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}
				Constants.MAP_REG_DET.put("phytophthor_total", tempObj);

				tempMSG = getString(R.string.msg_valida_5);
				tempEdit = (EditText) rootView.findViewById(R.id.txtEscoba);
				tempObj = tempEdit.getText().toString();
				isValid = func.isNotEmpty(tempObj, tempMSG);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.isNumeric(tempObj);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}

				isValid = func.validaRango(Float.valueOf(tempObj), tempMSG, 0, MAX_VALUE);
				if(!isValid){
					func.alert(tempMSG);
					tempEdit.requestFocus();
					return isValid;
				}
				Constants.MAP_REG_DET.put("escoba_bruja_total", tempObj);
			}else{
				//Modalidad Traspatio o Silvestre, estos Polígonos no se toman en cuenta estos valores.
				Constants.MAP_REG_DET.put("monilla_total", "0");
				// Mode 3 records no counts, so it stores one pod with zero monilia and
				// phytophthora, and witches' broom is just the toggle as 1 or 0. With one pod, its
				// percentage later comes out as 0 or 100.
				Constants.MAP_REG_DET.put("phytophthor_total", "0");
				Constants.MAP_REG_DET.put("mazorcas_totales", "1");

				ToggleButton sw_Escoba = (ToggleButton) rootView.findViewById(R.id.sw_escoba);
				String tempSW = (sw_Escoba.isChecked() ? "1" : "0");
				Constants.MAP_REG_DET.put("escoba_bruja_total", tempSW);
			}


			EditText txtObs = (EditText) rootView.findViewById(R.id.txt_observacion);
			// Rejects a note whose trimmed length is exactly 1. Empty notes and notes of two or
			// more characters pass, so " a " fails while an empty note is stored as empty text.
			if(txtObs.getText().toString().trim().length() > 0 && txtObs.getText().toString().trim().length() <= 1){
				tempMSG = getString(R.string.msg_valida_obs);
				func.alert(tempMSG);
				return false;
			}else{
				String tempSW = txtObs.getText().toString().trim();
				Constants.MAP_REG.put("observacion", tempSW);
			}
			
			// isValid holds the result of the last check that ran, which is true once every check
			// has passed.
			return isValid;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles the save-point button. It saves only when validation passes and func.puedeInsertar
	 * allows it. On success it redraws the point list, shows an alert and clears the count inputs,
	 * while phenology and notes stay for the next point.
	 */
	public void fnGuardarPunto(View v){
		try{
			boolean isValid;
			isValid = validateAndSetValues();
			if(isValid && func.puedeInsertar()){
				isValid = guardaPunto();
				if(isValid){
					WebView wvRegistros = (WebView) rootView.findViewById(R.id.wvRegistros);
					func.updateMainWebView(wvRegistros);
					func.alert(getString(R.string.msg_actualizado));
					resetFormDetalles();
				}
			}
		}catch(Exception ex){ 
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the finish button. terminarRegistro runs only when func.puedeCerrar allows it.
	 */
	public void fnGuardar(View v){
		if(func.puedeCerrar()){
			terminarRegistro();
		}
	}
	
	/**
	 * For the first point of a record, main_id is at or below 0, so the main row is inserted first
	 * and its new id is kept in Constants.main_id before the detail is written. Later points only
	 * add details. Either way, the main row's totals are recomputed afterwards. Returns false if
	 * any insert or the update fails.
	 */
	public boolean guardaPunto(){
		try{
			boolean isValid;

			if(Constants.main_id > 0){
				isValid = insertaDetalle();
				if(!isValid){
					return isValid;
				}
			}else{
				Constants.main_id = insertaPrincipal();

				if(Constants.main_id > 0){
					isValid = insertaDetalle();
					if(!isValid){
						return isValid;
					}
				}else{
					return false;
				}
			}

			isValid = actualizaPrincipal(false);
			if(!isValid){
				return isValid;
			}

			return isValid;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Refreshes the main row from its details. Each total is the sum of that column over detail
	 * rows with status 1. Each percentage is that total divided by the pod total, times 100; for
	 * example, 3 phytophthora among 12 pods gives 25.0. A zero disease total stores "0" without
	 * dividing. The whole of MAP_REG is then written over the row whose id is main_id.
	 */
	public boolean actualizaPrincipal(boolean hasFinished){
		try{
			boolean isValid = true;
			//Trae valores para el Registro principal...
			setGeneralesPrincipal();

			// Status "3" marks a record still in progress and "2" a finished one; the same-day
			// lookup in getValues searches for "3".
			Constants.MAP_REG.put("status", "3");
			if(hasFinished){
				Constants.MAP_REG.put("status", "2");
			}

			// If a sum cursor has no row, the value already in MAP_REG for that column stays.
			Cursor cSum;
			cSum = dbH.getSumaFromDetailTable("mazorcas_totales", " AND status = 1 ");
			if(cSum.moveToFirst()){
				String tempVal = String.valueOf(cSum.getInt(cSum.getColumnIndex("mazorcas_totales")));
				Constants.MAP_REG.put("mazorcas_totales", tempVal);
			}
			cSum.close();

			cSum = dbH.getSumaFromDetailTable("phytophthor_total", " AND status = 1 ");
			if(cSum.moveToFirst()){
				String tempVal = String.valueOf(cSum.getInt(cSum.getColumnIndex("phytophthor_total")));
				Constants.MAP_REG.put("phytophthor_total", tempVal);
			}
			cSum.close();

			cSum = dbH.getSumaFromDetailTable("monilla_total", " AND status = 1 ");
			if(cSum.moveToFirst()){
				String tempVal = String.valueOf(cSum.getInt(cSum.getColumnIndex("monilla_total")));
				Constants.MAP_REG.put("monilla_total", tempVal);
			}
			cSum.close();

			cSum = dbH.getSumaFromDetailTable("escoba_bruja_total", " AND status = 1 ");
			if(cSum.moveToFirst()){
				String tempVal = String.valueOf(cSum.getInt(cSum.getColumnIndex("escoba_bruja_total")));
				Constants.MAP_REG.put("escoba_bruja_total", tempVal);
			}
			cSum.close();

			Constants.MAP_REG.put("porc_phytophthor", "0");
			if(Integer.valueOf(Constants.MAP_REG.get("phytophthor_total")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG.get("phytophthor_total"))/Float.valueOf(Constants.MAP_REG.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG.put("porc_phytophthor", tempVal);
			}

			Constants.MAP_REG.put("porc_escoba_bruja", "0");
			if(Integer.valueOf(Constants.MAP_REG.get("escoba_bruja_total")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG.get("escoba_bruja_total"))/Float.valueOf(Constants.MAP_REG.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG.put("porc_escoba_bruja", tempVal);
			}

			Constants.MAP_REG.put("porc_monilla", "0");
			if(Integer.valueOf(Constants.MAP_REG.get("monilla_total")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG.get("monilla_total"))/Float.valueOf(Constants.MAP_REG.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG.put("porc_monilla", tempVal);
			}
			isValid = dbH.modificar((int)Constants.main_id, "muestreo", Constants.MAP_REG);
			return isValid;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the new row id from the insert, narrowed from long to int, or -1 when an exception
	 * occurs.
	 */
	public int insertaPrincipal(){
		long insert = 0;
		try{
			setGeneralesPrincipal();
			insert = dbH.insertar("muestreo", Constants.MAP_REG);
		}catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
		return (int)insert;
	}

	/**
	 * Fills the general columns used by both insert and update: device id, date, current
	 * timestamps, location id, areas and commercial type. The prospected area comes from the
	 * cultivated area through getAreaProspeccion; for example, 7.5 gives 2.
	 */
	private void setGeneralesPrincipal(){
		Constants.MAP_REG.put("imei", Constants.MyIMEI);
		Constants.MAP_REG.put("fecha", hoy);
		Constants.MAP_REG.put("fecha_hora", func.ahora());
		Constants.MAP_REG.put("updated", func.ahora());
		Constants.MAP_REG.put("campo_id", String.valueOf(Constants.ubicacion_id));
		Constants.MAP_REG.put("area_prospeccion", String.valueOf(getAreaProspeccion(Float.valueOf(Constants.ubic_superficie))));
		Constants.MAP_REG.put("area_cultivo", String.valueOf(Constants.ubic_superficie));
		Constants.MAP_REG.put("tipo_comercial", String.valueOf(Constants.ubic_tipo_comercial));

		// Outside mode 3 the orchard type is fixed at 1. In mode 3 the id stored during validation
		// stays.
		if(Constants.method != 3){
			Constants.MAP_REG.put("tipo_huerto", "1");
		}
	}

	/**
	 * Builds and inserts one detail row linked to main_id. Its plant number is one more than the
	 * details already stored for that record; for example, 4 existing rows give 5. A percentage
	 * needs both a positive disease count and a positive pod total, so zero pods stores 0 instead
	 * of dividing. The position is copied from MAP_REG just before the insert. Returns false only
	 * when an exception is thrown.
	 */
	public boolean insertaDetalle(){
		try{
			Constants.MAP_REG_DET.put("muestreo_id", String.valueOf(Constants.main_id));
			Constants.MAP_REG_DET.put("fecha_hora", func.ahora());
			Constants.MAP_REG_DET.put("updated", func.ahora());
			Constants.MAP_REG_DET.put("status", "1");

			Constants.MAP_REG_DET.put("numero_planta", String.valueOf(dbH.getCountDetalle(String.valueOf(Constants.main_id)) + 1));
			Constants.MAP_REG_DET.put("porc_phytophthor", "0");
			if(Integer.valueOf(Constants.MAP_REG_DET.get("phytophthor_total")) > 0 && Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG_DET.get("phytophthor_total"))/Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG_DET.put("porc_phytophthor", tempVal);
			}

			Constants.MAP_REG_DET.put("porc_monilla", "0");
			if(Integer.valueOf(Constants.MAP_REG_DET.get("monilla_total")) > 0 && Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG_DET.get("monilla_total"))/Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG_DET.put("porc_monilla", tempVal);
			}

			Constants.MAP_REG_DET.put("porc_escoba_bruja", "0");
			if(Integer.valueOf(Constants.MAP_REG_DET.get("escoba_bruja_total")) > 0 && Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales")) > 0){
				String tempVal = String.valueOf( (Float.valueOf(Constants.MAP_REG_DET.get("escoba_bruja_total"))/Float.valueOf(Constants.MAP_REG_DET.get("mazorcas_totales"))) * 100);
				Constants.MAP_REG_DET.put("porc_escoba_bruja", tempVal);
			}

			GPSPrincipalADetalle();

			dbH.insertar("muestreo_detalle", Constants.MAP_REG_DET);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/*****************************************************************************
	 Termina el registro y manda el paquete completo de datos al servidor
	 ******************************************************************************/
	public void terminarRegistro(){
		
		// Closes the record with status "2" and recomputed totals. When online, it sends every
		// column of the main row plus the detail rows as JSON. Only a reply with success 1 and msg
		// "Insertado" marks the main row and its details with status 1, and finished resets the
		// screen once both updates succeed. Any other reply, a JSON error or being offline shows
		// an alert and still calls finished, leaving the closed record stored locally with status
		// 2. If a status update fails, only an alert is shown and the screen is not reset.
		try{
			setGeneralesPrincipal();
			Constants.MAP_REG.put("status", "2");
			boolean isValid = actualizaPrincipal(true);
			func.alert(getString(R.string.msg_actualizado));
			if(func.isOnline()){
				Map<String, String> datosLinea = new HashMap<String, String>();

				Cursor cPrinc = dbH.getAllWithId("muestreo", String.valueOf(Constants.main_id));
				cPrinc.moveToFirst();

				Cursor cDet = dbH.getAllDetallesWithMainId(String.valueOf(Constants.main_id));
				cDet.moveToFirst();

				String[] totalColumnas = cPrinc.getColumnNames();
				for(String valorCol : totalColumnas){
					String tempND = func.getStringValueFromCursor(cPrinc, cPrinc.getColumnIndex(valorCol));
					datosLinea.put(valorCol, tempND);
				}
				// Sends the local row id along with the record's columns.
				datosLinea.put("id_bd_cel", String.valueOf(Constants.main_id));
				// All detail rows are turned into one JSON text, which is sent under the key
				// detalles.
				JSONObject arrayDet = func.cur2Json(cDet, "coordenadas");
				String valorCol = arrayDet.toString();
				datosLinea.put("detalles", valorCol);
				cPrinc.close();
				cDet.close();

				JSONObject json = null;
				try {
					//Envía el registro al servidor en línea
					json = func.getJSONFromUrl("https://server.example/mobile.php/satcacao", func.getListFromMap(datosLinea));

					if (json != null) {
						if (json.has("success") && !json.isNull("success")) {
							if (json.getInt("success") == 1) {
								if (json.has("msg") && !json.isNull("success")) {
									//Valida cuando se ha guardado
									if (json.getString("msg").compareTo("Insertado") == 0) {
										List<NameValuePair> updData =  new ArrayList<NameValuePair>();
										updData.add(new BasicNameValuePair("status", "1")); //Cambia a subido
										
										isValid = false;
										
										cPrinc.moveToFirst();
										int idRegistro = 0;
										Map<String, String> MAP_DET_UPD = new HashMap<String, String>();
										Map<String, String> MAP_PRINC_UPD = new HashMap<String, String>();
										
										// The details are updated to status 1 with a fresh
										// timestamp, and the main row's id goes under muestreo_id
										// in the second map.
										MAP_DET_UPD.put("status", "1");
										MAP_DET_UPD.put("updated", func.ahora());
										
										idRegistro = (int)cPrinc.getLong(cPrinc.getColumnIndex("id"));
										MAP_PRINC_UPD.put("muestreo_id", String.valueOf(idRegistro));
										
										// The main row's status is changed first; the details are
										// only updated if that succeeds.
										isValid = dbH.modificar(idRegistro, updData);
										if(isValid){
											updData.clear();
											isValid = dbH.updateFromMap("muestreo_detalle", MAP_DET_UPD, MAP_PRINC_UPD);
											if(isValid){
												func.alert(getString(R.string.msg_insertado_linea));
												MAP_DET_UPD.clear();
												MAP_PRINC_UPD.clear();

												finished();
											}else{
												func.alert(getString(R.string.msg_error_act_status));
											}
										}else{
											func.alert(getString(R.string.msg_error_act_status));
										}
										
									} else {
										func.alert(getString(R.string.msg_error_insertar));
										finished();
									}
								} else {
									func.alert(getString(R.string.msg_error_insertar));
									finished();
								}
							} else {
								func.alert(getString(R.string.msg_error_insertar));
								finished();
							}
						} else {
							func.alert(getString(R.string.msg_error_insertar));
							finished();
						}
					} else {
						func.alert(getString(R.string.msg_error_insertar));
						finished();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					func.alert(getString(R.string.msg_error_no_linea));
					finished();
				}
			}else{
				func.alert(getString(R.string.msg_error_no_linea));
				finished();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the last saved position from MAP_REG into Constants. A missing or non-numeric value
	 * throws and is only logged.
	 */
	private void setLastValues(){
		try{
			Constants.lastLatitud = Double.valueOf(Constants.MAP_REG.get("latitud"));
			Constants.lastLongitud = Double.valueOf(Constants.MAP_REG.get("longitud"));
			Constants.lastAccuracy = Double.valueOf(Constants.MAP_REG.get("accuracy"));		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the position fields from the main map into the detail, so each point carries the
	 * position current when it was saved.
	 */
	private void GPSPrincipalADetalle(){
		Constants.MAP_REG_DET.put("longitud", Constants.MAP_REG.get("longitud"));
		Constants.MAP_REG_DET.put("latitud", Constants.MAP_REG.get("latitud"));
		Constants.MAP_REG_DET.put("distancia_qr", Constants.MAP_REG.get("distancia_qr"));
		Constants.MAP_REG_DET.put("accuracy", Constants.MAP_REG.get("accuracy"));
		Constants.MAP_REG_DET.put("hora_sat", Constants.MAP_REG.get("hora_sat"));
	}

	/**
	 * Checks the location coordinates and fills the header. If either coordinate is exactly 0, it
	 * shows an alert and throws, the exception is caught below, and the method returns false. Mode
	 * 3 stops after that check. With a positive id, it writes campo_id and shows the name,
	 * community and coordinates; otherwise it resets to mode 0 with id -9999 and returns false.
	 */
	private boolean setTopInfo(){
		try{
			if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0){
				String tempMSG = getString(R.string.msg_error_no_QRPosicion);
				func.alert(tempMSG);
				throw new EmptyStackException();
			}

			if(Constants.method == 3){
				return true;
			}

			if(Constants.ubicacion_id > 0){
				Constants.MAP_REG.put("campo_id", String.valueOf(Constants.ubicacion_id));

				txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
				txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
				txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
				txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);

				txtVal1.setText(Constants.ubic_campo_name);
				txtVal2.setText(Constants.ubic_comunidad_name);
				// Longitude is shown first, then latitude, for example "( -93.12346, 17.98765 )".
				txtVal3.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");

				return true;
			}else{
				Constants.ubicacion_id = -9999; 
				Constants.qrRawText = "";
				Constants.MAP_REG.put("campo_id", String.valueOf(Constants.ubicacion_id));
				Constants.method = 0;
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Enables or disables both save buttons together. resetFormDetalles passes false, so they stay
	 * disabled until habilitar(true) is called.
	 */
	public void habilitar(boolean habilitar){
		try{
			Button btnSetPoint = (Button) rootView.findViewById(R.id.btnSavePoint);
			btnSetPoint.setClickable(habilitar);
			btnSetPoint.setEnabled(habilitar);

			Button btnTerminar = (Button) rootView.findViewById(R.id.btnGuardar);
			btnTerminar.setClickable(habilitar);
			btnTerminar.setEnabled(habilitar);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Shows sections by mode. Mode 3 shows general block 1 and the witches' broom toggle and hides
	 * the four count inputs. Other modes show block 2 and the counts, but the capture sections and
	 * buttons appear only when ubicacion_id is above 0; otherwise the bottom label shows the
	 * no-location message.
	 */
	private void checkUbicacion(){
		try{
			if(Constants.method == 3){
				((LinearLayout) rootView.findViewById(R.id.divInfoGral_1)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.divInfoGral_2)).setVisibility(LinearLayout.GONE);

				((LinearLayout) rootView.findViewById(R.id.div_escoba_presencia)).setVisibility(LinearLayout.VISIBLE);

				((LinearLayout) rootView.findViewById(R.id.divCapturaGlobal)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.divCapturaDetalle)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.divBotonGlobal)).setVisibility(LinearLayout.VISIBLE);

				lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);

				((LinearLayout) rootView.findViewById(R.id.div_mazorcas)).setVisibility(LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.div_monilia)).setVisibility(LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.div_phytophtora)).setVisibility(LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.div_escoba)).setVisibility(LinearLayout.GONE);

				lblInfoBottom.setText(""); 
			}else{
				// Despite its name, this becomes true only when the location id is positive; it
				// never reads the GPS state.
				boolean hasGPS = false;
				((LinearLayout) rootView.findViewById(R.id.divInfoGral_1)).setVisibility(LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.divInfoGral_2)).setVisibility(LinearLayout.VISIBLE);

				((LinearLayout) rootView.findViewById(R.id.div_escoba_presencia)).setVisibility(LinearLayout.GONE);

				((LinearLayout) rootView.findViewById(R.id.div_mazorcas)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.div_escoba)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.div_monilia)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.div_phytophtora)).setVisibility(LinearLayout.VISIBLE);

				StringBuilder msg = new StringBuilder();
				if (Constants.ubicacion_id <= 0){
					msg.append(getString(R.string.edo_no_ubicacion));
				}else{
					hasGPS = true;
				}

				((LinearLayout) rootView.findViewById(R.id.divInfoGral_2)).setVisibility(hasGPS ? LinearLayout.VISIBLE : LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.divCapturaGlobal)).setVisibility(hasGPS ? LinearLayout.VISIBLE : LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.divCapturaDetalle)).setVisibility(hasGPS ? LinearLayout.VISIBLE : LinearLayout.GONE);
				((LinearLayout) rootView.findViewById(R.id.divBotonGlobal)).setVisibility(hasGPS ? LinearLayout.VISIBLE : LinearLayout.GONE);

				lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);

				lblInfoBottom.setText(msg.toString());
			}
			Constants.MAP_REG.put("metodo_acceso", String.valueOf(Constants.method));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	//Establece los listener para los botones de Pantalla.
	public void setButtonListeners(){
		// Wires the two buttons. setOnClickListener keeps one listener per view, so each
		// setDefaults call replaces the earlier ones.
		Button btnSavePoint = (Button) rootView.findViewById(R.id.btnSavePoint);
		btnSavePoint.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				fnGuardarPunto(v);
			}
		});

		Button btnGuardar = (Button) rootView.findViewById(R.id.btnGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				fnGuardar(v);
			}
		});
	}

	/**
	 * Maps cultivated area to the area to survey. Below 1 the whole area is surveyed (0.4 gives
	 * 0.4); from 1 up to 5 gives 1, from 5 up to 12 gives 2, from 12 up to 30 gives 4, and 30 or
	 * more gives 5. Only NaN fails every comparison and reaches -1.
	 */
	private float getAreaProspeccion(Float areaCultivo){
		//Selecciona el valor que se va a prospectar
		if(areaCultivo < 1.0f){
			//menores a 1 se prospecta el área completa
			return areaCultivo;
		}else if(areaCultivo >= 1.0f && areaCultivo < 5.0f){ 
			return 1;
		}else if(areaCultivo >= 5.0f && areaCultivo < 12.0f){
			return 2;
		}else if(areaCultivo >= 12.0f && areaCultivo < 30.0f){
			return 4;
		}else if(areaCultivo >= 30.0f){
			return 5;
		}else{
			return -1;
		}
	}

	/**
	 * Resets after a record is finished. It clears the form, returns the location and mode to 0,
	 * and sets main_id to -1 so the next save starts a new record. setDefaults then rebuilds the
	 * screen and runs resetForm again, the first fragment in MAP_FR is reset as a Seleccion, and
	 * the first tab is shown.
	 */
	public void finished(){
		resetForm();

		//Se reinicia el id de ubicación
		Constants.ubicacion_id = -9999;
		Constants.method = 0;
		Constants.MAP_REG.put("metodo_acceso", String.valueOf(Constants.method));

		//Regresa el valor del principal a uno por defecto...
		Constants.main_id = -1;

		setDefaults();

		//Cambia la pestaña a la página principal.
		TabHost tabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
		((Seleccion)Constants.MAP_FR.get(0)).setDefaults();
		tabHost.setCurrentTab(0);
	}

	/**
	 * Clears the whole form. It sets main_id to -1, refills the phenology and orchard spinners
	 * (the orchard list only takes rows with id above 1), and clears the notes and counts. The web
	 * view is blanked and its height set to wrap its content.
	 */
	private void resetForm(){
		Constants.main_id = -1;
		Constants.registrosObligados = true;

		Spinner cboFenologia = (Spinner) rootView.findViewById(R.id.cboFenologias);
		func.fillComboFromTable(dbH, "catfenologias", cboFenologia, true);

		Spinner cboTipoHuerta = (Spinner) rootView.findViewById(R.id.cbo_tipo_finca);
		func.fillComboFromTable(dbH, "tipohuertas", cboTipoHuerta, " name ", true, " id > 1 ");

		EditText txtObs = (EditText) rootView.findViewById(R.id.txt_observacion);
		txtObs.setText(null);

		resetFormDetalles();

		WebView wvRegistros = (WebView) rootView.findViewById(R.id.wvRegistros);
		wvRegistros.loadUrl("about:blank");

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wvRegistros.getLayoutParams());
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		wvRegistros.setLayoutParams(params);
	}

	/**
	 * Puts "0" in each count, turns the witches' broom toggle off and then disables the save
	 * buttons.
	 */
	private void resetFormDetalles(){
		EditText editText;

		editText = (EditText) rootView.findViewById(R.id.txtMazorcas);
		editText.setText("0");

		editText = (EditText) rootView.findViewById(R.id.txtMonilia);
		editText.setText("0");

		editText = (EditText) rootView.findViewById(R.id.txtPhytophtora);
		editText.setText("0");

		editText = (EditText) rootView.findViewById(R.id.txtEscoba);
		editText.setText("0");

		ToggleButton sw_Escoba = (ToggleButton) rootView.findViewById(R.id.sw_escoba);
		sw_Escoba.setChecked(false);

		habilitar(false);
	}

	/**
	 * Records are required in every mode except traspatio, where registrosObligados becomes false.
	 */
	private void setLimits(){
		if(isTraspatioSilvestre){
			Constants.registrosObligados = false;
		}else{
			Constants.registrosObligados = true;
		}
	}
}
