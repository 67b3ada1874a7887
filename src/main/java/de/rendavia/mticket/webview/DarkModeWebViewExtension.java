/*
 * Exposes an extend hook for a WebView and theme that changes nothing.
 */
package de.rendavia.mticket.webview;

import android.webkit.WebView;

public class DarkModeWebViewExtension
{
	public void extend(WebView webView, int currentTheme)
	{
	}
}
