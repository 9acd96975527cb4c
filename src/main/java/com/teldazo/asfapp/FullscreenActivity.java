/*
 * Runs the bundled Cordova web app, tags this device for XG push with a stored region list and
 * mobile number, and offers an app update when the server has a newer one. onCreate loads the
 * static Quyu and Mobile from the "MyAPPConfig" preferences, sets the push tags and calls
 * startWebApp, which builds the update URLs and starts checkVersion. The check runs on a worker
 * thread and posts NEEDUPDATE or NONEEDUPDATE to handler on the main thread. NEEDUPDATE shows a
 * dialog whose accept button creates pd and calls downFile, which posts DOWNLOAD_OK (leading to
 * update and the installer) or DOWNLOAD_ERROR. sharedChangeListener re-tags the device whenever
 * MyJSCallNative.register writes new values.
 */
package com.teldazo.asfapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.DroidGap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动全屏幕Activity
 *
 */
public class FullscreenActivity extends DroidGap {
	// 用户区域
	private static String Quyu ;
	// 用户电话
	private static String Mobile ;
	
	// 升级使用的变量
	int curVerCode = -1;
	String curVerName = "";
	// 新版本信息
	String newVerName = "";
	/**
	 * Stays -1 until a version file has been parsed; checkVersion compares it against curVerCode.
	 */
	int newVerCode= -1;
	/**
	 * Created only by the dialog's accept button; the DOWNLOAD_OK and DOWNLOAD_ERROR paths both
	 * call cancel on it, so a download has to start from that button.
	 */
	ProgressDialog pd = null;
	/**
	 * Values of Message.what that handler switches on, two for the download result and two for the
	 * version check.
	 */
	final private static int DOWNLOAD_OK = 10;
	final private static int DOWNLOAD_ERROR = 20;
	final private static int NEEDUPDATE = 1;
	final private static int NONEEDUPDATE = 2;
	
//	下面2个地址要根据实际情况修改，升级文件需要放到服务器才可以。
	static String UPDATE_CHECKFILENAME = "";

	/**
	 * Empty until startWebApp sets it and the check URL from the app_uploadurl string resource,
	 * which happens before checkVersion reads them.
	 */
	static String UPDATE_SERVERAPK = "";
	/**
	 * File at the external storage root that downFile writes and update later reads and installs.
	 */
	static String UPDATE_SERVERAPK_Name = "asfapp.apk";
	//onkey监听器
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener(){
	@Override
         public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
		    //判断据键事件，如果是回退键则拦截，不关闭对话框。
		 return keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0;
	      }
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// isFirstLogin returns false, so this always takes the else branch.
		if (isFirstLogin()) {
//			如果是初次登录的情况下，就显示引导页
	        Intent intent = new Intent();
	        intent.setClass(this.getApplicationContext(),GuideActivity.class);
	        // Request code 1 is matched in onActivityResult, where only RESULT_OK goes on to start
	        // the web app.
	        this.startActivityForResult(intent, 1);
		}else{
			// 获取程序配置
			SharedPreferences sp = getSharedPreferences("MyAPPConfig", MODE_PRIVATE);
			// Empty defaults make the tag steps below skip values that were never saved.
			Quyu = sp.getString("QuYu", "");
			Mobile = sp.getString("Mobile", "");
			// The listener is held in a field because SharedPreferences keeps only a weak
			// reference to registered listeners.
			sp.registerOnSharedPreferenceChangeListener(sharedChangeListener);
			
			Context ctx = this.getApplicationContext();
			// 注册信鸽的推送内容，并且设置标签，这样才能确保能接收到正确的信息
			XGPushManager.registerPush(ctx);

			XGBasicPushNotificationBuilder build = new XGBasicPushNotificationBuilder();

			// Push notifications get the launcher icon, the alarm ringtone and vibration, and the
			// style is registered under id 2.
			build.setIcon(R.drawable.ic_launcher).setSound(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)).setDefaults(Notification.DEFAULT_VIBRATE);

			XGPushManager.setPushNotificationBuilder(this, 2, build);

			if (Quyu.length()>0) {
				// Empty pieces are skipped, so "A,,B" gives the tags A and B only.
				String QuList[]=Quyu.split(",");
				for (int i = 0; i < QuList.length; i++) {
					if (QuList[i].length()>0) {
						XGPushManager.setTag(ctx, QuList[i]);
					}			
				}
			}
			if (Mobile.length()>0) {
				XGPushManager.setTag(ctx, Mobile);
			}
			
			Log.i("信鸽Tag:","QuYu:"+Quyu+"Mobile:"+Mobile);
			
