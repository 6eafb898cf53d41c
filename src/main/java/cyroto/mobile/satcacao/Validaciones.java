package cyroto.mobile.satcacao;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import cyroto.mobile.satcacao.DB.DBHelper;

import java.util.Map;

/**
 * Form checks: each refuses a bad value with the given toast message, or puts the value into the
 * given map under its key.
 */
public class Validaciones {
    public static Validaciones instance;
    Context cntxt;

    private Validaciones(Context context) {
        this.cntxt = context;
    }

    public static Validaciones getInstance(Context context) {
        if (instance == null) {
            instance = new Validaciones(context);
        }
        instance.cntxt = context;
        return instance;
    }

    /**
     * Position 0 is the prompt row added by FuncionesGenerales.fillCombo; any other row is looked
     * up by its name in the catalog table.
     */
    public boolean validarSpin(Spinner spinner, String msg, String table, Map<String, String> map, String key) {
        if (spinner.getSelectedItemPosition() <= 0 || spinner.getSelectedItem() == null) {
            FuncionesGenerales.getInstance(cntxt).alert(msg, "warning");
            return false;
        }
        DBHelper dbh = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 46);
        map.put(key, dbh.getIDPorValor(table, spinner.getSelectedItem().toString(), "name"));
        return true;
    }

    public boolean validaEditTextMin(EditText editText, String msg, float min, Map<String, String> map, String key) {
        return validaTextRango(editText, msg, min, Float.MAX_VALUE, map, key);
    }

    public boolean validaTextRango(EditText editText, String msg, float min, float max, Map<String, String> map, String key) {
        String text = editText.getText().toString().trim();
        try {
            float value = Float.parseFloat(text);
            if (value >= min && value <= max) {
                map.put(key, text);
                return true;
            }
        } catch (NumberFormatException ex) {
            // an empty or non-numeric text is refused below
        }
        FuncionesGenerales.getInstance(cntxt).alert(msg, "warning");
        return false;
    }
}
