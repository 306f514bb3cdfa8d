// Stand-in for the app engine's widget info: only the widget folder that paths resolve against.
package com.uzmap.pkg.uzcore.uzmodule;

import java.io.File;

public class UZWidgetInfo {

	public final File widgetPath;

	public UZWidgetInfo(File widgetPath) {
		this.widgetPath = widgetPath;
	}
}
