/*
 * Builds the local SQLite database from an asset script. createDatabase must run before
 * openDatabase: it fills statements only when the database file is absent. getWritableDatabase
 * then finds no database and calls onCreate, which runs those statements in order. When the file
 * already exists, both steps leave it untouched and onCreate is not called.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The local database: tables province, city and about. It is built the first time it is opened
 * from the SQL script in assets (one statement may span lines; each ends with ";").
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "microphone.db";
    static final String DB_SCRIPT = "microphone.sql";

    Context context;
    List<String> statements;

    public DatabaseHelper(Context context) {
        // Schema version 1; onUpgrade does nothing, so a higher version would run no statements.
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /** Reads the script from assets when the database does not exist yet. */
    public void createDatabase() throws IOException {
        if (context.getDatabasePath(DB_NAME).exists())
            return;
        statements = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DB_SCRIPT), "UTF-8"));
        StringBuilder statement = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines and lines starting with "--" are dropped; a "--" later in a line stays
            // in the statement.
            if (line.trim().length() == 0 || line.trim().startsWith("--"))
                continue;
            statement.append(line).append('\n');
            // A statement ends at the first line whose trimmed text ends with ";". For example,
            // "CREATE TABLE city (" followed by "id INTEGER);" becomes one two-line statement.
            // Text after the last ";" never reaches statements.
            if (line.trim().endsWith(";")) {
                statements.add(statement.toString());
                statement.setLength(0);
            }
        }
        reader.close();
    }

    /** Opens the database, creating it from the script read by createDatabase. */
    public void openDatabase() throws SQLException {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // statements is only filled by createDatabase, so it must have run in this process before
        // the first open of a new database.
        for (String statement : statements)
            db.execSQL(statement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
