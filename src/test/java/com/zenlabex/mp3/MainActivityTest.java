package com.zenlabex.mp3;

import static android.os.Looper.getMainLooper;
import static android.view.Gravity.START;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.*;
import static com.zenlabex.mp3.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zenlabex.utils.*;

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
    ActivityController<MainActivity> controller;
    ShadowLooper looper = shadowOf(getMainLooper());

    /** Opens the manifest's launcher activity, as a device's launcher does. */
    MainActivity start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenlabex.mp3");
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity.class), intent.setClassName(intent.getPackage(), name));
        return controller.setup().get();
    }

    /** Runs and draws until done, at most 5 s. */
    void await(MainActivity a, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            looper.idleFor(java.time.Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(new Canvas());
        }
        looper.idle();
    }

    /** The start (-Dtest=MainActivityTest#launch): prints the screen, saves it to target/launch.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launch() throws Exception {
        MainActivity a = start();
        await(a, () -> !a.dataLoader.songs.isEmpty());
        String shown = a.getSupportActionBar().getTitle() + "\n";
        for (int i = 0; i < 14; i++) {
            MenuItem item = a.navigationView.getMenu().getItem(i);
            shown += (item.isVisible() ? " * " : "   ") + item.getTitle() + "\n";
        }
        System.out.println(shown + a.headerName.getText() + " " + a.headerEmail.getText());
        View window = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/launch.png"));
    }

    /** Clicks the entry (0: none); gives title, shown screens, Home checked. */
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

    MainActivity login(MainActivity a, String password) {
        select(a, nav_login);
        ((EditText) a.activeDialog.findViewById(android.R.id.text1)).setText("ann@example.com");
        ((EditText) a.activeDialog.findViewById(android.R.id.text2)).setText(password);
        ((AlertDialog) a.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.idle();
        return controller.get();
    }

    @Test
    public void startsAsGuestThenVerifiesTheSavedSessionAndLogsOut() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        Process server = new ProcessBuilder("java", "stubs/ApiServer.java").start();
        server.getInputStream().read(); // serving
        MainActivity a = start();
        await(a, () -> !a.dataLoader.songs.isEmpty());
        int[] calls = {0};
        new ConnectionHelper(a, () -> calls[0]++).start();
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        String shown = select(a, 0) + a.loginItem.getTitle() + a.profileItem.isVisible() + a.slidingPanel.getPanelState()
                + a.headerName.getText() + a.dataLoader.songs.getItem(1) + ShadowToast.getTextOfLatestToast() + calls[0];
        MainActivity b = login(a, "wrong");
        await(b, () -> b.activeDialog != null);
        ((AlertDialog) b.activeDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.idle();
        MainActivity c = login(controller.get(), "secret1");
        await(c, () -> c.headerEmail.getText().length() > 0);
        shown += c.headerName.getText() + " " + c.headerEmail.getText() + c.loginItem.getTitle() + c.profileItem.isVisible();
        server.destroy();
        server.waitFor();
        c.recreate();
        await(c, () -> !ShadowToast.getTextOfLatestToast().startsWith("No"));
        shown += ShadowToast.getTextOfLatestToast();
        select(controller.get(), nav_login);
        assertEquals("Dashboard:Dashboard:true LoginfalseCOLLAPSEDGuestRiver SongNo internet connection1"
                + "Ann Lee ann@example.comLogouttrueConnection refusedLogin", shown + controller.get().loginItem.getTitle());
    }

    @Test
    public void entriesStartTheirScreenFeedbackNeedsAnEmailAppDownloadsThePermission() throws Exception {
        MainActivity a = start();
        String shown = "";
        for (int id : new int[]{nav_music_library, nav_settings, nav_profile, nav_suggest, dev}) {
            select(a, id);
            Intent next = shadowOf(a).getNextStartedActivity();
            shown += next == null ? "none " : next.getComponent().getShortClassName();
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND); // an email app: Robolectric resolves SEND, not its selector
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(a.getComponentName(), filter);
        select(a, dev);
        Intent sent = shadowOf(a).getNextStartedActivity();
        shown += sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + sent.getSelector().getData() + select(a, nav_downloads);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, null, new int[]{-1, 0});
        shown += ShadowToast.getTextOfLatestToast();
        a.onRequestPermissionsResult(1, null, new int[]{0, -1});
        assertEquals(".OfflineMusicActivity.SettingActivity.ProfileActivity.SuggestionActivitynone dev@example.commailto:"
                + "Dashboard:Dashboard:false Downloads need storage permissionDownloads:Downloads:false ", shown + select(a, 0));
    }

    @Test
    public void drawerScreensShowAloneAndBackClosesDrawerDialogPanelScreenThenAsksToExit() throws Exception {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(drawer_layout);
        select(a, nav_artist);
        String shown = select(a, nav_albums);
        a.sessionManager.showErrorDialog("Error", "");
        a.slidingPanel.setPanelState(EXPANDED);
        await(a, () -> a.slidingPanel.getPanelState() == EXPANDED);
        drawer.openDrawer(START, false);
        a.onBackPressed();
        await(a, () -> !drawer.isDrawerOpen(START));
        a.onBackPressed();
        shown += a.activeDialog.isShowing() + " " + a.slidingPanel.getPanelState();
        a.onBackPressed();
        await(a, () -> a.slidingPanel.getPanelState() == COLLAPSED);
        a.onBackPressed();
        shown += a.slidingPanel.getPanelState() + select(a, 0);
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            a.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            looper.idle();
            shown += ShadowDialog.getLatestDialog().isShowing() + " " + a.isFinishing() + " ";
        }
        assertEquals("Albums:Albums:false false EXPANDEDCOLLAPSEDDashboard:Dashboard:true false false false true ", shown);
    }

    @Test
    public void leavingStopsOnlyAPlayerThatIsNotPlaying() throws Exception {
        for (ShadowMediaPlayer.State state : new ShadowMediaPlayer.State[]{ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.IDLE}) {
            shadowOf(PlayerService.player = new MediaPlayer()).setState(state);
            start();
            controller.destroy();
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent stop = app.getNextStartedService();
        assertNull(app.getNextStartedService());
        assertTrue(shadowOf(Robolectric.buildService(PlayerService.class, stop).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertFalse(AppState.isMainRunning || PlayerService.player != null);
    }
}
