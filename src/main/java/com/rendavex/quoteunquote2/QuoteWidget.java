/*
 * Fills each home-screen widget with a random quote from the same database that Main maintains.
 * onUpdate passes every update to updateAll. updateAll makes sure the database is created and
 * open, then picks one random row for each widget id. It sets the widget to show that row's author
 * and quote and adds two tap actions: the refresh button broadcasts an update for the same ids,
 * and the quote text opens Main with that quote. Each cursor is closed in its own pass, and the
 * helper is closed after the loop.
 */
package com.rendavex.quoteunquote2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;

public class QuoteWidget extends AppWidgetProvider {
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		super.onUpdate( context, appWidgetManager, appWidgetIds );
		updateAll( context, appWidgetManager, appWidgetIds );
	}

	/**
	 * Called from onUpdate, which includes the broadcast sent by the refresh button.
	 */
	public void updateAll( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		DBHelper dbHelper = new DBHelper( context );

		// Get all ids
		final int N = appWidgetIds.length;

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

		// Perform this loop procedure for each App Widget that belongs to this provider
		for( int i = 0; i < N; i++ ) {
			int widgetID = appWidgetIds[i];

			// Query all quotes
			Cursor c = dbHelper.getReadableDatabase().query( "quotesdbtable", new String[] { "UID", "quote", "author" }, null, null, null, null, null );

			// Generate a random number in the range of quotescount
			int randNo = (int) ( Math.random() * c.getCount() );

			// Move to random record
			c.moveToPosition( randNo );

			// Get text for textview
			String newQuote = c.getString( c.getColumnIndexOrThrow( "author" ) ) + "\n\n" + FragmentGame.fixApostrophes( c.getString( c.getColumnIndexOrThrow( "quote" ) ) );

			// The same RemoteViews collects the text and both click handlers, and each
			// updateAppWidget call pushes what it holds so far.
			RemoteViews v = new RemoteViews( context.getPackageName(), R.layout.quote_widget );
			v.setTextViewText( R.id.widget_quote_text, newQuote );
			appWidgetManager.updateAppWidget( widgetID, v );

			Intent intent = new Intent( context, QuoteWidget.class );
			intent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
			// The broadcast carries all ids from this batch, so tapping refresh on one widget
			// reloads every widget in it.
			intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );

			// Using the widget id as the request code keeps a separate PendingIntent for each
			// widget.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			v.setOnClickPendingIntent( R.id.widget_quote_refresh, pendingIntent );

			appWidgetManager.updateAppWidget( widgetID, v );

			// Then add click-event handling for the quote text
			try {
				Intent startGame = new Intent( context, Main.class );
				startGame.putExtra( "author", c.getString( c.getColumnIndexOrThrow( "author" ) ) );
				// The same key names are read by Main, which forwards them to MainActivity.
				// quoteNo carries the row's UID.
				startGame.putExtra( "quote", FragmentGame.fixApostrophes( c.getString( c.getColumnIndexOrThrow( "quote" ) ) ) );
				startGame.putExtra( "quoteNo", c.getInt( c.getColumnIndexOrThrow( "UID" ) ) );

				// FLAG_CANCEL_CURRENT replaces the previous PendingIntent for this widget, so a
				// tap opens the quote now shown rather than an older one.
				PendingIntent startGamePI = PendingIntent.getActivity( context, widgetID, startGame, PendingIntent.FLAG_CANCEL_CURRENT );
				v.setOnClickPendingIntent( R.id.widget_quote_text, startGamePI );

				appWidgetManager.updateAppWidget( widgetID, v );
			} catch( ActivityNotFoundException anfe ) {
				Toast.makeText( context.getApplicationContext(), "There was a problem loading Quote Unquote", Toast.LENGTH_LONG ).show();
			}

			c.close();
		}

		// Closed only after every widget has been updated, because the loop reads from this helper
		// on each pass.
		dbHelper.close();
	}
}
