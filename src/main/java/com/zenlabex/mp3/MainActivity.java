/*
 * Hosts the app's main screen: a navigation drawer whose selections either swap pages into one
 * fragment container or start other activities, plus a sliding player panel. showFragment keeps
 * the dashboard as the root page, replacing the container without a back-stack entry, and adds
 * each other page over the hidden current one under a back-stack entry named by its title.
 * onBackPressed reads those title tags to restore the toolbar title and the Home check. onCreate
 * always ends on the dashboard, but first either verifies a stored session asynchronously before
 * starting connection monitoring and user data loading, or starts guest mode at once. Downloads
 * needs storage permission, and the permission callback opens it once granted.
 */
package com.zenlabex.mp3;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import app.main.fragments.AllSongsFragment;
import app.main.fragments.AlbumsFragment;
import app.main.fragments.ArtistFragment;
import app.main.fragments.DashboardFragment;
import app.main.fragments.DownloadsFragment;
import app.main.fragments.FavouriteFragment;
import app.main.fragments.MyPlaylistFragment;
import app.main.fragments.PlaylistFragment;
import app.main.listeners.TaskListener;
import app.main.tasks.AsyncTaskCall;

import com.zenlabex.utils.AppState;
import com.zenlabex.utils.ConnectionHelper;
import com.zenlabex.utils.SessionManager;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.util.EventListener;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        EventListener {

    FragmentManager fragmentManager;
    ConnectionHelper connectionHelper;
    MenuItem loginItem, profileItem;
    SessionManager sessionManager;
    /**
     * Rebuilt each time the developer-contact item is tapped.
     */
    private Intent mailtoIntent, feedbackIntent;

    /**
     * Mirrors AppState.isLogged in the drawer: logged in shows Profile and turns the login item
     * into Logout, otherwise hides Profile and shows Login. The null check skips calls made before
     * onCreate has looked up the items; profileItem is used without a check whenever loginItem is
     * set.
     */
    private void updateLoginMenu() {
        if (loginItem != null) {
            if (AppState.isLogged) {
                profileItem.setVisible(true);
                loginItem.setTitle(getResources().getString(R.string.logout));
                loginItem.setIcon(getResources().getDrawable(R.mipmap.logout));
            } else {
                profileItem.setVisible(false);
                loginItem.setTitle(getResources().getString(R.string.login));
                loginItem.setIcon(getResources().getDrawable(R.mipmap.login));
            }
        }

    }

    /**
     * Reached only when back is pressed with nothing left to close or pop; Exit finishes the
     * activity and Cancel only dismisses the dialog.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder;
        // From Lollipop on, the dialog takes the ThemeDialog style; older versions use the
        // activity's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    /**
     * Also checks the Home drawer item, because showFragment never changes the drawer selection
     * itself.
     */
    private void showDashboard() {
        showFragment(new DashboardFragment(),
                getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Returns true only if write-storage permission is already held. Otherwise, on Marshmallow and
     * later, it asks for storage and phone-state permissions under request code 1 and returns
     * false, and onRequestPermissionsResult opens Downloads if the grant arrives. Below
     * Marshmallow it returns false without asking.
     */
    @Override
    public Boolean hasStoragePermission() {
        int hasStoragePermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE},
                        1);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font handling apply to views
        // inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Most items show a fragment whose title string is also its tag and back-stack name, which
     * onBackPressed later relies on; the rest start activities or intents. The drawer is closed
     * after any item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {

            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
                break;

            case R.id.nav_artist:
                showFragment(new ArtistFragment(), getString(R.string.artist), fragmentManager);
                break;

            case R.id.nav_albums:
                showFragment(new AlbumsFragment(), getString(R.string.albums), fragmentManager);
                break;

            case R.id.nav_playlist:
                showFragment(new PlaylistFragment(), getString(R.string.playlist), fragmentManager);
                break;

            case R.id.nav_downloads:

                // Without permission nothing opens here; the permission callback shows Downloads
                // once the user grants it.
                if (hasStoragePermission()) {
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }

                break;


            case R.id.nav_music_library:
                startActivity(new Intent(this, OfflineMusicActivity.class));
                break;

            case R.id.nav_allsongs:
                showFragment(new AllSongsFragment(), getString(R.string.all_songs), fragmentManager);
                break;

            case R.id.nav_myplaylist:
                showFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
                break;

            case R.id.nav_favourite:
                showFragment(new FavouriteFragment(), getString(R.string.favourite), fragmentManager);
                break;

            case R.id.nav_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;

            case R.id.dev:
                // The mailto selector limits matching apps to email handlers, while the
                // ACTION_SEND intent carries the recipient and subject; if no app resolves, the
                // tap does nothing.
                mailtoIntent = new Intent(Intent.ACTION_SENDTO);
                mailtoIntent.setData(Uri.parse("mailto:"));
                feedbackIntent = new Intent(Intent.ACTION_SEND);
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.devid)});
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "About Mp3 App Development");
                feedbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                feedbackIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                feedbackIntent.setSelector(mailtoIntent);
                if (feedbackIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(feedbackIntent);
                }
                break;

            case R.id.nav_login:
                // The drawer label is not updated here; onResume refreshes it through
                // updateLoginMenu.
                sessionManager.handleLoginClick();
                break;

            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Back closes the first open thing in this order: drawer, active dialog, expanded player
     * panel. Only after that does it pop the fragment stack, and with an empty stack it asks
     * before exiting instead of leaving directly.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);

        } else if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();

        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (fragmentManager.getBackStackEntryCount() != 0) {
                // Takes the tag of the fragment at index count minus one, which becomes the
                // toolbar title after the pop. For example, with the dashboard at index 0 and one
                // added page (count 1), index 0 yields the dashboard title.
                String current = fragmentManager.getFragments()
                        .get(fragmentManager.getBackStackEntryCount() - 1).getTag();
                // Revealing any of these home-like pages restores the Home check in the drawer.
                if (current.equals(getString(R.string.dashboard))
                        || current.equals(getString(R.string.home)) ||
                        current.equals(getString(R.string.categories))
                        || current.equals(getString(R.string.latest))) {
                    navigationView.setCheckedItem(R.id.nav_home);
                }
                getSupportActionBar().setTitle(current);
                super.onBackPressed();

            } else {
                showExitDialog();

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The main content is inflated into content_frame after super.onCreate, which must already
        // have set up the inherited navigationView, slidingPanel and dataLoader used below.
        FrameLayout contentframe = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, contentframe);

        Menu menu_nav = navigationView.getMenu();
        // The items are looked up before updateLoginMenu so its null check passes and the labels
        // match the login state at start.
        loginItem = menu_nav.findItem(R.id.nav_login);
        profileItem = menu_nav.findItem(R.id.nav_profile);
        updateLoginMenu();

        AppState.isMainRunning = true;

        sessionManager = new SessionManager(MainActivity.this);
        sessionManager.setupWindow(getWindow());
        // Must be set before showDashboard and any navigation callback, since both pass it to
        // showFragment.
        fragmentManager = getSupportFragmentManager();

        navigationView.setNavigationItemSelectedListener(this);

        connectionHelper = new ConnectionHelper(MainActivity.this, () -> { });
        // For a stored session, connection monitoring and user data loading wait for
        // verifySession's result; guests get them immediately.
        if (sessionManager.isLoggedIn()) {
            verifySession();
        } else {
            connectionHelper.start();
            dataLoader.loadForGuest();
            prepareGuestViews();
            prepareGuestData();
        }

        showDashboard();

    }


    @Override
    protected void onDestroy() {
        AppState.isMainRunning = false;
        // When the screen is destroyed, the service gets the stop action, but only if a player
        // exists and is not playing.
        if (PlayerService.player != null && !PlayerService.player.isPlaying()) {
            // A player that is playing is left alone, so playback keeps running in the service
            // after this screen goes away.
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        super.onDestroy();
    }


    /**
     * Handles only request code 1, the one hasStoragePermission uses. Only the first result
     * decides, which is WRITE_EXTERNAL_STORAGE because it was requested first. A denial or an
     * empty result, as when the request is cancelled, shows a toast instead of opening Downloads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;

                showFragment(new DownloadsFragment(),
                        getString(R.string.downloads), fragmentManager);

            }

            if (!granted) {
                Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        // Refreshing on every resume shows a login or logout done in another activity when the
        // user returns here.
        updateLoginMenu();
        super.onResume();
    }


    /**
     * On completion, error code -2 shows a message, -1 shows an unauthorized-access dialog, and
     * any other code counts as success, starting connection monitoring and loading user data.
     * errorCode must not be null, because equals is called on it.
     */
    public void verifySession() {

        AsyncTaskCall task = new AsyncTaskCall(this,
                new TaskListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd(String response, String errorCode, String errorDesc) {
                        if (errorCode.equals("-1") || errorCode.equals("-2")) {
                            if (errorCode.equals("-2")) {
                                sessionManager.showErrorMessage(errorDesc);
                            } else {
                                sessionManager.showErrorDialog(getString(R.string.error_unauth_access), errorDesc);
                            }
                        } else {
                            connectionHelper.start();
                            dataLoader.loadForUser();
                        }
                    }
                }
        );

        task.execute();

    }

    /**
     * The title chooses the mode: the dashboard title replaces the container with no back-stack
     * entry, and any other title hides the current page and adds the destination on top under a
     * back-stack entry with that title. Any expanded player panel is collapsed so the new page is
     * visible.
     */
    public void showFragment(Fragment destinationFragment, String title,
                             FragmentManager fragmentManager) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            // Pops are immediate, so the popped fragments are gone before the new transaction
            // reads the fragment list.
            fragmentManager.popBackStackImmediate();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (!title.equals(getString(R.string.dashboard))) {
            // The page to hide is the fragment at the index equal to the back-stack count; with
            // only the dashboard present the count is 0, so the dashboard at index 0 is hidden.
            Fragment currentFragment = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount());
            transaction.hide(currentFragment);
            transaction.add(R.id.fragment, destinationFragment, title);
            transaction.addToBackStack(title);

        } else {
            transaction
                    .replace(R.id.fragment, destinationFragment, title);
        }
        // The commit runs asynchronously, but the toolbar title changes right away.
        transaction.commit();
        getSupportActionBar().setTitle(title);
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

    }
}
