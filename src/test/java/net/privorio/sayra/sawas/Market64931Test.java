/*
 * Robolectric tests that pick a store in MarketLinks, let one fake viewer activity accept a single
 * URI scheme, run Market64931.runIntent, and check the data of the activity it started. For
 * Google, a viewer that accepts only http receives the web page link instead of the market link.
 */
package net.privorio.sayra.sawas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market64931Test {
    final Application app = RuntimeEnvironment.getApplication();

    /** Sets the store, lets an app handle links of the given scheme, and returns the link opened. */
    String open(String store, String handled) throws Exception {
        // A static field, so each call sets it before running the intent.
        MarketLinks.store = store;
        // With checking on, starting an intent that no activity resolves fails, so only the
        // registered scheme can open.
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(handled);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        new Market64931().runIntent(app);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void googlePlayOpensTheStoreApp() throws Exception {
        assertEquals("market://details?id=net.privorio.sayra.sawas", open(MarketLinks.GOOGLE, "market"));
    }

    @Test
    public void googlePlayFallsBackToTheWebPage() throws Exception {
        assertEquals("http://play.google.com/store/apps/details?id=net.privorio.sayra.sawas", open(MarketLinks.GOOGLE, "http"));
    }

    @Test
    public void amazonAndAlternateStoresOpenTheirOwnLinks() throws Exception {
        assertEquals("amzn://apps/android?p=net.privorio.sayra.sawas", open(MarketLinks.AMAZON, "amzn"));
        // Both calls share one application, so the viewer keeps its amzn filter and gains https;
        // each getNextStartedActivity removes the activity it returns.
        assertEquals("https://f-droid.org/packages/net.privorio.sayra.sawas/", open(MarketLinks.ALTERNATE, "https"));
    }
}
