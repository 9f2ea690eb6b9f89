/*
 * Shared base for screens that have a navigation drawer, a sliding panel and a song loader.
 * onCreate inflates the common layout, finds the drawer header's name and email views, and wires
 * the toolbar's home button to the drawer. It then creates the DataLoader, whose onEnd later
 * writes into those header views. Subclasses report storage permission, and the guest helpers hide
 * the email and show the guest name.
 */
package com.zenlabex.mp3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public abstract class BaseActivity extends AppCompatActivity {
    public NavigationView navigationView;
    public SlidingUpPanelLayout slidingPanel;
    /**
     * The dialog most recently shown through SessionManager, kept so callers can reach its fields
     * and buttons.
     */
    public Dialog activeDialog;
    public DataLoader dataLoader;
    TextView headerName, headerEmail;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        navigationView = findViewById(R.id.nav_view);
        slidingPanel = findViewById(R.id.sliding_layout);
        View header = navigationView.getHeaderView(0);
        headerName = header.findViewById(R.id.header_name);
        headerEmail = header.findViewById(R.id.header_email);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle is registered as a drawer listener and also kept, so onOptionsItemSelected
        // can pass it the home button.
        drawer.addDrawerListener(toggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name));
        // Requires the theme or layout to supply an action bar, because getSupportActionBar()
        // returns null otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After setup, syncState draws the drawer indicator to match the drawer's current open or
        // closed state.
        toggle.syncState();
        // The loader keeps this activity and writes to headerName and headerEmail when a reply
        // arrives.
        dataLoader = new DataLoader(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button and opens or closes the drawer. All other items fall
        // through to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public abstract Boolean hasStoragePermission();

    public void prepareGuestViews() {
        headerEmail.setVisibility(View.GONE);
    }

    public void prepareGuestData() {
        headerName.setText(R.string.guest);
    }
}
