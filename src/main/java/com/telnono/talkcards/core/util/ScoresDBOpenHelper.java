package com.telnono.talkcards.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnono.talkcards.core.actors.Score;

import java.util.ArrayList;

/**
 * The scores DB helper to interact with the table of scores in local storage.
 *
 */
public class ScoresDBOpenHelper extends SQLiteOpenHelper{

	/**
	 * Params for DB
	 */
	public static final String KEY_ID="id";
	public static final String KEY_BUNDLE="bundle";
	public static final String KEY_MOVEMENTS="score";
	public static final String KEY_PLAYER="player";
	public static final String KEY_TIME="date";
	/**
	 * Name for the table
	 */
	private static final String DATABASE_NAME = "Talkmemory_scores";
	public static final String TABLE_NAME = "scores";
	private static final int DATABASE_VERSION = 1;
	private static final String SCORE_TABLE_CREATE =
            "CREATE TABLE "+TABLE_NAME+" ("
            +KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_BUNDLE+" TEXT, "
            +KEY_MOVEMENTS+" INTEGER, "
            +KEY_PLAYER+" TEXT, "
            + KEY_TIME + " TEXT);";

	/**
	 * Constructor
	 * @param context The context
	 */
	public ScoresDBOpenHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCORE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new database register into the scores table. It will mean that the score has been logged.
     *
     * @param score The score to be saved.
     */
    public void insertScore(Score score){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
        values.put(KEY_BUNDLE, score.getBundle());
        // Movements are stored under the column named "score".
        values.put(KEY_MOVEMENTS, score.getMovements());
        values.put(KEY_PLAYER, score.getPlayerName());
        // The time is stored as text under the column named "date". Sorting never uses it.
        values.put(KEY_TIME, score.getTime());
        db.beginTransaction();
        // Each insert opens its own transaction and closes the database afterwards, so a batch of
        // inserts reopens the database once per score.
        db.insert(TABLE_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }


    /**
     * Gets a list of the scores.
     *
     * @param currentSet The current bundle.
     * @return The list of scores.
     */
    public ArrayList<Score> getScoreList(String currentSet) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordered by move count ascending, so the fewest moves come first. Only rows whose bundle
        // equals currentSet are returned.
        Cursor cursor = db.query(TABLE_NAME,
                				new String[] { KEY_ID, KEY_TIME, KEY_MOVEMENTS, KEY_BUNDLE, KEY_PLAYER },
                                KEY_BUNDLE+" = ?",new String[] { currentSet },
                                null, null, KEY_MOVEMENTS+" asc");
        ArrayList<Score> scoreList = new ArrayList<Score>();
        if (cursor.moveToFirst()) {
            do {
            	Score s= new Score();
            	s.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            	s.setBundle(cursor.getString(cursor.getColumnIndex(KEY_BUNDLE)));
            	s.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            	s.setPlayerName(cursor.getString(cursor.getColumnIndex(KEY_PLAYER)));
            	s.setMovements(cursor.getInt(cursor.getColumnIndex(KEY_MOVEMENTS)));
            	scoreList.add(s);	
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        db.close();

        return scoreList;
    }

}
