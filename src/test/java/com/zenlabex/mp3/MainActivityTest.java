package com.zenlabex.mp3;

import static android.os.Looper.getMainLooper;
import static android.view.Gravity.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.zenlabex.utils.AppState;
import com.zenlabex.utils.ConnectionHelper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Process server;
    ActivityController<MainActivity> controller;

    /** Starts the stubs/ server on api_url's port unless it runs, and returns a user: email, password, name. */
    static String[] startServer() throws Exception {
        if (server == null || !server.isAlive()) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java").start();
        }
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        return Files.readAllLines(Paths.get("stubs/users.txt")).get(0).split(",");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    MainActivity start() {
        return (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Runs the looper and draws the window until the condition holds, at most 5 s. */
    static void await(MainActivity a, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(new Canvas());
        }
        shadowOf(getMainLooper()).idle();
    }

    static void select(MainActivity a, int id) throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(START, false);
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        await(a, () -> !((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(START));
    }

    /** The title and the tags of the shown screens. */
    static String screen(MainActivity a) {
        String shown = a.getSupportActionBar().getTitle() + ":";
        for (Fragment fragment : a.getSupportFragmentManager().getFragments()) {
            shown += fragment.isHidden() ? "" : fragment.getTag();
        }
        return shown;
    }

    MainActivity login(MainActivity a, String email, String password) {
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_login, 0);
        ((EditText) a.activeDialog.findViewById(android.R.id.text1)).setText(email);
        ((EditText) a.activeDialog.findViewById(android.R.id.text2)).setText(password);
        ((AlertDialog) a.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void startsAsGuestOnTheDashboardWithTheServersSongs() throws Exception {
        startServer();
        MainActivity a = start();
        assertEquals("Dashboard:Dashboard", screen(a));
        assertTrue(a.navigationView.getMenu().findItem(R.id.nav_home).isChecked());
        assertEquals("Login", a.loginItem.getTitle());
        assertFalse(a.profileItem.isVisible());
        assertEquals(PanelState.COLLAPSED, a.slidingPanel.getPanelState());
        await(a, () -> !a.dataLoader.songs.isEmpty());
        assertEquals(Files.readAllLines(Paths.get("stubs/songs.txt")).get(1), a.dataLoader.songs.getItem(1));
        assertEquals("Guest", a.headerName.getText().toString());
        assertFalse(a.headerEmail.isShown());
    }

    @Test
    public void drawerScreensShowAloneAndBackReturnsToTheDashboard() throws Exception {
        MainActivity a = start();
        int[] ids = {R.id.nav_artist, R.id.nav_albums, R.id.nav_playlist, R.id.nav_allsongs,
                R.id.nav_myplaylist, R.id.nav_favourite, R.id.nav_home};
        String[] titles = {"Artist", "Albums", "Playlist", "All songs", "My playlist", "Favourite", "Dashboard"};
        for (int i = 0; i < ids.length; i++) {
            select(a, ids[i]);
            assertEquals(titles[i] + ":" + titles[i], screen(a));
        }
        select(a, R.id.nav_artist);
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Dashboard:Dashboard", screen(a));
        assertTrue(a.navigationView.getMenu().findItem(R.id.nav_home).isChecked());
    }

    @Test
    public void downloadsOpensOnlyWithStoragePermission() throws Exception {
        MainActivity a = start();
        select(a, R.id.nav_downloads);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("Dashboard:Dashboard", screen(a));
        a.onRequestPermissionsResult(1, null, new int[]{-1, 0});
        assertEquals(a.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(1, null, new int[]{0, -1});
        shadowOf(getMainLooper()).idle();
        assertEquals("Downloads:Downloads", screen(a));
    }

    @Test
    public void otherEntriesStartTheirScreenUnderItsTitle() throws Exception {
        MainActivity a = start();
        int[] ids = {R.id.nav_music_library, R.id.nav_settings, R.id.nav_profile, R.id.nav_suggest};
        String[] titles = {"Music library", "Settings", "Profile", "Suggest"};
        for (int i = 0; i < ids.length; i++) {
            select(a, ids[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(titles[i], Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), started).setup().get().getTitle());
        }
    }

    @Test
    public void feedbackMailsTheDeveloperOnlyThroughAnEmailApp() throws Exception {
        MainActivity a = start();
        select(a, R.id.dev);
        assertNull(shadowOf(a).getNextStartedActivity());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND); // Robolectric resolves SEND, not its selector
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("mail", "mail.Send");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);
        select(a, R.id.dev);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("mailto:", sent.getSelector().getDataString());
        assertEquals("dev@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("About Mp3 App Development", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backClosesDrawerDialogPanelScreenThenExitDialogAsks() throws Exception {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(START, false);
        a.onBackPressed();
        await(a, () -> !drawer.isDrawerOpen(START));
        a.sessionManager.showErrorDialog("Error", "");
        a.onBackPressed();
        assertFalse(drawer.isDrawerOpen(START) || a.activeDialog.isShowing());
        a.slidingPanel.setPanelState(PanelState.EXPANDED);
        await(a, () -> a.slidingPanel.getPanelState() == PanelState.EXPANDED);
        a.onBackPressed();
        await(a, () -> a.slidingPanel.getPanelState() == PanelState.COLLAPSED);
        assertEquals(PanelState.COLLAPSED, a.slidingPanel.getPanelState());
        select(a, R.id.nav_artist);
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Dashboard:Dashboard", screen(a));
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertFalse(a.isFinishing());
            a.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingStopsOnlyAPlayerThatIsNotPlaying() {
        for (boolean playing : new boolean[]{true, false}) {
            PlayerService.player = new MediaPlayer();
            shadowOf(PlayerService.player).setState(playing ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.IDLE);
            start();
            controller.destroy();
            assertFalse(AppState.isMainRunning);
        }
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action.ACTION_STOP", stop.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        PlayerService service = Robolectric.buildService(PlayerService.class, stop).create().startCommand(0, 1).get();
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void loginThenLogoutFromTheDrawer() throws Exception {
        String[] user = startServer();
        MainActivity a = login(start(), user[0], user[1]);
        await(a, () -> a.headerEmail.getText().length() > 0);
        assertEquals(user[2] + user[0], a.headerName.getText() + "" + a.headerEmail.getText());
        assertEquals("Logout", a.loginItem.getTitle());
        assertTrue(a.profileItem.isVisible() && !a.dataLoader.songs.isEmpty());
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_login, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Login", controller.get().loginItem.getTitle());
        assertFalse(AppState.isLogged);
    }

    @Test
    public void wrongPasswordOrNoServerRefusesTheSavedSession() throws Exception {
        String[] user = startServer();
        MainActivity a = login(start(), user[0], "wrong");
        await(a, () -> a.activeDialog != null);
        assertEquals(a.getString(R.string.error_unauth_access),
                ((TextView) a.activeDialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) a.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(AppState.isLogged);
        server.destroy();
        server.waitFor();
        MainActivity b = login(controller.get(), user[0], user[1]);
        await(b, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast() != null && b.activeDialog == null && AppState.isLogged);
    }

    @Test
    public void connectionHelperTellsWhenOfflineAndCallsBackWhenOnline() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity a = start();
        assertEquals(a.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        int[] calls = {0};
        new ConnectionHelper(a, () -> calls[0]++).start();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        assertEquals(1, calls[0]);
    }
}
