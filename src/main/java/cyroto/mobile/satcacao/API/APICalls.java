/*
 * Sends app data to the backend through the Retrofit service and applies each reply to the local
 * SQLite database, dialogs and preferences. Every method enqueues asynchronous calls. The shared
 * client posts callbacks to the main thread, so the handlers below update views and shared
 * counters without locking. Batch methods fire one request per set element at once. Each callback,
 * whatever its outcome, advances a shared progress count, and the dialog closes when that count
 * equals the set size.
 */
package cyroto.mobile.satcacao.API;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import cyroto.mobile.satcacao.Constants;
import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.Fragments.Registro;
import cyroto.mobile.satcacao.Fragments.Subir_datos;
import cyroto.mobile.satcacao.FuncionesGenerales;
import cyroto.mobile.satcacao.MCrypt.MCrypt;
import cyroto.mobile.satcacao.R;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Clase APICalls,
 * en ella se encuentran todos los métodos para comunicarse con el API
 */

public class APICalls {
    private Context cntxt;
    /**
     * Proxy built from the shared Retrofit instance; every call made through it goes to the base
     * URL configured in API.
     */
    private CyrotoAPIService service;

    public APICalls(Context context) {
        cntxt = context;
        service = API.getApi()
                .create(CyrotoAPIService.class);
    }
    /**
     * Uploads each key in the set as its own guarda request. populatingMap fills a nested
     * table-to-row map for that key, which is sent as JSON, and rows the server confirms are
     * marked with status 1 locally.
     */
    public void enviaRegistro(HashSet<String> set) {
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        final DBHelper dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME,
                null, 46);
        // One-element arrays act as mutable counters shared by every callback of this batch,
        // because anonymous classes can only capture effectively final locals. progress counts
        // finished requests and exitos counts local rows updated.
        final int[] progress = {0};
        final int[] exitos = {0};
        final ProgressDialog pr = new ProgressDialog(cntxt);
        // The bar maximum is the number of requests, so whichever callback arrives last sees
        // progress reach it and closes the dialog.
        pr.setMax(set.size());
        pr.setMessage(cntxt.getString(R.string.msg_title_dialog_enviando));
        pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot dismiss the dialog; only the completion check inside a callback closes
        // it.
        pr.setCancelable(false);
        pr.setCanceledOnTouchOutside(false);
        pr.show();
        for (String s:set) {
            HashMap<String, Map<String, Map<String, String>>> map = new HashMap<String, Map<String, Map<String, String>>>();
            func.populatingMap(map, s);
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap>() {}.getType();
            String parametros = gson.toJson(map, type);
            Call<Response> call = service.guarda(
                    "SATCACAO",
                    func.getNumericAppVersion(),
                    func.getAppVersion(),
                    func.getUserID(),
                    func.now(),
                    parametros
            );
            call.enqueue(new Callback<Response>() {
                @Override
                public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                    Response res = response.body();
                    // Retrofit returns a null body when a reply cannot be converted, including
                    // non-2xx responses. The request still counts toward progress so the dialog
                    // can close.
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response), "warning");
                        progress[0]++;
                        pr.setProgress(progress[0]);
                        if (progress[0] >= pr.getMax()) {
                            func.alert(String.valueOf(exitos[0]) + " registros enviados", "error");
                            pr.dismiss();
                        }
                        return;
                    }
                    if (res.success()) {
                        // json_returned is read as table names mapped to lists of rows, each
                        // holding local_id and optionally remote_id. The cast is unchecked, so a
                        // different shape fails only when its entries are read.
                        LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, LinkedTreeMap<String, String>>>> map =
                                (LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, LinkedTreeMap<String, String>>>>) res.get_json_as_map();
                        if (map != null) {
                            for (Map.Entry<String, ArrayList<LinkedTreeMap<String, LinkedTreeMap<String, String>>>> ent : map.entrySet()) {
                                String tabl = ent.getKey();
                                ArrayList<LinkedTreeMap<String, LinkedTreeMap<String, String>>> s = ent.getValue();
                                for (LinkedTreeMap<String, LinkedTreeMap<String, String>> t : s) {
                                    Map<String, String> filt2 = new HashMap<String, String>();
                                    filt2.put("status", "1");
                                    String remote_id = "";
                                    if (t.containsKey("remote_id")) {
                                        // Gson reads untyped JSON numbers as Double, so if the
                                        // server sends remote_id as the number 42 it becomes the
                                        // text "42.0".
                                        remote_id = String.valueOf((Object) t.get("remote_id"));
                                        // Constants.hasRemoteId decides whether the server id is
                                        // also written, alongside the new status, into the column
                                        // named by Constants.nomRemoteId.
                                        if (Constants.hasRemoteId) {
                                            filt2.put(Constants.nomRemoteId, remote_id);
                                        }
                                    }
                                    String local_id = "";
                                    if (t.containsKey("local_id")) {
                                        local_id = String.valueOf((Object) t.get("local_id"));
                                    }
                                    // Stripping ".0" undoes the Double rendering: a local_id of 15
                                    // parsed as 15.0 becomes "15" and then the row key 15. A row
                                    // without local_id keeps the empty string, which
                                    // Integer.valueOf rejects with NumberFormatException.
                                    if (dbH.updateWithMap(tabl, Integer.valueOf(local_id.replace(".0", "")), filt2)) {
                                        exitos[0]++;
                                    }
                                }
                            }
                        }
                    }
                    // Reached for both accepted and rejected replies; a reply with success false
                    // updates no rows but still advances the batch.
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " registros enviados", "info");
                        pr.dismiss();
                        // When the batch completes, the fragment for the active tab, looked up by
                        // class in Constants.MAP_FR, is refreshed: Registro gets finished() on tab
                        // 1, or Subir_datos runs updateLegend() on tab 2.
                        if (Constants.tab_active == 1) {
                            ((Registro) Constants.MAP_FR.get(Registro.class)).finished();
                        } else if (Constants.tab_active == 2) {
                            ((Subir_datos) Constants.MAP_FR.get(Subir_datos.class)).updateLegend();
                        }
                    }
                }
                @Override
                public void onFailure(Call<Response> call, Throwable t) {
                    // A transport failure counts as a finished request with no rows updated, so a
                    // partial outage still lets the dialog close.
                    t.printStackTrace();
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " registros enviados", "info");
                        pr.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Refreshes each named local table from the server. One update_table request per table sends
     * the table name and the string from getColumns, and a successful reply replaces the table's
     * contents with the SQL it returns.
     */
    public void actualizarCatalogo(HashSet<String> set) {
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        final DBHelper dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        final int[] progress = {0};
        final int[] exitos = {0};
        final ProgressDialog pr = new ProgressDialog(cntxt);
        pr.setMax(set.size());
        pr.setMessage(cntxt.getString(R.string.msg_title_dialog_sincronizando));
        pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pr.setCancelable(false);
        pr.setCanceledOnTouchOutside(false);
        pr.show();
        // tbl is final so the callback can empty and refill the same table its request named.
        for (final String tbl:set) {
            Call<Response> call = service.update_table(
                    "SATCACAO",
                    func.getNumericAppVersion(),
                    func.getAppVersion(),
                    func.getUserID(),
                    func.now(),
                    tbl,
                    dbH.getColumns(tbl, "")
            );
            call.enqueue(new Callback<Response>() {
                @Override
                public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                    Response res = response.body();
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response), "warning");
                        progress[0]++;
                        pr.setProgress(progress[0]);
                        if (progress[0] >= pr.getMax()) {
                            func.alert(String.valueOf(exitos[0]) + " tablas actualizadas", "warning");
                            pr.dismiss();
                        }
                        return;
                    }
                    // A rejected reply leaves the table's current rows untouched.
                    if (res.success()) {
                        /**
                         * Primero se vacía la tabla; luego se ejecutan las consultas recibidas
                         * */
                        dbH.vacuumTable(tbl);
                        // The reply's query holds URL-encoded statements joined by a double pipe;
                        // "DELETE%20FROM%20t||INSERT%20INTO%20t%20VALUES(1)" splits into two items
                        // that decode to plain SQL. Each pipe is escaped because a bare pipe means
                        // alternation in a regex.
                        String[] queries = res.getQuery().split("\\|\\|");
                        // exito stays true only if every statement executes. If one statement
                        // fails, the table is not counted in exitos, but the statements already
                        // run stay applied and the later ones still run.
                        boolean exito = true;
                        for (int i=0; i<queries.length; i++ ) {
                            try {
                                // URLDecoder also turns a plus sign into a space, so a literal
                                // plus in a statement has to arrive encoded as %2B.
                                if (!dbH.execute(URLDecoder.decode(queries[i], "UTF-8"))) {
                                    exito = false;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (exito) {
                            exitos[0]++;
                        }
                    }
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " tablas actualizadas", "success");
                        pr.dismiss();
                    }
                }
                @Override
                public void onFailure(Call<Response> call, Throwable t) {
                    t.printStackTrace();
                    progress[0]++;
                    pr.setProgress(progress[0]);
                    if (progress[0] >= pr.getMax()) {
                        func.alert(String.valueOf(exitos[0]) + " tablas actualizadas", "error");
                        pr.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Encrypts the password with MCrypt, hex-encodes the bytes and posts them with the user name;
     * if encryption fails it throws before any request is made. A valid reply stores the user in
     * preferences and resumes the flow that asked for the login.
     */
    public void login(String txtUsr, String txtPass) throws Exception {
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        MCrypt mcrypt = new MCrypt();
        String s_password = MCrypt.bytesToHex(mcrypt.encrypt(txtPass));
        Call<Response> call = service.login(
                "SATCACAO",
                func.getNumericAppVersion(),
                func.getAppVersion(),
                func.now(),
                txtUsr,
                s_password
        );
        // Every branch of both callbacks ends by hiding progress and re-enabling the login
        // dialog's controls, so the user can retry after any outcome.
        call.enqueue(new Callback<Response>() {
            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                try {
                    Response res = response.body();
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response), "error");
                        func.showProgress(false);
                        func.enable_dialog_controls("login", Constants.current_dialog, true);
                    } else {
                        if (res.success()) {
                            Map map = res.get_json_as_map();
                            // All four user fields must be present in json_returned; a missing map
                            // or any missing key is treated as no user, and nothing is stored.
                            if (map == null || !map.containsKey(Constants.setting_field_user_id) || !map.containsKey(Constants.setting_field_user_name)
                                    || !map.containsKey(Constants.setting_field_user_username) || !map.containsKey(Constants.setting_field_user_full_name)) {
                                func.alert(cntxt.getString(R.string.msg_error_no_user), "error");
                                func.showProgress(false);
                                func.enable_dialog_controls("login", Constants.current_dialog, true);
                            } else {
                                func.alert(res.getMsg(), "success");
                                SharedPreferences.Editor editor = cntxt.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE).edit();
                                // Integer.valueOf needs the id's text to be a plain integer. A
                                // parse error, like any other exception in this block, is caught
                                // below and shown as an alert.
                                editor.putInt(Constants.setting_field_user_id, Integer.valueOf(map.get(Constants.setting_field_user_id).toString()));
                                editor.putString(Constants.setting_field_user_name, map.get(Constants.setting_field_user_name).toString());
                                editor.putString(Constants.setting_field_user_username, map.get(Constants.setting_field_user_username).toString());
                                editor.putString(Constants.setting_field_user_full_name, map.get(Constants.setting_field_user_full_name).toString());
                                // commit writes synchronously, so the stored user is readable
                                // before continuarEjecucion runs.
                                editor.commit();
                                Constants.isAskingUser = false;
                                func.showProgress(false);
                                func.enable_dialog_controls("login", Constants.current_dialog, true);
                                func.continuarEjecucion();
                            }
                        } else {
                            func.alert(res.getMsg(), "warning");
                            func.showProgress(false);
                            func.enable_dialog_controls("login", Constants.current_dialog, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    func.alert(e.getMessage(), "error");
                    func.showProgress(false);
                    func.enable_dialog_controls("login", Constants.current_dialog, true);
                }
            }
            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                t.printStackTrace();
                func.alert(t.getMessage(), "error");
                func.showProgress(false);
                func.enable_dialog_controls("login", Constants.current_dialog, true);
            }
        });
    }
    /**
     * Posts one file as multipart form data: the map is serialised to JSON in the description
     * part, and the file goes in a part named files[0] under its own file name. v is the view
     * whose subir_bd controls are re-enabled when the call ends.
     */
    public void upload_file(final Map<String, String> map, File file, final View v) {
        // The wildcard media type sends the file bytes without naming a specific content type.
        RequestBody rb = RequestBody.create(MediaType.parse("*/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("files[0]", file.getName(), rb);
        Gson gson = new Gson();
        RequestBody operation = RequestBody.create(MediaType.parse("application/json"), gson.toJson(map));

        Call<Response> call = service.upload_file(operation, body);
        final FuncionesGenerales func = FuncionesGenerales.getInstance(cntxt);
        call.enqueue(new Callback<Response>() {
            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                try {
                    Response res = response.body();
                    if (res == null) {
                        func.alert(cntxt.getString(R.string.msg_error_no_server_response), "error");
                        func.showProgress(false);
                        func.enable_view_controls("subir_bd", v, true);
                    } else {
                        if (res.success()) {
                            func.alert(res.getMsg(), "success");
                        } else {
                            func.alert(res.getMsg(), "warning");
                        }
                        func.showProgress(false);
                        func.enable_view_controls("subir_bd", v, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    func.enable_view_controls("subir_bd", v, true);
                }
            }
            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                func.alert(t.getMessage(), "warning");
                func.showProgress(false);
                func.enable_view_controls("subir_bd", v, true);
            }
        });
    }
}
