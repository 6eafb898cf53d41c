/*
 * Checks the state right after launch when TestApp.start gets -1. The drawer menu must hold five
 * items with Selección checked, the action bar must show the Selección title, and the dialog kept
 * in Constants.current_dialog must be showing with the text Entrar.
 */
package cyroto.mobile.satcacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsDrawerAndLoginDialogWithNoUserStored() throws Exception {
        MainActivity activity = TestApp.start(-1);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(5, menu.size());
        assertTrue(menu.findItem(R.id.nav_seleccion).isChecked());
        assertEquals("SATCACAO - Selección", activity.getSupportActionBar().getTitle().toString());
        assertTrue(Constants.current_dialog.isShowing());
        assertTrue(TestApp.dialogTexts().contains("Entrar"));
    }
}
