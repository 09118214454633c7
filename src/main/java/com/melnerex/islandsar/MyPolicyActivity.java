/*
 * Shows a text asset in a TextView and lets the toolbar's home button navigate up to the parent
 * activity. readAssetText joins the asset's lines with no space between them, adds a line
 * separator before each line ending in '.' or ':', and turns a line starting with '.' into a break
 * with its text dropped.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyPolicyActivity extends AppCompatActivity {


    /**
     * Example: lines "Intro:", "We keep", "data.", ".", "End" give separator + "Intro:We keep" +
     * separator + "data." + two separators + "End", as the lone "." both ends with and starts with
     * '.'.
     */
    public static String readAssetText(Context context, String assetName) throws IOException {
        // Read the given asset, breaking lines after '.' or ':' endings and at lines starting with '.'
        BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName)));

        StringBuilder out = new StringBuilder();

        String line = in.readLine();

        while (line != null) {

            boolean newLineEnd = line.endsWith(".") || line.endsWith(":");

            // The separator goes before the line's text, so the break lands ahead of the line that
            // ends in '.' or ':'.
            if (newLineEnd) {
                out.append(System.getProperty("line.separator"));
            }

            if (line.startsWith(".")) {
                out.append(System.getProperty("line.separator"));
                // The line's text is dropped, so only the break remains.
                line = "";
            }

            out.append(line);

            line = in.readLine();
        }
        in.close();
        return out.toString();
    }

    private void loadPolicyText() {
        TextView howTo = findViewById(R.id.textViewPolicy);
        try {
            // If the asset cannot be read, the exception is ignored and the view keeps its layout
            // text.
            howTo.setText(readAssetText(this, "Privacy.txt"));
        } catch (IOException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_policy_view);
        Toolbar toolbar = findViewById(R.id.my_page_toolbar);
        setSupportActionBar(toolbar);

        // Called after setContentView, since the TextView is looked up in the inflated layout.
        loadPolicyText();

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

}