			//按新设置情况来加载Web应用
			startWebApp(true);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			startWebApp(true);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only passes the event on, so the key handling stays Cordova's.
        return super.onKeyDown(keyCode, event);
    }
	
	

	private void startWebApp(boolean showSplash) {
		// Both URLs hang off the same base resource, which gives base + "/version.js" and base +
		// "/asfapp.rar".
		UPDATE_CHECKFILENAME = this.getString(R.string.app_uploadurl)+"/version.js";
		UPDATE_SERVERAPK = this.getString(R.string.app_uploadurl)+"/asfapp.rar";

		// 程序启动的时候，尝试获取是否有升级的问题
		checkVersion(this);
		
		super.setStringProperty("errorUrl", "file:///android_asset/www/error.html");
		if (showSplash) {
			super.setIntegerProperty("splashscreen", R.drawable.splash);
		}
		// DroidGap waits 10000 ms before loading, and the splash screen shows meanwhile.
		super.loadUrl("file:///android_asset/www/index.html", 10000);
		appView.getSettings().setJavaScriptEnabled(true);
		// The page reaches the bridge as MyJSCallNative; its register writes the preferences that
		// sharedChangeListener watches.
		appView.addJavascriptInterface(new MyJSCallNative(this, appView), "MyJSCallNative");
	}
	
	/*
	 * 程序是否初次登录
	 */
	private boolean isFirstLogin(){
		return false;
	}
	
	
	// 配置变化监听，如果变化的话，更新信鸽的标签
	SharedPreferences.OnSharedPreferenceChangeListener sharedChangeListener =
		    new SharedPreferences.OnSharedPreferenceChangeListener() {
		      @Override
		      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		    	  // Both keys are read again on any change, so a change to either one re-checks
		    	  // the other as well.
		    	  SharedPreferences sp = getSharedPreferences("MyAPPConfig", MODE_PRIVATE);
		    	  String NewQuyu=sp.getString("QuYu", "");
		    	  String NewMobile=sp.getString("Mobile", "");
		    	  
		    	  Context ctx = getApplicationContext();
		    	  
		    	  // Old tags are removed only if the value changed. With Quyu "A,B" becoming
		    	  // "B,C", A and B are deleted and then B and C are set, which leaves B and C.
		    	  if (Quyu.length()>0 && !Quyu.equals(NewQuyu)) {
		    		  	String QuList[]=Quyu.split(",");
		    		  	for (int i = 0; i < QuList.length; i++) {
		    		  		if (QuList[i].length()>0) {
		    		  			XGPushManager.deleteTag(ctx, QuList[i]);
		    		  		}			
		    		  	}
		    	  }
		    	  if (Mobile.length()>0 && !Mobile.equals(NewMobile)) {
		    		  XGPushManager.deleteTag(ctx, Mobile);
		    	  }
		    	  
		    	  if (NewQuyu.length()>0) {
		    		  	String QuList[]=NewQuyu.split(",");
		    		  	for (int i = 0; i < QuList.length; i++) {
		    		  		if (QuList[i].length()>0) {
		    		  			XGPushManager.setTag(ctx, QuList[i]);
		    		  		}			
		    		  	}
		    	  }
		    	  if (NewMobile.length()>0) {
		    		  XGPushManager.setTag(ctx, NewMobile);
		    	  }
		    	  
		    	  //更新内部参数
		    	  Quyu = NewQuyu;
		    	  Mobile = NewMobile;
		    	  
		    	  Log.i("信鸽Tag变更:","QuYu:"+Quyu+"Mobile:"+Mobile);
		      }
		  };
	
	
	
	/*
	 * 安装下载好的新版本
	*/
	public void update(){
		try {
			File apk = new File(Environment.getExternalStorageDirectory(), UPDATE_SERVERAPK_Name);
			// The installer is only launched when the downloaded archive passes the package and
			// signature check.
			if (isSignedLikeThisApp(apk)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk),
				                      "application/vnd.android.package-archive");
				
				startActivity(intent);
			} else {
				Log.e("安装更新包", "更新包签名或包名与当前程序不一致");
			}
		} catch(Exception e) {
			Log.e("安装更新包", e.getMessage());
		}
		
		// Runs on every path, so the spinner is also dismissed when the check fails or an
		// exception is caught.
		pd.cancel();

	}
	
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			// Reads the archive's package info and signatures without installing it.
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// An archive that can't be read, has no signatures, or has a different package name is
			// rejected before any signatures are compared.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs both arrays to have the same length and equal Signature objects
			// in the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	
	
	private void checkVersion(Context context) {
		try {
			//取本地的版本号信息
			String packName = context.getPackageName();//获取程序包名
			// The code is used for the comparison and the name only for the dialog text.
			curVerCode =  context.getPackageManager().getPackageInfo(packName, 0).versionCode;//取得版本号
			curVerName = context.getPackageManager().getPackageInfo(packName, 0).versionName;//取得版本名称

			new Thread(){
				@Override
				public void run() {
					Message msg =  handler.obtainMessage();
					// The default is no update, so any failure below ends in NONEEDUPDATE.
					msg.what = NONEEDUPDATE;
					
					try {
						//通过服务器公布的版本配置获取最新的版本信息
						URL url = new URL(UPDATE_CHECKFILENAME);
						
						Log.e("获取远程更新地址", url.toString());
						
						//创建HTTP连接
						HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
						httpConnection.setRequestMethod("GET");
						httpConnection.setConnectTimeout(1000 * 10);
										
						Log.e("远程更新", "connect start");
						httpConnection.connect();
						Log.e("远程更新", "connect end");
						InputStreamReader isr = new InputStreamReader(httpConnection.getInputStream());
					    BufferedReader br = new BufferedReader(isr);
					   
					    // Only the first line is read, so the whole JSON array has to be on one
					    // line, e.g. [{"verCode":"5","verName":"1.5"}], with verCode given as a
					    // string.
					    String data = br.readLine();
					    br.close();
					    httpConnection.disconnect();
					    	
					    	JSONArray jsonArray = new JSONArray(data);
					    	JSONObject jsonObject = jsonArray.getJSONObject(0);
					    	newVerCode = Integer.parseInt(jsonObject.getString("verCode"));
					    	newVerName = jsonObject.getString("verName");
					    	
					    	Log.e("远程更新", "检测到新版本" + newVerCode);
					    	
				
					    	// Strictly greater: with installed code 4, a server code of 5 prompts,
					    	// while 4 or 3 does not.
					    	if(newVerCode > curVerCode){
					    		msg.what = NEEDUPDATE;
					    			
					    	}
						
					} catch (Exception e) {
						Log.e("远程更新失败", String.valueOf(e.getMessage()));
						try {
							// Waits two seconds before reporting after a failure.
							Thread.sleep(1000*2);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} 
					
					// handler was created on the main thread, so handleMessage runs there and can
					// show dialogs.
					handler.sendMessage(msg);
					Log.e("远程更新", "发送通知消息");
				}
			}.start();
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}
		
		
		
	}
	
	public void doNewVersionUpdate(){
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：V");
		sb.append(curVerName);
		sb.append("  版本号:");
		sb.append(curVerCode);
		sb.append(",发现版本：");
		sb.append(newVerName);
		sb.append("  版本号:");
		sb.append(newVerCode);
		sb.append(",是否更新？");
		// Not cancelable and with back presses consumed, so only the two buttons close it.
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("软件更新")
		.setMessage(sb.toString())
		// 设置内容
		.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						//"下载更新";
						pd = new ProgressDialog(FullscreenActivity.this);
						pd.setTitle("正在下载");
						pd.setMessage("请稍后。。。");
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// pd must be assigned before this call because downFile shows it at once.
						downFile(UPDATE_SERVERAPK);
					}
				})
		.setCancelable(false)
		.setOnKeyListener(keylistener)
		.setNegativeButton("暂不更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						 redirectTo();
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}
	
	private void redirectTo(){
		
	}
	
	// Update interface
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_OK:
				update();
				break;
			case DOWNLOAD_ERROR:
				pd.cancel();
				Toast.makeText(FullscreenActivity.this, "下载失败", Toast.LENGTH_LONG).show();
				redirectTo();
				break;
			case NEEDUPDATE:
				//通知用户需要更新了
				doNewVersionUpdate();
				break;
			case NONEEDUPDATE:
				redirectTo();
			break;
			default:
				redirectTo();
			break;
			}
			
		}
	};
	
	

	public void downFile(final String url) {
		// Shown on the calling main thread before the worker starts.
		pd.show();
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				
				Message msg = handler.obtainMessage();
				// Error by default; only finishing the copy sets DOWNLOAD_OK.
				msg.what = DOWNLOAD_ERROR;
				
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(Environment.getExternalStorageDirectory(), UPDATE_SERVERAPK_Name);

						fileOutputStream = new FileOutputStream(file);

						try {
							byte[] buf = new byte[1024];
							int ch = -1;
							// Copies in 1024-byte chunks and writes only the ch bytes each read
							// returned.
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
							
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
							is.close();
						}
					}
					
					//成功完成下载
					msg.what = DOWNLOAD_OK;
					Log.e("下载", "发送下载完成消息");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("下载", "下载失败！");
				} 
				
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	

}
