/*
 * Runs one Robolectric test, also callable through main. It grants location and camera
 * permissions, starts the activity named by the package manager's launch intent, polls until that
 * activity starts another, and starts that one too. It then feeds a GPS fix, renders the decor
 * view into a PNG under target, and prints the visible texts and the drawer's menu titles.
 */
package com.melnerex.islandsar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: the manifest's launcher activity, whose own
 * timer hands over to the main screen; then writes a picture of the main screen and prints its
 * texts. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Exits with 0 only when every test in the class passed, so a calling script can check the
        // run.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        // The launch intent names the activity class, which start resolves by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        System.out.println("Started " + splash.getClass().getName() + ", waiting for its timer");
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) Thread.sleep(200);
        Activity main = start(next);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.2916);
        here.setLongitude(-16.6291);
        here.setAccuracy(5);
        // The fix is delivered through the location manager's shadow; idling the main looper then
        // runs any callbacks that were posted.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        ShadowLooper.idleMainLooper();

        View screen = main.getWindow().getDecorView();
        // createBitmap needs a nonzero width and height, so this relies on the decor view having
        // been laid out during the activity's setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + main.getClass().getName() + ", picture: " + png);
        printTexts(screen);
        System.out.println("Drawer items:");
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("  " + menu.getItem(i).getTitle());
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible; idling the looper afterwards
        // runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all of its children, so texts in hidden
        // or gone subtrees are not printed; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
