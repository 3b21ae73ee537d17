/*
 * Runs the sign-up screen: the user fills in a name, password, province and city, gender, age and
 * an optional cropped profile photo, and the data is posted as a multipart form to the web
 * service. Province and city names come from a local SQLite database through DatabaseHelper, and
 * dialogs write the picks into views and id fields. The register button checks the fields in a
 * fixed order, then starts RegisterTask. That task clears the "init" preferences, sends the form
 * on a background thread, parses the shared response string and, on success, stores the profile
 * and opens HomeActivity. Photo capture runs through three request codes that onActivityResult
 * chains together: camera or gallery first, then the crop screen.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.helper.ActivityHelper;
import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.googlesign.Gmail_sign;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

	EditText nameField, passwordField;

	TextView  cityView, emailField;
	String webServiceUrl;

	ListView provinceList, cityList;
	Button registerButton;

	String[] provinceNames, cityNames;
	Dialog dialog;
	Context context;

	LinkedList<Integer> provinceIds, cityIds;

	ImageView photoView;
	RelativeLayout cityLayout;

	RelativeLayout errorLayout;
	TextView errorText;
	TextView genderView, ageView;
	String selectedProvince;

	DatabaseHelper database;
	Uri galleryUri, cameraUri;
	ContentValues imageValues;
	/**
	 * hasPhoto is set only after a cropped preview has been shown, and a tap on the photo clears
	 * it. RegisterTask uploads an image only while it is true.
	 */
	boolean hasPhoto = false,isLoading = false;
	/**
	 * Written by ResponseReader on the background thread and read by RegisterTask right after the
	 * request returns. RegisterTask resets it to "" before each send, so a failed request leaves
	 * it empty.
	 */
	String response;

	/**
	 * -1 means no city has been picked yet; the register-button checks test for this value.
	 */
	int cityId = -1;

	ProgressDialog progressDialog;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Crops the centre square of the bitmap and masks it to a circle. extractThumbnail trims the
	 * longer side to the shorter, so 400x300 becomes 300x300. An opaque oval is drawn on a
	 * transparent ARGB canvas, and the bitmap is then drawn with SRC_IN, which keeps only the
	 * pixels where the oval is. Corners outside the oval stay transparent.
	 */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int border = Math.min(height, width);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, border, border);
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect rectDest = rectSrc;
		RectF rectF = new RectF(rectDest);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.RED);
		canvas.drawOval(rectF, paint);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4f);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rectSrc, rectDest, paint);

		return output;
	}

	/**
	 * Both branches start the next activity for a result, and onActivityResult tells them apart by
	 * request code: 1888 for the camera and 1889 for the gallery.
	 */
	private void showPhotoSourceDialog() {
		final CharSequence[] items = { getString(R.string.camera),
				getString(R.string.gallery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.add_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (items[item].equals(getString(R.string.camera))) {
					// A new MediaStore row is inserted so the camera writes its picture to a known
					// URI. onActivityResult later reads that same cameraUri.
					imageValues = new ContentValues();
					imageValues.put(MediaStore.Images.Media.TITLE, "");
					imageValues.put(MediaStore.Images.Media.DESCRIPTION,
							"Camera");
					cameraUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							imageValues);

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(intent, 1888);
				} else if (items[item].equals(getString(R.string.gallery))) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					intent.setType("image/*");

					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery)), 1889);
				}
			}

		});
		builder.show();
	}

	/**
	 * Writes the chosen label straight into genderView. That text is later both the value sent as
	 * "gender" and what the empty-field check reads.
	 */
	private void showGenderDialog() {
		final CharSequence[] items = { getString(R.string.male), getString(R.string.female)  };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.male_female));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (items[item].equals(getString(R.string.male))) {
					genderView.setText(getString(R.string.male));
				} else if (items[item].equals(getString(R.string.female))) {
					genderView.setText(getString(R.string.female));
				}
			}

		});
		builder.show();
	}

	/**
	 * Builds a new HTTP/1.1 client on each call. sendRegistration calls this just before it
	 * executes, so httpClient is never null at that point.
	 */
	public void initHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		httpClient = new DefaultHttpClient(params);
	}

	public DefaultHttpClient httpClient;

	/**
	 * Returns nothing useful to the caller. It hands the body back by storing it in the activity's
	 * response field, which RegisterTask then parses.
	 */
	private class ResponseReader implements ResponseHandler<Object> {
		@Override
		public Object handleResponse(HttpResponse httpResponse) throws IOException {

			response = EntityUtils.toString(httpResponse.getEntity());
			Logger.logWithTag("response", response);
			return null;
		}
	}

	/**
	 * Resets every stored profile key and the help flags to empty or false, committing each one on
	 * its own. RegisterTask calls it before sending, so a failed registration leaves no profile
	 * behind. The "login" key is not touched here.
	 */
	public void clearPreferences() {
		prefsEditor.putInt("score_repeat", 0).commit();
		prefsEditor.putBoolean("set_score", false).commit();
		prefsEditor.putString("email", "").commit();
		prefsEditor.putString("password", "").commit();
		prefsEditor.putString("image", "").commit();
		prefsEditor.putString("level", "").commit();
		prefsEditor.putString("first_name", "").commit();
		prefsEditor.putString("view_name", "").commit();
		prefsEditor.putString("status", "").commit();
		prefsEditor.putString("birthday", "").commit();
		prefsEditor.putString("province", "").commit();
		prefsEditor.putString("city", "").commit();
		prefsEditor.putString("gender", "").commit();
		prefsEditor.putString("singer_counter", "").commit();
		prefsEditor.putString("profile_like", "").commit();
		prefsEditor.putString("singer_like", "").commit();
		prefsEditor.putString("user_id", "").commit();
		prefsEditor.putBoolean("help0",false).commit();
		prefsEditor.putBoolean("help1",false).commit();
		prefsEditor.putBoolean("help2",false).commit();
		prefsEditor.putBoolean("help3",false).commit();
		prefsEditor.putBoolean("help4",false).commit();
		prefsEditor.putBoolean("help5",false).commit();
		prefsEditor.putBoolean("help6",false).commit();
		prefsEditor.putBoolean("help7",false).commit();
		prefsEditor.putBoolean("help8",false).commit();
		prefsEditor.putBoolean("help9",false).commit();
		prefsEditor.putBoolean("help10",false).commit();
		prefsEditor.putBoolean("help11",false).commit();
		prefsEditor.putBoolean("help12",false).commit();
		prefsEditor.putBoolean("help13",false).commit();
		prefsEditor.putBoolean("help14",false).commit();
		prefsEditor.putBoolean("help15",false).commit();
	}

	/**
	 * Turns a JSON payload with embedded object strings into plain JSON. For example,
	 * ["{\"result\":\"true\"}"] loses its escapes to become ["{"result":"true"}"]. Then "{ becomes
	 * { and }" becomes }, which gives [{"result":"true"}], the form that JSONArray parses in
	 * RegisterTask.
	 */
	public String cleanJsonResponse(String response) {
		return response.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{")
				.replace("}\",", "},").replace("}\"", "}");
	}

	/**
	 * Resolves a content URI to a file path through the DATA column of the first row. managedQuery
	 * ties the cursor to the activity's lifecycle, so it is not closed here. An empty result makes
	 * getString throw, which is why most callers wrap this in try.
	 */
	public String getImagePath(Uri selectedImage) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null,
				null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Fills cityIds in the same order as the returned names, so list position i maps to
	 * cityIds.get(i). The id list is cleared first, so it always matches the latest province. A
	 * province with no cities gives an empty array.
	 */
	public String[] loadCities(int id) {

		String selectQuery = "SELECT  " + "fa" + " , " + "c_id   "
				+ "FROM  city where p_id =  " + id;

		List<String> cities = new ArrayList<String>();
		cityIds.clear();

		// The database is closed after each query, and the next call reopens it through
		// getWritableDatabase.
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		if (c.moveToFirst()) {
			do {
				cities.add(c.getString(0));
				cityIds.add(c.getInt(1));
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		String[] cityArray = new String[cities.size()];

		for (int i = 0; i < cities.size(); i++) {
			cityArray[i] = cities.get(i);
		}

		return cityArray;
	}

	/**
	 * Same scheme as loadCities: the names are returned and provinceIds is filled in parallel, so
	 * a tapped position indexes both.
	 */
	public String[] loadProvinces() {
		String selectQuery = "SELECT  " + "fa" + " , " + "p_id   "
				+ "FROM  province ";

		List<String> provinces = new ArrayList<String>();
		provinceIds.clear();

		SQLiteDatabase db = database.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		if (c.moveToFirst()) {
			do {
				provinces.add(c.getString(0));
				provinceIds.add(c.getInt(1));
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		String[] provinceArray = new String[provinces.size()];

		for (int i = 0; i < provinces.size(); i++) {
			provinceArray[i] = provinces.get(i);
		}

		return provinceArray;
	}

	/**
	 * Copies the picked image's file into Microphone/temp.jpeg in the app's external files
	 * directory, making the directory if needed. Any old temp.jpeg is deleted first, and the copy
	 * then moves 1 KB chunks until read returns -1. An IOException ends the copy without telling
	 * the caller, and the streams are still closed in finally.
	 */
	void copyImageToTemp(Uri imgUri) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		File dirFile = new File(getExternalFilesDir(null) + File.separator
				+ "Microphone");
		if (!dirFile.exists())
			dirFile.mkdirs();

		File tempfile = new File(getExternalFilesDir(null) + File.separator
				+ "Microphone/temp.jpeg");
		if (tempfile.exists()) {
			tempfile.delete();
		}

		String inputPath = getImagePath(imgUri);
		String outputPath = getExternalFilesDir(null) + File.separator
				+ "Microphone/temp.jpeg";

		try {
			in = new BufferedInputStream(new FileInputStream(inputPath));
			out = new BufferedOutputStream(new FileOutputStream(outputPath,
					false));
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reuses the city-dialog layout with its title hidden and a right-aligned custom title
	 * instead. The list widget is stored in provinceList, replacing whatever the city dialog left
	 * there.
	 */
	public void showAgeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_city_layout, null);
		view.findViewById(R.id.title).setVisibility(View.GONE);
		builder.setView(view);
		TextView myMsg = new TextView(this);
		myMsg.setText(getString(R.string.age));
		myMsg.setBackgroundColor(getResources().getColor(R.color.v2_color_bg_main_side));
		myMsg.setPadding(10, 21, 11, 21);
		myMsg.setGravity(Gravity.RIGHT);
		myMsg.setTextColor(getResources().getColor(R.color.v2_color_text_light));
		myMsg.setTextSize(17);
		builder.setCustomTitle(myMsg);
		dialog = builder.create();

		provinceList = (ListView) view.findViewById(R.id.listview_province);
		// Holds 90 entries for ages 10 through 99; entry i - 10 holds age i.
		String[] data = new String[90];

		for (int i = 10; i < 100; i++) {
			data[i - 10] = i + " " + getString(R.string.year);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data);
		provinceList.setAdapter(adapter);

		dialog.setCancelable(true);

		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {

				dialog.dismiss();
				// ArrayAdapter uses the position as the id, so tapping row 15 shows age 25. The
				// text keeps the year suffix, which sendRegistration and RegisterTask strip before
				// using the number.
				ageView.setText(((int) id + 10) + " " + getString(R.string.year));

			}
		});


		dialog.show();
	}


	/**
	 * Works in two steps: a province tap loads that province's cities, slides the city list in and
	 * hides the province list once the slide ends. A city tap then closes the dialog.
	 * currentProvinceId tracks the province being browsed, and savedProvinceId takes it only when
	 * a city is chosen, so the stored province always matches cityId.
	 */
	public void showCityDialog() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_city_layout);

		provinceList = (ListView) dialog.findViewById(R.id.listview_province);
		cityList = (ListView) dialog.findViewById(R.id.listview_city);

		provinceNames = loadProvinces();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, provinceNames);
		provinceList.setAdapter(adapter);

		dialog.setCancelable(true);
		final TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(getString(R.string.select_province));

		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {

				title.setText(provinceNames[(int) id]);
				selectedProvince = provinceNames[(int) id];
				// Position id indexes both provinceNames and provinceIds, because loadProvinces
				// filled them in the same order just above.
				currentProvinceId = provinceIds.get((int) id);
				cityNames = loadCities(currentProvinceId);

				ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_list_item_1,
						cityNames);
				cityList.setAdapter(cityAdapter);
				cityList.setVisibility(View.VISIBLE);

				Animation in = AnimationUtils.loadAnimation(context,
						R.anim.slide_in);
				Animation out = AnimationUtils.loadAnimation(context,
						R.anim.slide_out);
				// fillAfter keeps each list at its end position, and the out listener then sets
				// the province list to GONE so it stops taking taps.
				in.setFillAfter(true);
				out.setFillAfter(true);
				out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						provinceList.setVisibility(View.GONE);
					}
				});
				cityList.startAnimation(in);
				provinceList.startAnimation(out);

			}
		});

		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
				dialog.dismiss();
				savedProvinceId = currentProvinceId;
				// cityIds was filled in step with cityNames by loadCities, so the same position
				// gives the matching id and label.
				cityId = cityIds.get((int) id);
				cityView.setText(selectedProvince + " - " + cityNames[(int) id]);

			}
		});

		dialog.show();
	}

	/**
	 * currentProvinceId is the province browsed in the dialog. savedProvinceId starts at -1 and is
	 * the one sent and stored.
	 */
	int currentProvinceId = 0, savedProvinceId = -1;

	/**
	 * Builds the registration form and posts it without blocking on the UI; RegisterTask runs it
	 * from doInBackground. The body ends up in the response field through ResponseReader. An
	 * IOException is only logged, so response keeps whatever value it had before the call.
	 */
	@SuppressLint("HardwareIds")
	public void sendRegistration(File imageFile) {


		try {
			HttpPost httppost = new HttpPost(webServiceUrl);

			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

			// Every request sends the fixed value "3" in the "num" part.
			StringBody num = new StringBody("3");
			reqEntity.addPart("num", num);

			// Turning the text into UTF-8 bytes and back gives the same string. The charset given
			// to StringBody decides how it is sent.
			StringBody email = new StringBody(new String(emailField.getText().toString().getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("email", email);

			StringBody password = new StringBody(new String(passwordField.getText().toString().getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("password", password);

			StringBody firstName = new StringBody(new String(nameField.getText().toString().getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("first_name", firstName);

			// last_name is always sent empty. view_name repeats the text from the name field.
			StringBody lastName = new StringBody(new String("".getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("last_name", lastName);

			StringBody viewName = new StringBody(new String(nameField.getText().toString().getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("view_name", viewName);

			StringBody province = new StringBody(new String(("" + savedProvinceId).getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("province", province);

			StringBody city = new StringBody(new String(("" + cityId).getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("city", city);

			StringBody gender = new StringBody(new String(genderView.getText().toString().trim().getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("gender", gender);

			// Strips the year word so that only the number goes out; for example, "25 <year>"
			// becomes "25".
			String ageStr = ageView.getText().toString().trim().replace(getString(R.string.year), "").trim();
			StringBody ageBody = new StringBody(new String(ageStr.getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("birthday", ageBody);

			// The "imei" part carries Settings.Secure.ANDROID_ID. The separate "device_id" part
			// comes from DeviceIdHelper.
			String imeStr = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			StringBody imei = new StringBody(new String(imeStr.getBytes("UTF-8"), "UTF-8"), Charset.forName("UTF-8"));
			reqEntity.addPart("imei", imei);
			StringBody deviceBody = new StringBody(DeviceIdHelper.getDeviceIdentifier(context));
			reqEntity.addPart("device_id", deviceBody);

			// The "image" part is always present, holding either the file or an empty string.
			if (imageFile != null) {
				FileBody imageFileBody = new FileBody(imageFile);
				reqEntity.addPart("image", imageFileBody);
			} else {
				StringBody file = new StringBody("");
				reqEntity.addPart("image", file);
			}

			httppost.setEntity(reqEntity);
			ResponseReader responseReader = new ResponseReader();

			initHttpClient();
			httpClient.execute(httppost, responseReader);

		} catch (IOException e) {
			Logger.logWithTag("IOException", e.getMessage());
		}

	}

	public boolean isValidEmail(String email) {
		Pattern pattern;
		Matcher matcher;
		final String EMAIL_PATTERN =
				"^[(a-zA-Z-0-9-\\_\\+\\.)]+@([a-zA-Z0-9-]+\\.)+"+"[a-zA-Z]{2,}$";

		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}


	/**
	 * Chains the photo flow. A camera (1888) or gallery (1889) result copies the image to
	 * temp.jpeg and opens CropActivity with request 1890. A 1890 result whose "ok" extra is true
	 * then loads Microphone/temp3.jpeg as the circular preview. Cancelled results fall through
	 * with no change.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1888) {
				copyImageToTemp(cameraUri);
				try {
					String[] parts = getImagePath(cameraUri).split(
							Pattern.quote("/"));
				} catch (Exception ex) {
					Toast.makeText(context,
							getString(R.string.programm_error), Toast.LENGTH_SHORT)
							.show();
				}
				startActivityForResult(new Intent(context,
						CropActivity.class), 1890);

			} else if (requestCode == 1889) {
				// The gallery path checks the file extension before copying anything. Only png,
				// jpg or jpeg, in any letter case, go on to cropping; any other extension, or a
				// path that cannot be resolved, shows a toast and returns.
				galleryUri = imageReturnedIntent.getData();
				try {
					String[] path = getImagePath(galleryUri).split(
							Pattern.quote("/"));
					String[] formatArray = path[path.length - 1].split(Pattern
							.quote("."));
					String checkFormat = formatArray[formatArray.length - 1];

					if ((checkFormat.toLowerCase().equals("png") || checkFormat.toLowerCase().equals("jpg")) || checkFormat.toLowerCase().equals("jpeg")) {
					} else {
						Toast.makeText(context,
								getString(R.string.no_format_support), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} catch (Exception ex) {
					Toast.makeText(context,
							getString(R.string.no_format_support), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				copyImageToTemp(galleryUri);
				String tempImage = "";
				try {
					String[] parts = getImagePath(galleryUri).split(
							Pattern.quote("/"));
					tempImage = parts[parts.length - 1];
				} catch (Exception ex) {
					Toast.makeText(context,
							getString(R.string.programm_error), Toast.LENGTH_SHORT)
							.show();
				}

				// The "file" extra marks this crop request as coming from the gallery path; the
				// camera path starts CropActivity without it.
				startActivityForResult(new Intent(context,
						CropActivity.class).putExtra("file", true), 1890);

			}
			try {
				// The 1890 check runs after the 1888 and 1889 branches, but only a crop result
				// with "ok" set reaches it.
				if (requestCode == 1890
						&& imageReturnedIntent.getBooleanExtra("ok", false)) {
					Bitmap scaledBitmap = BitmapFactory
							.decodeFile(getExternalFilesDir(null)
									+ File.separator
									+ "Microphone/temp3.jpeg");
					Bitmap preview = toCircleBitmap(scaledBitmap);
					photoView.setImageBitmap(preview);
					hasPhoto = true;
				}
			} catch (Exception ex) {
				Toast.makeText(context, getString(R.string.programm_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs the registration off the UI thread. onPreExecute clears the stored profile and locks
	 * the form, doInBackground sends and parses, and onPostExecute unlocks the form and reports.
	 * resultCode carries the outcome to onPostExecute: 1 for an empty response, 2 for a server
	 * error not about uploading, 3 for an upload error where the account was still saved, and 4
	 * for a parse failure.
	 */
	public class RegisterTask extends AsyncTask<Boolean, Boolean, Boolean> {

		int resultCode = 0;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			response = "";


			File imageFile = null;
			// The upload uses temp2.jpeg, not the temp3.jpeg used for the preview, and only if
			// that file exists at send time.
			if (hasPhoto) {
				File f = new File(getExternalFilesDir(null) + File.separator
						+ "Microphone/temp2.jpeg");
				if (f.exists()) {
					imageFile = f;
				}
			}

			sendRegistration(imageFile);

			response = cleanJsonResponse(response);
			Logger.logWithTag("temp", response);

			if (response == null) {
				resultCode = 1;
				return false;
			} else if (!response.trim().equals("")) {
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(response);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jobj = jsonArray.getJSONObject(i);
						if (!jobj.getString("result").trim().equals("false")) {

							prefsEditor.putString("email",
									emailField.getText().toString()).commit();
							prefsEditor
									.putString("password", "")
									.commit();
							prefsEditor.putString("province",
									savedProvinceId + "").commit();
							prefsEditor.putString("city", cityId + "")
									.commit();
							prefsEditor.putString("gender",
									genderView.getText().toString().trim())
									.commit();
							String ageStr = ageView.getText().toString().trim().replace(getString(R.string.year), "").trim();
							prefsEditor.putString("birthday", ageStr).commit();
							prefsEditor.putString("image",
									jobj.getString("image_link").trim()).commit();
							prefsEditor.putString("user_id",
									jobj.getString("user_id").trim()).commit();
							prefsEditor.putString("view_name",
									nameField.getText().toString()).commit();
							prefsEditor.putBoolean("login", true).commit();
						} else {

							// A failure whose error text contains "upload" is still treated as
							// logged in. The profile is saved without an image link, and the
							// result code 3 changes only the message shown.
							if (jobj.getString("error").trim().contains("upload")) {
								resultCode = 3;
								prefsEditor.putString("email",
										emailField.getText().toString()).commit();
								prefsEditor
										.putString("password", "")
										.commit();
								prefsEditor.putString("first_name",
										nameField.getText().toString()).commit();
								prefsEditor.putString("province",
										savedProvinceId + "").commit();
								prefsEditor.putString("city", cityId + "")
										.commit();
								prefsEditor.putString("gender",
										genderView.getText().toString().trim())
										.commit();
								String ageStr = ageView.getText().toString().trim().replace(getString(R.string.year), "").trim();
								prefsEditor.putString("birthday", ageStr).commit();
								prefsEditor.putString("user_id",
										jobj.getString("user_id").trim()).commit();
								prefsEditor.putString("view_name",
										nameField.getText().toString()).commit();
								prefsEditor.putBoolean("login", true).commit();
								return true;
							} else {
								resultCode = 2;
								return false;
							}
						}
					}
				} catch (JSONException e) {
					// Reached when the cleaned text is not a JSON array, or an entry lacks a key
					// it reads, such as "result" or "user_id".
					Logger.logWithTag("JSONException",e.getMessage());
					resultCode = 4;
					return false;
				}
			} else {
				resultCode = 1;
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The form is unlocked before any branch, so it is usable again after a failure.
			super.onPostExecute(result);

			nameField.setEnabled(true);
			emailField.setEnabled(true);
			passwordField.setEnabled(true);
			genderView.setEnabled(true);
			ageView.setEnabled(true);
			cityView.setEnabled(true);
			progressDialog.dismiss();

			if (result) {

				if(resultCode == 3) {
					errorText.setText(getString(R.string.error_upload));
					Toast.makeText(context,
							getString(R.string.error_upload), Toast.LENGTH_SHORT)
							.show();
				} else {
					errorText.setText(getString(R.string.register_complete));
					Toast.makeText(context,
							getString(R.string.register_complete), Toast.LENGTH_SHORT)
							.show();
				}

				// CLEAR_TOP together with finish() keeps the user from going back to this screen
				// after signing up.
				Intent i = new Intent(context, HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();

				return;
			}

			// Only codes 1, 2 and 4 set a message here, because code 3 always returns true and is
			// handled above.
			errorLayout.setVisibility(View.VISIBLE);

			if (resultCode == 1) {
				errorText.setText(getString(R.string.connection_error));

				Toast.makeText(context,
						getString(R.string.connection_error), Toast.LENGTH_SHORT)
						.show();
			}

			if (resultCode == 2) {
				errorText.setText(getString(R.string.error_user_exist));

				Toast.makeText(context,
						getString(R.string.error_user_exist), Toast.LENGTH_SHORT)
						.show();
			}

			if (resultCode == 4) {
				errorText.setText(getString(R.string.programm_error));

				Toast.makeText(context,
						getString(R.string.programm_error), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clearing happens on the UI thread before the send. The success paths in
			// doInBackground then write fresh values.
			clearPreferences();

			nameField.setEnabled(false);
			emailField.setEnabled(false);
			passwordField.setEnabled(false);
			genderView.setEnabled(false);
			ageView.setEnabled(false);
			cityView.setEnabled(false);
			progressDialog.show();

		}
	}

	/**
	 * Back goes to LoginActivity with a fade rather than returning to whatever screen was below.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(context, LoginActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);

		context = this;

		this.webServiceUrl = this.getString(R.string.webservice);
		// All profile data, help flags and the screen-on setting share the "init" preferences
		// file.
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		progressDialog = new ProgressDialog(context);
		// The progress dialog can't be cancelled, so the form stays locked until onPostExecute
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(this.getString(R.string.loading));


		cityLayout = (RelativeLayout) findViewById(R.id.city_btn);
		errorLayout = (RelativeLayout) findViewById(R.id.error_cnt);
		errorText = (TextView) findViewById(R.id.error_msg);
		cityView = (TextView) findViewById(R.id.city);
		genderView = (TextView) findViewById(R.id.male_female);
		ageView = (TextView) findViewById(R.id.age);
		cityView = (TextView) findViewById(R.id.city);
		photoView = (ImageView) findViewById(R.id.pic);
		registerButton = (Button) findViewById(R.id.register_btn);

		nameField = (EditText) findViewById(R.id.name_et);
		emailField = (TextView) findViewById(R.id.email_et);
		passwordField = (EditText) findViewById(R.id.pass_et);

		// The email field is display-only. Tapping it opens Gmail_sign, and its text is loaded
		// from the "email1" preference in onResume, which runs again when that screen returns.
		emailField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RegisterActivity.this, Gmail_sign.class);
				startActivity(intent);
			}
		});

		Typeface font = Typeface.createFromAsset(getAssets(), "font1.ttf");
		registerButton.setTypeface(font);

		provinceIds = new LinkedList<Integer>();
		cityIds = new LinkedList<Integer>();

		// The database is created and opened before any dialog queries it. A creation failure
		// throws an Error, which ends the activity.
		database = new DatabaseHelper(context);
		try {
			database.createDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			database.openDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		errorLayout.setVisibility(View.INVISIBLE);

		// Acts as a toggle: when a photo is set, a tap removes it and restores the placeholder;
		// otherwise it opens the camera or gallery choice.
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasPhoto) {
					photoView.setImageResource(R.drawable.register_pic);
					hasPhoto = false;
				} else {
					showPhotoSourceDialog();
				}
			}
		});

		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCityDialog();
			}
		});

		genderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGenderDialog();
			}
		});

		ageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgeDialog();
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.prepare(RegisterActivity.this);
				// Shows one combined message only when every field is empty, including no city
				// picked. Otherwise the checks below report the first failing field in screen
				// order.
				if(nameField.getText().toString().trim().length() == 0 && (emailField.getText().toString().trim().length() == 0 && (passwordField.getText().toString().trim().length() == 0 && (cityId == -1 && genderView.getText().toString().trim().length() == 0 && ageView.getText().toString().trim().length() == 0 )))) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_all_empty));
					return;
				}
				if(nameField.getText().toString().trim().length() == 0 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_name));
					return;
				}

				// The name needs at least 3 characters after trimming: "Al" is rejected and "Ali"
				// passes.
				if(nameField.getText().toString().trim().length() <= 2 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_name_5));
					return;
				}
				if(emailField.getText().toString().trim().length() == 0 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_email_empty));
					return;
				}
				if(!isValidEmail(emailField.getText().toString().trim())) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_email));
					return;
				}
				if(passwordField.getText().toString().trim().length() == 0) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_pass_empty));
					return;
				}
				// The password needs at least 7 characters after trimming; a 6-character password
				// fails here.
				if(passwordField.getText().toString().trim().length() <= 6 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_pass));
					return;
				}
				if(cityId == -1 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_city));
					return;
				}
				if(genderView.getText().toString().trim().length() == 0 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_male_female));
					return;
				}
				if(ageView.getText().toString().trim().length() == 0 ) {
					errorLayout.setVisibility(View.VISIBLE);
					errorText.setText(getString(R.string.error_age));
					return;
				}

				RegisterTask rt = new RegisterTask();
				rt.execute();

			}
		});

	}


	@Override
	protected void onResume() {
		// Reads "email1" before prefs is reassigned; both refer to the same "init" file.
		emailField.setText(prefs.getString("email1",""));
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		// The screen stays on unless "wake" has been stored as false.
		boolean wake = prefs.getBoolean("wake", true);
		if (wake) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onResume();
	}

}
