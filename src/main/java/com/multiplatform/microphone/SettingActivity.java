/*
 * Settings screen backed by the shared "init" preferences. It offers a keep-screen-on switch, an
 * editable copy folder name, logout, an update check, a message dialog and a night mode choice.
 * Most controls write their preference at once with commit. The night mode is saved with apply and
 * also passed to AppCompatDelegate, so it takes effect across the app. The folder editor opens
 * when its row is tapped and is closed and saved by another tap or by Back.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.kyleduo.switchbutton.SwitchButton;

public class SettingActivity extends AppCompatActivity {
    TextView folderText;
    EditText folderEdit;
    String serviceUrl;
    SwitchButton wakeSwitch;
    boolean isBusy = false;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String versionName ="";
    ProgressDialog progressDialog ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        serviceUrl = getString(R.string.webservice);
        context = this;
        prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        View exitProfile =
                findViewById(R.id.exit);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        exitProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        folderText = findViewById(R.id.textView22);
        folderEdit = findViewById(R.id.editText1);
        wakeSwitch = findViewById(R.id.wake_sw);

        // While the folder editor has focus the cnt_folder view is hidden; it returns when focus
        // leaves.
        folderEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    findViewById(R.id.cnt_folder).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.cnt_folder).setVisibility(View.VISIBLE);

            }
        });

        // Default true matches the default used in onResume, so an unset preference shows as on.
        wakeSwitch.setChecked(prefs.getBoolean("wake", true));

        wakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference changes here; this window's keep-screen-on flag follows the
                // new value on the next onResume.
                prefsEditor.putBoolean("wake", isChecked).commit();
            }
        });

        // The label is the layout's own text followed by the stored folder name, which defaults to
        // MicrophoneMusic.
        folderText.setText(folderText.getText() + " : " + prefs.getString("copy", "MicrophoneMusic"));

        findViewById(R.id.cnt2f).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the editor: opening loads the current name, closing
                // saves it.
                if (folderEdit.getVisibility() == View.INVISIBLE) {
                    folderEdit.setVisibility(View.VISIBLE);
                    folderEdit.setText(prefs.getString("copy", "MicrophoneMusic"));
                } else {
                    folderEdit.setVisibility(View.INVISIBLE);
                    // A blank or whitespace-only entry is ignored and keeps the previous name; a
                    // non-blank one is stored untrimmed, e.g. " Music " keeps its spaces.
                    if (folderEdit.getText().toString().trim().length() != 0) {
                        prefsEditor.putString("copy", folderEdit.getText().toString()).commit();
                    }
                    // The label is rebuilt from the folder string resource instead of its current
                    // text, so the name isn't appended a second time.
                    folderText.setText(getString(R.string.folder) + " : " + prefs.getString("copy", "MicrophoneMusic"));
                }
            }
        });
        Integer myVersion = 43;
        Integer updatedVersion = 43;
        findViewById(R.id.cnt_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update dialog appears only when myVersion is below updatedVersion; otherwise
                // a no-update toast is shown.
                if (myVersion < updatedVersion) {
                    showUpdateDialog();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.update_not_exist), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.cnt_gcm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals("")) {
                    showGcmDialog();
                } else
                    Toast.makeText(context, getString(R.string.gcm_not_exist), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.cnt_darkmode).setOnClickListener(v -> showDarkModeDialog(v));
        // The stored dark_mode defaults to 0, so the label reads as follow-system until a choice
        // is saved.
        updateDarkModeLabel(getSharedPreferences("init", MODE_PRIVATE).getInt("dark_mode", 0));
    }

    /**
     * Up/Home acts like Back, which here also closes an open folder editor first.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        prefs = getSharedPreferences("init", Context.MODE_PRIVATE);

        if (prefs.getBoolean("wake", true) == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }

    /**
     * Back first closes an open folder editor, saving a non-blank name the same way as the row
     * tap; only a Back with the editor hidden leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (folderEdit.getVisibility() == View.INVISIBLE) {
            super.onBackPressed();
        } else {
            folderEdit.setVisibility(View.INVISIBLE);
            if (folderEdit.getText().toString().trim().length() != 0) {
                prefsEditor.putString("copy", folderEdit.getText().toString()).commit();
            }
            folderText.setText(getString(R.string.folder) + " : " + prefs.getString("copy", "MicrophoneMusic"));
        }
    }

    /**
     * Yes clears "login", starts SplashActivity and calls finishAffinity to close this activity
     * and those below it with the same affinity. No only dismisses.
     */
    public void showLogoutDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        prefsEditor.putBoolean("login", false).commit();
                        Intent intent = new Intent(context, SplashActivity.class);
                        startActivity(intent);
                        finishAffinity();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.exit_profile))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener);
        Dialog dialog = builder.create();
        // Window features must be requested before the dialog is shown, so this comes between
        // create and show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @SuppressLint("ResourceAsColor")
    public void showGcmDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gcm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.R.color.transparent));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        title.setText("");
        content.setText("");
        dialog.show();
    }

    /**
     * Yes opens a details page through a view intent limited to one app package. If no activity
     * can handle it, startActivity throws and the catch shows a not-installed toast instead of
     * crashing.
     */
    public void showUpdateDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("bazaar://details?id=com.multiplatform.microphone"));
                            intent.setPackage("com.farsitel.bazaar");
                            startActivity(intent);

                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.bazaar_not_install), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.update_title) + " " + versionName)
                .setMessage(getString(R.string.update_desc))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener);
        builder.create().show();
    }

    /**
     * Each of the three buttons saves a night mode, refreshes the label and dismisses the dialog.
     */
    private void showDarkModeDialog(View view) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_dark_mode_select);
        dialog.findViewById(R.id.btn_dark_mode_no).setOnClickListener(v -> chooseDarkModeOff(dialog, v));
        dialog.findViewById(R.id.btn_dark_mode_yes).setOnClickListener(v -> chooseDarkModeOn(dialog, v));
        dialog.findViewById(R.id.btn_dark_mode_system).setOnClickListener(v -> chooseDarkModeSystem(dialog, v));

        dialog.show();
    }

    // mode 0 follows the system
    void saveDarkMode(int mode) {
        // Stored codes are 0, 1 or 2. The choose methods pass AppCompatDelegate's MODE_NIGHT_NO
        // (1) and MODE_NIGHT_YES (2), so the stored number matches the value mapped below. apply
        // writes in the background.
        SharedPreferences prefsInit = getSharedPreferences("init", MODE_PRIVATE);
        prefsInit.edit().putInt("dark_mode", mode).apply();
        // E.g. 2 maps to MODE_NIGHT_YES and 1 to MODE_NIGHT_NO, while 0, or any other value, falls
        // through to MODE_NIGHT_FOLLOW_SYSTEM. The new default applies to running AppCompat
        // activities as well.
        AppCompatDelegate.setDefaultNightMode((mode == 2) ? AppCompatDelegate.MODE_NIGHT_YES : (mode == 1) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void chooseDarkModeOff(Dialog dialog, View v) {
        saveDarkMode(AppCompatDelegate.MODE_NIGHT_NO);
        updateDarkModeLabel(AppCompatDelegate.MODE_NIGHT_NO);
        dialog.dismiss();
    }

    private void chooseDarkModeOn(Dialog dialog, View v) {
        saveDarkMode(AppCompatDelegate.MODE_NIGHT_YES);
        updateDarkModeLabel(AppCompatDelegate.MODE_NIGHT_YES);
        dialog.dismiss();
    }

    private void chooseDarkModeSystem(Dialog dialog, View v) {
        // 0 is this screen's stored code for following the system. It differs from
        // AppCompatDelegate's own MODE_NIGHT_FOLLOW_SYSTEM constant, which is -1.
        saveDarkMode(0);
        updateDarkModeLabel(0);
        dialog.dismiss();
    }

    void updateDarkModeLabel(int mode) {
        // The value 2 (MODE_NIGHT_YES) picks the first text, and any other positive value picks
        // the second. 0 or a negative value picks the follow-system text, e.g. 1 gives the second
        // text.
        String str = (mode > 0) ? ((mode == AppCompatDelegate.MODE_NIGHT_YES) ? "فعال" : "غیرفعال") : "مطابق سیستم";
        TextView txt_dark_mode = findViewById(R.id.txt_dark_mode_value);
        txt_dark_mode.setText(str);
    }
}
