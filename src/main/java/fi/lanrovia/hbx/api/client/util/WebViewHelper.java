/*
 * Renders app-supplied HTML in a WebView. One helper makes the WebView's background transparent,
 * and the other fills a string-resource template with content and loads the result.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class WebViewHelper {

    /**
     * Lets the layout behind the web view show through. Nothing happens without a web view or an
     * activity.
     */
    public static void setWebViewBackgroundTransparent(WebView webView, Activity activity) {
        if (webView == null || activity == null) {
            return;
        }
        webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
    }

    /**
     * Shows the content inside the HTML template: the template's format specifier receives the
     * content (empty when null). Without a context the web view's own context reads the template.
     */
    public static void setWebViewContent(WebView webView, Context context, @StringRes int template, String content) {
        Context templateContext = context != null ? context : webView.getContext();
        // The template goes through String.format, so a literal percent sign in it must be written
        // as %%, while the content is only an argument and is not parsed for specifiers.
        String html = String.format(templateContext.getString(template), content != null ? content : "");
        // No base URL is given, so relative links and resources in the HTML have no base to
        // resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
