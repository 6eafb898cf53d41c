/*
 * Receives location updates, writes the latest fix as formatted strings into a map supplied by the
 * caller, shows it in text views, and mirrors GPS state into static flags in Constants. The three
 * constructors differ in their optional output. The list variant gets the database helper and a
 * ListView for nearby points, and the distance variant gets the helper and a distance TextView.
 * Every constructor ends with noGPS, so flags start false and outputs empty. On each fix,
 * onLocationChanged sets the flags and runs checkAccuracy, which enables or disables the Registro
 * form while tab 1 is active. It then fills the map and refreshes the nearby list or the distance
 * text where those views exist. Provider and status callbacks reset or adjust the same static
 * flags.
 */
package cyroto.mobile.satcacao.GPS;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.Fragments.Registro;
import cyroto.mobile.satcacao.Fragments.Seleccion;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.R;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

 public class    MLocationListener extends LiveData<Map<String,String>> implements LocationListener {
        Context cntxt;
        TextView txtLat;
        TextView txtLon;
        TextView txtPrec;
        TextView txtInfo;
        Map<String,String> map;
        ListView mList;
        Method fn;
        Float accuracy;
        /**
         * Used only for the on-screen values: up to five decimals, default-locale symbols and
         * half-even rounding, so 9.1234567 shows as 9.12346.
         */
        DecimalFormat format = new DecimalFormat("#.#####");
        SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        String[][] arr;
        String[][][] arr2;
        Location mLastLocation;
        /**
         * elapsedRealtime of the last fix, compared in onStatusChanged to decide whether the fix
         * is still fresh.
         */
        long mLastLocationMillis;
        DBHelper dbH;
        /**
         * Enables the nearby-point search. The search also needs mList, so only the ListView
         * constructor actually runs it.
         */
        boolean buscar = false;
        DecimalFormat format3 = new DecimalFormat("#,###,###.##");
        /**
         * The formatters for map values use English symbols, so the decimal separator is always a
         * dot whatever the device locale.
         */
        DecimalFormat formatter = new DecimalFormat("#.##############", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormat formatter2 = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormat formatter3 = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        TextView txtDist;
        FuncionesGenerales func;

        public MLocationListener(Context cntxt, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtInfo, Map<String,String> map){
            this.cntxt = cntxt;
            this.func = FuncionesGenerales.getInstance(cntxt);
            this.txtLat = txtLat;
            this.txtLon = txtLon;
            this.txtPrec = txtPrec;
            this.txtInfo = txtInfo;
            this.map = map;
            // Rounding DOWN truncates instead of rounding, so formatter2 turns 4.56789 into
            // "4.5678" and formatter3 turns 3.14159 into "3.141".
            formatter.setRoundingMode(RoundingMode.DOWN);
            formatter2.setRoundingMode(RoundingMode.DOWN);
            formatter3.setRoundingMode(RoundingMode.DOWN);
            // noGPS sets accuracy to 100000f, so the accuracy check fails until a real location
            // arrives.
            noGPS(cntxt.getString(R.string.msg_esperando_posicion));
        }
        public MLocationListener(Context cntxt, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtInfo, Map<String,String> map, ListView mList){
            this.cntxt = cntxt;
            this.func = FuncionesGenerales.getInstance(cntxt);
            this.dbH =  DBHelper.getInstance(this.cntxt, Constants.SQLITE_DB_NAME, null, 46);
            this.txtLat = txtLat;
            this.txtLon = txtLon;
            this.txtPrec = txtPrec;
            this.txtInfo = txtInfo;
            this.map = map;
            this.mList = mList;
            this.buscar = true;
            formatter.setRoundingMode(RoundingMode.DOWN);
            formatter2.setRoundingMode(RoundingMode.DOWN);
            formatter3.setRoundingMode(RoundingMode.DOWN);
            noGPS(cntxt.getString(R.string.msg_esperando_posicion));
        }
        public MLocationListener(Context cntxt, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtInfo, Map<String,String> map, TextView txtDist){
            this.cntxt = cntxt;
            this.func = FuncionesGenerales.getInstance(cntxt);
            this.dbH =  DBHelper.getInstance(this.cntxt, Constants.SQLITE_DB_NAME, null, 46);
            this.txtLat = txtLat;
            this.txtLon = txtLon;
            this.txtPrec = txtPrec;
            this.txtInfo = txtInfo;
            this.map = map;
            // buscar is set, but mList stays null here, so this variant updates the distance text
            // and never runs the nearby search.
            this.buscar = true;
            this.txtDist = txtDist;
            formatter.setRoundingMode(RoundingMode.DOWN);
            formatter2.setRoundingMode(RoundingMode.DOWN);
            formatter3.setRoundingMode(RoundingMode.DOWN);
            noGPS(cntxt.getString(R.string.msg_esperando_posicion));
        }
        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored, and the previous fix, map values and flags stay as they
            // were.
            if(location ==null){
                return;
            }
            try {
                Constants.hasFix = Constants.hasGPS = true;
                mLastLocationMillis = SystemClock.elapsedRealtime();
                mLastLocation  = location;
                accuracy = location.getAccuracy();
                // Runs before the map is filled, so the form is enabled or disabled based on this
                // fix's accuracy.
                checkAccuracy();
                map.put(Constants.nomLatitud,formatter.format(location.getLatitude()));
                map.put(Constants.nomLongitud,formatter.format(location.getLongitude()));
                map.put(Constants.nomPrecision,formatter2.format(location.getAccuracy()));
                Date fixTime = new Date(location.getTime());
                // The zone is set before every format, so the stored satellite time is always GMT,
                // with a trailing space from the pattern.
                formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));
                map.put(Constants.nomFechaHoraSat,formatFecha.format(fixTime));
                txtLat.setText(format.format(location.getLatitude()));
                txtLon.setText(format.format(location.getLongitude()));
                txtPrec.setText(format.format(location.getAccuracy()));
                Constants.lastLatitud = location.getLatitude();
                Constants.lastLongitud = location.getLongitude();
                Constants.lastAccuracy = location.getAccuracy();
                if(buscar && mList!=null){
                    try(Cursor c = dbH.getNearlyPoints(location.getLatitude(),location.getLongitude())) {
                        if(c.moveToFirst()) {
                            arr = func.fillList(c,mList,location.getLongitude(),location.getLatitude());
                            // The listener reads the field arr at click time. Because arr is
                            // replaced on each fix, a tap indexes the most recent list. Column 0
                            // is parsed as the location id, method is set to 1, and the fragment
                            // stored under key 0 is reset.
                            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view,
                                                        int position, long id) {
                                    try {
                                        Constants.ubicacion_id = Integer.valueOf(arr[position][0]);
                                        Constants.method = 1;
                                        ((Seleccion)Constants.MAP_FR.get(0)).resetRegistro(true);
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            // When no nearby points are found, the list is cleared instead of
                            // keeping stale entries.
                            mList.setAdapter(null);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Distance is computed only when a location has been selected (id above 0) and its
                // coordinates differ from the sentinel values tested here.
                if(txtDist!=null && Constants.ubicacion_id >0 &&
                        Constants.ubicacion_lat != Float.MAX_VALUE && Constants.ubicacion_lon!=Float.MIN_VALUE) {
                    getDistance(txtDist);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        /**
         * Rebuilds the current position from the map strings, which are already truncated, and
         * measures distance and bearing to the selected point. The bearing becomes a direction
         * label through getOrien. In an English locale, 1234.5678 m is shown as "1,234.57 m. |
         * Dir: …" and stored as "1234.567".
         */
        private void getDistance(View v){
            try {
                Location selected = new Location("QR");
                selected.setLongitude(Constants.ubicacion_lon);
                selected.setLatitude(Constants.ubicacion_lat);
                Location currentlocation = new Location("GPS");
                currentlocation.setLongitude(Double.valueOf(map.get(Constants.nomLongitud)));
                currentlocation.setLatitude(Double.valueOf(map.get(Constants.nomLatitud)));
                float bearing = currentlocation.bearingTo(selected);
                String orien = func.getOrien(bearing);
                ((TextView) v).setText(format3.format(currentlocation.distanceTo(selected)) + " m. | Dir: " + orien);
                map.put(Constants.nomDistancia,formatter3.format(currentlocation.distanceTo(selected)));
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        /**
         * Acts only while tab 1 is active and the Registro fragment, looked up by its class,
         * exists and is visible. Otherwise the accuracy result does not change the form.
         */
        private void habilitar(boolean valor){
            if(Constants.tab_active == 1) {
                Registro registro = (Registro) Constants.MAP_FR.get(Registro.class);
                if (registro != null && registro.isVisible()) {
                    registro.habilitar(valor);
                }
            }
        }
        /**
         * Clears all three flags, and puts empty strings into the map instead of removing the
         * keys, so readers still find every key present. Exceptions are printed and swallowed, so
         * a missing view stops the clearing partway.
         */
        private void noGPS(String msg){
            try {
                Constants.hasGPS = Constants.hasAccuracy  = Constants.hasFix = false;
                accuracy = 100000f;
                map.put(Constants.nomLatitud, "");
                map.put(Constants.nomLongitud, "");
                map.put(Constants.nomPrecision, "");
                map.put(Constants.nomFechaHoraSat, "");
                txtLon.setText("");
                txtLat.setText("");
                txtPrec.setText("");
                if(txtDist!=null) {
                    txtDist.setText("");
                }
                if(mList != null) {
                    mList.setAdapter(null);
                }
                txtInfo.setText(msg);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        private void checkAccuracy(){
            try {
                    // Location accuracy is a radius in metres, so smaller is better. Values at or
                    // below MIN_ACCURACY set hasAccuracy, clear the message and enable the form,
                    // while anything larger shows the precision message and disables it.
                    if (accuracy <= Constants.MIN_ACCURACY) {
                        Constants.hasAccuracy = true;
                        func.setMsg("", txtInfo);
                        habilitar(true);
                    }else{
                        func.setMsg(cntxt.getString(R.string.msg_precision), txtInfo);
                        habilitar(false);
                    }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
            func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS), txtInfo);
            // noGPS runs last and writes the same message into txtInfo after clearing every value.
            noGPS(cntxt.getString(R.string.msg_habilitar_GPS));
        }
        @Override
        public void onProviderEnabled(String provider) {
            // The provider is on, but fix and accuracy stay false until an actual location arrives
            // through onLocationChanged.
            Constants.hasGPS = true;
            Constants.hasAccuracy = false;
            Constants.hasFix =false;
            func.alert(cntxt.getString(R.string.msg_GPS_activado));
            func.setMsg(cntxt.getString(R.string.msg_GPS_activado), txtInfo);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Constants.hasGPS = Constants.hasFix = true;
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    // the fix is considered lost when no location arrived in the last 3 seconds
                    if (mLastLocation != null) {
                        Constants.hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
                    }
                    if (!Constants.hasFix) {
                        func.setMsg(cntxt.getString(R.string.msg_esperando_posicion), txtInfo);
                    }
                    break;
            }
        }
    }
