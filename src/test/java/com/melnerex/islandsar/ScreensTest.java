/*
 * Exercises the secondary screens: settings written through to the settings repository, purchase
 * state saved to preferences, the privacy text, the about screen's links and the permission
 * request flow. Screens are built with Robolectric.setupActivity; the main activity, where a test
 * starts it, is closed through MainScreenTest's shared list after each test.
 */
package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.melnerex.islandsar.perms.PermissionRequester;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import permissions.Callback;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void closeScreens() {
        // Only activities from MainScreenTest.startMain are in that list; those from setupActivity
        // are not closed here.
        new MainScreenTest().closeScreens();
    }

    @Test
    public void settingsChangeStoredUnitsAndInitialView() {
        MainScreenTest.startMain();
        MySettingActivity settings = Robolectric.setupActivity(MySettingActivity.class);
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefs_fragment);
        SettingsRepository repository = AppState.INSTANCE.getSettings();
        // The distance unit is "1" before the two ListPreference values below set both units to
        // "2".
        assertEquals("1", repository.getDistanceUnit());
        ((ListPreference) fragment.findPreference("distanceUnit")).setValue("2");
        ((ListPreference) fragment.findPreference("altitudeUnit")).setValue("2");
        ListPreference initialView = (ListPreference) fragment.findPreference(settings.getString(R.string.launch_view_key));
        // The first launch-view entry carries the list view's label.
        assertEquals(settings.getString(MenuActions.MenuInfo.LIST_VIEW.getLabelResId()), initialView.getEntries()[0]);
        // Picks the last entry value; the check below expects it to map to the last item of the
        // feature group.
        initialView.setValue(initialView.getEntryValues()[initialView.getEntryValues().length - 1].toString());
        // The repository shows the new values right after the preferences change.
        assertEquals("2", repository.getDistanceUnit());
        assertEquals("2", repository.getAltitudeUnit());
        List<MenuActions.MenuInfo> features = MenuActions.MenuGroup.GROUP_FEATURE.getItems();
        assertEquals(features.get(features.size() - 1), repository.getViewMode());
    }

    @Test
    public void purchaseScreenAnswersUnpaidAndStoresIt() {
        MainScreenTest.startMain();
        MyIAPActivity purchase = Robolectric.setupActivity(MyIAPActivity.class);
        purchase.findViewById(R.id.linearLayoutFirstOption).performClick();
        SharedPreferences iap = purchase.getSharedPreferences("PREFS_IAP", 0);
        // getBoolean defaults to true here, so these pass only if false was actually stored.
        assertFalse(iap.getBoolean("premium_ok", true));
        assertFalse(iap.getBoolean("map_ok", true));

        // Marks the map product as bought, so the second option's click stores map_ok as true and
        // leaves premium_ok false.
        IslandsAR.iabHelper.setPurchased(IslandsAR.SKU_AR_MAP);
        purchase.findViewById(R.id.linearLayoutSecondOption).performClick();
        assertTrue(iap.getBoolean("map_ok", false));
        assertFalse(iap.getBoolean("premium_ok", true));
    }

    @Test
    public void privacyShowsAssetText() throws Exception {
        MyPolicyActivity policy = Robolectric.setupActivity(MyPolicyActivity.class);
        String text = ((TextView) policy.findViewById(R.id.textViewPolicy)).getText().toString();
        // The shown text begins with a heading line.
        assertTrue(text.startsWith("Privacy policy\n"));
        List<String> assetWords;
        try (java.io.InputStream in = policy.getAssets().open("Privacy.txt")) {
            assetWords = Arrays.asList(new String(in.readAllBytes(), "UTF-8").split("\\s+"));
        }
        // Compares word by word on whitespace, so line breaks and spacing may differ from the
        // asset as long as every shown word is in it.
        for (String word : text.split("\\s+")) assertTrue(word, assetWords.contains(word));
    }

    @Test
    public void aboutShowsPackageAndVersion() {
        MyAboutActivity about = Robolectric.setupActivity(MyAboutActivity.class);
        assertEquals("com.acmeapps.islandsar", ((TextView) about.findViewById(R.id.tvPackageName)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().startsWith("App version"));
        // Each button starts a view intent with a market details link, checked through the next
        // started activity.
        about.findViewById(R.id.btnBirdIdent).performClick();
        assertEquals("market://details?id=com.acmeapps.birdident",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btnRateApp).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.acmeapps.islandsar", rate.getDataString());
    }

    @Test
    public void permissionRequestAsksThenAnswers() {
        // Index 0 records a grant and index 1 a denial; an array lets the anonymous callback set
        // them.
        boolean[] answers = new boolean[2];
        Callback callback = new Callback() {
            @Override
            public void onGranted() { answers[0] = true; }

            @Override
            public void onDenied() { answers[1] = true; }
        };
        Application app = RuntimeEnvironment.getApplication();
        // The permission is not held yet, so request starts a prompt activity, which is built here
        // from that intent.
        PermissionRequester.request(app, callback, new String[]{"android.permission.CAMERA"});
        Intent asked = shadowOf(app).getNextStartedActivity();
        PermissionRequester.PermissionActivity prompt =
                Robolectric.buildActivity(PermissionRequester.PermissionActivity.class, asked).setup().get();
        // A denied result calls onDenied only.
        prompt.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(answers[1]);
        assertFalse(answers[0]);

        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // Once the permission is held, request asks for nothing, but the grant does not arrive
        // during the call.
        PermissionRequester.request(app, callback, new String[]{"android.permission.CAMERA"});
        assertFalse(answers[0]);
        // onGranted runs only after the main looper has run its posted work.
        ShadowLooper.idleMainLooper();
        assertTrue(answers[0]);
    }
}
