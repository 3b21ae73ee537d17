/*
 * Lets the user crop an image to a 16:9 frame and writes the crop plus a square thumbnail as JPEG
 * files in the app's external Microphone folder. onCreate derives the file paths, decodes
 * temp.jpeg at a reduced sample size into bitmap and shows it in the crop view. Save runs
 * SaveImageTask, which calls saveCroppedImages on a background thread; that method records its
 * outcome in status, which onPostExecute then reads on the UI thread to show a toast.
 * onBackPressed returns RESULT_OK with the incoming "file" flag only when status is 0.
 */
package com.multiplatform.microphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {

	Button saveButton, cancelButton, rotateButton;
	CropImageView cropView;
	Context context;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	ProgressDialog progressDialog;


	/**
	 * Set in onCreate under getExternalFilesDir(null): temp.jpeg is the input, temp2.jpeg the
	 * crop, temp3.jpeg the thumbnail, and directoryPath their shared folder.
	 */
	String tempPath, croppedPath, thumbnailPath, directoryPath ;


	boolean canCrop = true;
	private int aspectRatioX = 10;
	private int aspectRatioY = 10;
	Bitmap bitmap;

	String title = "";
	Boolean fileResult = false;
	// -1: not saved, 0: saved, 1: image too small, 2: error
	int status=-1;

	/**
	 * Reads only the bounds first, then decodes with the larger ceil ratio of source to target as
	 * inSampleSize. For 800x450 against 470x264 both ratios are ceil(1.70) = 2, giving 400x225;
	 * for 1880x1056 both are 4, giving 470x264. The decoder rounds the value down to a power of
	 * two, so a ratio of 3 decodes at 2, and at ratio 1 the file is decoded at full size.
	 */
	Bitmap decodeSampledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int heightRatio = (int) Math.ceil(options.outHeight
				/ (float) height);
		int widthRatio = (int) Math
				.ceil(options.outWidth / (float) width);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				options.inSampleSize = heightRatio;

			} else {
				options.inSampleSize = widthRatio;
			}
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	/**
	 * Re-decodes tempPath with the smallest i from 1 to 100 for which (pixels / 3) / i is at most
	 * 1,000,000. A 12,000,000-pixel image gives 4,000,000 / i, so i = 4. Above 300,000,000 pixels
	 * no i qualifies and the value stays 1. Only the file's bounds are read to choose it.
	 */
	public void downscaleBitmap() {
		double PIXELS_MAX = 1000000;
		int inSampleSize = 1;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tempPath, bounds);
		// Multiplying as doubles keeps large dimensions from overflowing int.
		double imageWidthHeightSize = ((double) bounds.outHeight * bounds.outWidth);
		double pixelsToBeDownscaled = imageWidthHeightSize / 3;

		for (int i = 1; i <= 100; i++) {
			if ((pixelsToBeDownscaled / i) <= PIXELS_MAX) {
				inSampleSize = i;
				break;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// The decoder rounds inSampleSize down to a power of two, so a chosen i of 3 decodes at 2
		// and 5 at 4.
		options.inSampleSize = inSampleSize;
		bitmap = BitmapFactory.decodeFile(tempPath, options);
	}

	/**
	 * Runs on the AsyncTask's background thread and reports only through status: 1 if the crop is
	 * under 470 pixels wide, 0 after both files are written, 2 on any exception or failed close.
	 * The crop is first written in full, its width read back from the file, and when wide enough
	 * the file is overwritten with a sampled copy from which the thumbnail is cut.
	 */
	public void saveCroppedImages() {
		FileOutputStream out = null;
		// mkdirs creates the Microphone folder and any missing parents before the first write.
		File directory = new File(directoryPath);
		if (!directory.exists())
			directory.mkdirs();

		File croppedFile = new File(croppedPath);
		if (croppedFile.exists()) {
			croppedFile.delete();
		}

		try {
			Bitmap croppedImage = cropView.getCroppedImage();
			out = new FileOutputStream(croppedPath);
			croppedImage.compress(
					Bitmap.CompressFormat.JPEG, 100, out);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(croppedPath, bounds);
			int width = bounds.outWidth;
			// On this branch the unscaled crop stays in temp2.jpeg and no thumbnail is written.
			if (width < 470) {
				status=1;
			}
			else {
				Bitmap scaled = decodeSampledBitmap(croppedPath, 470, 264);
				// Closes the first stream before a new one truncates and rewrites the same file
				// with the sampled image.
				out.close();
				out = new FileOutputStream(croppedPath);
				scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
				// centered square thumbnail with 80% of the image height as side
				double side =  0.8 * scaled.getHeight();
				// For a 470x264 scaled bitmap, side = 211.2 and the square is 211. Left is 235 - 105 = 130 and
				// top is 132 - 105 = 27, so the square stays inside the image. This holds because
				// the crop is fixed at 16:9, which is wider than 0.8 of its height.
				Bitmap thumbnail = Bitmap.createBitmap(scaled,scaled.getWidth()/2 - (int)side/2,scaled.getHeight()/2 -  (int)side/2, (int)side, (int)side);

				File thumbnailFile = new File(thumbnailPath);
				if (thumbnailFile.exists())
					thumbnailFile.delete();
				out.close();
				out = new FileOutputStream(thumbnailPath);
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);

				try {
					out.close();
					status = 0;
				} catch (IOException e) {
					e.printStackTrace();
					status = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 2;

		} finally {
			// The stream may already be closed by the inner close; closing a FileOutputStream
			// again does nothing, and any IOException here still sets status 2.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				status = 2;
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onBackPressed() {

		// Only a fully successful save sets a result; otherwise the caller gets the default
		// RESULT_CANCELED.
		if (status==0) {
			Intent resultIntent = new Intent();
			// The "file" flag goes back exactly as it arrived in the starting intent.
			resultIntent.putExtra("file", fileResult);
			resultIntent.putExtra("ok", true);

			setResult(Activity.RESULT_OK, resultIntent);

			finish();

		}

		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_layout);

		preferences = getSharedPreferences("init", MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		context = this;


		// Defaults to false when the starting intent lacks the extra.
		fileResult = getIntent().getBooleanExtra("file",false);


		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.loading));

		tempPath = getExternalFilesDir(null)+File.separator+"Microphone/temp.jpeg";
		croppedPath = getExternalFilesDir(null)+File.separator+"Microphone/temp2.jpeg";
		thumbnailPath = getExternalFilesDir(null)+File.separator+"Microphone/temp3.jpeg";
		directoryPath = getExternalFilesDir(null)+File.separator+"Microphone";

		// Must run before setImageBitmap below, which shows the bitmap this decodes.
		downscaleBitmap();


		cropView = (CropImageView) findViewById(R.id.CropImageView);
		rotateButton = (Button) findViewById(R.id.rotate);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		saveButton = (Button) findViewById(R.id.save_btn);
		Typeface font = Typeface.createFromAsset(getAssets(), "font1.ttf");
		saveButton.setTypeface(font);
		cancelButton.setTypeface(font);
		rotateButton.setTypeface(font);


		cropView.setAspectRatio(16,9);
		cropView.setImageBitmap(bitmap);


		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Turns the image itself by 90 degrees, so the saved crop is turned as well.
				cropView.rotateImage(90);
			}
		});


		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// A new task is created per tap, since an AsyncTask instance can be executed
					// only once.
					new SaveImageTask().execute();
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With status still -1 this just leaves the screen without a result.
				onBackPressed();
			}
		});


	}


	private class SaveImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			saveCroppedImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			progressDialog.dismiss();


			// status was set by saveCroppedImages on the background thread; AsyncTask calls
			// onPostExecute on the UI thread after doInBackground returns.
			if (status==2) {
				Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
			}
			if (status==1){
				Toast.makeText(context, getString(R.string.error_size), Toast.LENGTH_SHORT).show();
			}

			// Closes the screen after every save attempt, whatever the status.
			onBackPressed();



		}
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// The dialog was made non-cancelable in onCreate, so it stays up until onPostExecute
			// dismisses it.
			progressDialog.show();

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
		aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
	}

	@Override
	protected void onResume() {

		preferences = getSharedPreferences("init", MODE_PRIVATE);
		// Defaults to true; re-checked on each resume so a changed setting applies when returning.
		if (preferences.getBoolean("wake", true))
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onResume();
	}



}
