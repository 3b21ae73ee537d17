/*
 * Runs one take, from the record button to the hand-off. The button either asks for RECORD_AUDIO
 * or calls startRecording, which prepares the player and AudioRecord, writes the WAV header and
 * starts a thread that copies microphone buffers to the file. Meanwhile a main-thread Handler
 * refreshes the timer each second. The volatile recording flag, shared by both threads, ends that
 * loop. release must run before the header is patched or the screen is left, and it does so in
 * stopRecording, goBack, onDestroy and after a failed start.
 */
package com.multiplatform.microphone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.multiplatform.helper.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Sings over a downloaded track. It plays Microphone/<id>.mp3, shows the lyric <id>.lmp when
 * "option_lyric" is set, and records the microphone as 44100 Hz, stereo, 16-bit PCM into
 * Microphone/tempmic.wav with a 44-byte WAV header. Stop (or the end of the track) hands the take
 * to FxActivity; back returns to RecordSettingActivity with the chosen slots.
 */
public class RecordActivity extends AppCompatActivity {

	static final int SAMPLE_RATE = 44100;
	static final int CHANNELS = 2;
	static final int BITS_PER_SAMPLE = 16;
	/**
	 * 44100 × 2 × 16 / 8 = 176400 bytes per second; every time shown or passed on divides
	 * recordedBytes by this.
	 */
	static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
	static final int PERMISSION_REQUEST = 1;

	Context context;
	TextView titleView, lyricView, timeView;
	Button recordButton, backButton;
	MediaPlayer mediaPlayer;
	AudioRecord audioRecord;
	OutputStream wavOut;
	Thread recordThread;
	/**
	 * Set on the main thread and polled by the record thread; volatile so a false set by release
	 * is seen and the loop ends.
	 */
	volatile boolean recording = false;
	/**
	 * Only the record thread adds to it. The main thread reads it for the timer and the header;
	 * volatile makes those long reads whole.
	 */
	volatile long recordedBytes = 0;
	Handler timeHandler = new Handler();
	String songId, folder;

