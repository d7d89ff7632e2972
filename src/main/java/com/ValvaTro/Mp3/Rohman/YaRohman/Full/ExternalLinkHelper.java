package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Opens links outside the app: app links from web pages, pages in the browser and store links. This
 * is a Play build: no Amazon and no custom store.
 */
public final class ExternalLinkHelper {

    private ExternalLinkHelper() {
    }

    public static boolean isAmazonBuild() {
        return false;
    }

    public static boolean isCustomStore() {
        return false;
    }

    // Amazon's form of a Play "details?id=" sub-link, or "" when it has none
    public static String toAmazonPath(String subLink) {
        // For example, "details?id=a.b" gives "android?p=a.b"; any sub-link of another form gives
        // "".
        return subLink.startsWith("details?id=") ? "android?p=" + subLink.substring("details?id=".length()) : "";
    }

    // A Play build has no branded store link
    public static String getCustomStoreLink(Context context, String subLink) {
        return null;
    }

    // Links that name an app rather than a page: intent: URIs
    public static boolean isHandledExternally(String url) {
        return url.startsWith("intent:");
    }

    // Opens an app link; false when it cannot be parsed or no app takes it
    public static boolean handleUrl(Activity activity, String url) {
        // Only these two exceptions are caught; anything else that startActivity throws reaches
        // the caller.
        try {
            // URI_INTENT_SCHEME parses the "intent:" form that isHandledExternally picks out.
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Views the URL in another app; throws ActivityNotFoundException when none takes it
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws instead of opening the page.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Tries the store app's link, then the web link, then tells the user
    public static void openMarketLink(Context context, String marketLink, String webLink) {
        try {
            openUrl(context, marketLink);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webLink);
            } catch (ActivityNotFoundException webLinkError) {
                // Shown only when neither the store link nor the web link finds an app.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
