/*
 * Runs setup once when the process starts. It publishes the application context and a notify
 * preference file through static fields, maps the typeface families to a bundled font, and starts
 * the media player service.
 */
package com.multiplatform.microphone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerService;
import com.multiplatform.helper.FontHelper;

public class AppDef extends Application
{
    //SharedPreferences
    public static SharedPreferences notifyPreferences;

    //Context
    public static Context appContext;

    public void onCreate()
    {
        super.onCreate();

        // Any exception during setup is swallowed, so startup continues with whatever finished
        // before it.
        try
        {
            AppDef.appContext = getApplicationContext();
            // The file name is the package name followed by "notify".
            AppDef.notifyPreferences = getSharedPreferences(getPackageName() + "notify", Context.MODE_PRIVATE);

            // All four typeface families map to the same font file.
            FontHelper.setDefaultFont(this, "DEFAULT", "font1.ttf");
            FontHelper.setDefaultFont(this, "MONOSPACE", "font1.ttf");
            FontHelper.setDefaultFont(this, "SERIF", "font1.ttf");
            FontHelper.setDefaultFont(this, "SANS_SERIF", "font1.ttf");

            startService(new Intent(appContext, WSMediaPlayerService.class));
        }
        catch (Exception e)
        {
        }
    }

}
