/*
 * Robolectric tests drive MainActivity through its drawer, login dialog, back button and shutdown.
 * Each test gathers what is shown into one string and compares it with an expected string. start
 * builds an activity through the shared controller. select taps a drawer entry and reports the
 * title, the visible fragment tags and whether home is checked. login submits the login dialog,
 * and await pumps the main looper until a condition holds. One test launches the API server script
 * as a child process.
 */
package com.zenlabex.mp3;

import static android.content.pm.PackageManager.*;
import static android.os.Looper.getMainLooper;
import static android.view.Gravity.START;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.*;
import static com.zenlabex.mp3.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.*;
import android.graphics.*;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zenlabex.utils.AppState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by each start or launch. After the activity recreates itself, controller.get() is
     * used to reach the current instance.
     */
    ActivityController<? extends MainActivity> controller;
    /**
     * The main looper runs posted work only when the test calls idle or idleFor.
     */
    ShadowLooper looper = shadowOf(getMainLooper());

    MainActivity start() {
        return (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /**
     * Polls up to 100 rounds of 50 ms, about 5 s of real time and 5 s of looper time. Each round
     * sleeps so background work can finish, advances the looper to deliver results and animations,
     * and draws the window. It returns without failing on timeout, and the final idle runs
     * whatever is left.
     */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            looper.idleFor(java.time.Duration.ofMillis(50));
            controller.get().getWindow().getDecorView().draw(new Canvas());
        }
        looper.idle();
    }

    /** The start (see README). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launch() throws Exception {
        // Resolves the launcher activity from the manifest. asSubclass throws unless it is a
        // MainActivity.
        Intent intent = getApplication().getPackageManager().getLaunchIntentForPackage("com.zenlabex.mp3");
        MainActivity a = (controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class), intent).setup()).get();
        await(() -> !a.dataLoader.songs.isEmpty());
        String shown = a.getSupportActionBar().getTitle() + "\n";
        // Lists the first 14 drawer entries, marking visible ones with " * ". getItem throws if
        // the menu has fewer.
        for (int i = 0; i < 14; i++) {
            MenuItem item = a.navigationView.getMenu().getItem(i);
            shown += (item.isVisible() ? " * " : "   ") + item.getTitle() + "\n";
        }
        System.out.println(shown + a.headerName.getText() + " " + a.headerEmail.getText());
        View window = a.getWindow().getDecorView();
        // Renders the window to target/launch.png. Native graphics mode makes the canvas produce
        // real pixels, and the target folder must exist.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/launch.png"));
    }

    /**
     * Checks and triggers an entry as a tap would, then idles so fragment transactions run. The
     * result reads "Title:tags:homeChecked ", so "Albums:Albums:false " means one visible fragment
     * tagged Albums with home unchecked. Id 0 matches no item, so select(a, 0) only reports the
     * current state.
     */
    String select(MainActivity a, int id) {
        a.navigationView.setCheckedItem(id);
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        looper.idle();
        String shown = a.getSupportActionBar().getTitle() + ":";
        for (Fragment fragment : a.getSupportFragmentManager().getFragments()) {
            shown += fragment.isHidden() ? "" : fragment.getTag() + ":";
        }
        return shown + a.navigationView.getMenu().findItem(nav_home).isChecked() + " ";
    }

    /**
     * Saving the credentials recreates the activity, so the new instance is taken from the
     * controller.
     */
    MainActivity login(MainActivity a, String password) {
        select(a, nav_login);
        ((EditText) a.activeDialog.findViewById(android.R.id.text1)).setText("ann@example.com");
        ((EditText) a.activeDialog.findViewById(android.R.id.text2)).setText(password);
        ((AlertDialog) a.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.idle();
        return controller.get();
    }

    /**
     * Expects a guest start, a rejected login, a successful one, a refused connection once the
     * server stops, and then a logout.
     */
    @Test
    public void startsAsGuestThenVerifiesTheSavedSessionAndLogsOut() throws Exception {
        // No active network makes start-up show the "No connection" toast.
        shadowOf(getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Process server = new ProcessBuilder("java", "stubs/ApiServer.java").start();
        // Reading the first byte blocks until the server prints its start message, which it does
        // only after it starts listening.
        server.getInputStream().read();
        MainActivity a = start();
        await(() -> !a.dataLoader.songs.isEmpty());
        String shown = select(a, 0) + a.loginItem.getTitle() + a.profileItem.isVisible() + a.slidingPanel.getPanelState()
                + a.headerName.getText() + a.headerEmail.isShown() + a.dataLoader.songs.getItem(1) + getTextOfLatestToast();
        MainActivity b = login(a, "wrong");
        // b is the recreated activity, so its activeDialog stays null until the rejected login
        // raises a dialog.
        await(() -> b.activeDialog != null);
        ((AlertDialog) b.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.idle();
        // Succeeds only if stubs/users.txt lists the test email with this password. The songs
        // reply then carries the name and email shown in the header.
        MainActivity c = login(controller.get(), "secret1");
        await(() -> c.headerEmail.getText().length() > 0);
        shown += c.headerName.getText() + " " + c.headerEmail.getText() + c.loginItem.getTitle() + c.profileItem.isVisible();
        server.destroy();
        server.waitFor();
        // The server is gone, so the new activity's request fails as -2 with the exception
        // message.
        c.recreate();
        // The network is still null, so "No connection" appears first; the wait lasts until a
        // later toast replaces it.
        await(() -> !getTextOfLatestToast().startsWith("No"));
        shown += getTextOfLatestToast();
        select(controller.get(), nav_login);
        // In order: the guest state, then the user's header with Logout and a visible profile
        // entry, then the failure toast, and finally Login after the last click logs out.
        assertEquals("Dashboard:Dashboard:true LoginfalseCOLLAPSEDGuestfalseRiver SongNo connection"
                + "Ann Lee ann@example.comLogouttrueConnection refusedLogin", shown + controller.get().loginItem.getTitle());
    }

    /**
     * Each entry should open its own activity. dev starts nothing until some app can handle
     * ACTION_SEND, and then sends feedback mail with a mailto: selector. Downloads asks for
     * permission.
     */
    @Test
    public void entriesStartTheirScreenFeedbackNeedsAnEmailAppDownloadsThePermission() throws Exception {
        MainActivity a = start();
        String shown = "";
        for (int id : new int[]{nav_music_library, nav_settings, nav_profile, nav_suggest, dev}) {
            select(a, id);
            Intent next = shadowOf(a).getNextStartedActivity();
            shown += next == null ? "none " : next.getComponent().getShortClassName();
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND); // an email app
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers this activity as a handler for send intents, so the feedback intent resolves.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(a.getComponentName(), filter);
        select(a, dev);
        Intent sent = shadowOf(a).getNextStartedActivity();
        shown += sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + sent.getStringExtra(Intent.EXTRA_SUBJECT)
                + sent.getSelector().getData() + select(a, nav_downloads);
        // The expected string shows that a denied first result gives the toast and keeps
        // Dashboard, whatever the second entry says.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, null,
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        shown += getTextOfLatestToast();
        // 1 must equal the request code the activity used. A granted first result opens Downloads.
        a.onRequestPermissionsResult(1, null, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(".OfflineMusicActivity.SettingActivity.ProfileActivity.SuggestionActivitynone dev@example.com"
                + "About Mp3 App Developmentmailto:Dashboard:Dashboard:false Storage permission needed"
                + "Downloads:Downloads:false ", shown + select(a, 0));
    }

    /**
     * Only the latest drawer screen stays visible. Back closes the drawer, then the dialog, then
     * the expanded panel, then returns from Albums to Dashboard, and on Dashboard asks to exit.
     */
    @Test
    public void drawerScreensShowAloneAndBackClosesDrawerDialogPanelScreenThenAsksToExit() throws Exception {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(drawer_layout);
        select(a, nav_artist);
        String shown = select(a, nav_albums);
        a.sessionManager.showErrorDialog("Error", "");
        a.slidingPanel.setPanelState(EXPANDED);
        // The panel animates, so the test waits for EXPANDED before stacking the drawer on top.
        await(() -> a.slidingPanel.getPanelState() == EXPANDED);
        drawer.openDrawer(START, false);
        a.onBackPressed();
        await(() -> !drawer.isDrawerOpen(START));
        a.onBackPressed();
        shown += a.activeDialog.isShowing() + " " + a.slidingPanel.getPanelState();
        a.onBackPressed();
        await(() -> a.slidingPanel.getPanelState() == COLLAPSED);
        a.onBackPressed();
        shown += a.slidingPanel.getPanelState() + select(a, 0);
        // The negative button keeps the activity running, and the positive button finishes it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            a.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            looper.idle();
            shown += ShadowDialog.getLatestDialog().isShowing() + " " + a.isFinishing() + " ";
        }
        assertEquals("Albums:Albums:false false EXPANDEDCOLLAPSEDDashboard:Dashboard:true false false false true ", shown);
    }

    /**
     * A playing player keeps the service untouched when the activity is destroyed. An idle player
     * leads to exactly one started stop intent, which releases the player and stops the service.
     */
    @Test
    public void leavingStopsOnlyAPlayerThatIsNotPlaying() throws Exception {
        for (ShadowMediaPlayer.State state : new ShadowMediaPlayer.State[]{STARTED, IDLE}) {
            shadowOf(PlayerService.player = new MediaPlayer()).setState(state);
            start();
            controller.destroy();
        }
        ShadowApplication app = shadowOf(getApplication());
        // Only the IDLE round starts a service, so this is its intent, and no second intent
        // follows.
        Intent stop = app.getNextStartedService();
        assertNull(app.getNextStartedService());
        assertTrue(shadowOf(Robolectric.buildService(PlayerService.class, stop).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertFalse(AppState.isMainRunning || PlayerService.player != null);
    }
}
