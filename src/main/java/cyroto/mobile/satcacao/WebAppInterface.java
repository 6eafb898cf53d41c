/*
 * Exposes methods to JavaScript running in a WebView, so the page's script can delete, flag or
 * open local records. WebView delivers these calls on a background thread, so each method posts
 * its work to a main-looper Handler before showing dialogs or touching fragments. Record changes
 * are written as status values through DBHelper.updateWithMap, and the screen for the active tab
 * is refreshed afterwards.
 */
package cyroto.mobile.satcacao;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import cyroto.mobile.satcacao.DB.DBHelper;
import cyroto.mobile.satcacao.Fragments.Registro;
import cyroto.mobile.satcacao.Fragments.Revisar;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface {
    Context cntxt;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     */
    Handler handler;
    FuncionesGenerales func;
    DBHelper dbH;
    /**
     * The WebView that hosts the page; it is redrawn after a deletion on the Registro tab.
     */
    WebView wv;

    WebAppInterface(Context c, WebView viewer) {
        cntxt = c;
        handler = new Handler(cntxt.getMainLooper());
        func = FuncionesGenerales.getInstance(cntxt);
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME,
                null, 46);
        wv = viewer;
    }
    /**
     * Queues the task instead of running it now, so the JavaScript call returns before the dialog
     * appears.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    @JavascriptInterface
    public void eliminar(final int _ind, final String _tbl) {
        try {
            // Built before the post so the confirm handler can capture it; the map is read only
            // when the user taps yes.
            Map<String, String> filt = new HashMap<String, String>();
            filt.put("status", "0");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(cntxt)
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(cntxt.getString(R.string.msg_confirmar))
                                .setMessage(cntxt.getString(R.string.msg_seguro_eliminar))
                                .setCancelable(false)
                                .setPositiveButton(cntxt.getString(R.string.lbl_si),
                                        new DialogInterface.OnClickListener() {
                                            // Runs on the UI thread; a failed update shows an
                                            // error and refreshes nothing.
                                            public void onClick(DialogInterface first_dialog, int id) {
                                                if (!dbH.updateWithMap(_tbl, _ind, filt)) {
                                                    func.alert(cntxt.getString(R.string.msg_error_eliminar), "error");
                                                } else {
                                                    // On the Registro tab, the main record is updated
                                                    // with code 3 and the page is redrawn for
                                                    // Constants.main_id, narrowed to an int.
                                                    if(Constants.tab_active==1) {
                                                        ((Registro) Constants.MAP_FR.get(Registro.class)).update_main_record(3);
                                                        func.updateWebView(wv, (int)Constants.main_id, _tbl);
                                                    }
                                                    func.alert(cntxt.getString(R.string.msg_eliminado), "success");
                                                    // On the Revisar tab, the list for the same table is
                                                    // regenerated so the change shows.
                                                    if(Constants.tab_active==4) {
                                                        ((Revisar) Constants.MAP_FR.get(Revisar.class)).fnGenerar(_tbl);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(cntxt.getString(R.string.lbl_no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    } catch (Exception e) {
                        // Failures while building or showing the dialog are only logged, on the UI
                        // thread.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // The outer catch runs on the JavaScript thread and covers only the posting of the
            // task.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver(final int id, final String tbl) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail(cntxt, tbl, String.valueOf(id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver2(int i) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver_ubic(final int id, final String tbl, final String tbl_id) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail_ubic(cntxt, tbl, String.valueOf(id), tbl_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void marcar_envio(final int _ind, final String _tbl) {
        try {
            Map<String, String> filt = new HashMap<String, String>();
            filt.put("status", "2");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(cntxt)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(cntxt.getString(R.string.msg_confirmar_marcar))
                            .setMessage(cntxt.getString(R.string.msg_seguro_marcar_para_envio))
                            .setCancelable(false)
                            .setPositiveButton(cntxt.getString(R.string.lbl_si),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface first_dialog, int id) {
                                        if (!dbH.updateWithMap(_tbl, _ind, filt)) {
                                            func.alert(cntxt.getString(R.string.msg_error_marcar), "error");
                                        } else {
                                            func.alert(cntxt.getString(R.string.msg_marcado), "success");
                                            // Only the Revisar tab is refreshed here; other tabs
                                            // are left as they are.
                                            if(Constants.tab_active==4) {
                                                ((Revisar) Constants.MAP_FR.get(Revisar.class)).fnGenerar(_tbl);
                                            }
                                        }
                                    }
                                })
                            .setNegativeButton(cntxt.getString(R.string.lbl_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                            .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
