/*
 * Stand-in for the support library's FragmentActivity, which this build leaves out (support-v4 is not
 * served as a jar). zxing-android-embedded 3.3.0's IntentIntegrator names it in forSupportFragment,
 * which the app never calls; the JVM still needs the class to load IntentIntegrator at all.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
