/*
 * Lets the user pick the location for a new sample record in one of three ways: scanning a QR
 * code, choosing a catalog entry from a spinner, or pressing the overlap button. Each choice
 * writes Constants.method plus either Constants.qrRawText or Constants.ubicacion_id. It then calls
 * resetRegistro, which reloads the Registro fragment and moves to tab 1. When the view is created,
 * setDefaults clears that shared selection state, starts GPS updates into a listener that fills
 * the latitude, longitude and accuracy labels and the point list, and loads the sample and detail
 * maps from their tables. updateList then shows how many catalog locations exist.
 */
package cyroto.mobile.satcacao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

public class Seleccion extends Fragment{
	/**
	 * Request code for the scanner activity; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int QR_RESULT = 1;
	Context cntxt;
	TextView tvLat,tvLon,tvAcc;
	ListView lv;
	TextView lblInfoBottom;
	Spinner cbo;
	DBHelper dbH;
	FuncionesGenerales func;
	View rootView;
	boolean conListener = false;
    String fldTabla = "referencia";
		
	@Override
      public View onCreateView(LayoutInflater inflater,
              ViewGroup container, Bundle savedInstanceState) {
          
          // If any setup step throws, the trace is printed and null is returned, so the fragment
          // ends up with no view.
          try {
        	  //---inflate layout---
	          rootView = inflater.inflate(R.layout.seleccion, container, false);
	          //---actividad para obtener GPS etc---
	          cntxt = getActivity();
	          //---inicializar datos por defecto---
	          setDefaults();
	          return rootView;
          } catch (Exception e) {
        	    e.printStackTrace();
          }
		  return null;
      }

      @SuppressWarnings("deprecation")
	public  void setDefaults(){
    	  //---ubicacion---
    	  Constants.ubicacion_id = -9999;
    	  // These values mean "nothing chosen yet"; onNothingSelected restores the same
    	  // ubicacion_id and method values.
    	  Constants.main_id = -1;
    	  Constants.method = 0;
    	  //---Funciones---
    	  func = new FuncionesGenerales(cntxt);
    	  //---DB---
    	  dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME,null, 4);
    	  //---TextView---
    	  tvLat = (TextView) rootView.findViewById(R.id.txtLat_sel);
    	  tvLon = (TextView) rootView.findViewById(R.id.txtLon_sel);
    	  tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_sel);
    	  //---label info bottom---
    	  lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
    	  //---list view---
    	  lv = (ListView) rootView.findViewById(R.id.listPoints);
    	  //---gps---
    	  Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    	  // The listener is stored in Constants so that other code can reach it; it gets the
    	  // labels, the list and MAP_REG to update as fixes arrive.
    	  Constants.mlocListener = new MyLocationListener(cntxt,tvLat, tvLon, tvAcc , null, lv, true, Constants.MAP_REG, lblInfoBottom);
    	  // A minimum time and distance of 0 asks for every GPS fix the provider produces.
    	  Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
    	  // Records only whether the GPS provider is enabled at this moment; later changes are not
    	  // tracked here.
    	  Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	  //---spinner & listener---
    	  cbo = null;
    	  cbo = (Spinner) rootView.findViewById(R.id.spin_list);
    	  // Fills the spinner from the location catalog, using the referencia column and the
    	  // filter tipo_huerto = 1; listenerToSpinner treats position 0 as no choice.
    	  this.func.fillComboFromTable(dbH, Constants.cat_ubicaciones_name, cbo, fldTabla, true, " tipo_huerto = 1 ");
    	  // Selection is set without animation and before the listener is attached, so the
    	  // listener does not fire a selection during setup.
    	  cbo.setSelection(0,false);
    	  listenerToSpinner(cbo);
    	  
    	//---inicializar mapa de muestreo al levantar---
  		func.initializeMapFromTable("muestreo", Constants.MAP_REG);
  	  //---inicializar detalles de muestreo al levantar---
  	  func.initializeMapFromTable("muestreo_detalle", Constants.MAP_REG_DET);
   		  
    	  //---inicializar tab registro---
  	  resetRegistro(false);
    	  //---inicializar botones---
    	  setButtonListeners();
    	  // Runs last, once dbH and lv have been assigned, because it reads both.
    	  updateList();
      }

      public void fnListAll(View view){
    	  try {
    		  cbo = (Spinner) rootView.findViewById(R.id.spin_list);
    		  // Opens the spinner's dropdown as if the user had tapped it, so the button shows the
    		  // full location list.
    		  cbo.performClick();
		} 
    	  catch(Exception e){
    		  e.printStackTrace();
		  }
      }
      
      @SuppressWarnings("deprecation")
      public void fnLeerQr(View v){
    	  // Broadcasts the external scanner's scan action; the result comes back through
    	  // onActivityResult under QR_RESULT.
    	  Intent intent = new Intent("com.google.zxing.client.android.SCAN");
          try {
              // If no installed app handles the action, the call throws; the catch warns the user
              // and opens a store search for a scanner.
              startActivityForResult(intent, QR_RESULT);
          } catch (Exception e) {
        	  func.alert(getString(R.string.msg_error_no_lector));
              Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
              startActivity(marketIntent);
          }
      }

      public void fnTrasSilv(View v){
    	  try {
    		  // Method 3 marks a record started from the overlap button; no location id or QR text
    		  // is set.
    		  Constants.method = 3;
    		  resetRegistro(true);
		} 
    	  
    	  catch (Exception e) {}
      }
      
      public void onActivityResult(int requestCode, int resultCode,Intent intent) {
        try {
      	  lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
          super.onActivityResult(requestCode, resultCode, intent);
          if (requestCode == QR_RESULT){
              // -1 is the value of Activity.RESULT_OK, so cancelled scans leave the current
              // selection unchanged.
              if (resultCode == -1){
                String Texto = intent.getStringExtra("SCAN_RESULT");
                Texto += "";
                Constants.method = 2;
                // Method 2 plus the raw QR text are set before resetRegistro, so
                // Registro.setDefaults can read them.
                Constants.qrRawText = Texto;
     	        resetRegistro(true);
              }
          }
          
        } catch (Exception e) {
      	e.printStackTrace();
        }
      }

      private void updateList(){
    	  //---text view en el tab para listar ubicaciones---
    	  TextView lblUbicInfo = (TextView) rootView.findViewById(R.id.lblUbicInfo);
    	  TextView lblTitleUbic = (TextView) rootView.findViewById(R.id.lblTitleUbic);
    	  try {
    		  // Gets a one-row count of the location catalog; a count of 0 hides the list and
    		  // title and shows the error colour instead.
    		  Cursor ccc = this.dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
    		  if(ccc.moveToFirst()){
    			  int count = ccc.getInt(0);
    			  if(count > 0){
    				  lv.setVisibility(View.VISIBLE);
    				  lblTitleUbic.setVisibility(View.VISIBLE);
    				  lblUbicInfo.setText(getString(R.string.lblUbicInfo, count));
    				  lblUbicInfo.setTextColor(getResources().getColor(R.color.info_text));
    			  }
    			  else{
    				  lv.setVisibility(View.GONE);
    				  lblTitleUbic.setVisibility(View.GONE);
    				  lblUbicInfo.setText(getString(R.string.msg_no_ubicaciones));
    				  lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
    			  }
    		  }
    		  // The cursor is closed only when no exception was thrown before this line.
    		  ccc.close();
    	  } catch (Exception e) {
    			e.printStackTrace();
    			lblUbicInfo.setText(e.getMessage());
  				lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
    	  }
          
      }
      //---funcion para resetear el tab de registro---
      public void resetRegistro(boolean gotoTab){
    	  // Registro is stored at index 1 of Constants.MAP_FR and sits on tab 1. It is reset, and
    	  // the tab switched, only when its view already exists.
    	  TabHost h = (TabHost)getActivity().findViewById(android.R.id.tabhost);
    	  Registro f1 = (Registro)Constants.MAP_FR.get(1);
          if (f1.getView() != null) {
        	  f1.setDefaults();
        	  if(gotoTab) h.setCurrentTab(1);
          }
      }
      public void setButtonListeners(){
  		//---btnLeerQR---
  		Button b_leerqr = (Button) rootView.findViewById(R.id.btnLeerQR);
          b_leerqr.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  fnLeerQr(v);
              }
          });
  		//---List all---
  		Button b_listall = (Button) rootView.findViewById(R.id.btnListAll);
  		b_listall.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				fnListAll(v);
  			}
  		});
  		//---traslape de silvicultura
  		Button buttonTrasSilv = (Button) rootView.findViewById(R.id.btnHuertosTras);
  		buttonTrasSilv.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				fnTrasSilv(v);
  			}
  		});
      }
      
  	public void listenerToSpinner(Spinner combo){
  	    combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
  	                     public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
  		                    // Position 0 is the blank entry, so picking it changes nothing.
  		                    if(position != 0){	//el 0 es sobre-entendido el campo se limpia en controles
  	                   	      String s = parentView.getItemAtPosition(position).toString(); // obtenemos el valor 
  	                   	      // Looks up the catalog id by the displayed referencia text; a
  	                   	      // non-numeric result makes Integer.valueOf throw.
  	                   	      int idFromCat = Integer.valueOf(dbH.getIDPorValor(Constants.cat_ubicaciones_name, s, fldTabla));
  	                   	      Constants.method = 4;
  	                   	      Constants.ubicacion_id = idFromCat;
  	                   	      resetRegistro(true);
  		                    }
  	                     }
  	                        // Clearing the selection resets all three shared values, so no earlier
  	                        // choice carries into Registro.
  	                        public void onNothingSelected(AdapterView<?> parentView) {
  	                     	Constants.method = 0;
  	                	  	Constants.ubicacion_id = -9999;
  	                	  	Constants.qrRawText = "";
  	                     }
  	    });
  	}
}
