/*
 * Opens a store page for the sublink read from string resources, choosing among Amazon, an
 * alternate market and Google Play by MarketLinks checks, and hands MarketLinks.openLink an
 * app-scheme URI together with a web URL.
 */
package net.privorio.sayra.sawas;

import android.content.Context;
import android.widget.Toast;

public class Market64931 {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Market64931_sublink);

        if (MarketLinks.isAmazonStore()) {
            String amazon_id = MarketLinks.getAmazonId(sublink);
            // An empty Amazon id yields a short toast instead of a link.
            if (amazon_id.length() > 0) {
                MarketLinks.openLink(
                        context,
                        "amzn://apps/" + amazon_id,
                        "http://www.amazon.com/gp/mas/dl/" + amazon_id
                        );
            } else {
                Toast.makeText(
                        context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT
                    ).show();
            }
        } else {
            if (MarketLinks.isAlternateMarket()) {
                String link = MarketLinks.getAlternateId(context,sublink);
                // A null or empty alternate link opens nothing and shows no message.
                if (link != null && !link.equals("")) {
                    MarketLinks.openLink(
                            context, link, link
                            );
                }
            } else {
                MarketLinks.openLink(
                        context,
                        "market://" + sublink,
                        "http://play.google.com/store/"
                        + (!sublink.startsWith("details?")
                            && !sublink.startsWith("developer?")
                            ? ""
                            : "apps/") + sublink
                        );
            }
        }
    }
}
