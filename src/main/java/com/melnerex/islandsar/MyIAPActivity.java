/*
 * Lets the user buy one of two products and keeps a record of which products are owned. A click on
 * either option starts the billing helper's purchase flow for that product, then queries the owned
 * products and saves two flags in the "PREFS_IAP" preferences; onResume runs the same query and
 * save whenever the screen comes back. In onCreate, each option is shown green with a visible
 * badge based on AppState: the first when the launch counter has shown its prompt, the second when
 * the state is initialized. The toolbar's home button navigates up to the parent activity.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.List;

public class MyIAPActivity extends AppCompatActivity {

    /**
     * Views bound in onCreate after setContentView; they are null before then.
     */
    LinearLayout firstOptionLayout;
    LinearLayout secondOptionLayout;
    TextView firstOptionPrice;
    TextView secondOptionPrice;
    TextView firstOptionBadge;
    TextView secondOptionBadge;

    private void onFirstOptionClicked(View v) {
        launchPurchase(IslandsAR.SKU_AR_PREMIUM);
    }

    private void onSecondOptionClicked(View v) {
        launchPurchase(IslandsAR.SKU_AR_MAP);
    }

    /**
     * Saved state is queried right after the flow is launched, and again by onResume.
     */
    private void launchPurchase(String productId) {
        IslandsAR.iabHelper.launchPurchaseFlow(this, productId);
        refreshPurchaseState();
    }

    private void refreshPurchaseState() {
        storePurchaseState(this, IslandsAR.productIds);
    }

    /** Asks the billing helper which of the products are bought and stores its answer. */
    static void storePurchaseState(Context context, List<String> productIds) {
        // Each flag below is true only when its product id is in this returned list, so a product
        // missing from the answer is stored as not bought.
        List<String> owned = IslandsAR.iabHelper.queryPurchases(productIds);
        // Mode 0 is Context.MODE_PRIVATE; both flags go in one edit, and apply updates memory at
        // once and writes to disk in the background.
        context.getSharedPreferences("PREFS_IAP", 0).edit()
                .putBoolean("premium_ok", owned.contains(IslandsAR.SKU_AR_PREMIUM))
                .putBoolean("map_ok", owned.contains(IslandsAR.SKU_AR_MAP)).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags are set before the layout is inflated so the screen opens fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_iap_view);
        Toolbar toolbar = findViewById(R.id.my_page_toolbar);
        setSupportActionBar(toolbar);

        // Each click listener calls its private handler through this captured reference to the
        // activity.
        MyIAPActivity that         = this;
        firstOptionLayout = findViewById(R.id.linearLayoutFirstOption);
        firstOptionLayout.setOnClickListener(v -> that.onFirstOptionClicked(v));
        secondOptionLayout = findViewById(R.id.linearLayoutSecondOption);
        secondOptionLayout.setOnClickListener(v -> that.onSecondOptionClicked(v));
        firstOptionBadge   = findViewById(R.id.textViewBadgeFirstOptionAvailable);
        secondOptionBadge  = findViewById(R.id.textViewBadgeSecondOptionAvailable);
        firstOptionPrice   = findViewById(R.id.textViewFirstOptionPrice);
        secondOptionPrice  = findViewById(R.id.textViewSecondOptionPrice);

        AppState appState = AppState.INSTANCE;

        // The launch counter may be null, so it is checked before isPromptShown is called.
        if (appState.getLaunchCounter() != null && appState.getLaunchCounter().isPromptShown()) {
            // Highlight and badge are added only when the condition holds; otherwise the layout's
            // defaults stay.
            firstOptionLayout.setBackgroundColor(this.getResources().getColor(R.color.color_green));
            firstOptionBadge.setVisibility(View.VISIBLE);
        }

        if (appState.isInitialized()) {
            secondOptionLayout.setBackgroundColor(this.getResources().getColor(R.color.color_green));
            secondOptionBadge.setVisibility(View.VISIBLE);
        }

        /*
         * Enable the default back button for this activity
         * */
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Does nothing beyond the default teardown.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        /*
         * On Home action bar default back button, we call the parent activity
         * */
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the stored flags each time the activity returns to the foreground, including
        // after the purchase flow hands control back.
        refreshPurchaseState();
    }

}
