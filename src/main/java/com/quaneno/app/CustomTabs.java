/*
 * Opens a URL in a Custom Tab with the default look, launched from the given context.
 */
package com.quaneno.app;

import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

public class CustomTabs {

    public static void openTab(Context context, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
    }
}
