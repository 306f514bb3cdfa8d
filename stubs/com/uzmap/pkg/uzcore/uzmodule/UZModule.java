// Stand-in for the app engine's module base class: a module is made on the web view it serves.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public String getFeatureValue(String feature, String name) {
		return webView.getFeatureValue(feature, name);
	}

	public UZWidgetInfo getWidgetInfo() {
		return new UZWidgetInfo(webView.widgetPath);
	}
}