	/**
	 * Reposts itself every 1000 ms while recording; release removes any pending post, so the timer
	 * stops with the take.
	 */
	Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			showTime();
			if (recording)
				timeHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_layout);
		context = this;

		songId = getIntent().getStringExtra("id");
		// Same folder as DownloadActivity and FxActivity.
		folder = getExternalFilesDir(null) + File.separator + "Microphone";

		titleView = (TextView) findViewById(R.id.record_title);
		lyricView = (TextView) findViewById(R.id.record_lyric);
		timeView = (TextView) findViewById(R.id.record_time);
		recordButton = (Button) findViewById(R.id.record_btn);
		backButton = (Button) findViewById(R.id.record_back);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "font1.ttf");
		titleView.setTypeface(typeFace);
		lyricView.setTypeface(typeFace);
		recordButton.setTypeface(typeFace);
		backButton.setTypeface(typeFace);

		titleView.setText(getIntent().getStringExtra("name") + " / " + getIntent().getStringExtra("singer_name"));
		// recordedBytes is still 0 here, so the timer starts at "00 : 00".
		showTime();

		if (getIntent().getBooleanExtra("option_lyric", false)) {
			// When the option is off or the file is missing, the lyric view keeps its layout text.
			File lyric = new File(folder + "/" + songId.trim() + ".lmp");
			if (lyric.exists())
				lyricView.setText(readText(lyric));
		}

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running take is ended. Otherwise a tap without permission only asks for it,
				// and onRequestPermissionsResult starts the take once it is granted, so no second
				// tap is needed.
				if (recording) {
					stopRecording();
				} else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(RecordActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
				} else {
					startRecording();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST)
			return;
		// Other request codes return above; an empty grantResults counts as refused and only shows
		// the toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startRecording();
		else
			Toast.makeText(context, "بدون اجازه ضبط صدا نمی‌توان ضبط کرد", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts the track and the microphone together. The WAV sizes are written when recording
	 * stops.
	 */
	public void startRecording() {
		try {
			File dir = new File(folder);
			if (!dir.exists())
				dir.mkdirs();

			mediaPlayer = new MediaPlayer();
			// A missing track throws here, before tempmic.wav is created, and the catch below
			// releases what exists.
			mediaPlayer.setDataSource(folder + "/" + songId.trim() + ".mp3");
			// Prepares synchronously on the main thread before anything is recorded.
			mediaPlayer.prepare();
			// The end of the track ends the take.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopRecording();
				}
			});

			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			// Whole 4-byte frames, as AudioRecord requires.
			bufferSize = (bufferSize + 3) / 4 * 4;
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			FileOutputStream wavFile = new FileOutputStream(folder + "/tempmic.wav");
			// The header goes in before any sample, so audio starts at byte 44; stopRecording
			// later writes the real sizes at offsets 4 and 40.
			FxActivity.FilterTask.writeWavHeader(wavFile, 0, 36, SAMPLE_RATE, CHANNELS, BYTE_RATE);
			wavOut = new BufferedOutputStream(wavFile);
			recordedBytes = 0;

			// The microphone starts before the track, so the track's opening is captured.
			// recording turns true before the thread starts, because the loop checks it first and
			// would exit at once otherwise.
			audioRecord.startRecording();
			mediaPlayer.start();
			recording = true;

			final byte[] buffer = new byte[bufferSize];
			// The thread writes through these locals; release nulls wavOut only after joining the
			// thread.
			final OutputStream out = wavOut;
			recordThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (recording) {
							int read = audioRecord.read(buffer, 0, buffer.length);
							// read blocks until data arrives; zero or an error code writes
							// nothing, and the loop reads again.
							if (read > 0) {
								out.write(buffer, 0, read);
								recordedBytes += read;
							}
						}
					} catch (IOException e) {
						// A write failure ends the loop with only a log entry; recordedBytes stops
						// growing, while the player and timer keep running.
						Logger.logWithTag("record", e.getMessage());
					}
				}
			});
			recordThread.start();

			// From now on the same button ends the take.
			recordButton.setText("پایان ضبط");
			timeHandler.post(timeUpdater);
		} catch (Exception e) {
			Logger.logWithTag("record", e.getMessage());
			// Undoes whatever part of the player, recorder, stream or thread was already started,
			// then shows the generic error.
			release();
			Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Ends the take and opens FxActivity with the extras it reads. total_time is the take's
	 * length in ms and trim the same in seconds, rounded up (the end FxActivity keeps when it
	 * cuts the start for a negative sync).
	 */
	public void stopRecording() {
		// The button and the track's completion can both get here; the first call's release clears
		// recording, so a later call returns at once.
		if (!recording)
			return;
		// Runs first: the joined thread and closed stream leave recordedBytes final and every byte
		// in the file before the header is patched.
		release();
		try {
			RandomAccessFile wav = new RandomAccessFile(folder + "/tempmic.wav", "rw");
			wav.seek(4);
			// Offset 4 gets the data size plus the header's 36 remaining bytes, and offset 40 the
			// data size. Ten seconds is 1,764,000 bytes, making the first value 1,764,036.
			wav.write(intToBytes(recordedBytes + 36));
			wav.seek(40);
			wav.write(intToBytes(recordedBytes));
			wav.close();
		} catch (IOException e) {
			Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
			// On failure the screen stays open and FxActivity is not started.
			return;
		}

		// Multiplied as a long before dividing. For example, 441,000 bytes give 441,000 × 1000 /
		// 176400 = 2500 ms and a trim of (2500 + 999) / 1000 = 3.
		int totalTime = (int) (recordedBytes * 1000 / BYTE_RATE);
		Intent intent = new Intent(context, FxActivity.class).putExtra("id", songId);
		intent.putExtra("singer_name", getIntent().getStringExtra("singer_name"));
		intent.putExtra("name", getIntent().getStringExtra("name"));
		intent.putExtra("cat", getIntent().getStringExtra("cat"));
		intent.putExtra("image", getIntent().getStringExtra("image"));
		intent.putExtra("total_time", totalTime);
		intent.putExtra("trim", (totalTime + 999) / 1000);
		for (int i = 0; i < 10; i++) {
			// All ten option slots go on as they arrived, each false when absent.
			intent.putExtra("opt" + i, getIntent().getBooleanExtra("opt" + i, false));
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Back to the options screen; mode 1 makes it restore the slots from "value" and opt0..opt9.
	 */
	public void goBack() {
		// Frees the microphone and player even mid-take; the header of a partial tempmic.wav is
		// not patched on this path.
		release();
		Intent intent = new Intent(context, RecordSettingActivity.class).putExtra("mode", 1);
		intent.putExtra("id", songId);
		intent.putExtra("singer_name", getIntent().getStringExtra("singer_name"));
		intent.putExtra("name", getIntent().getStringExtra("name"));
		intent.putExtra("image", getIntent().getStringExtra("image"));
		intent.putExtra("cat", getIntent().getStringExtra("cat"));
		intent.putExtra("value", getIntent().getStringExtra("value"));
		for (int i = 0; i < 10; i++) {
			intent.putExtra("opt" + i, getIntent().getBooleanExtra("opt" + i, false));
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Stops the recording thread, the microphone and the track. Safe to call more than once.
	 */
	public void release() {
		// Cleared first so the loop exits; join then waits at most for the read in progress,
		// before the stream and the recorder it uses are closed.
		recording = false;
		timeHandler.removeCallbacks(timeUpdater);
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException ignored) {
			}
			recordThread = null;
		}
		if (wavOut != null) {
			try {
				wavOut.close();
			} catch (IOException ignored) {
			}
			wavOut = null;
		}
		if (audioRecord != null) {
			try {
				// stop can throw on a recorder or player that never started, as after a failed
				// start; the release calls after it still run.
				audioRecord.stop();
			} catch (Exception ignored) {
			}
			audioRecord.release();
			audioRecord = null;
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception ignored) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// Shows the recorded length as "mm : ss".
	void showTime() {
		// For example, 12,348,000 bytes are 70 seconds, shown as "01 : 10".
		int seconds = (int) (recordedBytes / BYTE_RATE);
		int m = seconds / 60;
		int s = seconds % 60;
		timeView.setText((m < 10 ? "0" + m : "" + m) + " : " + (s < 10 ? "0" + s : "" + s));
	}

	String readText(File file) {
		// Reads the whole file into memory and decodes it as UTF-8; an unreadable file yields an
		// empty lyric.
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	// Little-endian low four bytes.
	static byte[] intToBytes(long value) {
		// For example, 176400 (0x0002B110) becomes the bytes 0x10, 0xB1, 0x02, 0x00; higher bits
		// of value are dropped.
		return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) ((value >> 24) & 0xff)};
	}

	@Override
	public void onBackPressed() {
		// Back takes the same path as the back button, so a take in progress is released.
		goBack();
	}

	@Override
	protected void onDestroy() {
		// Release comes before super.onDestroy, so a running take stops without a hand-off to
		// FxActivity.
		release();
		super.onDestroy();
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
