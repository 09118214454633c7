/*
 * The static pending field carries the callback from request to PermissionActivity, which asks the
 * system with request code 1, reads the answer, clears pending, finishes and only then calls back.
 */
package com.melnerex.islandsar.perms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import permissions.Callback;

/**
 * Asks for runtime permissions from any context: grants at once when all are held, else asks the
 * user through PermissionActivity. The callback always runs later on the main thread.
 */
public class PermissionRequester {
    private static Callback pending;

    public static void request(Context context, Callback callback, String[] permissions) {
        // An empty permissions array leaves held true, so it counts as granted.
        boolean held = true;
        for (String permission : permissions) {
            held &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            new Handler(Looper.getMainLooper()).post(callback::onGranted);
            return;
        }
        pending = callback;
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the activity.
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra("permissions", permissions).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result, as from a cancelled request, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            Callback callback = pending;
            // Cleared before the callback runs, so a new request made inside the callback keeps
            // its own pending.
            pending = null;
            finish();
            if (callback == null) return;
            if (granted) callback.onGranted();
            else callback.onDenied();
        }
    }
}
