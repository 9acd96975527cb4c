/*
 * Shows one 进入 button as the whole screen; a tap finishes the activity with RESULT_OK for
 * whichever activity started it.
 */
package com.teldazo.asfapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 初次登录的引导页：点“进入”后返回 RESULT_OK，由 FullscreenActivity 加载 Web 应用
 */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button enter = new Button(this);
		enter.setText("进入");
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish() so it goes back to the caller.
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(enter);
	}
}
