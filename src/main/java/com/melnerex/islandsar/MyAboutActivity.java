/*
 * About screen. It shows the package name, a fixed app version and the device's Android version,
 * and offers buttons that each open a store listing. Every listing URL is the market prefix from
 * resources followed by a package name, sent as a VIEW intent. If no app can handle the intent,
 * nothing happens, except in note, which shows the error in a toast. The Up button returns to the
 * parent activity.
 */
package com.melnerex.islandsar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class MyAboutActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate from R.string.market_prefix before any click listener is attached, so
     * clicks always use the resource value.
     */
    private String marketPrefix = "market://details?id=";

    /**
     * The View parameter is unused. It lets the method serve as a View.OnClickListener through a
     * method reference.
     */
    private void openDriverAssistanceApp(View view) {
        String url = marketPrefix + "com.acmeapps.driverassistancesystem";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        // With no store or browser to handle the intent, ActivityNotFoundException is swallowed
        // and the tap does nothing.
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }
    private void openRadioMusicBoxApp(View view) {
        String url = marketPrefix + "com.acmeapps.radiomusicbox";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openCityWalkHelperApp(View view) {
        String url = marketPrefix + "com.acmeapps.citywalkhelper";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openGolfCourseBuilderApp(View view) {
        String url = marketPrefix + "com.acmeapps.golfcoursebuilder";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openMobileDataControllerApp(View view) {
        String url = marketPrefix + "com.acmeapps.mobiledatacontroller";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    /**
     * Opens the listing for the package "com.acmeapps.openwifiseeker", bound to btnWifiSeeker in
     * onCreate.
     */
    private void openWifiSeekerApp(View view) {
        String url = marketPrefix + "com.acmeapps.openwifiseeker";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openMountainPeakArApp(View view) {
        String url = marketPrefix + "com.acmeapps.mountainpeakar";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openEverlastingMemoryApp(View view) {
        String url = marketPrefix + "com.acmeapps.everlastingmemory";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    /**
     * The version text is fixed in code. The OS line is built from Build, giving for example
     * "Android version 13 - API 33".
     */
    private void populateVersionInfo() {
        String androidVer = "Android version " + Build.VERSION.RELEASE + " - API " + Build.VERSION.SDK_INT;
        setTextIfPresent(R.id.tvPackageName, "com.acmeapps.islandsar");
        setTextIfPresent(R.id.tvVersion, "App version 2.0.14" + " - Release 22");
        setTextIfPresent(R.id.tvOsVersion, androidVer);
    }

    /**
     * Views missing from the layout are skipped, so a layout without one of the info fields still
     * loads.
     */
    private void setTextIfPresent(int id, String value) {
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setText(value);
        }
    }

    private void openBirdIdentApp(View view) {
        String url = marketPrefix + "com.acmeapps.birdident";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openMushroomIdentApp(View view) {
        String url = marketPrefix + "com.acmeapps.mushroomident";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    private void openFlowerIdentApp(View view) {
        String url = marketPrefix + "com.acmeapps.flowerident";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i); } catch (ActivityNotFoundException ignored) { }
    }

    /**
     * Public with a View parameter so it can act as a click handler. Unlike the other buttons, it
     * reports a missing handler to the user with the exception's message.
     */
    public void note(View view) {
        String url = marketPrefix + "com.acmeapps.islandsar";
        Intent i = new android.content.Intent("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        i.setData(u);
        try { startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read before the listeners are set up below, so every URL uses the resource prefix.
        marketPrefix = getResources().getString(R.string.market_prefix);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        populateVersionInfo();
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // The action bar can be absent, so the Up arrow is only enabled when there is one.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // Each button is wired to the method that opens its listing.
        findViewById(R.id.btnBirdIdent).setOnClickListener(this::openBirdIdentApp);
        findViewById(R.id.btnMushroomIdent).setOnClickListener(this::openMushroomIdentApp);
        findViewById(R.id.btnDriverAssistance).setOnClickListener(this::openDriverAssistanceApp);
        findViewById(R.id.btnRadioMusicBox).setOnClickListener(this::openRadioMusicBoxApp);
        findViewById(R.id.btnCityWalkHelper).setOnClickListener(this::openCityWalkHelperApp);
        findViewById(R.id.btnGolfCourseBuilder).setOnClickListener(this::openGolfCourseBuilderApp);
        findViewById(R.id.btnMobileDataController).setOnClickListener(this::openMobileDataControllerApp);
        findViewById(R.id.btnWifiSeeker).setOnClickListener(this::openWifiSeekerApp);
        findViewById(R.id.btnMountainPeakArApp).setOnClickListener(this::openMountainPeakArApp);
        findViewById(R.id.btnEverlastingMemoryApp).setOnClickListener(this::openEverlastingMemoryApp);
        findViewById(R.id.btnFlowerIdent).setOnClickListener(this::openFlowerIdentApp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes to the parent activity declared for this one and finishes this screen.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
