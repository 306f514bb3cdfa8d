// Stand-in for the app engine's web view, which the host hands to each module. It knows the
// widget folder and reads the feature params from the widget's config.xml.
package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UZWebView {

	public final File widgetPath;

	public UZWebView(File widgetPath) {
		this.widgetPath = widgetPath.getAbsoluteFile();
		UZUtility.assetWidget = this.widgetPath;
	}

	/** The value of param name in the feature of that name in config.xml, or null. */
	public String getFeatureValue(String feature, String name) {
		try {
			NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(widgetPath, "config.xml")).getElementsByTagName("feature");
			for (int i = 0; i < features.getLength(); i++) {
				Element element = (Element) features.item(i);
				if (!feature.equals(element.getAttribute("name"))) continue;
				NodeList params = element.getElementsByTagName("param");
				for (int j = 0; j < params.getLength(); j++) {
					Element param = (Element) params.item(j);
					if (name.equals(param.getAttribute("name"))) return param.getAttribute("value");
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read config.xml in " + widgetPath, e);
		}
	}
}
