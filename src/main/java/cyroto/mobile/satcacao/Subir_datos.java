/*
 * Sends saved samples that are still pending, meaning muestreo rows with status 2, to the server
 * in one of two ways. fnCargarDatos reads each pending row into a map of column names to values
 * and adds its details as a JSON string. It then hands the whole map to the CargarDatos background
 * task, which posts the records one by one, sets status 1 on each one the server accepts, and
 * advances a progress dialog. fnSubirArchivo instead uploads the whole SQLite database file,
 * tagged with the device IMEI and the app name. NUM_REG holds the pending count shown by
 * updateLegend and is refreshed after each batch.
 */
package cyroto.mobile.satcacao;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Subir_datos extends Fragment{
	Context cntxt;
	View rootView;
	DBHelper dbH;
	private JSONObject res;
	FuncionesGenerales func;
	TextView tv;
	/**
	 * Pending record count (status 2); recomputed in setDefaults and again in onPostExecute.
	 */
	private int NUM_REG;
	/**
	 * Set to 0 at the start of each upload, incremented by the background task for each accepted
	 * record, and reported in onPostExecute.
	 */
	private int RegInsertados = 0;
	
	enum types{
		INTEGER,
		INT,
		TEXT,
		REAL,
		NULL
	};
	
	 @Override
     public View onCreateView(LayoutInflater inflater,
             ViewGroup container, Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.subir_datos, container, false);
         cntxt = getActivity();
         func = new FuncionesGenerales(cntxt);
         dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME,null, 4);
         setDefaults();
         return rootView;
     }
	
	/**
	 * Must run after rootView is inflated and dbH is created, because both are used here.
	 */
	public void setDefaults(){
		//---consigo el total de registros guardados---
		NUM_REG = this.dbH.getNumRegistrosPorStatus("muestreo", 2);
		//---inicializar label de info---
		updateLegend();
		//---inicializar listeners de los botones---
		setButtonListeners();
		//---inicializar el label info file upload al vacio---
		tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
		tv.setText("");
	}
	
	public void fnCargarDatos(View v){
		//---inicializo la variable que contiene el controo del # de registros insertados---
		RegInsertados = 0;
		//---test de conexion a le red---
		if(func.isOnline()){
			//---inicializamos los componentes---
			try {
				// A fresh helper is created before each upload, so the task and the queries below
				// share this instance.
				dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME,null, 4);
				Cursor ccc = dbH.selectClavesPorStatus(2);
				Cursor ccc_det;
				//---map que contiene los valores totales---
				Map<Integer,Map<String,String>> map = new HashMap<Integer, Map<String,String>>(); 
				//---obtenemos el num de registros---
				maxBarValue = NUM_REG;
				if(ccc.getCount()>0){
			    	if(ccc.moveToFirst()){
			    		// Keys run 0, 1, 2 … with no gaps, which lets doInBackground read the
			    		// records with map.get(i) for i below map.size().
			    		int i=0; //instanciamos la variable del for
			    		do{
			    			Map<String,String> map1 = new HashMap<String,String>();
			    			for(int j=0;j < ccc.getColumnCount();j++){
			    				// Every column is stored as a string under its column name,
			    				// whatever its SQL type.
			    				map1.put(ccc.getColumnName(j), func.getStringValueFromCursor(ccc, j));
			    			}
			    			//---obtenemos el objeto que contiene los detalles de una muestra---
			    			int IdColumnIndex = ccc.getColumnIndex("id"); //ID de un muestreo, lo usaremos para consigar los detalles
			    			// If the cursor has no id column, the record is sent without a
			    			// detalles entry.
			    			if(IdColumnIndex >= 0){
			    				long id_id = ccc.getLong(IdColumnIndex); //id de un muestreo
				    			ccc_det = dbH.getAllDetallesWithMainId(String.valueOf(id_id));
				    			if(ccc_det.moveToFirst()){
				    				// All detail rows for this sample are turned into one JSON
				    				// object, using the coordenadas column, and nested as a
				    				// string.
				    				JSONObject det_obj = func.cur2Json(ccc_det, "coordenadas");
				    				map1.put("detalles", det_obj.toString());
				    			}
				    			ccc_det.close();
			    			}
			    			map.put(i,map1);
			    			i=i+1;
			    		}
			    		while(ccc.moveToNext());
						// The task starts only after every row has been copied into the map, so
						// closing ccc afterwards does not affect it.
						new CargarDatos().execute(map);
			    	}
			    	else func.alert(getString(R.string.msg_error_cero_registros));
				}
				else func.alert(getString(R.string.msg_error_cero_registros));
				ccc.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else func.alert(getString(R.string.msg_error_no_connection));
	}
	
	public void updateLegend(){
		TextView tvC = (TextView)rootView.findViewById(R.id.lblConteo);
		tvC.setText(getString(R.string.msg_registros_pendientes, NUM_REG));
	}
	
	public void fnSubirArchivo(View v){
		//---test de conexion a le red---
		if(func.isOnline()){
			try {
				tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
				tv.setText(getString(R.string.msg_esperando_subir_archivo));
				//---obtenemos la base de datos---
				dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME,null, 4);
				// The file path of the SQLite database is what gets uploaded, not the contents of
				// a query.
				String myDB = dbH.getReadableDatabase().getPath();
				//---blindamos el server con info adicional---
				Map<String,String>map2 = new HashMap<String,String>();
				// Extra fields sent with the file identify the device and the app.
				map2.put("IMEI", Constants.MyIMEI);
				String AppName = "SATCACAO";
				// Upper-casing and turning spaces into underscores leaves "SATCACAO" as it is.
				map2.put("APP", AppName.toUpperCase().replace(" ", "_"));
				
				//---hay que subir la batabe de datos---
				if(func.subirArchivo(myDB, map2)){
					func.alert(getString(R.string.msg_ok_file_upload));
					tv.setText("");
				}
				else{
					func.alert(getString(R.string.msg_error_file_upload));
					tv.setText(getString(R.string.msg_error_file_upload));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Debug builds show the raw exception message; release builds show the generic
				// upload error.
				if(Constants.isDebuggable) func.alert(e.getMessage());
				else{ 
					func.alert(getString(R.string.msg_error_file_upload));
					tv.setText(getString(R.string.msg_error_file_upload));
				}
			}
		}
		else func.alert(getString(R.string.msg_error_no_connection));
	}
	
	public void setButtonListeners(){
		//---boton para subir datos a DB---
		Button b_globalUpload = (Button) rootView.findViewById(R.id.btnGlobal);
        b_globalUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  fnCargarDatos(v);
            }
        });
        //---boton SUBIR ARCHIVO---
        Button b_fileUpload = (Button) rootView.findViewById(R.id.btnSubirArchivo);
        b_fileUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  fnSubirArchivo(v);
            }
        });
	}
	
	int delay = 40; 
	int maxBarValue = 200;
	int typeBar = 1;
	
	//---carga de datos en background---
	private class CargarDatos extends AsyncTask<Map<Integer, Map<String,String>>, Integer ,String>
	{
		Cursor c;
		ProgressDialog dialog;
		/**
		 * Computed when the task is constructed on the UI thread; it counts the same status-2 rows
		 * and sets the dialog's maximum.
		 */
		int MAX_VAL = dbH.getNumRegistrosPorStatus("muestreo", 2);
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(cntxt);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each accepted record publishes 1, so the bar reaches MAX_VAL once every pending
			// record has been inserted.
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			  func.alert(getString(R.string.msg_registros_insertados, RegInsertados));
			  dialog.dismiss();
			  // Recounted after the statuses change, so the legend shows only the records that are
			  // still pending.
			  NUM_REG = dbH.getNumRegistrosPorStatus("muestreo", 2);
			  updateLegend();
			super.onPostExecute(result);
		}
		
		  @Override
		  protected String doInBackground(Map<Integer, Map<String, String>>... myMap) {
			  try {
				  //---myMap es el mapa que contiene todos los puntos ingresados---
				  Map<Integer,Map<String,String>> map = myMap[0]; 
				  //---itero en el objeto---
				  if(map.size() > 0){
					  // Walks the keys 0 to size−1 in the order fnCargarDatos assigned them.
					  for(int i=0;i<map.size();i++){
						  List<NameValuePair> nvp;
						  nvp = new ArrayList<NameValuePair>();
						  Map<String,String> map_tmp = new HashMap<String, String>();
						  Map<String,String> map_in = map.get(i);
						  for(String s : map_in.keySet()){
							  //---controlar casos defaults---
							  String s_aux = (Constants.MAP_CAMBIA_NOMBRE.containsKey(s))? (String) Constants.MAP_CAMBIA_NOMBRE.get(s) : s;
							  map_tmp.put(s_aux, map_in.get(s));
						  }
						  //---insertamos siempre el numero de ID de la DB del cel---
						  try {
							  // Always sends the phone's local row id as id_bd_cel.
							  map_tmp.put("id_bd_cel", map_tmp.get("id"));
							  nvp = func.getListFromMap(map_tmp);
							  //---hago la subida al server---
							  res = null;
							  // Connectivity is checked again for each record; a record found
							  // offline is skipped and keeps status 2.
							  if(func.isOnline()){ //---reconfirmamos test de conexion, el server puede cambiar
								  try {
									res = func.getJSONFromUrl("https://upload.example/mobile.php/satcacao",nvp);
									//---response válida---
									  if((res != null) && (res.has("success") && !res.isNull("success")) && (res.getInt("success") == 1) && (res.has("msg") && !res.isNull("success")) && (res.getString("msg").compareTo("Insertado") == 0)){
											//---hay que actualizar el mapa---
											List<NameValuePair> n = new ArrayList<NameValuePair>();
											n.add(new BasicNameValuePair("status", "1"));
											// Progress and RegInsertados advance only if setting
											// status 1 on the local row succeeds.
											if(dbH.modificar(Integer.valueOf(map_tmp.get("id")), n)){
												publishProgress(1);
												RegInsertados++;
												n.clear();
											}
									  }
								  }
								  catch (JSONException e) {
									e.printStackTrace();
									List<NameValuePair> n = new ArrayList<NameValuePair>();
									n.add(new BasicNameValuePair("status", "2"));
									if(dbH.modificar(Integer.valueOf(map_tmp.get("id")), n)){
										func.alert(getString(R.string.msg_error_insertar));
										n.clear();
										dialog.dismiss();
									}
								  }
							  }
						} catch (Exception e) {
							e.printStackTrace();
							List<NameValuePair> n = new ArrayList<NameValuePair>();
							n.add(new BasicNameValuePair("status", "2"));
							if(dbH.modificar(Integer.valueOf(map_tmp.get("id")), n)){
								func.alert(getString(R.string.msg_error_insertar));
								dialog.dismiss();
							}
						}
					  }
				  }
			  } 
			  catch (Exception e) {
				  e.printStackTrace();
			  }
			// onPostExecute ignores the result; it reads RegInsertados and recounts the pending
			// rows instead.
			return null;
		  }
		  }
}
