/*
 * Boots the app in Robolectric with native graphics, so views draw real pixels. It resolves the
 * launcher activity, drives it to resumed, prints the list rows and options menu it built, then
 * renders the decor view to a PNG.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a tap on its icon does: launches the manifest's launcher activity, prints what
 * the screen shows and writes its picture to target/screen.png. Not a test: the README's start
 * command runs it, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so no activity class is hard-coded.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, post-create and resume, then makes the window visible, so
        // the views are laid out before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Title: " + activity.getTitle());
        RecyclerView entries = activity.findViewById(R.id.recyclerView);
        // Only rows currently attached as children are printed, and each must be a TextView for
        // the cast.
        for (int i = 0; i < entries.getChildCount(); i++) {
            System.out.println("Entry: " + ((TextView) entries.getChildAt(i)).getText());
        }
        // A PopupMenu supplies an empty Menu instance; the activity's own onCreateOptionsMenu
        // fills it with the items it would show in the action bar.
        Menu menu = new PopupMenu(activity, entries).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha
        // for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; quality 100 has no effect on the lossless PNG
        // format.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
