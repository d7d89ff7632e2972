package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.widget.Toast;

public class Market205494 {
    public void runIntent(Context c) {
        String subLink = c.getApplicationContext().getResources().getString(R.string.Market205494_sublink);

        if (ExternalLinkHelper.isAmazonBuild()) {
            String amazonPath = ExternalLinkHelper.toAmazonPath(subLink);
            // An empty converted path means there is no usable link, so only a toast is shown.
            if (amazonPath.length() > 0) {
                String marketLink = "amzn://apps/" + amazonPath;
                String webLink = "http://www.amazon.com/gp/mas/dl/" + amazonPath;
                ExternalLinkHelper.openMarketLink(c, marketLink, webLink);
            } else {
                Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ExternalLinkHelper.isCustomStore()) {
            String brandedLink = ExternalLinkHelper.getCustomStoreLink(c, subLink);

            // A null or empty custom link opens nothing and shows no message.
            if (brandedLink != null && !brandedLink.equals("")) {
                ExternalLinkHelper.openMarketLink(c, brandedLink, brandedLink);
            }
        } else {
            String marketLink = "market://" + subLink;
            String webLink = subLink;
            if (!webLink.startsWith("details?")
                    && !webLink.startsWith("developer?")) {
                if (webLink.startsWith("dev?")) {
                    webLink = "https://play.google.com/store/apps/" + webLink;
                } else {
                    webLink = "http://play.google.com/store/" + webLink;
                }
            } else {
                webLink = "http://play.google.com/store/apps/" + webLink;
            }

            ExternalLinkHelper.openMarketLink(c, marketLink, webLink);
        }
    }
}
