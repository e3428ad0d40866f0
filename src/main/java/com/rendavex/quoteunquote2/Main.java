/*
 * Brings the app's quote database and a few saved settings up to version 15, then hands off to
 * MainActivity. onCreate reads the stored DBVERSION from the default preferences and shows a
 * loading layout when there is work to do. The rest runs on one worker thread, which shares the
 * fields with onCreate. The thread first waits for the CLOUDSAVEDB flag to clear. It then either
 * creates a fresh database or applies steps 2 to 11 to an existing one, always creates and opens
 * the database, and applies steps 12 to 15. Finally it saves the new version and starts
 * MainActivity.
 */
package com.rendavex.quoteunquote2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;

public class Main extends Activity {

	/**
	 * Helper for the bundled quote database, used only by the worker thread and closed by it once
	 * the updates are done.
	 */
	DBHelper dbHelper;
	/**
	 * Default shared preferences, read for DBVERSION and CLOUDSAVEDB and written with update
	 * flags.
	 */
	SharedPreferences sp;
	/**
	 * One editor is shared by onCreate and the worker thread. Values put on it during the update
	 * steps are only saved by its commit at the end of the thread.
	 */
	SharedPreferences.Editor edit;
	/**
	 * Version stored by the last completed run, or 0 when DBVERSION has never been saved. It is
	 * read once and compared against each step's number.
	 */
	int curDBVer;

	/**
	 * Target version, saved after all steps run. Each update block runs when the stored version is
	 * below its number, so a new block needs this raised to match.
	 */
	static final int dbVersion = 15;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		dbHelper = new DBHelper( Main.this );

		// Instantiate SharedPrefs
		sp = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		curDBVer = sp.getInt( "DBVERSION", 0 );

		edit = sp.edit();
		// Reset on every launch and committed at once, before the worker thread starts.
		edit.putBoolean( "EXITING", false );
		edit.commit();

		// Show the loading layout while the database is being updated or copied
		if( curDBVer < dbVersion || sp.getBoolean( "CLOUDSAVEDB", false ) ) {
			// With no pending update and no cloud flag, no layout is set, since the thread only
			// forwards to MainActivity and finishes.
			setContentView( R.layout.main );
		}

