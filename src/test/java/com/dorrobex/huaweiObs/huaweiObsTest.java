/*
 * Runs every job of the huaweiObs module against one S3Mock started for the whole class, with a
 * temporary widget folder whose config.xml points the module at that mock. Each job gets a
 * UZModuleContext whose callback completes a future only on the call's last callback, and the test
 * then waits on that future for at most 60 seconds. Results are checked from the returned JSON
 * (eventType, etag, msg, errCode, localPath) and also by reading objects straight from the store
 * over plain HTTP. start must run first, since every call reads config.xml and stored needs
 * bucketUrl.
 */
package com.dorrobex.huaweiObs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.S3MockApplication;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job called as the engine calls it, on a widget whose config.xml points at an S3Mock. */
class huaweiObsTest {

	/**
	 * A static TempDir is shared by all tests in the class, so files one test writes here, such as
	 * source.txt or asset.txt, stay there for later tests.
	 */
	@TempDir
	static Path widget;
	static S3MockApplication s3;
	static String bucketUrl;

	@BeforeAll
	static void start() throws IOException {
		// Both ports are random, so the real HTTP port is read back from s3 afterwards. Bucket
		// "demo" exists from the start, and spring.main.sources adds Loopback so the mock listens
		// only on 127.0.0.1.
		s3 = S3MockApplication.start(new HashMap<>(Map.of(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT,
				S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT,
				S3MockApplication.PROP_INITIAL_BUCKETS, "demo",
				"spring.main.sources", Loopback.class.getName())));
		String endPoint = "http://127.0.0.1:" + s3.getHttpPort();
		bucketUrl = endPoint + "/demo/";
		// UZWebView.getFeatureValue finds the param values endPoint, ak and sk under the feature
		// named huaweiObs.
		Files.writeString(widget.resolve("config.xml"), "<widget><feature name=\"huaweiObs\">"
				+ "<param name=\"endPoint\" value=\"" + endPoint + "\"/><param name=\"ak\" value=\"ak\"/>"
				+ "<param name=\"sk\" value=\"sk\"/></feature></widget>");
	}

	@AfterAll
	static void stop() {
		s3.stop();
	}

	/** Starts a job on the module; the future gets its last callback. */
	static CompletableFuture<JSONObject> start(huaweiObs module, BiConsumer<huaweiObs, UZModuleContext> job,
			String params) {
		// Callbacks not marked last are dropped; if no callback is marked last, the future never
		// completes and the caller's get times out.
		CompletableFuture<JSONObject> last = new CompletableFuture<>();
		job.accept(module, new UZModuleContext(new JSONObject(params), (ret, isLast) -> {
			if (isLast) last.complete(ret);
		}));
		return last;
	}

	/** Calls a job on a new module and returns its last callback. */
	static JSONObject call(BiConsumer<huaweiObs, UZModuleContext> job, String params) throws Exception {
		// A new module is made for each call, so nothing held by a module carries over from one
		// call to the next.
		return start(new huaweiObs(new UZWebView(widget.toFile())), job, params).get(60, TimeUnit.SECONDS);
	}

	/**
	 * Across these tests, uploadType 1 sends the text itself, 2 sends a file URI and 3 sends a
	 * local path; putFile is given 0.
	 */
	static String putParams(String key, int uploadType, String uploadFile) {
		return new JSONObject().put("bucket", "demo").put("objectKey", key).put("uploadType", uploadType)
				.put("uploadFile", uploadFile).toString();
	}

	static JSONObject put(String key, String text) throws Exception {
		return call(huaweiObs::jsmethod_putData, putParams(key, 1, text));
	}

	/** The object's text in the store, or null when the store has no such key. */
	static String stored(String key) throws IOException {
		// Reads the object path-style from the mock with no credentials; a 404 means the key is
		// absent, and other error codes make getInputStream throw.
		HttpURLConnection connection = (HttpURLConnection) new URL(bucketUrl + key).openConnection();
		if (connection.getResponseCode() == 404) return null;
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static void assertPut(String key, String text, JSONObject ret) throws IOException {
		// Passing ret.toString() as the assertion message shows the whole callback when a check
		// fails.
		assertEquals("onComplete", ret.getString("eventType"), ret.toString());
		assertFalse(ret.getString("etag").isEmpty());
		assertEquals(text, stored(key));
	}

	@Test
	void initBuildsClientFromFeatureValues() {
		huaweiObs module = new huaweiObs(new UZWebView(widget.toFile()));
		// This context has empty params and no callback; the test checks only the module's
		// obsClient field, whose headBucket on "demo" must be true.
		module.jsmethod_init(new UZModuleContext(new JSONObject(), null));
		assertTrue(module.obsClient.headBucket("demo"));
	}

	@Test
	void putDataSendsTextUrlAndLocalFile() throws Exception {
		assertPut("text.txt", "plain text", put("text.txt", "plain text"));
		Path source = Files.writeString(widget.resolve("source.txt"), "file body");
		assertPut("url.txt", "file body", call(huaweiObs::jsmethod_putData,
				putParams("url.txt", 2, source.toUri().toString())));
		assertPut("local.txt", "file body", call(huaweiObs::jsmethod_putData,
				putParams("local.txt", 3, source.toString())));
	}

	@Test
	void callsOnOneModuleDoNotShareAClient() throws Exception {
		// All eight puts are started on one module before any is awaited, and each key must then
		// hold its own body, so results from parallel calls on one module must not get mixed.
		huaweiObs module = new huaweiObs(new UZWebView(widget.toFile()));
		List<CompletableFuture<JSONObject>> calls = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			calls.add(start(module, huaweiObs::jsmethod_putData, putParams("together" + i + ".txt", 1, "body " + i)));
		}
		for (int i = 0; i < 8; i++) {
			assertPut("together" + i + ".txt", "body " + i, calls.get(i).get(60, TimeUnit.SECONDS));
		}
	}

