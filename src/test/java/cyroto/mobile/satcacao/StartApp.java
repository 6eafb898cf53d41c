package cyroto.mobile.satcacao;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric, the app's host here, with
 * the stand-in backend, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.start(-1);
        System.out.println("Backend (stand-in): " + TestApp.backend().baseUrl());
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i > 0 ? " | " : "").append(menu.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        System.out.println("Dialog: " + String.join(" | ", TestApp.dialogTexts()));
    }
}
