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
import android.view.MenuItem;
import android.view.View;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSettingActivity extends AppCompatActivity {
    String webServiceUrl = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;
    ProgressWheel loadingWheel;
    TextView errorMessage;
    ImageView refreshView;
    String songId = "";
    String singerName = "";
    String songName = "";
    Button startButton;
    ArrayList<RelativeLayout> freeLayouts = new ArrayList();
    ArrayList<RelativeLayout> paidLayouts = new ArrayList();
    ArrayList<SwitchButton> freeSwitches = new ArrayList();
    ArrayList<SwitchButton> paidSwitches = new ArrayList();
    boolean[] freeEnabled = new boolean[10];
    LinearLayout freeContainer;
    LinearLayout specialContainer;
    boolean[] optionChosen = new boolean[10];
    boolean[] freeSelected = new boolean[10];
    boolean[] paidSelected = new boolean[10];
    int userLevel = 0;
    boolean isLoading = false;
    int mode = 0;
    Handler helpHandler;
    TapTargetView helpGuide;

    public void initViews() {
        this.webServiceUrl = getString(R.string.webservice);
        SharedPreferences sharedPreferences = getSharedPreferences("init", 0);
        this.prefs = sharedPreferences;
        this.prefsEditor = sharedPreferences.edit();
        this.songId = getIntent().getStringExtra("id");
        this.singerName = getIntent().getStringExtra("singer_name");
        this.songName = getIntent().getStringExtra("name");
        this.mode = getIntent().getIntExtra("mode", 0);
        this.loadingWheel = (ProgressWheel) findViewById(R.id.loading);
        this.errorMessage = (TextView) findViewById(R.id.error_msg);
        this.loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        this.refreshView = (ImageView) findViewById(R.id.refresh);
        Button button = (Button) findViewById(R.id.start_btn);
        this.startButton = button;
        // Stays disabled until updateLayout runs, so recording cannot start before the slot states
        // are known.
        button.setEnabled(false);
        // Any stored level other than "1", "2" or "3" leaves userLevel at 0, which locks the paid
        // switches in updateLayout.
        if (this.prefs.getString("level", "0").trim().equals("1")) {
            this.userLevel = 1;
        }
        if (this.prefs.getString("level", "0").trim().equals("2")) {
            this.userLevel = 2;
        }
        if (this.prefs.getString("level", "0").trim().equals("3")) {
            this.userLevel = 3;
        }
        boolean[] zArr = this.freeEnabled;
        zArr[0] = true;
        zArr[1] = true;
        zArr[2] = true;
        zArr[3] = true;
        zArr[4] = true;
        zArr[5] = true;
        zArr[6] = true;
        zArr[7] = false;
        zArr[8] = false;
        zArr[9] = false;
        // The switch lists, layout lists and the boolean arrays are all indexed by slot 0..9, so
        // these adds must stay in the same order as the ids.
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
        // Resets every slot before any setting is applied. The loop returns from initViews once
        // all ten are cleared.
        int i = 0;
        while (true) {
            boolean[] zArr2 = this.freeSelected;
            if (i >= zArr2.length) {
                return;
            }
            zArr2[i] = false;
            this.paidSelected[i] = false;
            this.optionChosen[i] = false;
            i++;
        }
    }

    // Undoes the service's escaping so that nested objects parse as JSON.
    public String cleanJson(String str) {
        // "}\"," is replaced before "}\"", so a quoted object followed by a comma keeps its comma.
        // Example: "{\"x\":1}\"," becomes "{\"x\":1},".
        return str.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }

    /**
     * Returns the cleaned body, or null on a non-200 status or an I/O failure. Lines are joined
     * without separators, so line breaks in the response are lost.
     */
    public String fetchSettings(int i) {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.webServiceUrl);
        ArrayList arrayList = new ArrayList();
        arrayList.add(new BasicNameValuePair("num", "" + i));
        arrayList.add(new BasicNameValuePair("post_id", "256"));
        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {
            urlEncodedFormEntity = new UrlEncodedFormEntity(arrayList, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(urlEncodedFormEntity);
        StringBuilder sb = new StringBuilder();
        try {
            HttpResponse execute = defaultHttpClient.execute(httpPost);
            if (execute.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            InputStream content = execute.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return cleanJson(sb.toString());
                }
                sb.append(readLine);
            }
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            return null;
        } catch (IOException e3) {
            e3.printStackTrace();
            return null;
        }
    }

    /**
     * Maps one server or intent value onto slot i, which must be 0..9. Blank or non-numeric text
     * parses as 0 and selects the free variant, and any other integer, negative included, selects
     * the paid one. Afterwards exactly one of freeSelected[i] and paidSelected[i] is true, and
     * only the matching switch gets the checked state z.
     */
    public void applySetting(int i, String str, boolean z) {
        int i2;
        String trim = str.trim();
        try {
            i2 = Integer.valueOf(trim).intValue();
        } catch (Exception e) {
            i2 = 0;
        }
        if (i2 == 0) {
            this.freeSelected[i] = true;
            this.paidSelected[i] = false;
            this.freeSwitches.get(i).setChecked(z);
            return;
        }
        this.freeSelected[i] = false;
        this.paidSelected[i] = true;
        this.paidSwitches.get(i).setChecked(z);
    }

    public void updateLayout() {
        boolean z;
        boolean z2;
        ArrayList arrayList = new ArrayList();
        arrayList.add(findViewById(R.id.disable1));
        arrayList.add(findViewById(R.id.disable2));
        arrayList.add(findViewById(R.id.disable3));
        arrayList.add(findViewById(R.id.disable4));
        arrayList.add(findViewById(R.id.disable5));
        arrayList.add(findViewById(R.id.disable6));
        arrayList.add(findViewById(R.id.disable7));
        arrayList.add(findViewById(R.id.disable8));
        arrayList.add(findViewById(R.id.disable9));
        arrayList.add(findViewById(R.id.disable10));
        this.startButton.setEnabled(true);
        // For users without a level, the paid switches cannot be toggled. Tapping the overlay in
        // the same slot shows the premium notice instead. The overlays are matched to paidSwitches
        // by index.
        if (this.userLevel <= 0) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    RecordSettingActivity recordSettingActivity = RecordSettingActivity.this;
                    Toast.makeText(recordSettingActivity.context, recordSettingActivity.getString(R.string.premium_user_allow), 0).show();
                }
            };
            for (int i = 0; i < this.paidSwitches.size(); i++) {
                this.paidSwitches.get(i).setEnabled(false);
                ((View) arrayList.get(i)).setOnClickListener(onClickListener);
            }
        }
        // freeSelected decides which of the two rows in a slot is shown, and freeEnabled can then
        // hide both. A slot that applySetting never touched has freeSelected false, so its paid
        // row is the one shown.
        for (int i2 = 0; i2 < this.freeLayouts.size(); i2++) {
            if (this.freeSelected[i2]) {
                this.freeLayouts.get(i2).setVisibility(0);
                this.paidLayouts.get(i2).setVisibility(8);
            } else {
                this.freeLayouts.get(i2).setVisibility(8);
                this.paidLayouts.get(i2).setVisibility(0);
            }
            // freeEnabled is false for slots 7..9 in initViews, so those three rows are always
            // hidden whatever the server sends.
            if (!this.freeEnabled[i2]) {
                this.freeLayouts.get(i2).setVisibility(8);
                this.paidLayouts.get(i2).setVisibility(8);
            }
        }
        // A container is hidden only when none of its rows is visible. Nothing here makes a
        // container visible again.
        int i3 = 0;
        while (true) {
            if (i3 >= this.freeLayouts.size()) {
                z = true;
                break;
            } else {
                if (this.freeLayouts.get(i3).getVisibility() == 0) {
                    z = false;
                    break;
                }
                i3++;
            }
        }
        int i4 = 0;
        while (true) {
            if (i4 >= this.paidLayouts.size()) {
                z2 = true;
                break;
            } else {
                if (this.paidLayouts.get(i4).getVisibility() == 0) {
                    z2 = false;
                    break;
                }
                i4++;
            }
        }
        if (z) {
            this.freeContainer.setVisibility(8);
        }
        if (z2) {
            this.specialContainer.setVisibility(8);
        }
        findViewById(R.id.loading_cnt).setVisibility(8);
        // The first guide is shown until "help6" is saved, and that happens only after its target
        // is tapped. The target is the slot 0 switch whose row is visible. Gravity 81 is bottom
        // and horizontally centered.
        if (!this.prefs.getBoolean("help6", false)) {
            TapTarget e2 = new TapTarget().setTitle(getString(R.string.app_name))
                    .setDescription(getString(R.string.help6));
            e2.setGravity(81);
            e2.setBackgroundColor(Color.parseColor("#FF0000"));
            new TapTargetConfig().setColor(-65536);
            View view = paidLayouts.get(0).getVisibility() == 0 ? this.paidSwitches.get(0) : this.freeSwitches.get(0);
            this.helpGuide = TapTargetView.init((Activity) context).with(TapTargetView.TapEventType.CLICK).setTapTarget(e2).setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(this.context, R.color.help_overlay))).playOn(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    RecordSettingActivity recordSettingActivity = RecordSettingActivity.this;
                    if (recordSettingActivity.helpGuide != null) {
                        // Scrolls to the bottom (130 is FOCUS_DOWN), then waits 200 ms before
                        // cleaning up the first guide and showing the second one on the bbbbb
                        // view.
                        recordSettingActivity.findViewById(R.id.scrollView1).post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                ((ScrollView) RecordSettingActivity.this.findViewById(R.id.scrollView1)).fullScroll(130);
                            }
                        });
                        RecordSettingActivity.this.helpHandler = new Handler() {
                            @Override // android.os.Handler
                            public void handleMessage(Message message) {
                                RecordSettingActivity.this.helpGuide.cleanUp();
                                RecordSettingActivity.this.prefsEditor.putBoolean("help6", true).commit();
                                TapTarget e3 = new TapTarget().setTitle(RecordSettingActivity.this.getString(R.string.app_name))
                                        .setDescription(RecordSettingActivity.this.getString(R.string.help7));
                                // 48 is top gravity.
                                e3.setGravity(48);
                                e3.setBackgroundColor(Color.parseColor("#FF0000"));
                                new TapTargetConfig().setColor(-65536);
                                RecordSettingActivity recordSettingActivity2 = RecordSettingActivity.this;
                                recordSettingActivity2.helpGuide = TapTargetView.init((Activity) recordSettingActivity2.context).with(TapTargetView.TapEventType.CLICK).setTapTarget(e3).setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(RecordSettingActivity.this.context, R.color.help_overlay))).playOn(RecordSettingActivity.this.findViewById(R.id.bbbbb));
                            }
                        };
                        RecordSettingActivity.this.helpHandler.sendEmptyMessageDelayed(0, 200L);
                    }
                }
            });
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.record_setting_layout);
        this.context = this;
        initViews();
        Typeface createFromAsset = Typeface.createFromAsset(getAssets(), "font1.ttf");
        this.startButton.setTypeface(createFromAsset);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordSettingActivity.this);
                builder.setMessage(RecordSettingActivity.this.getString(R.string.headphone_required_notice)).setPositiveButton("متوجه شدم", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Closing the second guide here saves "help7".
                        TapTargetView tapTargetView = RecordSettingActivity.this.helpGuide;
                        if (tapTargetView != null) {
                            tapTargetView.cleanUp();
                            RecordSettingActivity.this.prefsEditor.putBoolean("help7", true).commit();
                        }
                        // A slot counts as chosen if either of its switches is on. This loop never
                        // clears a flag; initViews already starts them all false.
                        for (int i2 = 0; i2 < RecordSettingActivity.this.freeSelected.length; i2++) {
                            if (RecordSettingActivity.this.freeSwitches.get(i2).isChecked() || RecordSettingActivity.this.paidSwitches.get(i2).isChecked()) {
                                RecordSettingActivity.this.optionChosen[i2] = true;
                            }
                        }
                        Intent putExtra = new Intent(RecordSettingActivity.this.context, (Class<?>) RecordActivity.class).putExtra("id", RecordSettingActivity.this.songId);
                        putExtra.putExtra("singer_name", RecordSettingActivity.this.singerName);
                        putExtra.putExtra("name", RecordSettingActivity.this.songName);
                        putExtra.putExtra("image", RecordSettingActivity.this.getIntent().getStringExtra("image"));
                        putExtra.putExtra("option_lyric", true);
                        for (int i3 = 0; i3 < RecordSettingActivity.this.optionChosen.length; i3++) {
                            putExtra.putExtra("opt" + i3, RecordSettingActivity.this.optionChosen[i3]);
                        }
                        String str = "";
                        // Encodes each slot as "0*" when the free variant is selected and "1*"
                        // otherwise, so ten slots always give twenty characters. applySetting
                        // turns "0" back into free and "1" into paid, which is what lets a
                        // RecordActivity round trip restore the same layout in the non-zero mode
                        // of onCreate.
                        for (int i4 = 0; i4 < RecordSettingActivity.this.freeSelected.length; i4++) {
                            if (RecordSettingActivity.this.freeSelected[i4]) {
                                str = str + "0*";
                            } else {
                                str = str + "1*";
                            }
                        }
                        putExtra.putExtra("value", str);
                        putExtra.putExtra("cat", RecordSettingActivity.this.getIntent().getStringExtra("cat"));
                        RecordSettingActivity.this.startActivity(putExtra);
                        RecordSettingActivity.this.finish();
                    }
                }).setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Cancelable is false, so only the two buttons close the dialog. Feature 1 removes
                // the title and must be requested before show.
                AlertDialog create = builder.create();
                create.requestWindowFeature(1);
                create.setCancelable(false);
                create.show();
            }
        });
        this.refreshView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RecordSettingActivity recordSettingActivity = RecordSettingActivity.this;
                // Together with disabling refreshView in onPreExecute, this keeps only one load
                // running at a time.
                if (recordSettingActivity.isLoading) {
                    return;
                }
                recordSettingActivity.errorMessage.setVisibility(8);
                new SettingsLoadTask().execute(new Boolean[0]);
            }
        });
        // Mode 0 loads the slot settings from the service. Any other mode restores them from the
        // extras passed back in.
        if (this.mode == 0) {
            new SettingsLoadTask().execute(new Boolean[0]);
            return;
        }
        try {
            getIntent().getStringExtra("value");
            // The "value" extra holds one token per slot, each ending in "*", as written by the
            // start button below. Example: "0*1*0*0*0*0*0*0*0*0*" splits into ten tokens, because
            // split drops the trailing empty string. Pattern.quote is needed because a bare "*" is
            // a regex quantifier. A missing extra or fewer than ten tokens throws, and the catch
            // below shows an error and closes the screen.
            String[] split = getIntent().getStringExtra("value").split(Pattern.quote("*"));
            boolean[] zArr = new boolean[10];
            // Missing "opt" extras default to unchecked.
            for (int i = 0; i < 10; i++) {
                zArr[i] = getIntent().getBooleanExtra("opt" + i, false);
            }
            applySetting(0, split[0], zArr[0]);
            applySetting(1, split[1], zArr[1]);
            applySetting(2, split[2], zArr[2]);
            applySetting(3, split[3], zArr[3]);
            applySetting(4, split[4], zArr[4]);
            applySetting(5, split[5], zArr[5]);
            applySetting(6, split[6], zArr[6]);
            applySetting(7, split[7], zArr[7]);
            applySetting(8, split[8], zArr[8]);
            applySetting(9, split[9], zArr[9]);
            updateLayout();
        } catch (Exception e) {
            Toast.makeText(this.context, getString(R.string.programm_error), 0).show();
            finish();
        }
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 16908332 is android.R.id.home, so the toolbar up arrow acts like the back key.
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // Preferences are read again on every resume so that a change to "wake" takes effect. It
        // defaults to true, and flag 128 keeps the screen on.
        SharedPreferences sharedPreferences = getSharedPreferences("init", 0);
        this.prefs = sharedPreferences;
        if (sharedPreferences.getBoolean("wake", true)) {
            getWindow().addFlags(128);
        } else {
            getWindow().clearFlags(128);
        }
        super.onResume();
    }

    public class SettingsLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;

        public SettingsLoadTask() {
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            RecordSettingActivity.this.loadingWheel.setVisibility(0);
            RecordSettingActivity.this.refreshView.setEnabled(false);
            RecordSettingActivity.this.isLoading = true;
            super.onPreExecute();
        }

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(Boolean... boolArr) {
            String fetchSettings = RecordSettingActivity.this.fetchSettings(41);
            if (fetchSettings == null) {
                // Code 1 covers both a failed or non-200 request (null) and a blank body, and is
                // shown as a connection error. Code 4 covers a "result" of "false" or unparsable
                // JSON.
                this.errorCode = 1;
                return false;
            } else if (fetchSettings.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jSONArray = new JSONArray(fetchSettings);
                    // Every array element overwrites all ten slots, so with several elements the
                    // last one wins. An empty array returns true with no slot applied. Keys are
                    // 1-based: "opt1" fills slot 0 and "opt10" fills slot 9. A missing key throws
                    // JSONException and is reported as code 4.
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        if (jSONObject.getString("result").trim().equals("false")) {
                            this.errorCode = 4;
                            return false;
                        }
                        RecordSettingActivity.this.applySetting(0, jSONObject.getString("opt1"), false);
                        RecordSettingActivity.this.applySetting(1, jSONObject.getString("opt2"), false);
                        RecordSettingActivity.this.applySetting(2, jSONObject.getString("opt3"), false);
                        RecordSettingActivity.this.applySetting(3, jSONObject.getString("opt4"), false);
                        RecordSettingActivity.this.applySetting(4, jSONObject.getString("opt5"), false);
                        RecordSettingActivity.this.applySetting(5, jSONObject.getString("opt6"), false);
                        RecordSettingActivity.this.applySetting(6, jSONObject.getString("opt7"), false);
                        RecordSettingActivity.this.applySetting(7, jSONObject.getString("opt8"), false);
                        RecordSettingActivity.this.applySetting(8, jSONObject.getString("opt9"), false);
                        RecordSettingActivity.this.applySetting(9, jSONObject.getString("opt10"), false);
                        // Slots 4..7 are also kept in preferences under the fxopt keys, and each
                        // element overwrites them.
                        RecordSettingActivity.this.prefsEditor.putString("fxopt4", jSONObject.getString("opt4")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt5", jSONObject.getString("opt5")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt6", jSONObject.getString("opt6")).commit();
                        RecordSettingActivity.this.prefsEditor.putString("fxopt7", jSONObject.getString("opt7")).commit();
                    }
                    return true;
                } catch (JSONException unused) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            // Runs on both outcomes so that a failed load can be retried through refreshView.
            RecordSettingActivity.this.isLoading = false;
            RecordSettingActivity.this.refreshView.setEnabled(true);
            RecordSettingActivity.this.loadingWheel.setVisibility(8);
            if (!bool) {
                RecordSettingActivity.this.errorMessage.setVisibility(0);
                RecordSettingActivity.this.refreshView.setVisibility(0);
                if (this.errorCode == 1) {
                    RecordSettingActivity recordSettingActivity = RecordSettingActivity.this;
                    recordSettingActivity.errorMessage.setText(recordSettingActivity.context.getString(R.string.connection_error));
                    RecordSettingActivity recordSettingActivity2 = RecordSettingActivity.this;
                    Toast.makeText(recordSettingActivity2.context, recordSettingActivity2.context.getString(R.string.connection_error), 0).show();
                }
                if (this.errorCode == 4) {
                    RecordSettingActivity recordSettingActivity3 = RecordSettingActivity.this;
                    recordSettingActivity3.errorMessage.setText(recordSettingActivity3.context.getString(R.string.programm_error));
                    RecordSettingActivity recordSettingActivity4 = RecordSettingActivity.this;
                    Toast.makeText(recordSettingActivity4.context, recordSettingActivity4.context.getString(R.string.programm_error), 0).show();
                    return;
                }
                return;
            }
            // Only a successful load reaches updateLayout, which is also the only place the start
            // button is enabled.
            RecordSettingActivity.this.updateLayout();
        }
    }
}
