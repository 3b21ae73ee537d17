/*
 * Feeds a list view with comment rows and lets the current user delete, report or reply to a
 * comment. getView binds each row through a CommentRowHolder kept in the row's tag, drawing the
 * avatar, level badge, reply indent and a highlighted reply name. Delete and report run as
 * AsyncTasks whose doInBackground calls sendCommentAction, which posts the comment's ids plus the
 * stored user id to the webservice and returns the body after cleanJson; onPostExecute then
 * changes the list or shows a toast. Reply hands the comment to the owning CommentListActivity.
 * The "init" SharedPreferences supply the user id for both row binding and requests.
 */
package app.remix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import app.common.model.Comment;

import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.CommentListActivity;
import com.multiplatform.microphone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {
	public Context context;
	public LinkedList<Comment> comments;
	public LinkedList<Comment> allComments;

	int lastPosition = 0;
	private LayoutInflater inflater = null;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	static DisplayImageOptions displayOptions;
	static ImageLoaderConfiguration loaderConfig;
	static ImageLoader imageLoader;
	/**
	 * Id of the post's author, compared with the current user id in getView to choose between the
	 * delete and report buttons; the constructor always overwrites the "0" default.
	 */
	String postAuthor = "0";

	private CommentListActivity activity;

	public CommentAdapter(LinkedList<Comment> comments, Context context,
			String postAuthor, CommentListActivity activity) {
		this.activity = activity;

		this.postAuthor = postAuthor;
		this.context = context;
		this.comments = comments;
		// allComments gets the same list object as comments, not a copy, so a row removed by
		// DeleteTask disappears from both.
		allComments = comments;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Caches avatars in memory and on disk, shows the default profile drawable while loading,
		// on failure and for an empty URI, and leaves images unscaled.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageOnFail(R.drawable.def_profile)
				.showImageOnLoading(R.drawable.def_profile)
				.showImageForEmptyUri(R.drawable.def_profile)
				.imageScaleType(ImageScaleType.NONE).build();
		// 40 MiB memory cache, 100 MiB disk cache and ten loader threads. These fields are static,
		// so every new adapter rebuilds them and passes the config to the shared loader instance
		// again.
		loaderConfig = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheSize(41943040).discCacheSize(104857600)
				.threadPoolSize(10).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(loaderConfig);
		prefs = context.getSharedPreferences("init", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	@Override
	public int getCount() {
		// The count follows comments, so a removal in DeleteTask shrinks the list once
		// notifyDataSetChanged is called.
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it shifts for every row below a deleted comment.
		return position;
	}

	/**
	 * Deletes one comment: shows a modal progress dialog, sends action 9101 off the UI thread and
	 * removes the row at the position captured at click time on success.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		Comment comment;
		ProgressDialog progressDialog;
		/**
		 * Failure reason: 1 for no or blank body, 2 when the server answers "false", 4 for a body
		 * that is not a JSON array; it stays 0 on success.
		 */
		int status = 0;
		int position;

		public DeleteTask(int position, Comment comment) {
			this.position = position;
			this.comment = comment;
			// Back and outside taps can't close the dialog; only onPostExecute dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setTitle("درحال حذف دیدگاه");
			progressDialog.setMessage("لطفا کمی صبر نمایید...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// sendCommentAction returns null on a non-200 status or a network error, which lands
			// in status 1.
			String response = sendCommentAction(9101, comment);
			if (response == null) {
				status = 1;
				return false;
			} else {
				if (!response.trim().equals("")) {
					try {

						// The body must be a JSON array. Any element whose "result" is "false"
						// fails the delete, and a missing "result" throws and gives status 4. For
						// example [{"result":"true"}] succeeds, while
						// [{"result":"true"},{"result":"false"}] gives status 2. An empty array
						// counts as success.
						JSONArray jarray = new JSONArray(response);

						for (int i = 0; i < jarray.length(); i++) {
							JSONObject jobject = jarray.getJSONObject(i);
							String result = jobject.getString("result").trim();
							if (result.equals("false")) {
								status = 2;
								return false;
							}
						}

					} catch (JSONException e) {
						status = 4;
						return false;
					}
				} else {
					status = 1;
					return false;
				}

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (!result)
				Toast.makeText(context, "خطا هنگام اتصال به سرور",
						Toast.LENGTH_LONG).show();
			else {
				// Runs on the UI thread, removes the entry at the captured position and redraws
				// the list.
				comments.remove(position);
				notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
	}

	/**
	 * Reports one comment with action 9102, expecting a single JSON object with "result" and
	 * "message", and shows a toast either way.
	 */
	public class ReportTask extends AsyncTask<Void, Void, Boolean> {
		Comment comment;
		ProgressDialog progressDialog;
		/**
		 * Kept as the toast text when no server message could be read.
		 */
		String errorMessage = "خطا هنگام اتصال به سرور";
		int position;

		public ReportTask(int position, Comment comment) {
			this.position = position;
			this.comment = comment;
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setTitle("درحال گزارش تخلف دیدگاه");
			progressDialog.setMessage("لطفا کمی صبر نمایید...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String response = sendCommentAction(9102, comment);
			if (response == null) {
				return false;
			} else {
				try {
					JSONObject jobject = new JSONObject(response);
					// The message is read before the result, so a refused report shows the
					// server's own text. For example {"result":"false","message":"X"} toasts X. If
					// "message" is missing, getString throws and the default text stays.
					errorMessage = jobject.getString("message").trim();
					String result = jobject.getString("result").trim();
					return result.equals("true");

				} catch (Exception e) {
					return false;
				}

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (!result)
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			else {
				Toast.makeText(
						context,
						"گزارش تخلف باموفقیت ثبت شد! از اینکه در بهتر شدن محتوای برنامه کمک میکنید متشکریم :)",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
	}

	// Undoes the server's string-encoding of nested JSON objects.
	public String cleanJson(String response) {
		// Example: [{"x":"{\"r\":\"true\"}"}] becomes [{"x":"{"r":"true"}"}] after the quote step,
		// then [{"x":{"r":"true"}"}] after the "{ step, then [{"x":{"r":"true"}}] after the }"
		// step, which parses as nested objects.
		return response.replace("\\/", "/").replace("\\\"", "\"")
				.replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
	}

	/**
	 * Blocking HTTP POST on the calling thread, so it must run off the UI thread; both tasks call
	 * it from doInBackground. It sends comment_id, author_id, user_id (from prefs, "0" when unset)
	 * and num = actionId as a form. It returns the cleaned body for status 200, and null for any
	 * other status or for protocol or I/O errors.
	 */
	public String sendCommentAction(int actionId, Comment comment) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getResources().getString(
				R.string.webservice));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("comment_id", comment.commentId));
		nameValuePairs
				.add(new BasicNameValuePair("author_id", comment.authorId));
		nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString(
				"user_id", "0") + ""));
		nameValuePairs.add(new BasicNameValuePair("num", actionId + ""));

		String response = null;

		UrlEncodedFormEntity entity = null;
		try {
			// Encodes the form fields as UTF-8. If this fails, the entity stays null.
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpPost.setEntity(entity);

		BufferedReader reader;
		StringBuilder builder = new StringBuilder();
		String line;
		InputStream content;
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				content = httpResponse.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(content));
				// readLine drops line breaks, so the body reaches cleanJson as one joined line.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				response = cleanJson(builder.toString());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return response;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CommentRowHolder holder;

		// A row is inflated only when no recycled view is given. The holder stored in the tag
		// saves repeated view lookups.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.row_comment, null);
			holder = new CommentRowHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CommentRowHolder) convertView.getTag();
		}

		// replayedTo must parse as a long; any value above 0 marks a reply and indents the row by
		// 100 px on the right. The explicit reset to 0 is needed because a recycled row may still
		// carry a reply's padding.
		if (Long.parseLong(comments.get(position).replayedTo) > 0)
			holder.background.setPadding(0, 0, 100, 0);
		else
			holder.background.setPadding(0, 0, 0, 0);
		// Levels "1", "2" and "3" show bronze, silver and gold badges. Any other level hides the
		// badge with INVISIBLE, which keeps its space so the text stays aligned.
		if (comments.get(position).level.equals("1")) {
			holder.levelIcon.setVisibility(View.VISIBLE);
			holder.levelIcon.setImageResource(R.drawable.bronze);
		} else if (comments.get(position).level.equals("2")) {
			holder.levelIcon.setVisibility(View.VISIBLE);
			holder.levelIcon.setImageResource(R.drawable.silver);
		} else if (comments.get(position).level.equals("3")) {
			holder.levelIcon.setVisibility(View.VISIBLE);
			holder.levelIcon.setImageResource(R.drawable.gold);
		} else
			holder.levelIcon.setVisibility(View.INVISIBLE);

		// The default here is "", while sendCommentAction sends "0" for a missing id.
		String userId = prefs.getString("user_id", "");
		// Delete appears when the user wrote the comment or owns the post, and the report button
		// uses the opposite test, so a row always shows exactly one of the two.
		holder.deleteButton
				.setVisibility((comments.get(position).authorId
						.equals(userId) || postAuthor.equals(userId)) ? View.VISIBLE
						: View.GONE);
		holder.reportButton
				.setVisibility((comments.get(position).authorId
						.equals(userId) || postAuthor.equals(userId)) ? View.GONE
						: View.VISIBLE);

		// Listeners are set again on every bind so a recycled row acts on the position it now
		// shows.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteComment(position, v);
			}
		});

		holder.reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmReport(position, v);
			}
		});

		holder.replayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComment(position, v);
			}
		});

		// Loads the author's avatar with the shared options. On success, the listener replaces it
		// with a square centre crop.
		imageLoader.displayImage(comments.get(position).authorImage,
				holder.avatar, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bitmap) {
						// create a bitmap from the downloaded image
						if (bitmap != null) {
							// make a square bitmap with the center of the
							// downloaded image
							int height = bitmap.getHeight();
							int width = bitmap.getWidth();
							// Centre square at 80% of the shorter side. For example, 200x150 gives
							// cropSize = 120, an origin of (40, 15) and a 120x120 crop.
							int cropSize = (int) (0.8 * Math.min(width, height));
							bitmap = Bitmap.createBitmap(bitmap,
									(width / 2) - (cropSize / 2),
									(height / 2) - (cropSize / 2), cropSize, cropSize);
							holder.avatar.setImageBitmap(bitmap);
						}
					}
				});

		holder.author.setText(comments.get(position).authorName);
		// For replies, the text starts with a right-to-left mark and @name in bold blue.
		// RelativeSizeSpan(1) keeps the normal size. The comment text is appended after a space,
		// outside the spans, so only the name is styled.
		if (Long.parseLong(comments.get(position).replayedTo) > 0) {
			StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
			Spannable spannable = new SpannableString("\u200f@"
					+ comments.get(position).replayedToName);
			spannable.setSpan(new RelativeSizeSpan(1), 0, spannable.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(bold, 0, spannable.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(
					new ForegroundColorSpan(context.getResources().getColor(
							R.color.v2_color_button_blue_top)), 0,
					spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.text.setText(spannable);
			holder.text.append(" ");
			holder.text.append(comments.get(position).text);
		} else {

			holder.text.setText(comments.get(position).text);
		}
		String time = RelativeTimeFormatter.describeRelativeDate(comments.get(position).date);

		holder.date.setText(time);
		// Records the most recently bound position.
		lastPosition = position;

		return convertView;
	}

	/**
	 * Starts the delete at once, with no confirmation dialog.
	 */
	private void deleteComment(int position, View v) {
		DeleteTask deleteTask = new DeleteTask(position, comments.get(position));
		deleteTask.execute();
	}

	/**
	 * Asks before reporting. The dialog can't be cancelled by back or outside taps; only the
	 * positive button leads to reportComment, and the negative one just closes it.
	 */
	private void confirmReport(final int position, View v) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reportComment(position, dialog, which);
			}
		};
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		AlertDialog.Builder reportDialogBuilder = new AlertDialog.Builder(
				context);
		reportDialogBuilder
				.setTitle("گزارش دیدگاه نامناسب")
				.setMessage(
						"شما در حال گزارش این دیدگاه به عنوان اسپم یا محتوای نامناسب آن میباشید، آیا مطمئنید؟")
				.setPositiveButton("بله", listener)
				.setNegativeButton("انصراف", negativeListener)
				.setCancelable(false).show();
	}

	/**
	 * Starts the report task and then closes the confirm dialog; the task shows its own progress
	 * dialog.
	 */
	private void reportComment(int position, DialogInterface dialog, int which) {
		ReportTask reportTask = new ReportTask(position, comments.get(position));
		reportTask.execute();
		dialog.dismiss();
	}

	/**
	 * Hands the tapped comment to the activity as the reply target.
	 */
	private void openComment(int position, View v) {
		activity.setReplyTarget(comments.get(position));
	}
}
