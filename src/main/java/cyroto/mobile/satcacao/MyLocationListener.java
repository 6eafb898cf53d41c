/*
 * Takes location updates, shows latitude, longitude and accuracy in the given text views, and
 * publishes each fix into the shared Constants flags and the map passed in. onLocationChanged
 * formats the fix and checks it against Constants.MIN_ACCURACY to enable or disable the
 * registration form. It can also fill the list with nearby points from DBHelper, and it shows
 * distance and bearing to the selected location. The provider and status callbacks reset or adjust
 * the hasGPS, hasFix and hasAccuracy flags. noGPS clears the views and runs from the constructor,
 * so the screen starts in a waiting state.
 */
package cyroto.mobile.satcacao;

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

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener {
	FuncionesGenerales func;
	Context cntxt;
	Location mLastLocation;
	long mLastLocationMillis;
	/**
	 * Starts at 10000 m so checkAccuracy fails until a real fix reports its accuracy; noGPS
	 * restores this value.
	 */
	float accuracy = 10000.0F;
	/**
	 * Shows up to five decimals, e.g. 12.3456789 is shown as "12.34568".
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	/**
	 * Used for hora_sat; its zone is forced to GMT before each use.
	 */
	SimpleDateFormat formatFecha = new SimpleDateFormat (
			"yyyy-MM-dd HH:mm:ss ");
	TextView txtLat, txtLon, txtPrec, txtDist, txtInfo;
	boolean buscar = false;
	/**
	 * Rows returned by func.fillList; the click listener reads column 0 of the clicked row as the
	 * location id.
	 */
	String[][] arr;
	DBHelper dbH;
	Method fn;
	/**
	 * Groups thousands and keeps two decimals, e.g. 1234.567 becomes "1,234.57" with the default
	 * locale's symbols.
	 */
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");

	Map<String, String> map;
	ListView mList;

	public MyLocationListener(Context context, TextView txtLatitud,
			TextView txtLongitud, TextView txtPrecision, TextView txtDistancia,
			ListView lstLugares, boolean bBuscar, Map<String, String> mapa,
			TextView txtMensaje) {
		cntxt = context;
		func = new FuncionesGenerales(cntxt);
		dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, 4);

		// objetos
		txtLat = txtLatitud;
		txtLon = txtLongitud;
		txtPrec = txtPrecision;
		txtDist = txtDistancia;
		txtInfo = txtMensaje;
		buscar = bBuscar;
		map = mapa;
		mList = lstLugares;

		// Must run after the view fields are assigned, because noGPS writes to them.
		noGPS(cntxt.getString(R.string.msg_esperando_posicion));
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (location == null) {
			return;
		}
		try {
			Constants.hasGPS = true;
			Constants.hasFix = true;
			// Stored with elapsedRealtime so onStatusChanged can measure how old the last fix is.
			mLastLocationMillis = SystemClock.elapsedRealtime();
			mLastLocation = location;

			txtLat.setText(String.valueOf(format.format(location.getLatitude())));
			txtLon.setText(String.valueOf(format.format(location.getLongitude())));
			txtPrec.setText(String.valueOf(format.format(location.getAccuracy())));
			// Stored before checkAccuracy because that method reads the field, not the Location.
			accuracy = location.getAccuracy();
			checkAccuracy();

			Date fechaSat = new Date(location.getTime());
			// GMT makes hora_sat independent of the device's time zone.
			formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));
			map.put("latitud", String.valueOf(location.getLatitude()).replace(",", "."));
			map.put("longitud", String.valueOf(location.getLongitude()).replace(",", "."));
			map.put("accuracy", String.valueOf(location.getAccuracy()).replace(",", "."));
			map.put("hora_sat", String.valueOf(formatFecha.format(fechaSat)));

			// The nearby-places search runs only when the listener was created with bBuscar true
			// and a list.
			if (buscar) {
				if (mList != null) {

					// try-with-resources closes the cursor even if fillList throws.
					try (Cursor mCursor = dbH
							.getNearlyPoints(location.getLatitude(),
									location.getLongitude())) {

						// Si hay resultados entonces llena la lista
						// y asigna los eventos
						if (mCursor.moveToFirst()) {

							arr = null;
							arr = func.fillList(mCursor, mList,
									location.getLongitude(),
									location.getLatitude());

							// The listener reads the arr field, so a click uses the rows from the
							// latest refill; it stores the row's id, sets method 1 and resets the
							// fragment kept at MAP_FR index 0.
							mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {
									try {
										Constants.ubicacion_id = Integer
												.valueOf(arr[position][0]);
										Constants.method = 1;

										((Seleccion) Constants.MAP_FR.get(0))
												.resetRegistro(true);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// No nearby points clears the list so old places do not stay visible.
							mList.setAdapter(null);
						}

					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			}

			// Obtiene la distancia entre el qr y su ubicación
			if (txtDist != null && Constants.ubicacion_id > 0
					&& Constants.ubicacion_lat != -1
					&& Constants.ubicacion_lon != -1) {
				// Muestra la distancia
				getDistance(txtDist);

			} else {
				// "-1" marks that no distance could be computed because no location is selected or
				// its coordinates are -1.
				Constants.MAP_REG.put("distancia_qr", "-1");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Función para obtener la distancia entre las coordenadas
	 * 
	 * @param v
	 */
	private void getDistance(View v) {
		try {
			// locA is the selected location and locB is the current position read back from
			// Constants.MAP_REG; missing or unparsable values throw and leave the text unchanged.
			Location locA = new Location("QR");
			locA.setLongitude(Constants.ubicacion_lon);
			locA.setLatitude(Constants.ubicacion_lat);

			Location locB = new Location("GPS");
			locB.setLongitude(Double.valueOf(Constants.MAP_REG.get("longitud")));
			locB.setLatitude(Double.valueOf(Constants.MAP_REG.get("latitud")));

			TextView txt = (TextView) v;

			// Bearing in degrees from the current position toward the target, turned into a
			// direction label by getOrien.
			float azimuth = locB.bearingTo(locA);
			String v_azimuth = func.getOrien(azimuth);

			txt.setText(format3.format(locB.distanceTo(locA)) + " m. | Dir: "
					+ v_azimuth);

			// Agrega el valor al mapa
			Constants.MAP_REG.put("distancia_qr",
					String.valueOf(locB.distanceTo(locA)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Habilita o desabilita el formulario
	 * 
	 * @param val
	 */
	@SuppressWarnings("null")
	private void habilitar(boolean val) {
		// Acts only when tab 1 is active and the fragment at MAP_FR index 1 exists and is visible.
		if (Constants.tab_active == 1) {
			Registro registro = (Registro) Constants.MAP_FR.get(1);
			if (registro != null && registro.isVisible()) {
				((Registro) registro).habilitar(val);
			}
		}
	}

	/**
	 * Solo borra la ubicacion y las variables de hora GPS
	 */
	private void noGPS(String txtMsg) {
		try {
			Constants.hasGPS = false;
			Constants.hasAccuracy = false;
			Constants.hasFix = false;

			accuracy = 10000.0F;
			txtLon.setText("");
			txtLat.setText("");
			txtPrec.setText("");

			if (txtDist != null)
				txtDist.setText("");

			if (mList != null) {
				mList.setAdapter(null);
			}
			txtInfo.setText(txtMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Comprueba la precision
	 */
	private void checkAccuracy() {
		try {
			// Lower values are better, so a reading equal to MIN_ACCURACY still counts as
			// accurate.
			if (accuracy <= Constants.MIN_ACCURACY) {
				// Si tiene presicion es true
				Constants.hasAccuracy = true;
				func.setMsg("", txtInfo);

				habilitar(true);

			} else {
				func.setMsg(
						cntxt.getString(R.string.msg_precision),
						txtInfo);
				habilitar(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
		func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS), txtInfo);
		habilitar(false);

		// noGPS overwrites txtInfo with the same message and clears the coordinates.
		noGPS(cntxt.getString(R.string.msg_habilitar_GPS));
	}

	@Override
	public void onProviderEnabled(String provider) {
		// GPS is marked available, but fix and accuracy stay false until the next
		// onLocationChanged.
		Constants.hasAccuracy = false;
		Constants.hasFix = false;
		Constants.hasGPS = true;

		func.alert(cntxt.getString(R.string.msg_GPS_activado));
		func.setMsg(cntxt.getString(R.string.msg_GPS_activado), txtInfo);

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.AVAILABLE:

			Constants.hasFix = true;
			Constants.hasGPS = true;
			break;

		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:

			// With no previous fix hasFix keeps its value; otherwise, e.g. 2500 ms since the last
			// fix gives true and 3500 ms gives false.
			if (mLastLocation != null) {
				// True if a new status update arrived in the last three
				// seconds.
				Constants.hasFix = (SystemClock.elapsedRealtime()
						- mLastLocationMillis < 3000);

			}
			// Only the message changes here; the shown coordinates stay as they were.
			if (!Constants.hasFix) {
				// limpia las coordenadas
				func.setMsg(
						cntxt.getString(R.string.msg_esperando_posicion),
						txtInfo);

			}

			break;
		}
	}

}
