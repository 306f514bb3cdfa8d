// Stand-in for the app engine's path and file helpers. The widget folder stands for the assets
// packaged in the app, so file:///android_asset/widget/x is x in that folder.
package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzcore.uzmodule.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	static final String ASSET = "file:///android_asset/";

	/** The widget folder of the last web view made. */
	public static File assetWidget;

	public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
		if (path.startsWith(ASSET) || new File(path).isAbsolute()) {
			return path;
		}
		return new File(widgetInfo.widgetPath, path.replaceFirst("^widget://", "")).getPath();
	}

	public static InputStream guessInputStream(String path) throws IOException {
		String widgetAsset = ASSET + "widget/";
		if (path.startsWith(widgetAsset)) {
			return new FileInputStream(new File(assetWidget, path.substring(widgetAsset.length())));
		}
		return new FileInputStream(path);
	}

	public static String getExternalCacheDir() {
		return new File(System.getProperty("java.io.tmpdir"), "uzcache").getPath() + File.separator;
	}
}
