/*
 * Exposes object storage operations to the app's JavaScript layer: uploading data or a file,
 * downloading, deleting one or several objects, and copying. Each jsmethod_ job reads the endpoint
 * and key pair from the huaweiObs feature values and its arguments from the module context. It
 * then runs on a new thread, so the JS call returns at once. The job builds an ObsClient, makes
 * one SDK call and reports through moduleContext.success: transfers send onProgress events with
 * false, then each job ends with onComplete, or with onError when an ObsException is thrown. Each
 * finally block closes that job's client, and the upload jobs also remove any temporary asset
 * copy.
 */
package com.dorrobex.huaweiObs;

import com.dorrobex.lib.Util;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.DeleteObjectsRequest;
import com.obs.services.model.DownloadFileRequest;
import com.obs.services.model.KeyAndVersion;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class huaweiObs extends UZModule {

	static String TAG = "huaweiObs";
	/**
	 * The client built by init. Every other jsmethod_ builds its own client in a local of the same
	 * name and closes it in its finally block, so calls running at once do not share one.
	 */
	protected ObsClient obsClient = null;


	/**
	 * The web view goes to UZModule; the jsmethod_ bodies reach getFeatureValue and getWidgetInfo
	 * through that base.
	 */
	public huaweiObs(UZWebView webView) {
		super(webView);
	}

	/** A source that cannot be read, as an ObsException that the job's catch reports as onError. */
	static ObsException sourceError(IOException e) {
		ObsException obsException = new ObsException(e.getMessage(), e);
		// The message becomes e.toString(), which keeps the exception class name, so a missing
		// file shows in msg as "java.io.FileNotFoundException: " followed by the path.
		obsException.setErrorMessage(e.toString());
		return obsException;
	}

	/**
	 * Builds a client from the feature values without sending any callback. Upload, download,
	 * delete and copy calls do not use it; each builds its own client.
	 */
	public void jsmethod_init(UZModuleContext moduleContext) {
		// Every job below repeats these same three reads, so the config is read fresh on each
		// call.
		String endPoint = getFeatureValue("huaweiObs", "endPoint");
		String ak = getFeatureValue("huaweiObs", "ak");
		String sk = getFeatureValue("huaweiObs", "sk");
		obsClient = new ObsClient(ak, sk, endPoint);
	}

	/**
	 * uploadType picks the body source: 1 sends the uploadFile string itself, 2 streams from
	 * uploadFile as a URL, and 3 reads uploadFile as a local path. Any other value, including the
	 * 0 that optInt gives when the argument is missing, leaves the request without an input.
	 */
	public void jsmethod_putData(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String bucket=moduleContext.optString("bucket");
				String objectKey=moduleContext.optString("objectKey");
				int uploadType=moduleContext.optInt("uploadType");
				String uploadFile=moduleContext.optString("uploadFile");
				String cachePath = null;
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					// 创建putObject请求
					PutObjectRequest request = new PutObjectRequest(bucket, objectKey);
					// 设置上传文件
					if(uploadType==1){
						// getBytes uses the platform default charset, which on Android is UTF-8,
						// so the object holds the string's UTF-8 bytes.
						request.setInput(new ByteArrayInputStream(uploadFile.getBytes()));
					}else if(uploadType==2){
						InputStream urlStream = null;
						try {
							// If the URL cannot be opened, the call ends in onError.
							urlStream = new URL(uploadFile).openStream();
						} catch (IOException e) {
							throw sourceError(e);
						}
						request.setInput(urlStream);
					}else if(uploadType==3){
						// makeRealPath turns the app's path schemes into a real path, and the
						// asset check below tests that result.
						uploadFile=UZUtility.makeRealPath(uploadFile,getWidgetInfo());
						// Asset paths are not real files, so FileInputStream cannot open them. The
						// asset is copied to a uniquely named file in the external cache dir
						// first, which is deleted after the upload. If the copy fails, the asset
						// path is kept as is.
						if(uploadFile.startsWith("file:///android_asset/")){
							try {
								InputStream inputStream = UZUtility.guessInputStream(uploadFile);
								// The random UUID keeps the copies made by concurrent uploads of
								// the same asset apart. The path is assigned before the write, so
								// the finally block can remove a partial copy even when the write
								// throws.
								cachePath = UZUtility.getExternalCacheDir()+UUID.randomUUID().toString()+".cache";
								Util.WriteFileByInputStream(cachePath,inputStream);
								// The upload switches to the cache file only after the copy has
								// succeeded.
								uploadFile=cachePath;
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						FileInputStream fileInputStream = null;
						try {
							fileInputStream = new FileInputStream(new File(uploadFile));
						} catch (FileNotFoundException e) {
							throw sourceError(e);
						}
						request.setInput(fileInputStream);
					}
					// Progress events pass false so that they are not the last event; only the
					// final onComplete or onError passes true.
					request.setProgressListener(new ProgressListener() {
						@Override
						public void progressChanged(ProgressStatus status) {
							JSONObject ret=new JSONObject();
							try {
								ret.put("eventType","onProgress");
								ret.put("currentSize",status.getTransferredBytes());
								ret.put("totalSize",status.getTotalBytes());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							moduleContext.success(ret,false);
						}
					});
					// One report per 1024*1024 bytes, i.e. one MiB; a 3.5 MiB upload gives about
					// three onProgress events before onComplete.
					request.setProgressInterval(1024*1024);
					// putObject blocks this worker thread until the upload ends. Failures the SDK
					// raises as ObsException go to the catch below.
					PutObjectResult result = obsClient.putObject(request);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
						ret.put("etag",result.getEtag());
						ret.put("requestID",result.getRequestId());
						ret.put("objectUrl",result.getObjectUrl());
					}catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					// close runs after success or failure. An IOException from close is ignored,
					// so closing cannot change the outcome already sent.
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
					// cachePath is set only when an asset copy was attempted, so this never
					// deletes a caller's own file.
					if(cachePath != null){
						new File(cachePath).delete();
					}
				}

			}
		}.start();
	}
	
	/**
	 * Reports the same callbacks as putData with uploadType 3, but hands the file to the SDK by
	 * path with setFile instead of by stream.
	 */
	public void jsmethod_putFile(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String bucket=moduleContext.optString("bucket");
				String objectKey=moduleContext.optString("objectKey");
				String uploadFile=UZUtility.makeRealPath(moduleContext.optString("uploadFile"),getWidgetInfo());
				String cachePath = null;
				// This copy sits outside the try, but its own catch swallows every error. Control
				// therefore always reaches the try, and that try's finally still deletes the cache
				// file.
				if(uploadFile.startsWith("file:///android_asset/")){
					try {
						InputStream inputStream = UZUtility.guessInputStream(uploadFile);
						cachePath = UZUtility.getExternalCacheDir()+UUID.randomUUID().toString()+".cache";
						Util.WriteFileByInputStream(cachePath,inputStream);
						uploadFile=cachePath;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					// 创建putObject请求
					PutObjectRequest request = new PutObjectRequest(bucket, objectKey);
					// 设置上传文件
					File file=new File(uploadFile);
					// A missing source ends in onError with the path in msg before any request is
					// sent, rather than being left for the SDK to find.
					if(!file.exists()){
						throw sourceError(new FileNotFoundException(uploadFile));
					}
					request.setFile(file);
					request.setProgressListener(new ProgressListener() {
						@Override
						public void progressChanged(ProgressStatus status) {
							JSONObject ret=new JSONObject();
							try {
								ret.put("eventType","onProgress");
								ret.put("currentSize",status.getTransferredBytes());
								ret.put("totalSize",status.getTotalBytes());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							moduleContext.success(ret,false);
						}
					});
					request.setProgressInterval(1024*1024);
					PutObjectResult result = obsClient.putObject(request);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
						ret.put("etag",result.getEtag());
						ret.put("requestID",result.getRequestId());
						ret.put("objectUrl",result.getObjectUrl());
					}catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
					if(cachePath != null){
						new File(cachePath).delete();
					}
				}

			}
		}.start();

	}

	/**
	 * downloadFile defaults to download/ plus objectKey. For example, objectKey photos/a.jpg with
	 * no downloadFile gives download/photos/a.jpg, which makeRealPath then resolves.
	 */
	public void jsmethod_downloadObject(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String bucket=moduleContext.optString("bucket");
				String objectKey=moduleContext.optString("objectKey");
				String downloadFile=moduleContext.optString("downloadFile","download/"+objectKey);
				// The default above covers only a missing argument; an argument given as an empty
				// string comes back as "" and gets the same default here.
				if(downloadFile.isEmpty()){
					downloadFile="download/"+objectKey;
				}
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					// 创建下载请求
					DownloadFileRequest request = new DownloadFileRequest(bucket, objectKey);

					// The resolved path is both the SDK target and the localPath in onComplete, so
					// JS receives the resolved form rather than its own argument.
					String realDownloadFile=UZUtility.makeRealPath(downloadFile,getWidgetInfo());
					request.setDownloadFile(realDownloadFile);

					request.setProgressListener(new ProgressListener() {
						@Override
						public void progressChanged(ProgressStatus status) {
							JSONObject ret=new JSONObject();
							try {
								ret.put("eventType","onProgress");
								ret.put("currentSize",status.getTransferredBytes());
								ret.put("totalSize",status.getTotalBytes());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							moduleContext.success(ret,false);
						}
					});
					request.setProgressInterval(1024*1024);
					// The SDK's return value is not read; onComplete reports only the local path.
					obsClient.downloadFile(request);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
						ret.put("localPath",realDownloadFile);
					}catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
				}

			}
		}.start();

	}

	/**
	 * Deletes a single object. onComplete carries only the event type and no data from the SDK's
	 * response.
	 */
	public void jsmethod_deleteObject(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String bucket=moduleContext.optString("bucket");
				String objectKey=moduleContext.optString("objectKey");
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					// 删除对象
					obsClient.deleteObject(bucket, objectKey);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
					}catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
				}

			}
		}.start();

	}

	/**
	 * objectKeys must be present. optJSONArray gives null when it is missing, and the call then
	 * ends in onError before any request is made. Entries that getString rejects are skipped after
	 * printing.
	 */
	public void jsmethod_deletesObject(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String bucket=moduleContext.optString("bucket");
				JSONArray objectKeys=moduleContext.optJSONArray("objectKeys");
				if(objectKeys==null){
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("msg","objectKeys is missing");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
					return;
				}
				// keyList holds only the entries that getString accepted, in array order.
				List<String> keyList = new ArrayList<String>();
				for (int i = 0; i < objectKeys.length(); i++) {
					try {
						keyList.add(objectKeys.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					DeleteObjectsRequest request = new DeleteObjectsRequest();
					request.setBucketName(bucket);
					// The per-key results in the response are not read. onComplete only means that
					// the batch request itself did not throw.
					request.setQuiet(false); //说明：是否为安静（quiet）模式，true为quiet模式，false为非quiet模式
					// 设置待批量删除对象
					int i = 0; 
					// The array is sized from keyList, not objectKeys, so skipped entries leave no
					// null slots. An empty objectKeys gives an empty array.
					KeyAndVersion[] keyAndVersions = new KeyAndVersion[keyList.size()];
					for(String key:keyList) {
						keyAndVersions[i]= new KeyAndVersion(key);
						i++;
					}    
					request.setKeyAndVersions(keyAndVersions); 
					obsClient.deleteObjects(request);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
					}catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
				}

			}
		}.start();

	}

	/**
	 * Copies the source object to the destination bucket and key in one server-side call. Missing
	 * arguments come from optString as empty strings and go to the SDK unchanged.
	 */
	public void jsmethod_copyObject(final UZModuleContext moduleContext) {
		new Thread(){
			public void run() {
				ObsClient obsClient = null;
				String endPoint = getFeatureValue("huaweiObs", "endPoint");
				String ak = getFeatureValue("huaweiObs", "ak");
				String sk = getFeatureValue("huaweiObs", "sk");
				String srcBucket=moduleContext.optString("srcBucket");
				String srcObjectKey=moduleContext.optString("srcObjectKey");
				String dstBucket=moduleContext.optString("dstBucket");
				String dstObjectKey=moduleContext.optString("dstObjectKey");
				try {
					obsClient = new ObsClient(ak, sk, endPoint);
					// 复制对象
					obsClient.copyObject(srcBucket, srcObjectKey, dstBucket, dstObjectKey);
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onComplete");
					}catch (JSONException e) {
						e.printStackTrace();
					}
					// As with the deletes, no field from the copy result is passed back, only the
					// event type.
					moduleContext.success(ret,true);
				} catch (ObsException e) {
					JSONObject ret=new JSONObject();
					try {
						ret.put("eventType","onError");
						ret.put("errCode",e.getErrorCode());
						ret.put("msg",e.getErrorMessage());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
					moduleContext.success(ret,true);

				}finally {
					if(obsClient != null)
					{
						try
						{
							obsClient.close();
						} catch ( IOException e )
						{

						}
					}
				}

			}
		}.start();

	}
}
