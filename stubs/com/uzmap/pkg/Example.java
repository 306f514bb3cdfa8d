// Example start that does the app engine's part and no more: it reads the module that module.json
// registers, makes it on a UZWebView over the sample widget, calls jsmethod_<method> with the JSON
// parameters given and prints each callback as one line of JSON.
// Usage: Example <method> ['{"name":value,...}']
package com.uzmap.pkg;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Example {

	public static void main(String[] args) throws Exception {
		JSONObject module = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")), "UTF-8"));
		Object instance = Class.forName(module.getString("class"))
				.getConstructor(UZWebView.class).newInstance(new UZWebView(new File("stubs/widget")));
		UZModuleContext context = new UZModuleContext(new JSONObject(args.length > 1 ? args[1] : "{}"),
				(ret, last) -> System.out.println(ret));
		instance.getClass().getMethod("jsmethod_" + args[0], UZModuleContext.class).invoke(instance, context);
	}
}
