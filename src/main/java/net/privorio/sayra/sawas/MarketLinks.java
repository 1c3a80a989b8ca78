package net.privorio.sayra.sawas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links into the app store that this build is for, set by store (Google Play unless set).
 */
public final class MarketLinks {

    public static final String GOOGLE = "google", AMAZON = "amazon", ALTERNATE = "alternate";

    /** The store this build is for. */
    static String store = GOOGLE;

    private MarketLinks() {
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    public static boolean isAlternateMarket() {
        return ALTERNATE.equals(store);
    }

    /** The app id of a "details?id=..." sublink, or "" for one that has none. */
    private static String appId(String sublink) {
        return sublink.startsWith("details?id=") ? sublink.substring("details?id=".length()) : "";
    }

    /** The Amazon Appstore form of a sublink, "android?p=PKG", or "" for one with no app id. */
    public static String getAmazonId(String sublink) {
        String id = appId(sublink);
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /** The alternate store's page for the sublink's app, or "" for one with no app id. */
    public static String getAlternateId(Context context, String sublink) {
        String id = appId(sublink);
        return id.length() > 0 ? context.getString(R.string.alternate_market_link, id) : "";
    }

    /** Views uri, or fallbackUrl when no app handles uri. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(view(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(context, fallbackUrl));
        }
    }

    private static Intent view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
