/*
 * Shows the song's title line, takes a description and starts UploadActivity with the mix path,
 * that text and the song extras received from FxActivity. The button and the progress wheel mark
 * whether an upload is pending, and onActivityResult restores them once UploadActivity answers.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;

/**
 * Between FxActivity and UploadActivity: takes the post's description for the finished mix
 * (Microphone/final.mp4) and starts UploadActivity for its result. UploadActivity answers with the
 * int extra "code": 0 done, 1 connection error, 4 program error, 5 cancelled.
 */
public class ShareActivity extends AppCompatActivity {

	/**
	 * Matched in onActivityResult so other results leave the screen unchanged.
	 */
	static final int UPLOAD_REQUEST = 1;

	Context context;
	TextView titleView;
	EditText descField;
	Button shareButton;
	ProgressWheel progressWheel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		context = this;

		titleView = (TextView) findViewById(R.id.share_title);
		descField = (EditText) findViewById(R.id.share_desc);
		shareButton = (Button) findViewById(R.id.share_btn);
		progressWheel = (ProgressWheel) findViewById(R.id.share_progress);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "font1.ttf");
		titleView.setTypeface(typeFace);
		descField.setTypeface(typeFace);
		shareButton.setTypeface(typeFace);

		titleView.setText(getIntent().getStringExtra("name") + " / " + getIntent().getStringExtra("singer_name"));
		// Hidden until an upload starts.
		progressWheel.setVisibility(View.GONE);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpload();
			}
		});
	}

	/**
	 * UploadActivity uploads at once; the button stays off until it answers.
	 */
	public void startUpload() {
		// Disabled before starting, so further taps cannot start a second UploadActivity while one
		// is pending.
		shareButton.setEnabled(false);
		progressWheel.setVisibility(View.VISIBLE);

		Intent intent = new Intent(context, UploadActivity.class);
		// Same Microphone folder under the app's external files directory as RecordActivity uses.
		intent.putExtra("final", getExternalFilesDir(null) + File.separator + "Microphone" + "/final.mp4");
		// Read when the button is tapped; an empty description is sent as it is.
		intent.putExtra("content", descField.getText().toString());
		intent.putExtra("cat", getIntent().getStringExtra("cat"));
		intent.putExtra("name", getIntent().getStringExtra("name"));
		intent.putExtra("singer_name", getIntent().getStringExtra("singer_name"));
		intent.putExtra("id", getIntent().getStringExtra("id"));
		intent.putExtra("image", getIntent().getStringExtra("image"));
		startActivityForResult(intent, UPLOAD_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != UPLOAD_REQUEST)
			return;

		// Restored for every answer, failures included, so another try needs only another tap.
		progressWheel.setVisibility(View.GONE);
		shareButton.setEnabled(true);

		// No result at all counts as a cancel. UploadActivity has already shown the outcome of codes
		// 0, 1 and 4; after a failure the button stays on for another try.
		int code = data != null ? data.getIntExtra("code", 4) : 5;
		// For example, a back press in UploadActivity with no result data gives 5 and the cancel
		// toast. An answer carrying code 1 only re-enables the button, and data without "code" is
		// read as 4.
		if (code == 0) {
			finish();
		} else if (code == 5) {
			Toast.makeText(context, "ارسال لغو شد", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		SharedPreferences prefs = getSharedPreferences("init", MODE_PRIVATE);
		// Keeps the screen on unless the "wake" pref is false, as the other screens do.
		if (prefs.getBoolean("wake", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
	}
}