	@Test
	void missingSourceEndsInOnErrorAndStoresNothing() throws Exception {
		// missing.txt is never created; the URI form, the path form and putFile must each end in
		// onError whose msg names the file, and none may store a key.
		Path missing = widget.resolve("missing.txt");
		for (JSONObject ret : List.of(
				call(huaweiObs::jsmethod_putData, putParams("none2.txt", 2, missing.toUri().toString())),
				call(huaweiObs::jsmethod_putData, putParams("none3.txt", 3, missing.toString())),
				call(huaweiObs::jsmethod_putFile, putParams("none4.txt", 0, missing.toString())))) {
			assertEquals("onError", ret.getString("eventType"), ret.toString());
			assertTrue(ret.getString("msg").contains("missing.txt"), ret.toString());
		}
		assertNull(stored("none2.txt"));
		assertNull(stored("none3.txt"));
		assertNull(stored("none4.txt"));
	}

	@Test
	void putFileSendsLocalAndAssetPaths() throws Exception {
		Path source = Files.writeString(widget.resolve("asset.txt"), "asset body");
		// putFile params carry no uploadType, and the file path is placed into the JSON unescaped.
		String params = "{\"bucket\":\"demo\",\"objectKey\":\"%s\",\"uploadFile\":\"%s\"}";
		assertPut("file.txt", "asset body", call(huaweiObs::jsmethod_putFile,
				String.format(params, "file.txt", source)));
		// The UZWebView constructor sets UZUtility.assetWidget, so this asset URI resolves to
		// asset.txt in the temp widget folder.
		assertPut("asset.txt", "asset body", call(huaweiObs::jsmethod_putFile,
				String.format(params, "asset.txt", "file:///android_asset/widget/asset.txt")));
	}

	@Test
	void downloadObjectWritesFileOrDefaultPath() throws Exception {
		put("dir/down.txt", "down body");
		Path target = widget.resolve("out/down.txt");
		JSONObject ret = call(huaweiObs::jsmethod_downloadObject,
				"{\"bucket\":\"demo\",\"objectKey\":\"dir/down.txt\",\"downloadFile\":\"" + target + "\"}");
		assertEquals(target.toString(), ret.getString("localPath"), ret.toString());
		assertEquals("down body", Files.readString(target));
		// With an empty downloadFile the object lands under download/ in the widget folder,
		// keeping its key path: dir/down.txt becomes widget/download/dir/down.txt.
		ret = call(huaweiObs::jsmethod_downloadObject,
				"{\"bucket\":\"demo\",\"objectKey\":\"dir/down.txt\",\"downloadFile\":\"\"}");
		Path fallback = widget.resolve("download/dir/down.txt");
		assertEquals(fallback.toString(), ret.getString("localPath"), ret.toString());
		assertEquals("down body", Files.readString(fallback));
	}

	@Test
	void deleteObjectRemovesKey() throws Exception {
		put("gone.txt", "x");
		call(huaweiObs::jsmethod_deleteObject, "{\"bucket\":\"demo\",\"objectKey\":\"gone.txt\"}");
		assertNull(stored("gone.txt"));
	}

	@Test
	void deletesObjectRemovesListedKeysOnly() throws Exception {
		put("one.txt", "1");
		put("two.txt", "2");
		put("kept.txt", "3");
		JSONObject ret = call(huaweiObs::jsmethod_deletesObject,
				"{\"bucket\":\"demo\",\"objectKeys\":[\"one.txt\",\"two.txt\"]}");
		assertEquals("onComplete", ret.getString("eventType"), ret.toString());
		assertNull(stored("one.txt"));
		assertNull(stored("two.txt"));
		assertEquals("3", stored("kept.txt"));
		// A call with no objectKeys array must end in onError.
		ret = call(huaweiObs::jsmethod_deletesObject, "{\"bucket\":\"demo\"}");
		assertEquals("onError", ret.getString("eventType"), ret.toString());
	}

	@Test
	void copyObjectCopiesBody() throws Exception {
		put("src.txt", "copied");
		call(huaweiObs::jsmethod_copyObject, "{\"srcBucket\":\"demo\",\"srcObjectKey\":\"src.txt\","
				+ "\"dstBucket\":\"demo\",\"dstObjectKey\":\"dst.txt\"}");
		assertEquals("copied", stored("dst.txt"));
	}

	@Test
	void missingKeyEndsInNoSuchKey() throws Exception {
		// Copying from a key that was never put must end in onError with errCode NoSuchKey.
		JSONObject ret = call(huaweiObs::jsmethod_copyObject, "{\"srcBucket\":\"demo\",\"srcObjectKey\":\"none.txt\","
				+ "\"dstBucket\":\"demo\",\"dstObjectKey\":\"dst2.txt\"}");
		assertEquals("onError", ret.getString("eventType"));
		assertEquals("NoSuchKey", ret.getString("errCode"));
	}
}
