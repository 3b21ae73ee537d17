/*
 * Lets the user choose, for each of ten option slots, whether its switch is on, then passes the
 * choices to RecordActivity. In mode 0, SettingsLoadTask posts a form to a web service and cleans
 * the JSON reply with cleanJson. It then feeds each opt1 to opt10 value to applySetting, which
 * picks the free or paid row for that slot. In any other mode the same choices are read back from
 * the intent's "value" and "opt" extras. Both paths end in updateLayout, which shows one row per
 * slot, locks paid switches for level 0 users and runs a two-step tap-target guide. The parallel
 * lists and boolean arrays share slot numbers 0 to 9, so initViews must run after setContentView
 * and before any of them is used.
 */
package com.multiplatform.microphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kyleduo.switchbutton.SwitchButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import guide.core.TapTarget;
import guide.core.TapTargetConfig;
import guide.core.TapTargetStyle;
import guide.core.TapTargetView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSettingActivity extends AppCompatActivity {
    /**
     * Read from a string resource in initViews and empty until then, so fetchSettings must not run
     * before initViews.
     */
    String webServiceUrl = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set to this activity in onCreate and used by the inner listeners and the task for toasts,
     * strings and the guide.
     */
    Context context;
    ProgressWheel loadingWheel;
    TextView errorMessage;
    ImageView refreshView;
    /**
     * Copied from the launching intent's extras and passed unchanged to RecordActivity; each is
     * null if its extra is missing.
     */
    String songId = "";
    String singerName = "";
    String songName = "";
    Button startButton;
    /**
     * Slot i in each of these four lists matches slot i in the others and in the overlay list
     * built in updateLayout; the order of the add calls in initViews fixes that mapping.
     */
    ArrayList<RelativeLayout> freeLayouts = new ArrayList<>();
    ArrayList<RelativeLayout> paidLayouts = new ArrayList<>();
    ArrayList<SwitchButton> freeSwitches = new ArrayList<>();
    ArrayList<SwitchButton> paidSwitches = new ArrayList<>();
    /**
     * Whether a slot is offered at all; initViews sets slots 0 to 6 true and 7 to 9 false, and
     * updateLayout hides both rows of a false slot.
     */
    boolean[] freeEnabled = new boolean[10];
    LinearLayout freeContainer;
    LinearLayout specialContainer;
    /**
     * Set true in the start dialog for each slot whose free or paid switch is checked, then sent
     * as extras opt0 to opt9.
     */
    boolean[] optionChosen = new boolean[10];
    /**
     * Which variant a slot uses; once applySetting has run for a slot, exactly one of freeSelected
     * and paidSelected is true, and freeSelected alone decides the 0 or 1 token in the "value"
     * extra.
     */
    boolean[] freeSelected = new boolean[10];
    boolean[] paidSelected = new boolean[10];
    /**
     * 0 to 3, taken from the "level" preference; 0 locks the paid switches in updateLayout.
     */
    int userLevel = 0;
    /**
     * True from onPreExecute to onPostExecute of a SettingsLoadTask; the refresh click ignores
     * taps while it is set, so two loads never overlap.
     */
    boolean isLoading = false;
    /**
     * From the "mode" extra, default 0: 0 loads from the web service, and any other value restores
     * choices from the intent.
     */
    int mode = 0;
    Handler helpHandler;
    /**
     * Holds the guide now on screen; the second guide replaces the first here, and the start
     * dialog cleans up whichever one is current.
     */
    TapTargetView helpGuide;

    /**
     * Every lookup uses findViewById on the current layout, so setContentView must come first. The
     * start button stays disabled until updateLayout enables it, so choices cannot be sent before
     * the slots are set.
     */
    public void initViews() {
        this.webServiceUrl = getString(R.string.webservice);
        this.prefs = getSharedPreferences("init", MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.songId = getIntent().getStringExtra("id");
        this.singerName = getIntent().getStringExtra("singer_name");
        this.songName = getIntent().getStringExtra("name");
        this.mode = getIntent().getIntExtra("mode", 0);
        this.loadingWheel = (ProgressWheel) findViewById(R.id.loading);
        this.errorMessage = (TextView) findViewById(R.id.error_msg);
        this.loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        this.refreshView = (ImageView) findViewById(R.id.refresh);
        this.startButton = (Button) findViewById(R.id.start_btn);
        this.startButton.setEnabled(false);
        // Three separate checks on the trimmed "level" string. Any other value, including the "0"
        // default, leaves userLevel at 0. Example: " 2 " trims to "2" and gives 2.
        if (this.prefs.getString("level", "0").trim().equals("1")) {
            this.userLevel = 1;
        }
        if (this.prefs.getString("level", "0").trim().equals("2")) {
            this.userLevel = 2;
        }
        if (this.prefs.getString("level", "0").trim().equals("3")) {
            this.userLevel = 3;
        }
        // Slots 7, 8 and 9 start switched off here, so updateLayout hides both of their rows
        // whatever the server or the intent says.
        this.freeEnabled[0] = true;
        this.freeEnabled[1] = true;
        this.freeEnabled[2] = true;
        this.freeEnabled[3] = true;
        this.freeEnabled[4] = true;
        this.freeEnabled[5] = true;
        this.freeEnabled[6] = true;
        this.freeEnabled[7] = false;
        this.freeEnabled[8] = false;
        this.freeEnabled[9] = false;
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb1f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb2f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb3f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb4f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb5f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb6f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb7f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb8f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb9f));
        this.freeSwitches.add((SwitchButton) findViewById(R.id.sb10f));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb1p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb2p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb3p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb4p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb5p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb6p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb7p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb8p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb9p));
        this.paidSwitches.add((SwitchButton) findViewById(R.id.sb10p));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt1f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt2f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt3f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt4f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt5f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt6f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt7f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt8f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt9f));
        this.freeLayouts.add((RelativeLayout) findViewById(R.id.cnt10f));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt1p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt2p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt3p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt4p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt5p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt6p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt7p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt8p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt9p));
        this.paidLayouts.add((RelativeLayout) findViewById(R.id.cnt10p));
        this.freeContainer = (LinearLayout) findViewById(R.id.free_cnt);
        this.specialContainer = (LinearLayout) findViewById(R.id.special_cnt);
        // Clears all three flag arrays, so every slot starts with neither variant selected and no
        // option chosen.
        int i = 0;
        while (true) {
            if (i >= this.freeSelected.length) {
                return;
            }
            this.freeSelected[i] = false;
            this.paidSelected[i] = false;
            this.optionChosen[i] = false;
            i++;
        }
    }

    // Undoes the service's escaping so that nested objects parse as JSON.
    public String cleanJson(String json) {
        // Example: the body ["{\"result\":\"true\"}"] becomes ["{"result":"true"}"] after the
        // quote step, then [{"result":"true"}"] after the "{ step, then [{"result":"true"}] after
        // the }" step. That result parses as an array holding one object.
        return json.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }

    /**
     * Posts num and post_id as a UTF-8 form to webServiceUrl and returns the body, with its lines
     * joined and run through cleanJson. It returns null on a non-200 status or on a protocol or
     * I/O error. It is called only from doInBackground, which keeps the network call off the UI
     * thread.
     */
    public String fetchSettings(int num) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.webServiceUrl);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("num", "" + num));
        params.add(new BasicNameValuePair("post_id", "256"));
        UrlEncodedFormEntity postData = null;
        try {
            postData = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(postData);
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = httpClient.execute(httpPost);
            // Any status but 200, other 2xx codes included, gives null, which doInBackground
            // reports as error code 1.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            InputStream content = response.getEntity().getContent();
            // readLine drops the line breaks as lines are joined. JSON needs no whitespace between
            // tokens, so the joined text still parses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    return cleanJson(builder.toString());
                }
                builder.append(line);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps one server or intent value onto the given slot, which must be 0..9. Blank or non-numeric text
     * parses as 0 and selects the free variant, and any other integer, negative included, selects
     * the paid one. Afterwards exactly one of freeSelected[slot] and paidSelected[slot] is
     * true, and only the matching switch gets the checked state.
     */
    public void applySetting(int slot, String value, boolean checked) {
        int variant;
        String trimmed = value.trim();
        try {
            variant = Integer.valueOf(trimmed).intValue();
        } catch (Exception e) {
            variant = 0;
        }
        if (variant == 0) {
            this.freeSelected[slot] = true;
            this.paidSelected[slot] = false;
            this.freeSwitches.get(slot).setChecked(checked);
            return;
        }
        this.freeSelected[slot] = false;
        this.paidSelected[slot] = true;
        this.paidSwitches.get(slot).setChecked(checked);
    }

    /**
     * Called from onPostExecute after a successful load, or from onCreate after restoring from
     * extras. It enables start, locks paid switches for level 0, sets row visibility, hides an
     * empty section and the loading area, and then shows the first guide if it is unseen. The
     * guide picks its target from the row visibility set earlier, so this order matters.
     */
    public void updateLayout() {
        boolean freeAllHidden;
        boolean paidAllHidden;
        // disable1 to disable10 match slots 0 to 9; they get a click listener only for level 0
        // users.
        ArrayList<View> overlays = new ArrayList<View>();
        overlays.add(findViewById(R.id.disable1));
        overlays.add(findViewById(R.id.disable2));
        overlays.add(findViewById(R.id.disable3));
        overlays.add(findViewById(R.id.disable4));
        overlays.add(findViewById(R.id.disable5));
        overlays.add(findViewById(R.id.disable6));
        overlays.add(findViewById(R.id.disable7));
        overlays.add(findViewById(R.id.disable8));
        overlays.add(findViewById(R.id.disable9));
        overlays.add(findViewById(R.id.disable10));
        this.startButton.setEnabled(true);
        // For level 0 the paid switches cannot be toggled, and a tap on the slot's overlay shows
        // the premium notice instead.
        if (this.userLevel <= 0) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(RecordSettingActivity.this.context, RecordSettingActivity.this.getString(R.string.premium_user_allow), Toast.LENGTH_SHORT).show();
                }
            };
            for (int i = 0; i < this.paidSwitches.size(); i++) {
                this.paidSwitches.get(i).setEnabled(false);
                overlays.get(i).setOnClickListener(onClickListener);
            }
        }
        // The free row shows when freeSelected is true and the paid row otherwise, so a slot with
        // neither flag set shows its paid row. A false freeEnabled then hides both. Example: slot
        // 8 with freeSelected true ends with both rows GONE.
        for (int i = 0; i < this.freeLayouts.size(); i++) {
            if (this.freeSelected[i]) {
                this.freeLayouts.get(i).setVisibility(View.VISIBLE);
                this.paidLayouts.get(i).setVisibility(View.GONE);
            } else {
                this.freeLayouts.get(i).setVisibility(View.GONE);
                this.paidLayouts.get(i).setVisibility(View.VISIBLE);
            }
            if (!this.freeEnabled[i]) {
                this.freeLayouts.get(i).setVisibility(View.GONE);
                this.paidLayouts.get(i).setVisibility(View.GONE);
            }
        }
        // freeAllHidden is true only when the loop passes the last row without finding a visible
        // one. Example: slots 0 to 6 paid and 7 to 9 disabled gives true, and the free section is
        // hidden.
        int freeIndex = 0;
        while (true) {
            if (freeIndex >= this.freeLayouts.size()) {
                freeAllHidden = true;
                break;
            } else {
                if (this.freeLayouts.get(freeIndex).getVisibility() == View.VISIBLE) {
                    freeAllHidden = false;
                    break;
                }
                freeIndex++;
            }
        }
        // Same scan for the paid rows, deciding whether the special section is hidden.
        int paidIndex = 0;
        while (true) {
            if (paidIndex >= this.paidLayouts.size()) {
                paidAllHidden = true;
                break;
            } else {
                if (this.paidLayouts.get(paidIndex).getVisibility() == View.VISIBLE) {
                    paidAllHidden = false;
                    break;
                }
                paidIndex++;
            }
        }
        if (freeAllHidden) {
            this.freeContainer.setVisibility(View.GONE);
        }
        if (paidAllHidden) {
            this.specialContainer.setVisibility(View.GONE);
        }
        // The loading area is hidden only after every row's visibility has been set.
        findViewById(R.id.loading_cnt).setVisibility(View.GONE);
        // The first guide is shown until "help6" is saved, and that happens only after its target
        // is tapped. The target is the slot 0 switch whose row is visible.
        if (!this.prefs.getBoolean("help6", false)) {
            TapTarget firstTarget = new TapTarget().setTitle(getString(R.string.app_name))
                    .setDescription(getString(R.string.help6));
            firstTarget.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            firstTarget.setBackgroundColor(Color.parseColor("#FF0000"));
            new TapTargetConfig().setColor(Color.RED);
            View slotSwitch = paidLayouts.get(0).getVisibility() == View.VISIBLE ? this.paidSwitches.get(0) : this.freeSwitches.get(0);
            this.helpGuide = TapTargetView.init((Activity) context).with(TapTargetView.TapEventType.CLICK).setTapTarget(firstTarget).setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(this.context, R.color.help_overlay))).playOn(slotSwitch);
            // Tapping the target switch starts the hand-over to the second guide. "help6" is
            // written only inside the delayed handler, so if the screen closes within those 200
            // ms, the first guide shows again next time.
            slotSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RecordSettingActivity.this.helpGuide != null) {
                        // Scrolls to the bottom, then waits 200 ms before cleaning up the first
                        // guide and showing the second one on the bbbbb view.
                        RecordSettingActivity.this.findViewById(R.id.scrollView1).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) RecordSettingActivity.this.findViewById(R.id.scrollView1)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        // A new Handler is made on each tap; its no-argument constructor binds it
                        // to the looper of the thread running the click, which is the UI thread.
                        RecordSettingActivity.this.helpHandler = new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                RecordSettingActivity.this.helpGuide.cleanUp();
                                // commit writes synchronously, so the flag is stored before the
                                // second guide appears.
                                RecordSettingActivity.this.prefsEditor.putBoolean("help6", true).commit();
                                TapTarget secondTarget = new TapTarget().setTitle(RecordSettingActivity.this.getString(R.string.app_name))
                                        .setDescription(RecordSettingActivity.this.getString(R.string.help7));
                                secondTarget.setGravity(Gravity.TOP);
                                secondTarget.setBackgroundColor(Color.parseColor("#FF0000"));
                                new TapTargetConfig().setColor(Color.RED);
                                // Storing the second guide in helpGuide lets the start dialog's
                                // positive button remove it later.
                                RecordSettingActivity.this.helpGuide = TapTargetView.init((Activity) RecordSettingActivity.this.context).with(TapTargetView.TapEventType.CLICK).setTapTarget(secondTarget).setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(RecordSettingActivity.this.context, R.color.help_overlay))).playOn(RecordSettingActivity.this.findViewById(R.id.bbbbb));
                            }
                        };
                        RecordSettingActivity.this.helpHandler.sendEmptyMessageDelayed(0, 200L);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default behaviour; the toolbar up arrow in onOptionsItemSelected routes here
        // too.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, context and views, wires the start and refresh buttons, and then either
        // loads from the web service (mode 0) or restores from extras.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_setting_layout);
        this.context = this;
        initViews();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        this.startButton.setTypeface(typeface);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start shows a confirmation dialog first; only its positive button builds the
                // intent and leaves this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordSettingActivity.this);
                builder.setMessage(RecordSettingActivity.this.getString(R.string.headphone_required_notice)).setPositiveButton("متوجه شدم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any guide still showing is removed and "help7" is stored, even when that
                        // guide is still the first one.
                        dialogInterface.dismiss();
                        TapTargetView tapTargetView = RecordSettingActivity.this.helpGuide;
                        if (tapTargetView != null) {
                            tapTargetView.cleanUp();
                            RecordSettingActivity.this.prefsEditor.putBoolean("help7", true).commit();
                        }
                        // A slot counts as chosen when either of its switches is checked; entries
                        // are only ever set true here, never cleared.
                        for (int i = 0; i < RecordSettingActivity.this.freeSelected.length; i++) {
                            if (RecordSettingActivity.this.freeSwitches.get(i).isChecked() || RecordSettingActivity.this.paidSwitches.get(i).isChecked()) {
                                RecordSettingActivity.this.optionChosen[i] = true;
                            }
                        }
                        // When mode is not 0, onCreate reads the same "value" and "opt" keys from
                        // its own intent, so the formats written here and parsed there must stay
                        // in step.
                        Intent intent = new Intent(RecordSettingActivity.this.context, RecordActivity.class).putExtra("id", RecordSettingActivity.this.songId);
                        intent.putExtra("singer_name", RecordSettingActivity.this.singerName);
                        intent.putExtra("name", RecordSettingActivity.this.songName);
                        intent.putExtra("image", RecordSettingActivity.this.getIntent().getStringExtra("image"));
                        intent.putExtra("option_lyric", true);
                        for (int i = 0; i < RecordSettingActivity.this.optionChosen.length; i++) {
                            intent.putExtra("opt" + i, RecordSettingActivity.this.optionChosen[i]);
                        }
                        String value = "";
                        // One token per slot: "0*" when freeSelected, "1*" otherwise. Example:
                        // only slot 1 paid gives "0*1*0*0*0*0*0*0*0*0*", which is 20 characters.
                        for (int i = 0; i < RecordSettingActivity.this.freeSelected.length; i++) {
                            if (RecordSettingActivity.this.freeSelected[i]) {
                                value = value + "0*";
                            } else {
                                value = value + "1*";
                            }
                        }
                        intent.putExtra("value", value);
                        intent.putExtra("cat", RecordSettingActivity.this.getIntent().getStringExtra("cat"));
                        RecordSettingActivity.this.startActivity(intent);
                        // finish removes this screen from the back stack after RecordActivity is
                        // started.
                        RecordSettingActivity.this.finish();
                    }
                }).setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The negative button only closes the dialog; the switches and flags stay
                        // as they were.
                        dialogInterface.dismiss();
                    }
                });
                // Cancelable is false, so only the two buttons close the dialog. The title is removed,
                // which must happen before show.
                AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        // Refresh reruns the web load, hiding the old error text first; taps are ignored while
        // isLoading is set.
        this.refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecordSettingActivity.this.isLoading) {
                    return;
                }
                RecordSettingActivity.this.errorMessage.setVisibility(View.GONE);
                new SettingsLoadTask().execute(new Boolean[0]);
            }
        });
        // Mode 0 shows nothing until SettingsLoadTask finishes and calls updateLayout from
        // onPostExecute.
        if (this.mode == 0) {
            new SettingsLoadTask().execute(new Boolean[0]);
            return;
        }
        try {
            // The "value" extra holds one token per slot, each ending in "*", as written by the
            // start button above. Example: "0*1*0*0*0*0*0*0*0*0*" splits into ten tokens, because
            // split drops the trailing empty string. Pattern.quote is needed because a bare "*" is
            // a regex quantifier. A missing extra or fewer than ten tokens throws, and the catch
            // below shows an error and closes the screen.
            String[] tokens = getIntent().getStringExtra("value").split(Pattern.quote("*"));
            // A missing "opt" extra defaults to false, so that slot's switch is set unchecked.
            boolean[] checked = new boolean[10];
            for (int i = 0; i < 10; i++) {
                checked[i] = getIntent().getBooleanExtra("opt" + i, false);
            }
            applySetting(0, tokens[0], checked[0]);
            applySetting(1, tokens[1], checked[1]);
            applySetting(2, tokens[2], checked[2]);
            applySetting(3, tokens[3], checked[3]);
            applySetting(4, tokens[4], checked[4]);
            applySetting(5, tokens[5], checked[5]);
            applySetting(6, tokens[6], checked[6]);
            applySetting(7, tokens[7], checked[7]);
            applySetting(8, tokens[8], checked[8]);
            applySetting(9, tokens[9], checked[9]);
            // updateLayout runs inside the try, so an exception thrown there also shows the error
            // toast and closes the screen.
            updateLayout();
        } catch (Exception e) {
            Toast.makeText(this.context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back key.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // Preferences are read again on every resume so that a change to "wake" takes effect. It
        // defaults to true, and then the screen is kept on.
        this.prefs = getSharedPreferences("init", MODE_PRIVATE);
        if (this.prefs.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }

    /**
     * Loads the slot layout from the web service off the UI thread. errorCode is 1 for no or blank
     * reply and 4 for a refused or unparsable reply. A new task is created for each load, so
     * errorCode starts at 0 every time.
     */
    public class SettingsLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;

        public SettingsLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: it shows the wheel, disables refresh
            // and sets isLoading.
            RecordSettingActivity.this.loadingWheel.setVisibility(View.VISIBLE);
            RecordSettingActivity.this.refreshView.setEnabled(false);
            RecordSettingActivity.this.isLoading = true;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // A null reply, or a reply that is blank after trimming, counts as a connection error
            // with code 1.
            String response = RecordSettingActivity.this.fetchSettings(41);
            if (response == null) {
                this.errorCode = 1;
                return false;
            } else if (response.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    // Each array element overwrites all ten slots, so the last element wins. An
                    // empty array returns true with no slot applied, and updateLayout then shows
                    // the paid row for slots 0 to 6 because every freeSelected is still false.
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject settings = jArray.getJSONObject(i);
                        // A trimmed "false" result gives code 4. A missing "result" key makes
                        // getString throw JSONException, which also gives code 4.
                        if (settings.getString("result").trim().equals("false")) {
                            this.errorCode = 4;
                            return false;
                        }
                        // Key optN goes to slot N-1, with switches left unchecked. A missing key
                        // throws and gives code 4, and the slots applied so far keep their values.
                        RecordSettingActivity.this.applySetting(0, settings.getString("opt1"), false);
                        RecordSettingActivity.this.applySetting(1, settings.getString("opt2"), false);
                        RecordSettingActivity.this.applySetting(2, settings.getString("opt3"), false);
                        RecordSettingActivity.this.applySetting(3, settings.getString("opt4"), false);
                        RecordSettingActivity.this.applySetting(4, settings.getString("opt5"), false);
                        RecordSettingActivity.this.applySetting(5, settings.getString("opt6"), false);
                        RecordSettingActivity.this.applySetting(6, settings.getString("opt7"), false);
                        RecordSettingActivity.this.applySetting(7, settings.getString("opt8"), false);
                        RecordSettingActivity.this.applySetting(8, settings.getString("opt9"), false);
                        RecordSettingActivity.this.applySetting(9, settings.getString("opt10"), false);
                        // The raw opt4 to opt7 strings are stored untrimmed as fxopt4 to fxopt7 in
                        // the "init" preferences; with several elements, the last element's values
                        // remain.
                        RecordSettingActivity.this.prefsEditor.putString("fxopt4", settings.getString("opt4")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt5", settings.getString("opt5")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt6", settings.getString("opt6")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt7", settings.getString("opt7")).commit();
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            RecordSettingActivity.this.isLoading = false;
            RecordSettingActivity.this.refreshView.setEnabled(true);
            RecordSettingActivity.this.loadingWheel.setVisibility(View.GONE);
            if (!success) {
                RecordSettingActivity.this.errorMessage.setVisibility(View.VISIBLE);
                RecordSettingActivity.this.refreshView.setVisibility(View.VISIBLE);
                if (this.errorCode == 1) {
                    RecordSettingActivity.this.errorMessage.setText(RecordSettingActivity.this.context.getString(R.string.connection_error));
                    Toast.makeText(RecordSettingActivity.this.context, RecordSettingActivity.this.context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (this.errorCode == 4) {
                    RecordSettingActivity.this.errorMessage.setText(RecordSettingActivity.this.context.getString(R.string.programm_error));
                    Toast.makeText(RecordSettingActivity.this.context, RecordSettingActivity.this.context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            RecordSettingActivity.this.updateLayout();
        }
    }
}
