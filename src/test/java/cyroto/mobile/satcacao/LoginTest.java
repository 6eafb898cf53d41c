/*
 * Fills the login dialog kept in Constants.current_dialog and taps its button, then checks the
 * SharedPreferences named SATCACAO, the toasts and the values map of FirebaseDatabase. A good
 * login stores four user fields and a token, writes the token and a creation entry under
 * SATCACAO_TOKEN/7, closes the dialog and shows Seleccion. Each refused login keeps the dialog
 * open with its button enabled and stores no user id.
 */
package cyroto.mobile.satcacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import cyroto.mobile.satcacao.Fragments.Seleccion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both fields are set before the click, since the click handler reads them from the dialog.
     */
    private static void login(String user, String password) {
        ((EditText) Constants.current_dialog.findViewById(R.id.txt_user)).setText(user);
        ((EditText) Constants.current_dialog.findViewById(R.id.txt_password)).setText(password);
        Constants.current_dialog.findViewById(R.id.btn_start_login).performClick();
    }

    @Test
    public void goodLoginStoresUserAndTokenAndOpensSeleccion() throws Exception {
        MainActivity activity = TestApp.start(-1);
        SharedPreferences prefs = activity.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);
        login("tecnico", "cacao2026");
        // The login completes later, so assertions wait until the token path appears in Firebase.
        TestApp.waitFor(() -> FirebaseDatabase.getInstance().values.containsKey("SATCACAO_TOKEN/7/Token"));

        // The -1 default makes a missing user id fail with -1 instead of passing by chance.
        assertEquals(7, prefs.getInt(Constants.setting_field_user_id, -1));
        assertEquals("Ana", prefs.getString(Constants.setting_field_user_name, ""));
        assertEquals("tecnico", prefs.getString(Constants.setting_field_user_username, ""));
        assertEquals("Ana María López", prefs.getString(Constants.setting_field_user_full_name, ""));
        // No dialog texts remain, which means the login dialog has closed.
        assertTrue(TestApp.dialogTexts().isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Seleccion);
        assertEquals("SATCACAO - Selección", activity.getSupportActionBar().getTitle().toString());
        String token = prefs.getString(Constants.setting_firebase_token, "");
        assertFalse(token.isEmpty());
        // The token in preferences must equal the one written to Firebase.
        assertEquals(token, FirebaseDatabase.getInstance().values.get("SATCACAO_TOKEN/7/Token"));
        assertTrue(FirebaseDatabase.getInstance().values.containsKey("SATCACAO_TOKEN/7/Created"));
    }

    @Test
    public void emptyUserAndWrongPasswordAreRefusedAndStoreNoUser() throws Exception {
        MainActivity activity = TestApp.start(-1);
        SharedPreferences prefs = activity.getSharedPreferences("SATCACAO", Context.MODE_PRIVATE);

        // An empty user is refused with a toast that is already there after idle, with no waitFor
        // needed, and the dialog stays open.
        login("", "cacao2026");
        TestApp.idle();
        assertEquals("Verifique usuario", ShadowToast.getTextOfLatestToast());
        assertTrue(Constants.current_dialog.isShowing());

        // A wrong password gets its toast only after waiting, and still no user id is stored.
        login("tecnico", "otra");
        TestApp.waitFor(() -> "Contraseña incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains(Constants.setting_field_user_id));
        assertTrue(Constants.current_dialog.isShowing());
        assertTrue(Constants.current_dialog.findViewById(R.id.btn_start_login).isEnabled());

        // A user the backend does not return is refused too. The progress bar is hidden and the
        // button is enabled again so the user can retry.
        login("invitado", "cacao2026");
        TestApp.waitFor(() -> "El servidor no devolvió el usuario".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains(Constants.setting_field_user_id));
        assertTrue(Constants.current_dialog.findViewById(R.id.btn_start_login).isEnabled());
        assertEquals(View.GONE, Constants.current_dialog.findViewById(R.id.pb_login_loading).getVisibility());
    }
}
