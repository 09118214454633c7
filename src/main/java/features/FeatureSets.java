/*
 * Holds one Play services feature, CLIENT_TELEMETRY version 1, shared as both the API and call
 * feature lists.
 */
package features;

import com.google.android.gms.common.Feature;

public final class FeatureSets {
    private static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] apiFeatures = { clientTelemetry };
    public static final Feature[] callFeatures = { clientTelemetry };
}