		new Thread( new Runnable() {
			@Override
			public void run() {
				// Polls every 200 ms while another part of the app keeps CLOUDSAVEDB set, so the
				// database is not touched at the same time.
				if( sp.getBoolean( "CLOUDSAVEDB", false ) ) {
					int counter = 0;

					while( sp.getBoolean( "CLOUDSAVEDB", false ) ) {
						counter++;

						// Flag not cleared within 15 seconds, so reset
						// CLOUDSAVEDB in case it is stuck on true
						if( counter > 75 ) {
							edit.putBoolean( "CLOUDSAVEDB", false );
							edit.commit();

							break;
						}

						try {
							Thread.sleep( 200 );
						} catch( InterruptedException e1 ) {
							e1.printStackTrace();
						}
					}
				}

				// Version 0 means the app's database has never been set up, so it is created from
				// scratch and the incremental steps 2 to 11 are skipped.
				if( curDBVer == 0 ) {
					try {
						dbHelper.createDataBase();
					} catch( IOException e ) {
						// An IOException becomes an Error, which ends the worker thread, so
						// MainActivity is never started.
						throw new Error( "Unable to create database" );
					}

					try {
						dbHelper.openDataBase();
					} catch( SQLException sqle ) {
						// The SQLException is rethrown unchanged and also ends the thread before
						// the handoff.
						throw sqle;
					}
				} else {
					// Db Update 2
					if( curDBVer < 2 ) {
						// New columns are filled with -1 for every existing row. The rows inserted
						// in step 6 use the same -1 for time and score.
						dbHelper.getWritableDatabase().execSQL( "ALTER TABLE quotesdbtable ADD time NUMERIC" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET time = -1" );
					}

					// Db Update 3
					if( curDBVer < 3 ) {
						dbHelper.getWritableDatabase().execSQL( "ALTER TABLE quotesdbtable ADD score NUMERIC" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET score = -1" );
					}

					// Db Update 4
					if( curDBVer < 4 ) {
						// Rewrites quote text for fixed _id values. These ids are the ones from
						// before the renumbering in step 8, because this step always runs first on
						// the same install.
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The world is in a constant conspiracy against the brave. It\u0092s the age-old struggle - the roar of the crowd on one side and the voice of your conscience on the other.' WHERE _id = 389" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The one man who should never attempt an explanation on poetry is its author. If the poem can be improved by its author\u0092s explanations, it never should have been published.' WHERE _id = 100" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'You do not lead by hitting people over the head - that\u2019s assault, not leadership.' WHERE _id = 406" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Advice to young writers who want to get ahead without annoying delays: don\u0092t write about Man, write about \u0092a\u0092 man.' WHERE _id = 407" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'We cannot be both the world\u0092s leading champion of peace and the world\u0092s leading supplier of arms.' WHERE _id = 707" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The people who cast the votes don\u0092t decide an election, the people who count the votes do.' WHERE _id = 766" );
					}

					// Db Update 5
					if( curDBVer < 5 ) {
						// Counts completed rows per level (1, 2 and 3) into three win counters. A
						// separate editor commits these right away, independent of the shared
						// editor.
						Cursor c = dbHelper.getReadableDatabase().query( "quotesdbtable", new String[] { "completed" }, "completed = 1", null, null, null, null );
						SharedPreferences.Editor editGames = sp.edit();
						editGames.putInt( "UAFEasyWins", c.getCount() );

						c.close();
						c = dbHelper.getReadableDatabase().query( "quotesdbtable", new String[] { "completed" }, "completed = 2", null, null, null, null );
						editGames.putInt( "UAFInterWins", c.getCount() );
						c.close();

						c = dbHelper.getReadableDatabase().query( "quotesdbtable", new String[] { "completed" }, "completed = 3", null, null, null, null );
						editGames.putInt( "UAFHardWins", c.getCount() );
						editGames.commit();
						c.close();
					}

					if( curDBVer < 6 ) {
						// Inserts new quotes with completed 0, while _id is left to SQLite to
						// assign.
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','It is better for a leader to make a mistake in forgiving than to make a mistake in punishing.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','An Arab has no superiority over a non-Arab nor a non-Arab has any superiority over an Arab; also a white has no superiority over black nor a black has any superiority over white except by piety and good action.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','A time will come when one will not care how one makes one\u0092s money, legally or illegally.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','The strong person is not the good wrestler. Rather,the strong person is the one who controls himself when he is angry.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','No man is a true believer unless he desires for his brother that which he desires for himself.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','The ink of a scholar is holier than the blood of a matyr.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','You do not do evil to those who do evil to you, but you deal with them with forgiveness and kindness.','-1','-1')" );
						dbHelper.getWritableDatabase().execSQL( "INSERT INTO quotesdbtable (completed,author,quote,time,score) VALUES ('0','Prophet Muhammad (PBUH)','Do not think little of any good deed even if it is just greeting your brother with a smile.','-1','-1')" );
					}

					// Db Update 7
					if( curDBVer < 7 ) {
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'I don\u0092t think there\u0092s anything unique about human intelligence. All the neurons in the brain that make up perceptions and emotions operate in a binary fashion.' WHERE _id = 210" );
						// Queued on the shared editor and saved only by the final commit.
						edit.putBoolean( "SHOWHOWTO", true );
					}

					// Db Update 8
					if( curDBVer < 8 ) {
						// The delete must run before the shift. Otherwise row 23 would become 22
						// and be removed as well. After both statements the ids stay contiguous;
						// for example, old 23 becomes 22 and old 24 becomes 23.
						dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE _id = 22" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET _id = _id-1 WHERE _id > 22" );
						// Cleared in the same step that renumbers rows.
						edit.putBoolean( "CONTINUEAVAILABLE", false );
					}

					// Db Update 9
					if( curDBVer < 9 ) {
						// These _id values refer to the numbering after step 8, which always runs
						// just before this on any install below version 8.
						dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE _id = 100" );
						dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE _id = 578" );
						dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE _id = 625" );
					}

					// Db Update 10
					if( curDBVer < 10 ) {
						// Removes every row whose quote contains the substring anywhere. SQLite's
						// LIKE matches ASCII letters case-insensitively.
						dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE quote like '%christ%'" );
					}

					// Db Update 11
					if( curDBVer < 11 ) {
						// UID takes a copy of the current _id for every row, and the steps from 12
						// on select rows by UID.
						dbHelper.getWritableDatabase().execSQL( "ALTER TABLE quotesdbtable ADD UID Long" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET UID = _id" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Someone lying back getting a wank absolutely should be something we see in cinema.' WHERE _id = 467" );

						// Sums the stored time of played quotes (the -1 rows are left out) to seed
						// the total play time.
						Cursor c = dbHelper.getReadableDatabase().rawQuery( "SELECT SUM(time) AS totaltime FROM quotesdbtable WHERE time > '-1'", null);
						c.moveToFirst();
						long playtime = c.getLong( c.getColumnIndexOrThrow( "totaltime" ) );

						// Only store the summed play time if none is saved yet
						if( !sp.contains( "PLAYTIMEMILLIS" ) ) {
							edit.putLong( "PLAYTIMEMILLIS", playtime * 1000 );
						}

						c.close();
					}
				}

				// Runs for every install, including one just created above. A fresh database
				// therefore still goes through steps 12 to 15, since its stored version is 0.
				try {
					dbHelper.createDataBase();
				} catch( IOException e ) {
					throw new Error( "Unable to create database" );
				}

				try {
					dbHelper.openDataBase();
				} catch( SQLException sqle ) {
					throw sqle;
				}

				// Db Update 12
				if( curDBVer < 12 ) {
					// From here on rows are selected by UID rather than _id.
					dbHelper.getWritableDatabase().execSQL("UPDATE quotesdbtable SET quote = 'I don\u0092t mind living in a man\u0092s world as long as I can be a woman in it.' WHERE UID = 852");
					dbHelper.getWritableDatabase().execSQL("UPDATE quotesdbtable SET quote = 'There is quite enough sorrow and shame and suffering and baseness in real life, and there is no need for meeting it unnecessarily in fiction.' WHERE UID = 1228");
					dbHelper.getWritableDatabase().execSQL("UPDATE quotesdbtable SET quote = 'My observation is that whenever one person is found adequate to the discharge of a duty. It is worse executed by two persons, and scarcely done at all if three or more are employed therein.' WHERE UID = 557");
					dbHelper.getWritableDatabase().execSQL("UPDATE quotesdbtable SET quote = 'All malice has injustice at its end, an end achieved by violence or by fraud; while both are sins that earn the hate of heaven, since fraud belongs exclusively to man, God hates it more and, therefore, far below, the fraudulent are placed and suffer most.' WHERE UID = 337");
				}

				// Db Update 13
				if( curDBVer < 13 ) {
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'This is to be asserted in general of men: that they are ungrateful, fickle, false, cowardly, covetous, and as long as you succeed, are yours entirely; they will offer you their blood, property, life, and children...when the need is far distant; but when it approaches, they will turn against you.' WHERE UID = 967" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'I almost had a psychic girlfriend, but she left me before we met.' WHERE UID = 1172" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'I hate it when my leg falls asleep in the middle of the day, because that means it\u0092ll be up all night.' WHERE UID = 1176" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'If there is a soul, it is a mistake to believe that it is given to us fully created. It is created here, throughout a whole life. And living is nothing else but that long and painful bringing forth.' WHERE UID = 25" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'If there is one sound that follows the march of humanity, it is the scream.' WHERE UID = 370" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'I couldn\u0092t tell if the streaker was a man or a woman because it had a bag on its head.' WHERE UID = 1350" );
					// Corrects an author's spelling on every matching row.
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET author = 'Erma Bombeck' WHERE author = 'Erna Bombeck'" );
				}

				// Db update 14
				if( curDBVer < 14 ) {
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Life\u0092s Tragedy is that we get old too soon and wise too late.' WHERE UID = 175" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Death is not the worst that can happen to men.' WHERE UID = 1036" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The ink of a scholar is holier than the blood of a martyr.' WHERE UID = 1364" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Socialism is a philosophy of failure, the creed of ignorance, and the gospel of envy, its inherent virtue is the equal sharing of misery.' WHERE UID = 1325" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE UID = 701" );
				}

				// Db update 15
				if( curDBVer < 15 ) {
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The worst moment for the atheist is when he feels thankful and has no one to thank.' WHERE UID = 339" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Life is to be entered upon with courage.' WHERE UID = 65" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Principles only mean something when you stick to them when it\u0092s inconvenient.' WHERE UID = 128" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Golf is a game whose aim is to hit a very small ball into an even smaller hole, with weapons singularly ill-designed for the purpose.' WHERE UID = 1317" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE UID = 916" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE UID = 801" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE UID = 840" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE UID = 207" );
					dbHelper.getWritableDatabase().execSQL( "DELETE FROM quotesdbtable WHERE author = 'Bill Cosby'" );
					// Corrects an author's spelling on every matching row.
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET author = 'Katharine Hepburn' WHERE author = 'Katherine Hepburn'" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'A vital element in keeping the peace is our military establishment. Our arms must be mighty, ready for instant action, so that no potential aggressor may be tempted to risk his own destruction.' WHERE UID = 391" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'A few hours of mountain climbing turn a villain and a saint into two rather equal creatures. Exhaustion is the shortest way to equality and fraternity, and liberty is added eventually by sleep.' WHERE UID = 490" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'That the innocent, though they may have some connection or dependency upon the guilty (which, perhaps, they themselves cannot help), should not, upon that account, suffer or be punished for the guilty, is one of the plainest and most obvious rules of justice.' WHERE UID = 17" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Love never dies a natural death. It dies because we don\u0092t know how to replenish its source. It dies of blindness and errors and betrayals. It dies of illness and wounds; it dies of weariness, of witherings, of tarnishings.' WHERE UID = 80" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'The Communists disdain to conceal their views and aims. They openly declare that their ends can be attained only by the forcible overthrow of all existing conditions. Let the ruling classes tremble at a communistic revolution. The proletarians have nothing to lose but their chains. They have a world to win. Workers of all countries...unite!' WHERE UID = 488" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'Tonight\u0092s forecast: dark. Continued dark tonight, turning to partly light in the morning.' WHERE UID = 530" );
					dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET quote = 'An Arab has no superiority over a non-Arab nor a non-Arab has any superiority over an Arab; also a white has no superiority over a black nor a black has any superiority over white except by piety and good action.' WHERE UID = 1360" );

					// Reads one row only to get the column list, so that genre is added just once.
					Cursor check = dbHelper.getReadableDatabase().rawQuery( "SELECT * FROM quotesdbtable LIMIT 1", null );

					// Check if genre column exists, if not add it
					if( check.getColumnIndex( "genre" ) == -1 ) {
						// getColumnIndex returns -1 when the column is missing. The new column is
						// then added and every existing row is tagged basic.
						dbHelper.getWritableDatabase().execSQL( "ALTER TABLE quotesdbtable ADD COLUMN genre" );
						dbHelper.getWritableDatabase().execSQL( "UPDATE quotesdbtable SET genre = 'basic'" );
					}

					check.close();
				}

				// Database update complete, so save current version and close db
				edit.putInt( "DBVERSION", dbVersion );
				edit.commit();
				// The helper is closed before MainActivity starts, and that activity is not handed
				// this helper.
				dbHelper.close();

				// Start MainActivity
				Intent mainScr = new Intent( Main.this, MainActivity.class );

				// Pass on the quote when launched from the widget
				Bundle mainBundle = getIntent().getExtras();
				// Checking hasExtra first means getExtras is not null here. These are the author,
				// quote and quoteNo extras put in by a tap on the widget's quote text.
				if( getIntent().hasExtra( "author" ) ) {
					mainScr.putExtra( "author", mainBundle.getString( "author" ) );
					mainScr.putExtra( "quote", mainBundle.getString( "quote" ) );
					mainScr.putExtra( "quoteNo", mainBundle.getInt( "quoteNo" ) );
				}

				startActivity( mainScr );
				// Main finishes after starting MainActivity, so Back does not return to the
				// loading screen.
				finish();
			}
		} ).start();
	}
}
