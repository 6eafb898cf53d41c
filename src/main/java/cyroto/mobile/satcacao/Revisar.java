/*
 * Fragment that shows database contents as HTML tables in a WebView. The spinner's entries from
 * R.array.mostrar_array are mapped by position to a query in getTableInfo. Entry 0 is the sampling
 * records report: it shows the date controls and is filtered by their range. The other entries
 * list catalog tables. The Generar button reruns the records report with the current dates through
 * mainTableReport. Queries go through DBHelper, and FuncionesGenerales turns each cursor into HTML
 * and loads it into the WebView.
 */
package cyroto.mobile.satcacao;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Revisar extends Fragment {
	Spinner cbo;
	WebView wv;
	FuncionesGenerales func;
	View rootView;
	DBHelper dbH;
	Context cntxt;
	/**
	 * Kept empty; passed as the table style in mainTableReport.
	 */
	String style;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// rootView must be inflated first because setDefaults and setButtonListeners both look
			// up views inside it; on any exception the fragment returns no view.
			rootView = inflater.inflate(R.layout.revisar, container, false);
			setDefaults();
			setButtonListeners();

			return rootView;

		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Default class instances
	 */
	public void setDefaults() {
		try {

			// Context, helpers and database helper are rebuilt each time the view is created.
			cntxt = getActivity();
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, 4);

			// html
			cbo = (Spinner) rootView.findViewById(R.id.cboTablas);
			wv = (WebView) rootView.findViewById(R.id.wbv);
			style = "";

			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(cntxt, R.array.mostrar_array,
							android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			cbo.setAdapter(adapter);

			cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {

					// Passes the selected item's text; getTableInfo maps it back to its position
					// in the array.
					func.setHTMLValue(
							wv,
							getTableInfo(cbo.getSelectedItem().toString()));

				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});

			// The WebView starts with about:blank until a selection produces a table.
			func.setHTMLValue(wv, "about:blank");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Muestra los controles para filtrar el resultado
	 * 
	 * @param val
	 */
	private void mostrarFiltroFecha(boolean val) {
		// GONE also removes the date row's layout space.
		int x = val ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.divFechas).setVisibility(x);

		if (val) {
			DateDisplayPicker txt = (DateDisplayPicker) rootView
					.findViewById(R.id.txtInicio);
			// Both fields get the same date from getDateLimit("max"), so the default range is one
			// day and the filter uses equality.
			txt.setText(dbH.getDateLimit("max"));

			txt = (DateDisplayPicker) rootView.findViewById(R.id.txtFin);
			txt.setText(dbH.getDateLimit("max"));

		}
	}

	/**
	 * Boton para generar el reporte
	 * 
	 * @param v
	 */
	public void fnGenerar(View v) {
		mainTableReport();
	}

	/**
	 * Trae los datos
	 */
	private void mainTableReport() {

		try {
			String fechaInicio = ((TextView) rootView
					.findViewById(R.id.txtInicio)).getText().toString();
			String fechaFin = ((TextView) rootView.findViewById(R.id.txtFin))
					.getText().toString();

			// Invalid dates leave the WebView as it was.
			if (!func.validaFecha(fechaInicio, fechaFin)) {
				return;
			}
			// Equal strings give " AND fecha = 'd'"; different ones give an inclusive BETWEEN
			// range.
			String filtro = fechaInicio.compareTo(fechaFin) == 0 ? " AND fecha = '"
					+ fechaInicio + "'"
					: " AND fecha BETWEEN '" + fechaInicio
							+ "' AND '" + fechaFin + "'";

			String query = getRegistrosQuery(filtro);
			try (Cursor cursor = dbH.getCursorFromQuery(query)) {

				// Unlike case 0 of getTableInfo, this call passes style and "Status" and no
				// "ver_mapa" argument.
				String content = func.getHTMLTableFromCursor(cursor, style,
						"Status");

				func.setHTMLValue(wv, content);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getRegistrosQuery(String filtro) {
		// Inner joins drop records without a matching phenology or orchard type; the location
		// catalog and comunidades are left joined. When tipo_huerto is 1, the query shows the
		// location reference or "(id) campo_id" plus the counts; otherwise it shows "(longitud,
		// latitud)" and '-'. Status codes 0 to 3 get labels, and any other value is shown raw.
		// "WHERE 1 = 1" lets filtro start with " AND", and filtro is appended as given.
		String query = "SELECT t.id, t.fecha_hora as Fecha, CASE "
				+ "   WHEN t.tipo_huerto = 1 THEN "
				+ "       CASE "
				+ "           WHEN u. referencia IS NOT NULL THEN u. referencia "
				+ "          ELSE '(id) ' || campo_id "
				+ "        END "
				+ "  ELSE "
				+ "       '(' || t.longitud || ', ' || t.latitud || ')' "
				+ "   END as 'Finca / Posición', tipo.name as 'Tipo' ,fen.name as 'Fenología'"
				+ ",CASE WHEN t.tipo_huerto = 1 THEN mazorcas_totales ELSE '-' END as 'Mazorcas tot.',"
				+ "CASE WHEN t.tipo_huerto = 1 THEN monilla_total ELSE '-' END as 'Con monilia',"
				+ "CASE WHEN t.tipo_huerto = 1 THEN phytophthor_total ELSE '-' END  as 'Con phytophthora',"
				+ "escoba_bruja_total as 'Con escoba de bruja',"
				+ "CASE WHEN t.tipo_huerto = 1 THEN printf(\"%.2f\", porc_monilla) ELSE '-' END as '% monilia',"
				+ "CASE WHEN t.tipo_huerto = 1 THEN printf(\"%.2f\", porc_phytophthor) ELSE '-' END as '% phytophtora' ,"
				+ "printf(\"%.2f\", porc_escoba_bruja) as '% escoba de bruja',"
				+ " CASE "
				+ "   WHEN t.status = 0 THEN 'Eliminado' "
				+ "   WHEN t.status = 1 THEN 'Enviado' "
				+ "   WHEN t.status = 2 THEN 'Por enviar' "
				+ "   WHEN t.status = 3 THEN 'Pendiente' "
				+ "   ELSE t.status END as Status "
				+ " FROM  muestreo t "
				+ " INNER JOIN catfenologias fen on t.fenologia_id = fen.id "
				+ " INNER JOIN tipohuertas tipo on t.tipo_huerto = tipo.id "
				+ "LEFT JOIN "
				+ Constants.cat_ubicaciones_name
				+ " u ON t.campo_id = u.id"
				+ " LEFT JOIN comunidades com ON t.campo_id = com.id " + "WHERE 1 = 1 " + filtro;

		return query;
	}

	/**
	 * Selecciona la tabla
	 * 
	 * @param tabla
	 *            texto del elemento seleccionado en el arreglo
	 * @return HTML con el contenido de la tabla
	 */
	private String getTableInfo(String tabla) {
		String content = "";
		try {
			String[] arr = getResources().getStringArray(R.array.mostrar_array);
			Cursor cursor = null;

			// A new helper each call; it is closed at the end of this method.
			dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, 4);

			String cat_ubicaciones_name = Constants.cat_ubicaciones_name;

			// Selecciona de acuerdo al elemento seleccionado del control
			Map<Integer, String> tablas = new HashMap<Integer, String>();
			tablas.put(3, "estados");
			tablas.put(4, "municipios");
			tablas.put(5, "tipohuertas");
			String query = "";

			// The text's position in mostrar_array picks the query; positions past 5 fall to
			// default and use the tablas lookup.
			switch (Arrays.asList(arr).indexOf(tabla)) {

			case 0: // Datos generados a mostrar

				this.mostrarFiltroFecha(true);

				String fechaInicio = ((TextView) rootView
						.findViewById(R.id.txtInicio)).getText().toString();
				String fechaFin = ((TextView) rootView
						.findViewById(R.id.txtFin)).getText().toString();

				if (func.validaFecha(fechaInicio, fechaFin)) {

					// Same date filter as mainTableReport.
					String filtro = fechaInicio.compareTo(fechaFin) == 0 ? " AND fecha = '"
							+ fechaInicio + "'"
							: " AND fecha BETWEEN '"
									+ fechaInicio
									+ "' AND '"
									+ fechaFin + "'";

					query = getRegistrosQuery(filtro);

					cursor = dbH.getCursorFromQuery(query);
				} else {
					cursor = null;
				}

				// Case 0 adds "ver_mapa" as a fourth argument; with invalid dates a null cursor is
				// passed.
				content = func.getHTMLTableFromCursor(cursor, "", "", "ver_mapa");
				break;

			case 1: // Catálogo de ubicaciones
				this.mostrarFiltroFecha(false);
				query = "SELECT * FROM " + cat_ubicaciones_name;
				cursor = dbH.getCursorFromQuery(query);

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;

			case 2: // Fenologia
				this.mostrarFiltroFecha(false);
				cursor = dbH
						.getCursorFromQuery("SELECT * FROM catfenologias");

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;
			case 3: // Estados
				this.mostrarFiltroFecha(false);
				cursor = dbH
						.getCursorFromQuery("SELECT id, name as nombre, codigo FROM estados");

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;
			case 4: // MUnicipios
				this.mostrarFiltroFecha(false);
				// Joins estados so each municipality shows its department name; municipalities
				// without a matching state are left out.
				cursor = dbH
						.getCursorFromQuery(
								"SELECT mun.id, mun.name as nombre, mun.codigo, mun.cod_2 as codigo_2, est.name as departamento "
										+ " FROM municipios as mun  INNER JOIN estados est on mun.estado_id = est.id ");

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;

			case 5: // Tipo de huerta
				this.mostrarFiltroFecha(false);
				cursor = dbH
						.getCursorFromQuery("SELECT * FROM tipohuertas");

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;

			default:
				this.mostrarFiltroFecha(false);
				cursor = dbH.getCursorFromQuery("SELECT * FROM "
						+ tablas.get(Arrays.asList(arr).indexOf(tabla)));

				content = func.getHTMLTableFromCursor(cursor, "", "");
				break;

			}

			// With invalid dates case 0 has no cursor.
			if (cursor != null) cursor.close();
			dbH.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields an empty string, which the spinner listener then loads into the
			// WebView.
			return "";
		}

		return content;
	}

	/**
	 * Button listeners
	 */
	public void setButtonListeners() {

		Button action = (Button) rootView.findViewById(R.id.btnGenerar);

		// The click runs fnGenerar, which runs mainTableReport.
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				fnGenerar(v);

			}
		});

	}

	public class WebAppInterface {
		WebAppInterface() {
		}

		@JavascriptInterface
		public void andrDelete(int id) {

		}
	}

}
