/*
 * Takes the recorded mic track (tempmic.wav) and a music file named after id, shifts the mic by a
 * sync offset, runs up to four native effects on it, mixes it with the music into final.wav
 * through FFmpeg, and plays the result with a seek bar that shows remaining time. Reset reruns
 * FilterTask with the current sync bar value. End runs ConvertTask, which encodes final.wav to
 * final.mp4 and opens ShareActivity. All steps exchange files by getTrackPath keys, with temp.wav
 * as scratch output that renameTrackFile moves over its target, so the steps must run one after
 * another.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import audio.wave.trim.WaveFile;
import audio.wave.trim.WaveFileWriter;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.kyleduo.switchbutton.SwitchButton;
import com.multiplatform.helper.AacEncoder;
import com.multiplatform.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint({"WrongConstant", "ResourceAsColor"})
public class FxActivity extends AppCompatActivity {

	// Filled from the opt0 to opt9 extras in onCreate. Later code reads only indices 3 to 6.
	boolean[] options = new boolean[10];
	Context context;
	private SwitchButton effect1Switch,effect2Switch,effect3Switch,effect4Switch;
	String tempText = "";
	ProgressBar progressBar;
	SharedPreferences prefs;

	private int player_duration; //playe duration to get current playing position
	private final Handler handler = new Handler();



	SeekBarCompat player_progress,sync_progress;
	TextView remainingTimeView,sync_tv;

	// id must be non-null before getTrackPath is called, because every path is built from
	// id.trim().
	String id = "", singer_name = "", name = "";
    ImageView player_play,player_stop;
	MediaPlayer mediaPlayer;

	boolean handlerFlag = false;
	boolean was_playing = false;
	boolean finishing = false;
	boolean error = false;
	// Seconds. A negative sync offset uses it as the end second of the trimmed mic track.
	int trimTime = 0;
	// Milliseconds. It comes from the total_time extra (-1 when absent) and is replaced by the
	// player's duration once a prepared duration is non-zero.
	int total_time = 1;
	boolean pendingFlag = false;
	// True while the user drags player_progress. While it is set, updateProgress and stopPlayback
	// leave the bar and the time label alone.
	boolean isTouched = false;
	// Playback position in milliseconds, derived from the bar's percent value.
	double currentPosition = 0;
	// The overlay most recently inflated by showProgressOverlay. startMixing and onFfmpegDone
	// toggle it, so showProgressOverlay must run before any mixing starts.
	View alertLayout;

	String webService = "";

	SharedPreferences.Editor prefsEditor;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fx_layout);
		this.context = this;
		webService = getString(R.string.webservice);
		prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();


		// Missing extras yield -1 for total_time and null for the strings. A null id fails later
		// in getTrackPath.
		total_time = getIntent().getIntExtra("total_time",-1);
		id  = getIntent().getStringExtra("id");
		singer_name = getIntent().getStringExtra("singer_name");
		name = getIntent().getStringExtra("name");
		trimTime = getIntent().getIntExtra("trim", 0);


		// tempstate is set to 0 here and to 1 only when FilterTask finishes every step. Each
		// commit writes synchronously.
		prefsEditor.putInt("tempstate", 0).commit();
		prefsEditor.putString("tempid",id).commit();
		prefsEditor.putString("tempsinger_name",singer_name).commit();
		prefsEditor.putString("tempname",name).commit();
		prefsEditor.putInt("temptrim",trimTime).commit();

		prefsEditor.putInt("temptotal_time",total_time).commit();

		prefsEditor.putString("tempuser_id",prefs.getString("user_id","0").trim()).commit();

		prefsEditor.putString("tempcat",getIntent().getStringExtra("cat")).commit();
		prefsEditor.putString("tempimage",getIntent().getStringExtra("image")).commit();

		// These puts have no commit of their own. They are saved by the next commit on the same
		// editor, such as the tempstate or error commit.
		for(int i=0;i<10;i++){
			prefsEditor.putBoolean("tempopt"+i,getIntent().getBooleanExtra("opt"+i,false));
		}





		player_play = (ImageView) findViewById(R.id.player_play);
		player_stop = (ImageView) findViewById(R.id.player_stop);

		player_progress = (SeekBarCompat)  findViewById(R.id.player_progress);
		sync_progress = (SeekBarCompat)  findViewById(R.id.sync_progress);


		player_progress.setProgress(0);

		remainingTimeView = (TextView) findViewById(R.id.player_name);

		sync_tv = (TextView) findViewById(R.id.sync_tv);
		sync_tv.setText("0.0");



		Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
		Button endButton = (Button) findViewById(R.id.end_btn);
		Button resetButton = (Button) findViewById(R.id.reset_btn);


		
		sync_tv.setTypeface(typeface);
		endButton.setTypeface(typeface);
		resetButton.setTypeface(typeface);


		// Playback stops before filtering starts, so final.wav is not being played while it is
		// deleted and rebuilt. The overlay is created first so that startMixing has an alertLayout
		// to show.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressOverlay();
				stopPlayback();
				new FilterTask(sync_progress.getProgress()).execute();
			}
		});
		// final.wav is released by the player before ConvertTask encodes and then deletes it.
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				stopPlayback();
				showProgressOverlay();
				new ConvertTask().execute();
			}
		});


		player_progress.setThumbColor(Color.RED);  //Thumb Color
		player_progress.setProgressColor(Color.RED);
		player_progress.setProgressBackgroundColor(Color.parseColor("#333232"));


		sync_progress.setThumbColor(Color.RED);  //Thumb Color
		sync_progress.setProgressColor(Color.RED);
		sync_progress.setProgressBackgroundColor(Color.parseColor("#333232"));


		// Progress 30 is zero offset and each step is 0.1 s. For example, 45 shows "+" and 1.5,
		// and 20 shows "-" and 1.0.
		sync_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				double seconds = (double)(progress-30);

				seconds = seconds / 10;


				if(seconds > 0){

					sync_tv.setText(""+(seconds));
					((TextView)findViewById(R.id.sync_tv_negative)).setText("+");

				}else if(seconds < 0){

					sync_tv.setText(""+(-seconds));
					((TextView)findViewById(R.id.sync_tv_negative)).setText("-");

				}else{
					sync_tv.setText(""+(seconds));
					((TextView)findViewById(R.id.sync_tv_negative)).setText("");
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});

        // The bar is treated as a percent of the track.
        player_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				isTouched=false;
				if(mediaPlayer != null)
				{
					// The product is taken in int arithmetic before the division. For example, 50
					// * 180000 / 100 = 90000 ms.
					currentPosition = seekBar.getProgress() * mediaPlayer.getDuration() / 100;
					if (currentPosition < mediaPlayer.getDuration())
					{
						mediaPlayer.seekTo((int) currentPosition);

						// Remaining time counts from total_time and is shown as mm : ss. For
						// example, 95000 ms gives 95 s, shown as "01 : 35".
						int remaining = total_time - (int) currentPosition;
						if (remaining < 0)
						{
							remaining = 0;
						}
						remaining = remaining / 1000;
						int m = remaining / 60;
						int s = remaining % 60;

						String mm = "" + m;
						String ss = "" + s;

						if (m < 10)
						{
							mm = "0" + m;
						}
						if (s < 10)
						{
							ss = "0" + s;
						}
						remainingTimeView.setText(mm + " : " + ss);

					}
				}

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Runs for every change, including those set by updateProgress. At 100 % the
				// condition fails and the label keeps its last text. For example, total 200000 ms
				// at 25 leaves 150000 ms, shown as "02 : 30".
				int barProgress = player_progress.getProgress();

				if (barProgress * total_time / 100 < total_time) {
					int remaining = total_time - barProgress * total_time / 100;

					if(remaining < 0 )
					{
						remaining = 0;
					}
					remaining = remaining / 1000;
					int m = remaining / 60;
					int s = remaining % 60;
					String mm = "" + m;
					String ss = "" + s;
					if (m < 10) {
						mm = "0" + m;
					}
					if (s < 10) {
						ss = "0" + s;
					}

					remainingTimeView.setText(mm + " : " + ss);
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouched=true;
			}
		});

		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handlerFlag = false;
			}
		};

		for(int i=0;i<10;i++){
			options[i] = getIntent().getBooleanExtra("opt"+i,false);
		}

		effect1Switch = (SwitchButton)findViewById(R.id.sb4f);
		effect2Switch = (SwitchButton)findViewById(R.id.sb5f);
		effect3Switch = (SwitchButton)findViewById(R.id.sb6f);
		effect4Switch = (SwitchButton)findViewById(R.id.sb7f);

		// Indices 3 to 6 of the opt extras preset the four effect switches.
		if(options[3]){
			effect1Switch.setChecked(true);
		}

		if(options[4]){
			effect2Switch.setChecked(true);
		}

		if(options[5]){
			effect3Switch.setChecked(true);
		}

		if(options[6]){
			effect4Switch.setChecked(true);
		}


		// Each effect row is visible only when its fxoptN pref is "1" (the default) and level is
		// "1", "2" or "3". A missing level ("0") hides all four. A hidden switch keeps the checked
		// state set from options, and FilterTask still applies it.
		if((prefs.getString("fxopt4","1").equals("1")) && ((prefs.getString("level","0").equals("1")) || (prefs.getString("level","0").equals("2")) || (prefs.getString("level","0").equals("3")))){
			findViewById(R.id.cnt4f).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.cnt4f).setVisibility(View.GONE);
		}

		if((prefs.getString("fxopt5","1").equals("1")) && ((prefs.getString("level","0").equals("1")) || (prefs.getString("level","0").equals("2")) || (prefs.getString("level","0").equals("3")))){
			findViewById(R.id.cnt5f).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.cnt5f).setVisibility(View.GONE);
		}

		if((prefs.getString("fxopt6","1").equals("1")) && ((prefs.getString("level","0").equals("1")) || (prefs.getString("level","0").equals("2")) || (prefs.getString("level","0").equals("3")))){
			findViewById(R.id.cnt6f).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.cnt6f).setVisibility(View.GONE);
		}

		if((prefs.getString("fxopt7","1").equals("1")) && ((prefs.getString("level","0").equals("1")) || (prefs.getString("level","0").equals("2")) || (prefs.getString("level","0").equals("3")))){
			findViewById(R.id.cnt7f).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.cnt7f).setVisibility(View.GONE);
		}



		// With a player that is playing, a tap pauses it. With a player that is paused, a tap
		// resumes it. With no player, a tap builds a new one through startPlayback.
		player_play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {

					mediaPlayer.pause();
					player_play.setImageResource(R.drawable.play_icon_black);

				}else if (mediaPlayer != null && (!mediaPlayer.isPlaying()) )
				{
					// The resume position comes from the bar, not from the paused player, so a
					// drag made while paused takes effect.
					currentPosition = player_progress.getProgress() * mediaPlayer.getDuration() / 100;
					mediaPlayer.start();

					mediaPlayer.seekTo((int)currentPosition);

					player_play.setImageResource(R.drawable.pause_icon_black);
					player_duration = mediaPlayer.getDuration();
					updateProgress();
				}else
				{

					if (mediaPlayer == null)
					{
						startPlayback();
					}else
					{
						 player_play.setImageResource(R.drawable.pause_icon_black);
						mediaPlayer.start();
						mediaPlayer.seekTo((int)currentPosition);

						player_duration = mediaPlayer.getDuration();
						updateProgress();
					}

				}

			}
		});

		player_stop.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View view)
			{
				stopPlayback();
			}
		});

		logFfmpegVersion();
		// Both the raw recording and the music must exist before any processing. When either is
		// missing, the error flag is set (except in a recovery run) and the screen closes.
		File mic = new File(getTrackPath("tempmic"));
		File music = new File(getTrackPath("music"));
		if(!music.exists() || !mic.exists())
		{
			if(!getIntent().getBooleanExtra("recovery",false)){
				prefsEditor.putBoolean("error",true).commit();
			}
			Logger.logWithTag("music.exists", "error");
			Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
			finish();
		}else
		{
			showProgressOverlay();
			// A value of 30 is the neutral sync position, so the first pass only copies the
			// recording before the effects run.
			new FilterTask(30D).execute();
		}
	}

	// Native filters from the library loaded below. Each reads inputPath and writes outputPath;
	// false means failure.
	public native boolean filter1(String inputPath,String outputPath);
	public native boolean filter2(String inputPath,String outputPath);
	public native boolean filter3(String inputPath,String outputPath);
	public native boolean filter4(String inputPath,String outputPath);

	@Override
	public void onBackPressed() {

		showExitDialog();
	}

	@Override
	protected void onResume() {
		// The keep-screen-on flag follows the "wake" pref, which defaults to true.
		prefs = getSharedPreferences("init", MODE_PRIVATE);

			if(prefs.getBoolean("wake",true))
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the player and cancels any pending progress refreshes.
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	static {
		// Loads the native library that holds filter1 to filter4 once, when the class is
		// initialised and before any filter call.
		System.loadLibrary("SuperpoweredExample");
	}


	// Each run rebuilds mic.wav from tempmic.wav, so repeated resets never stack effects. The sync
	// step runs first, then effects 1 to 4 in that order, each writing temp.wav, which is then
	// renamed over mic.wav. Any filter returning false, or any IOException, ends the run with
	// false.
	public class FilterTask extends AsyncTask<Boolean, Boolean, Boolean> {

		/**
		 * The raw sync bar value, where 30 means no shift.
		 */
		double syncOffset = 0D;

		public FilterTask(double offset)
		{
			syncOffset = offset;
		}
		@Override
		protected  void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{

			try
			{



				// mic.wav is removed so that applySync recreates it from tempmic.wav.
				File mic = new File(getTrackPath("mic"));
				if(mic.exists())
				{
					mic.delete();
				}

				applySync(syncOffset);


				if(effect1Switch.isChecked())
				{
					if (!filter1(getTrackPath("mic"),getTrackPath("temp")))
					{
						return false;
					}
					renameTrackFile("temp","mic");
				}

				if(effect2Switch.isChecked()){

					if(!filter2(getTrackPath("mic"),getTrackPath("temp")))
					{
						return false;
					}
					renameTrackFile("temp","mic");
				}

				if(effect3Switch.isChecked()){
					if(!filter3(getTrackPath("mic"),getTrackPath("temp")))
					{
						return false;
					}
					renameTrackFile("temp","mic");
				}
				if(effect4Switch.isChecked())
				{

					if (!filter4(getTrackPath("mic"),getTrackPath("temp")))
					{
						return false;
					}
					renameTrackFile("temp","mic");
				}
			}catch (IOException e)
			{
				Logger.logWithTag("IOException",e.getMessage());
				return false;
			}

			prefsEditor.putInt("tempstate", 1).commit();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// On failure the error flag is set unless this is a recovery run, then an error toast
			// is shown and the screen closes.
			if (result)
			{
				logFfmpegVersion();
				// The old mix goes before the FFmpeg command that writes the new one is queued.
				deleteFinalFile();
				startMixing();
			}else
			{
				if(!getIntent().getBooleanExtra("recovery",false)){
					prefsEditor.putBoolean("error",true).commit();
				}
				Logger.logWithTag("filter_asynctask", "error");
				Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		/**
		 * Copies tempmic.wav to mic.wav, then converts the raw value to seconds. For example, 45
		 * gives +1.5 s and goes to alignAudio, 20 gives -1.0 s and trims the start, and 30 keeps
		 * the plain copy. copyFile swallows its own errors, so a failed copy shows up only in
		 * later steps.
		 */
		public void applySync(double offset) throws IOException
		{

			File tempmic = new File(getTrackPath("tempmic"));
			File mic = new File(getTrackPath("mic"));
			copyFile(tempmic,mic);

			if(offset != 30)
			{
				offset = (offset-30) / 10;

				if(offset > 0)
				{
					alignAudio(offset);
				}else
				{
					// For a negative offset, the first -offset seconds of mic are dropped, and
					// the end is cut at trimTime seconds.
					trimWav(getTrackPath("mic"), getTrackPath("temp"), (-offset), trimTime);
					renameTrackFile("temp", "mic");
				}

			}

		}

		/**
		 * Start and end are in seconds. IOExceptions from reading or writing propagate to the
		 * caller.
		 */
		public void trimWav(String sourceFileName, String outputFileName, double startSecond, double stopSecond) throws IOException
		{
            Logger.logWithTag("sourceFileName", sourceFileName);
            Logger.logWithTag("startSecond", startSecond);
            WaveFile wave = new WaveFile(sourceFileName);
            Logger.logWithTag("wave",wave);
			wave.setStartSecond(startSecond);
			wave.setEndSecond(stopSecond);
			new WaveFileWriter(wave).write(outputFileName);
		}

		/**
		 * Handles a positive sync offset by putting silence in front of the mic track. It copies
		 * the bundled silence.wav to assets.wav and keeps its first 3 - delaySeconds seconds. For
		 * example, 0.5 gives 2.5 s.
		 */
		public void alignAudio(double delaySeconds) throws IOException
		{
			double musicSeconds;

			// A stale assets.wav is removed before the bundled silence is copied in. A copy
			// failure is only logged, and trimming then works on whatever file exists.
			File silence = new File(getTrackPath("assets"));
			if(silence.exists())
				silence.delete();


			InputStream is = null;
			OutputStream os = null;

			try {
				// Open the WAV file from the assets folder
				is = context.getAssets().open("silence.wav");

				// Create a FileOutputStream to write the WAV data to
				File outputFile = new File(getTrackPath("assets"));
				os = new FileOutputStream(outputFile);

				// Copy the data from the assets file to the output file
				copyStream(is, os);

			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + "silence.wav", e);
			} finally {
				// Close the streams
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// Ignore
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
			// The trimmed silence replaces assets.wav. Any temp.wav left behind is removed before
			// mixWavFiles writes it again.
			trimWav(getTrackPath("assets"), getTrackPath("temp"), 0D, ((double)3 - delaySeconds));
			renameTrackFile("temp","assets");
			File temp = new File(getTrackPath("temp"));

			if (temp.exists())
			{
				temp.delete();
			}
			// Puts the silence in front of the mic audio and makes that the new mic.wav.
			mixWavFiles(getTrackPath("assets"),getTrackPath("mic"),getTrackPath("temp"));
			renameTrackFile("temp","mic");

			long micMillis;
			long musicMillis;

			try
			{

				// Durations come from MediaMetadataRetriever in milliseconds. If the mic is not
				// longer than the music, or any step throws (for example when the duration is
				// null), no end trim happens.
				Uri micUri = Uri.parse(getTrackPath("mic"));
				String micPath = micUri.getPath();

				MediaMetadataRetriever micRetriever = new MediaMetadataRetriever();
				micRetriever.setDataSource(micPath);

				String micTime = micRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				Uri musicUri = Uri.parse(getTrackPath("music"));
				String musicPath = musicUri.getPath();

				MediaMetadataRetriever musicRetriever = new MediaMetadataRetriever();
				musicRetriever.setDataSource(musicPath);

				String musicTime = musicRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);


               micRetriever.release();
                musicRetriever.release();

                micMillis = Long.valueOf(micTime);

                musicMillis = Long.valueOf(musicTime);


				if(micMillis <= musicMillis)
                    return;
			} catch (Exception e) {
				return;
			}

			// The expression reduces to musicMillis / 1000, and one second is then taken off. For
			// example, 180000 ms gives 179.
			musicSeconds = ((double) ((double)micMillis -  ((double)micMillis - ((double)musicMillis)))/ 1000);
			musicSeconds = musicSeconds - 1;

            try {
				// The end second is mic ms / 100 (integer division) minus musicSeconds. For
				// example, mic 200000 ms and music 180000 ms give 2000 - 179 = 1821. Failures here
				// are ignored and mic.wav is left as padded.
				trimWav(getTrackPath("mic"), getTrackPath("temp"), 0D, (double) (micMillis / 100) - musicSeconds);
				renameTrackFile("temp","mic");
			} catch (Exception e) {
				// Ignore
			}
		}

		/**
		 * Does not blend samples. It writes a fresh 44-byte header, then every byte of the first
		 * file, then every byte of the second, including each input's own header bytes. The header
		 * claims 44100 Hz, 2 channels and 16 bits whatever the inputs hold. I/O errors are printed
		 * and swallowed.
		 */
		private void mixWavFiles(String inputFile1, String inputFile2, String outputFile)
		{
			try {
				FileInputStream in1 = new FileInputStream(inputFile1);
				FileInputStream in2 = new FileInputStream(inputFile2);
				FileOutputStream out = new FileOutputStream(outputFile);

				int sampleRate = 44100;
				int channels = 2;
				int bitsPerSample = 16;
				// The minimum recording buffer size is used only as the copy chunk size.
				int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				byte[] buffer = new byte[bufferSize];

				long in1Size = in1.getChannel().size();
				long in2Size = in2.getChannel().size();
				long totalSize = in1Size + in2Size;

				// Write the header for the output WAV file
				writeWavHeader(out, totalSize, totalSize + 36, sampleRate, channels, sampleRate * channels * bitsPerSample / 8);

				int read;
				while ((read = in1.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				while ((read = in2.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				out.close();
				in1.close();
				in2.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes a canonical 44-byte PCM header. The sizes and rates are stored as 4-byte
		 * little-endian values. The fmt chunk length (16) and the format tag (1) are fixed, and so
		 * are the block align of 4 and 16 bits per sample. Only the channel byte follows the
		 * argument.
		 */
		static void writeWavHeader(FileOutputStream out, long pcmDataSize, long riffChunkDataSize, long sampleRate, int channels, long byteRate) throws IOException {
			byte[] header = new byte[44];

			// Write the RIFF header
			header[0] = 'R';
			header[1] = 'I';
			header[2] = 'F';
			header[3] = 'F';
			header[4] = (byte)(riffChunkDataSize & 0xff);
			header[5] = (byte)((riffChunkDataSize >> 8) & 0xff);
			header[6] = (byte)((riffChunkDataSize >> 16) & 0xff);
			header[7] = (byte)((riffChunkDataSize >> 24) & 0xff);

			// Write the WAVE header
			header[8] = 'W';
			header[9] = 'A';
			header[10] = 'V';
			header[11] = 'E';

			// Write the fmt chunk header
			header[12] = 'f';
			header[13] = 'm';
			header[14] = 't';
			header[15] = ' ';
			header[16] = 16;
			header[17] = 0;
			header[18] = 0;
			header[19] = 0;
			header[20] = 1;
			header[21] = 0;
			header[22] = (byte)channels;
			header[23] = 0;
			header[24] = (byte)(sampleRate & 0xff);
			header[25] = (byte)((sampleRate >> 8) & 0xff);
			header[26] = (byte)((sampleRate >> 16) & 0xff);
			header[27] = (byte)((sampleRate >> 24) & 0xff);
			header[28] = (byte)(byteRate & 0xff);
			header[29] = (byte)((byteRate >> 8) & 0xff);
			header[30] = (byte)((byteRate >> 16) & 0xff);
			header[31] = (byte)((byteRate >> 24) & 0xff);
			header[32] = 4;
			header[33] = 0;
			header[34] = 16;
			header[35] = 0;

			// Write the data chunk header
			header[36] = 'd';
			header[37] = 'a';
			header[38] = 't';
			header[39] = 'a';
			header[40] = (byte)(pcmDataSize & 0xff);
			header[41] = (byte)((pcmDataSize >> 8) & 0xff);
			header[42] = (byte)((pcmDataSize >> 16) & 0xff);
			header[43] =  (byte)((pcmDataSize >> 24) & 0xff);

			out.write(header, 0, 44);
		}

		private void copyStream(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

	}

	// Needs final.wav from a finished mix and returns false when it is absent. Encoder progress
	// goes through publishProgress using self, so the overlay bar updates on the UI thread. On
	// success final.wav is deleted and final.mp4 remains.
	public class  ConvertTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		ConvertTask self;
		@Override
		protected  void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected  Boolean doInBackground(Boolean... params)
		{
			try
			{
				self = this;
				AacEncoder encoder = new AacEncoder() {
					@Override
					public void onProgress(int progress) {
						self.publishProgress(progress);
					}
				};
				File finalWav = new File(getTrackPath("final"));
				if (!finalWav.exists())
					return false;
				encoder.convertToAac(getTrackPath("final"), getTrackPath("final2"));



			}catch (Exception e)
			{
				return false;
			}
			// A failed delete is ignored, and the result stays true.
			try
			{
				File finalWav = new File(getTrackPath("final"));
				finalWav.delete();
			}catch (Exception e){

			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
				if (result)
				{
					// Hands the same song details to ShareActivity and closes this screen.
					Intent intent = new Intent(FxActivity.this,
							ShareActivity.class)
							.putExtra("id",id);
					intent.putExtra("singer_name",singer_name);
					intent.putExtra("total_time",total_time);
					intent.putExtra("image",getIntent().getStringExtra("image"));
					intent.putExtra("trim", trimTime);
					intent.putExtra("name",name);
					intent.putExtra("cat",getIntent().getStringExtra("cat"));
					startActivity(intent);
					finish();
				}else
				{

					if(!getIntent().getBooleanExtra("recovery",false)){
						prefsEditor.putBoolean("error",true).commit();
					}
					Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
					Logger.logWithTag("convert_asynctask", "error");
					finish();
				}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Values above 100 are clamped. The null checks cover the time before any overlay has
			// been inflated.
			if(progress[0]>100)progress[0]=100;
			if(progressBar!=null)
				progressBar.setProgress(progress[0]);
			if(progressNum!=null)
				progressNum.setText(progress[0]+"%");

		}
	}

   private void startMixing()
   {
       // The command is split on single spaces, so each path must contain no spaces to stay one
       // argument. amix mixes music and mic, stops at the shorter input, and writes 44100 Hz mono
       // at 128k to final.wav.
       String command = "-i "+ getTrackPath("music") + " -i " + getTrackPath("mic")+" -filter_complex amix=inputs=2:duration=shortest -ar 44100 -ac 1 -ab 128k -strict -2 " + getTrackPath("final");
       String[] commands = command.split(" ");
	   Logger.logWithTag("ffmpegTestTaskQuit", "start");
	   alertLayout.setVisibility(View.VISIBLE);
	   // Runs without blocking. The result arrives in onFfmpegDone with the FFmpeg return code.
	   FFmpeg.executeAsync(commands, (executionId, rc) -> onFfmpegDone(executionId, rc));
   }

	// Every outcome hides the overlay, but only success on a screen neither finishing nor destroyed
	// starts playback of final.wav.
	private void onFfmpegDone(long executionId, int rc) {
		if (rc == Config.RETURN_CODE_SUCCESS) {
			Logger.logWithTag("FFmpeg", "success");
			alertLayout.setVisibility(View.GONE);
			if (!isFinishing() && !isDestroyed())
				startPlayback();
		} else if (rc == Config.RETURN_CODE_CANCEL) {
			Logger.logWithTag("FFmpeg", "Command execution cancelled by user.");
			alertLayout.setVisibility(View.GONE);
		} else {
			Logger.logWithTag("FFmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
			alertLayout.setVisibility(View.GONE);
		}
	}

	// Each call inflates a new full-screen overlay and adds it on top of the content. Earlier
	// overlays stay in the view tree, and only the newest is held in alertLayout, progressBar and
	// progressNum.
	public void showProgressOverlay()
	{

		/* Add Your View in your root layout */
		LayoutInflater layoutInflater
				= LayoutInflater.from(getBaseContext());
			 alertLayout = layoutInflater.inflate(R.layout.dialog_progress, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		addContentView(alertLayout, params);

		if(alertLayout.getVisibility() == View.GONE)
		{
			alertLayout.setVisibility(View.VISIBLE);
		}

		progressNum = (TextView) alertLayout.findViewById(R.id.progress_num);
		TextView titleView = (TextView) alertLayout.findViewById(R.id.textView1);

		progressBar = (ProgressBar)alertLayout.findViewById(R.id.pgpg);
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font1.ttf");

		progressNum.setTypeface(font);


		progressNum.setText("");
		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar2));
		titleView.setTypeface(font);



	}

	TextView progressNum;

	// Maps a key to a file in the Microphone folder under the app's external files dir. music is
	// <id>.mp3 and temp3 is <id>Music.wav. An unknown key returns an empty string.
	public String getTrackPath(String what)
	{

		String musicWavName = "/"+ id.trim() + "Music.wav";

		String path = this.getExternalFilesDir(null) + File.separator
				+ "Microphone";

		String musicMp3Name = "/"+  id.trim() + ".mp3";

		if (what.equals("mic"))
		{
			return path + "/mic.wav";
		}else if(what.equals("tempmic"))
		{
			return path + "/tempmic.wav";
		}
		else if (what.equals("music"))
		{
			return path + musicMp3Name;
		} else if (what.equals("temp"))
		{
			return path + "/temp.wav";
		} else if (what.equals("final"))
		{
			return path + "/final.wav";
		} else if (what.equals("temp3"))
		{
			return path + musicWavName;
		} else if (what.equals("assets"))
		{
			return path + "/assets.wav";
		} else if (what.equals("final2"))
		{
			return path + "/final.mp4";
		} else if (what.equals("finalaac"))
		{
			return path + "/final.aac";
		}
		return "";
	}

	// Deletes the target, then renames source onto it. The renameTo result is not checked. A
	// target of "end" makes this do nothing.
	public void renameTrackFile(String source,String target)
	{
		if (!target.equals("end"))
		{
			File sourceFile = new File(getTrackPath(source));
			File targetFile = new File(getTrackPath(target));
			if (targetFile.exists())
			{
				targetFile.delete();
			}
			sourceFile.renameTo(targetFile);
		}
	}

	public void deleteFinalFile()
	{
			File finalFile = new File(getTrackPath("final"));
			if (finalFile.exists())
			{
				finalFile.delete();
			}
	}

	// Overwrites destFile with the contents of sourceFile. Every exception is swallowed, so a
	// failure can leave destFile empty or partial.
	public void copyFile(File sourceFile, File destFile)
	{
		try {
			if(!destFile.exists()) {
				destFile.createNewFile();
			}

			FileInputStream in = new FileInputStream(sourceFile);
			FileOutputStream out = new FileOutputStream(destFile);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();

		} catch (Exception e) {

		}
	}


	// Yes stops playback, opens HomeActivity and closes this screen. No only dismisses the dialog.
	public void showExitDialog()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					stopPlayback();
					startActivity(new Intent(context, HomeActivity.class));
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.exit_desc))
				.setPositiveButton(context.getString(R.string.yes),
						dialogClickListener)
				.setNegativeButton(context.getString(R.string.no),
						dialogClickListener).show();
	}

	private void logFfmpegVersion() {
		Logger.logWithTag("FFmpeg version", Config.getFFmpegVersion());
	}



	// Any existing player is released first. A new one prepares final.wav asynchronously. When
	// prepared, it starts, takes its duration as total_time (if non-zero), seeks to the bar's
	// percent and starts the refresh loop. The icon switches to pause before preparation ends, and
	// setup exceptions are swallowed.
	public void startPlayback()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			player_play.setImageResource(R.drawable.play_icon_black);
			handler.removeCallbacksAndMessages(null);
		}

		if (mediaPlayer == null) {
			try {

				mediaPlayer = new MediaPlayer();

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							// At the end of the track the bar goes back to 0 and the player is
							// released.
							@Override
							public void onCompletion(MediaPlayer mp) {
								player_play.setImageResource(R.drawable.play_icon_black);
								player_progress.setProgress(0);
								if(mediaPlayer != null)
								{
									stopPlayback();
								}

							}
						});

				mediaPlayer.setDataSource(getTrackPath("final"));
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						// Returning false makes MediaPlayer call the completion listener, so an
						// error also ends in stopPlayback.
						return false;
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mediaPlayer.start();
                        if(mediaPlayer.getDuration() != 0)
						    total_time = mediaPlayer.getDuration();
						currentPosition = player_progress.getProgress() * mediaPlayer.getDuration() / 100;

						mediaPlayer.seekTo((int)currentPosition);

						player_duration = mediaPlayer.getDuration();
						updateProgress();

					}
				});
				mediaPlayer.prepareAsync();

				player_play.setImageResource(R.drawable.pause_icon_black);

			} catch (Exception e) {
			}
		}
	}



	// Sets the bar to position / total_time as a percent; for example, 45000 of 180000 ms gives
	// 25. It reposts itself every 1000 ms only while playing, so a pause ends the loop.
	// stopPlayback cancels any pending post.
	private void updateProgress()
	{
		if (mediaPlayer != null)
		{
			if (!isTouched) {
				player_progress.setProgress((int)(((float) mediaPlayer
						.getCurrentPosition() / (float) total_time) * 100));
			}

			if (mediaPlayer != null && mediaPlayer.isPlaying()) {

				int currentDuration = mediaPlayer.getCurrentPosition();

				Log.e("WWWWWWWWW", "TOTAL="+total_time+"      CR="+currentDuration);
				int remaining =    total_time - currentDuration;
				if(remaining<0)remaining = 0;
				remaining = remaining / 1000;
				int m = remaining / 60;
				int s = remaining % 60;
				int ms = mediaPlayer.getDuration()%1000/10;
				String mm = ""+m;
				String ss =""+s;
				String msText  = ""+ms;
				if(m<10)
				{
					mm = "0"+m;
				}
				if(s<10)
				{
					ss = "0"+s;
				}
				if(ms<10)
				{
					msText = "0"+ms;
				}
				if(!isTouched) {
					remainingTimeView.setText(mm + " : " + ss);
				}

				// Refresh again after one second
				Runnable nextUpdate = new Runnable() {
					public void run() {
						updateProgress();
					}
				};
				handler.postDelayed(nextUpdate, 1000);
			}
		}
	}

	// Releases the player, resets both bar progress values, cancels refreshes, and shows the whole
	// total_time as remaining. A negative total_time is clamped to 0, shown as "00 : 00".
	public void stopPlayback()
	{
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		player_play.setImageResource(R.drawable.play_icon_black);
		player_progress.setProgress(0);
		player_progress.setSecondaryProgress(0);
		handler.removeCallbacksAndMessages(null);
		int remaining =    total_time;
		if(remaining<0)remaining = 0;
		remaining = remaining / 1000;
		int m = remaining / 60;
		int s = remaining % 60;
		String mm = ""+m;
		String ss =""+s;
		if(m<10)
		{
			mm = "0"+m;
		}
		if(s<10)
		{
			ss = "0"+s;
		}
		if(!isTouched) {
			remainingTimeView.setText(mm + " : " + ss);
		}


	}
} // class FxActivity
