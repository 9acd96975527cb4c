/*
 * Object exposed to the page's JavaScript. register saves the region list and mobile number to
 * "MyAPPConfig", which makes FullscreenActivity's preference listener update the push tags, and
 * then runs an optional JS callback. alert shows a message as a centred long toast.
 */
package com.teldazo.asfapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.apache.cordova.CordovaWebView;

public class MyJSCallNative {
	private static final String TAG = "MyJSCallNative";
	
	private Context context = null;
	private CordovaWebView view = null;
	
	// 回调信息
	private String callback=""; //jsCallback 作为js回调的函数
	
	public MyJSCallNative(Context context,CordovaWebView view) {
		this.context = context;
		this.view = view;
	}
	
	/**
	 * 信鸽注册信息
	 * @param Quyu 区域列表，使用逗号分割
	 * @param Mobile 手机号，为了给个人发送信息
	 */
	@JavascriptInterface
	public void register(String Quyu,String Mobile,String jsCallback) {
		Log.d(TAG, "register(quyu: " + Quyu + ", mobile:" + Mobile + " )");
		
		callback = jsCallback;
		
		// 保存设置
		SharedPreferences sp = context.getSharedPreferences("MyAPPConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit(); 
        editor.putString("QuYu",Quyu);
        editor.putString("Mobile",Mobile);
        // commit writes synchronously, so the preference listener has fired before the callback
        // below runs.
        editor.commit();
		
		
		//回调JS
        if ( jsCallback.length() > 0 ) {
        	view.loadUrlIntoView("javascript:" + jsCallback);
        }
               
	}
	
	@JavascriptInterface
	public void alert(String msg) {
		try {
			Log.i("ToastAlert", "开始执行");
 			// Empty messages show nothing.
 			if (msg.length()>0) {
 				Log.e("ToastAlert", msg);
 				
 				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
 				toast.setGravity(Gravity.CENTER, 0, 0);
 				toast.setDuration(Toast.LENGTH_LONG);
 				toast.show();
			}
 		} catch (Exception ex){
 			Log.e("ToastAlert", "Plugin Error: "+ex.getMessage());
 		}
	}

	
}
