package com.zenlabex.mp3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: opens the manifest's launcher activity as a device's launcher does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        BaseActivity app = Robolectric.buildActivity(
                Class.forName(name).asSubclass(BaseActivity.class), intent.setClassName(context, name)).setup().get();
        View window = app.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) { // pending loads
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            window.draw(new Canvas(screen));
        }
        System.out.println("Title: " + app.getSupportActionBar().getTitle());
        Menu menu = app.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println((menu.getItem(i).isVisible() ? " * " : "   ") + menu.getItem(i).getTitle());
        }
        System.out.println("Header: " + app.headerName.getText() + " " + app.headerEmail.getText());
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/launch.png"));
    }
}
