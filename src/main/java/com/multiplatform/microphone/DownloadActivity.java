/*
 * Downloads a song's lyric file and then its media file into the app's external Microphone folder,
 * shows progress on a circular bar, and then lets the user move on to recording. onCreate reads
 * the song fields from the launching intent, shows the cover and name, and starts a DownloadTask.
 * Its background step fetches the lyric as <id>.lmp, then the media as <id>.mpl, resuming with a
 * Range header, and copies a complete .mpl to <id>.mp3. The task shares downloadedBytes, cancelled
 * and the song fields with the activity. Its errorCode decides whether onPostExecute arms the
 * start button for RecordSettingActivity or shows an error and closes the screen.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import guide.core.TapTargetStyle;
import guide.core.TapTargetConfig;
import guide.core.TapTarget;
import guide.core.TapTargetView;

public class DownloadActivity extends AppCompatActivity {
	HoloCircularProgressBar progressBar;
	TextView percentView, nameView, downloadInfoView, downloadTextView;

	Button cancelButton;
	Button startButton;
	CircleImageView coverImage;

	DownloadTask downloadTask;
	Context context;
	TapTargetView tapTargetView;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Byte count written so far to the current target file, shared by the lyric and media steps;
	 * the media step resets it from the existing .mpl length before it reads anything.
	 */
	long downloadedBytes;
	String webserviceUrl = "", mediaLink = "", imageUrl = "",
			songName = "", songId = "0", lyricUrl = "", singerName = "";
	/**
	 * Static, so the loader, its options and its configuration are set again by each onCreate and
	 * shared by every instance of the activity.
	 */
	static ImageLoader imageLoader;
	static DisplayImageOptions displayOptions;
	static ImageLoaderConfiguration imageLoaderConfig;
	/**
	 * Set by the cancel button; the media read loop checks it before each chunk, and onPostExecute
	 * returns at once when it is true.
	 */
	boolean cancelled = false;

	/**
	 * Sets errorCode 4 before cancelling, so the task no longer reads as a success; 4 matches
	 * neither of the error toasts in onPostExecute.
	 */
	public void stopDownloadAndFinish() {
		if (downloadTask != null) {
			downloadTask.errorCode = 4;
			downloadTask.cancel(true);
		}
		finish();
	}

	/**
	 * Copies in 1 KB chunks; the FileOutputStream opens without append, so an existing dst is
	 * overwritten from its first byte.
	 */
	public void copyFile(File src, File dst) throws IOException {
		if (!dst.exists())
			dst.createNewFile();
		InputStream is = new FileInputStream(src);
		OutputStream os = new FileOutputStream(dst);
		byte[] buff = new byte[1024];
		int len;
		while ((len = is.read(buff)) > 0) {
			os.write(buff, 0, len);
		}
		is.close();
		os.close();
	}

	/**
	 * Deletes each file directly inside dir whose name ends with suffix and prints each result; a
	 * missing directory, no matches or any exception ends it quietly. With suffix "wav", both
	 * a.wav and a.xwav match, because the test is a plain endsWith.
	 */
	public void deleteFilesWithSuffix(String dir, String suffix, String sufSep) {
		SuffixFilter filter = new SuffixFilter(suffix);
		File file = new File(dir);
		if (!file.exists())
			return;

		try {
			String[] files = file.list(filter);
			if (files.length == 0)
				return;

			for (String filePath : files) {
				// file.list returns bare names, so each one is joined back onto dir to give delete
				// a full path.
				filePath = new StringBuffer(dir).append(File.separator)
						.append(filePath).toString();
				boolean isDeleted = (new File(filePath)).delete();
				System.out.println("file : " + filePath + " is deleted : "
						+ isDeleted);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same errorCode 4 as stopDownloadAndFinish; the zero arguments to
		// overridePendingTransition drop the exit animation.
		if (downloadTask != null) {
			downloadTask.errorCode = 4;
			downloadTask.cancel(true);
		}
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_layout);
		Logger.logMessage("DownloadAct.onCreate");

		context = this;
		webserviceUrl = getString(R.string.webservice);

		// The "init" preferences also hold the "wake" and "help5" flags read later in this class.
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageOnFail(R.drawable.def_music)
				.showImageOnLoading(R.drawable.def_music)
				.showImageForEmptyUri(R.drawable.def_music).build();
		// 40 MB memory cache, 100 MB disc cache and 10 loader threads; the def_music drawable
		// covers loading, failure and empty URIs.
		imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheSize(1024 * 1024 * 40)
				.discCacheSize(1024 * 1024 * 100).threadPoolSize(10).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(imageLoaderConfig);

		// A missing extra becomes null; the task builds its file names from songId and opens
		// lyricUrl and mediaLink as URLs in the background.
		mediaLink = getIntent().getStringExtra("link");
		songId = getIntent().getStringExtra("id");
		songName = getIntent().getStringExtra("name");
		singerName = getIntent().getStringExtra("singer_name");
		imageUrl = getIntent().getStringExtra("image");
		lyricUrl = getIntent().getStringExtra("lyric");

		nameView = (TextView) findViewById(R.id.name);
		downloadTextView = (TextView) findViewById(R.id.download_tv);
		downloadInfoView = (TextView) findViewById(R.id.dl_tv);
		percentView = (TextView) findViewById(R.id.percent);

		coverImage = (CircleImageView) findViewById(R.id.image);

		progressBar = (HoloCircularProgressBar) findViewById(R.id.loading);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		startButton = (Button) findViewById(R.id.start_btn);

		percentView.setText("");

		// Any exception from the image loader is swallowed, so a failure here does not stop
		// onCreate.
		try {
			imageLoader.displayImage(imageUrl, coverImage, displayOptions);
		} catch (Exception e) {
		}
		nameView.setText(songName);

		// Setting cancelled stops the media loop at its next chunk and makes onPostExecute skip
		// both result branches; onBackPressed then cancels again with errorCode 4 and closes the
		// screen.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadTask != null)
					downloadTask.cancel(true);
				cancelled = true;
				onBackPressed();
			}
		});

		Typeface font = Typeface.createFromAsset(getAssets(), "font1.ttf");
		cancelButton.setTypeface(font);
		startButton.setTypeface(font);

		progressBar.setProgress(0);
		progressBar.setProgressBackgroundColor(getResources().getColor(
				R.color.transparent));
		downloadTextView.setText(getString(R.string.downloading));
		// The task is started only from onCreate, so each opening of the screen runs one download.
		downloadTask = new DownloadTask();
		downloadTask.execute();
	}

	@Override
	protected void onResume() {
		// Keeps the screen on unless the "wake" preference is false; a missing preference counts
		// as true.
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		if (prefs.getBoolean("wake", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onResume();
	}

	/**
	 * Runs the two downloads in order on a background thread. A lyric failure is only logged and
	 * leaves errorCode alone, so the media step still runs. errorCode stays 0 on success, becomes
	 * 2 for a timeout or unknown host and 3 for any other media failure; the activity sets 4 when
	 * it cancels.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		int errorCode = 0;

		@Override
		protected String doInBackground(String... params) {
			try {
				// Only spaces are encoded, to %20; every other character goes to URL unchanged.
				String link = lyricUrl;
				if (link.contains(" ")) {
					link = link.replace(" ", "%20");
				}
				Logger.logWithTag("link", link);
				URL url = new URL(link);

				String baseDir = getExternalFilesDir(null) + File.separator
						+ "Microphone";

				String saveName = "/" + songId.trim() + ".lmp";

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setReadTimeout(15000);
				urlConnection.setConnectTimeout(15000);

				File directory = new File(baseDir);
				if (!directory.exists()) {
					directory.mkdirs();
				}

				// An existing lyric file is deleted and recreated empty with downloadedBytes reset
				// to 0, so the lyric is fetched from the start instead of resumed.
				File lyricFile = new File(baseDir + saveName);

				if (lyricFile.exists()) {
					lyricFile.delete();
					downloadedBytes = 0;
					lyricFile.createNewFile();
				}

				urlConnection.connect();

				InputStream is = new BufferedInputStream(
						urlConnection.getInputStream());
				OutputStream output;
				if (downloadedBytes == 0) {
					output = new FileOutputStream(baseDir + saveName);
				} else {
					output = new FileOutputStream(baseDir + saveName, true);
				}
				output = new BufferedOutputStream(output, 1024);

				byte data[] = new byte[1024];
				int count;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = is.read(data, 0, data.length)) >= 0) {

					output.write(data, 0, count);
					downloadedBytes += count;
				}
				output.flush();
				output.close();
				is.close();
			} catch (Exception e) {
				Logger.logWithTag("Exception 1", e.getMessage());
			}

			try {
				String link = mediaLink;
				if (link.contains(" ")) {
					link = link.replace(" ", "%20");
				}
				URL url = new URL(link);

				String baseDir = getExternalFilesDir(null) + File.separator
						+ "Microphone";

				String saveName = "/" + songId.trim() + ".mpl";
				String mp3Name = "/" + songId.trim() + ".mp3";
				// Removes every file ending in wav from the folder before each media download.
				deleteFilesWithSuffix(baseDir, "wav", "");

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();

				urlConnection.setReadTimeout(15000);
				urlConnection.setConnectTimeout(15000);

				// The second connection is used only to read the full length. The main connection
				// may carry a Range header, and a ranged response reports only the length of the
				// remaining part. getContentLength gives -1 when the server sends no length.
				HttpURLConnection lengthUrlConnection = (HttpURLConnection) url
						.openConnection();
				long fileLength = lengthUrlConnection.getContentLength();
				File directory = new File(baseDir);
				if (!directory.exists()) {
					directory.mkdirs();
				}

				// Resume a partial download from where the existing file ends
				File mediaFile = new File(baseDir + saveName);
				// For example, a 3,000,000-byte file with 1,200,000 bytes already saved sends
				// "Range: bytes=1200000-" and appends the rest.
				if (mediaFile.exists()) {
					downloadedBytes = mediaFile.length();
					urlConnection.setRequestProperty("Range", "bytes="
							+ downloadedBytes + "-");
				} else {
					downloadedBytes = 0;
					mediaFile.createNewFile();
				}

				urlConnection.connect();

				// If the partial file already covers the full length, it is copied to the .mp3
				// name and nothing is downloaded. An unknown length (-1) always downloads.
				if (fileLength >= 0 && downloadedBytes >= fileLength) {
					copyFile(mediaFile, new File(baseDir + mp3Name));
					return null;
				}

				InputStream is = new BufferedInputStream(
						urlConnection.getInputStream());
				OutputStream output;
				if (downloadedBytes == 0) {
					output = new FileOutputStream(baseDir + saveName);
				} else {
					output = new FileOutputStream(baseDir + saveName, true);
				}
				output = new BufferedOutputStream(output, 1024);

				byte data[] = new byte[1024];
				int count;
				while ((count = is.read(data, 0, data.length)) >= 0) {
					// Checked before each write, so a cancel leaves the partial .mpl in place for
					// a later resume and skips the .mp3 copy.
					if (cancelled)
						return null;
					output.write(data, 0, count);
					// Progress is the running total over the full length: 1,500,000 of 3,000,000
					// bytes gives 50. The second value, 0, is not read by onProgressUpdate.
					int progress = (int) ((downloadedBytes += count) * 100 / fileLength);
					publishProgress(progress, 0);
				}
				output.flush();
				output.close();
				is.close();
				// Only a complete file is copied to the .mp3 name; a stream that ends early leaves
				// just the .mpl.
				if (downloadedBytes >= fileLength)
					copyFile(mediaFile, new File(baseDir + mp3Name));
			} catch (Exception e) {
				// Timeouts and unresolved hosts are recognised by text in the exception's string
				// form and become 2; every other exception stays 3.
				Logger.logWithTag("Exception", "true");
				errorCode = 3;
				if (e.toString().contains("ETIMEDOUT")) {
					errorCode = 2;
				}
				if (e.toString().contains("Unable to resolve host")) {
					errorCode = 2;
				}
			}
			return null;
		}

		@SuppressLint({ "WrongThread" })
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A run the user cancelled ends here, with no change to the screen.
			if (cancelled)
				return;
			// On success, publishProgress(100, 1) posts a full bar to onProgressUpdate. The help
			// overlay is shown on the start button while "help5" is false. The button then turns
			// green and opens the recording settings.
			if (errorCode == 0) {
				publishProgress(100, 1);
				String baseDir = getExternalFilesDir(null) + File.separator
						+ "Microphone";
				String saveName = "/" + songId.trim() + ".mpl";
				if (!prefs.getBoolean("help5", false)) {
					TapTarget target = new TapTarget()
							.setTitle(getString(R.string.app_name))
							.setDescription(getString(R.string.help5));
					target.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					target.setBackgroundColor(Color.parseColor("#FF0000"));
					TapTargetConfig targetConfig = new TapTargetConfig();
					targetConfig.setColor(Color.RED);
					tapTargetView = TapTargetView.init((Activity) context)
							.with(TapTargetView.TapEventType.CLICK).setTapTarget(target)
							.setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(context,
									R.color.help_overlay)))
							.playOn(startButton);
				}
				downloadTextView.setVisibility(View.GONE);
				startButton.setBackgroundResource(R.drawable.btn_green);
				downloadTextView.setText("");
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// tapTargetView is non-null only when the overlay was shown in this run,
						// so "help5" is stored only after the user has actually seen it.
						if (tapTargetView != null) {
							tapTargetView.cleanUp();
							prefsEditor.putBoolean("help5", true).commit();
						}
						// Passes the song fields on, with "cat" copied straight from this
						// activity's own intent, and finishes this screen so Back does not return
						// to it.
						Intent intent = new Intent(context,
								RecordSettingActivity.class).putExtra("id",
								songId);
						intent.putExtra("singer_name", singerName);
						intent.putExtra("name", songName);
						intent.putExtra("cat", getIntent()
								.getStringExtra("cat"));
						intent.putExtra("image", imageUrl);
						startActivity(intent);
						finish();
					}
				});
			} else {
				Logger.logWithTag("error", errorCode);
				// Codes 2 and 3 each show a toast; any other non-zero code closes the screen
				// without one.
				if (errorCode == 2) {
					Toast.makeText(context,
							getString(R.string.connection_error),
							Toast.LENGTH_SHORT).show();
				}
				if (errorCode == 3) {
					Toast.makeText(context,
							getString(R.string.programm_error),
							Toast.LENGTH_SHORT).show();
				}
				stopDownloadAndFinish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			// progress[0] is a percent from 0 to 100, and the bar takes a fraction: 50 becomes
			// 0.5, and the label reads "50 %".
			float fraction = (float) progress[0] / 100;
			progressBar.setProgress(fraction);
			downloadTextView.setText(getString(R.string.downloading));

			String percentText = (int) (fraction * 100) + " %";
			downloadInfoView.setText(percentText);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Accepts names ending with the given suffix; the match is case-sensitive.
	 */
	public class SuffixFilter implements FilenameFilter {
		private String suffix;

		public SuffixFilter(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(suffix);
		}
	}
}
