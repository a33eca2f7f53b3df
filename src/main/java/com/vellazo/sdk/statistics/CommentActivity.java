/*
 * Builds the feedback screen in code, with no layout resource: a title, a four-line text box, and
 * send and cancel buttons stacked vertically. The work of each button lives in its listener, which
 * is given this activity.
 */
package com.vellazo.sdk.statistics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellazo.sdk.util.PaymentManager;

/**
 * Feedback: a text to send to the pay server, or cancel.
 */
public class CommentActivity extends Activity {
	Handler handler;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new DialogHandler(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFFFFFFFF);
		layout.addView(PaymentManager.createTitle(this, "意见反馈"));
		EditText input = new EditText(this);
		input.setHint("请输入您的意见或建议");
		input.setMinLines(4);
		layout.addView(input);
		Button send = new Button(this);
		send.setText("发送");
		// The listener receives the text box itself rather than its text, so the text can be read
		// when the button is pressed.
		send.setOnClickListener(new SendClickListener(this, input));
		layout.addView(send);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new CancelClickListener(this));
		layout.addView(cancel);
		setContentView(layout);
	}
}
