/*
 * Sets up the drawer toggle and the action bar's home button, then hands start-up to the shared
 * FuncionesGenerales. Drawer picks go through onNavigationItemSelected. About opens whatever
 * puedeEjecutar says, while the four screen items build a new fragment only when puedeEjecutar
 * allows it. An item is checked only when changeFragment accepts its fragment, and
 * Constants.selectedItem carries the checked item from one pick to the next.
 */
package cyroto.mobile.satcacao;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import cyroto.mobile.satcacao.Fragments.Revisar;
import cyroto.mobile.satcacao.Fragments.Seleccion;
import cyroto.mobile.satcacao.Fragments.Subir_datos;
import cyroto.mobile.satcacao.Fragments.SyncCat;

import com.google.android.material.navigation.NavigationView;

/**
 * Launcher activity: the drawer with the app's screens, shown in content_frame.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    FuncionesGenerales func;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle must be registered as a drawer listener and synced so that the home icon
        // follows the drawer's open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // continuarEjecucion runs last, after the layout, the toggle and func are in place.
        func = FuncionesGenerales.getInstance(this);
        func.setCntxt(this);
        func.continuarEjecucion(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first look, so the home button opens the drawer before any other
        // handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // About is tested before puedeEjecutar, so it opens even when the other items are blocked.
        if (id == R.id.nav_about) {
            func.showAbout(this);
        } else if (func.puedeEjecutar()) {
            Fragment fragment = null;
            if (id == R.id.nav_seleccion) {
                fragment = new Seleccion();
            } else if (id == R.id.nav_revision) {
                fragment = new Revisar();
            } else if (id == R.id.nav_subir_datos) {
                fragment = new Subir_datos();
            } else if (id == R.id.nav_sync_cat) {
                fragment = new SyncCat();
            }
            // An unknown id leaves fragment null, and a fragment refused by changeFragment leaves
            // the checked item as it was.
            if (fragment != null && func.changeFragment(fragment)) {
                if (Constants.selectedItem != null) {
                    Constants.selectedItem.setChecked(false);
                }
                item.setChecked(true);
                Constants.selectedItem = item;
            }
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared on any answer, granted or denied, so a later check can ask again.
        Constants.isAskingPermissions = false;
    }
}
