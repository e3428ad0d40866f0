/*
 * Lists the distinct authors who have at least one completed quote in quotesdbtable, and filters
 * that list as the user types in a search box. Tapping an author opens a dialog that steps through
 * that author's completed quotes one at a time, showing each quote with its solve time. The dialog
 * offers sharing and reporting through static helpers in FragmentGame. The dialog's quote cursor
 * stays open while the dialog is showing and is closed on dismiss. The shared quote field holds
 * the text on screen, so the Share and Report buttons act on it.
 */
package com.rendavex.quoteunquote2;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class FragmentCompleted extends Fragment{
	
	MainActivity act;
	DBHelper dbHelper;
	SharedPreferences sp;
	SharedPreferences.Editor edit;
	DBSelectAdapter dbAuthorsAdapter;
	TextSwitcher customLay;
	
	AlertDialog compQuoteDia;
	
	/**
	 * Text of the quote currently shown in the dialog, with apostrophes fixed. The Share and
	 * Report handlers read it.
	 */
	String quote;
	
	/**
	 * Adapter cursor for the last tapped author, kept so onDestroy can close it.
	 */
	Cursor selected;
	
	   public static FragmentCompleted newInstance() {
		   return new FragmentCompleted();
	   }

	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		   act = (MainActivity)getActivity();
		   dbHelper = new DBHelper(act);
		   sp = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());

		   View viewRoot = inflater.inflate(R.layout.quote_sel, container, false);

		   EditText searchBox = viewRoot.findViewById(R.id.searchbox);
		   ListView authors = viewRoot.findViewById(R.id.authorsList);


		   //show the completed quotes of the clicked author
		   authors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			   public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				   // The item is the adapter's Cursor moved to the tapped position, so the author
				   // is read from its current row.
				   selected = (Cursor) parent.getItemAtPosition(position);//get author of selected item
				   final String authorClicked = selected.getString(selected.getColumnIndexOrThrow("author"));

				   //get the quotes of the author that was clicked
				   final Cursor clicked = dbHelper.getReadableDatabase().query("quotesdbtable", new String[]{"completed", "time", "quote", "author", "UID"}, "author = ? AND completed > 0", new String[]{authorClicked}, null, null, null);
				   clicked.moveToFirst();
				   quote = FragmentGame.fixApostrophes(clicked.getString(clicked.getColumnIndexOrThrow("quote")));


				   //spawns a custom alert dialogue with next button
				   customLay = new TextSwitcher(act);
				   // Padding is given in dp and converted, so it looks the same on screens of
				   // different density.
				   customLay.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(18));
				   customLay.setFactory(new ViewSwitcher.ViewFactory() {
					   public View makeView() {
						   // Create a new TextView
						   return new TextView(act);
					   }
				   });

				   Animation in = AnimationUtils.loadAnimation(act, R.anim.slide_in_right);
				   Animation out = AnimationUtils.loadAnimation(act, R.anim.slide_out_left);

				   customLay.setInAnimation(in);
				   customLay.setOutAnimation(out);

				   AlertDialog.Builder builder = new AlertDialog.Builder(act);//build dialogue
				   // The title shows the author with the one-based position and the count, for
				   // example (1/3) for the first of three quotes.
				   builder.setTitle(authorClicked + String.format(" (%1$d/%2$d)", clicked.getPosition() + 1, clicked.getCount()));
				   builder.setView(customLay);
				   customLay.setText(quote + "\n\n" + formatTime(clicked.getInt(clicked.getColumnIndexOrThrow("time"))));

				   //spawn dialogue
				   builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   }).setPositiveButton("Next", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   }).setNeutralButton("Report quote", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   });
				   compQuoteDia = builder.create();
				   // The author's quotes are read only while the dialog is open.
				   compQuoteDia.setOnDismissListener(new DialogInterface.OnDismissListener() {
					   public void onDismiss(DialogInterface dialog) {
						   clicked.close();
					   }
				   });
				   compQuoteDia.show();

				   //cycle through all the completed quotes
				   compQuoteDia.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					   public void onClick(View v) {
						   // Wraps around. With three quotes, Next from the third (position 2)
						   // moves past the end and returns to the first, so the title reads (1/3)
						   // again.
						   clicked.moveToNext();
						   if (clicked.isAfterLast()) {
							   clicked.moveToFirst();
						   }
						   quote = FragmentGame.fixApostrophes(clicked.getString(clicked.getColumnIndexOrThrow("quote")));
						   compQuoteDia.setTitle(authorClicked + String.format(" (%1$d/%2$d)", clicked.getPosition() + 1, clicked.getCount()));
						   customLay.setText(quote + "\n\n" + formatTime(clicked.getInt(clicked.getColumnIndexOrThrow("time"))));
					   }
				   });
				   //Share completed quote
				   compQuoteDia.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					   public void onClick(View v) {
						   FragmentGame.shareQuote(quote, authorClicked, act);
					   }
				   });
				   //Report quote
				   compQuoteDia.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					   public void onClick(View v) {
						   // Passes the UID of the cursor's current row, which is the quote on
						   // screen.
						   FragmentGame.reportQuote(quote, authorClicked, act, clicked.getInt(clicked.getColumnIndexOrThrow("UID")));
					   }
				   });
			   }
		   });

		   //build the cursor adapter
		   dbAuthorsAdapter = new DBSelectAdapter(act,
				   dbHelper.getReadableDatabase().query(true, "quotesdbtable", new String[]{"author", "_id"}, "completed > 0", null, "author", null, "author", null),
				   0);
		   authors.setAdapter(dbAuthorsAdapter);

		   //add search function to search box
		   searchBox.addTextChangedListener(new TextWatcher() {

			   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   }

			   public void onTextChanged(CharSequence s, int start, int before, int count) {
			   }

			   public void afterTextChanged(Editable s) {
				   // Matches the typed text anywhere in the author name, so typing wil matches any
				   // name containing wil. changeCursor swaps in the new result and closes the
				   // previous cursor.
				   Cursor c = dbHelper.getReadableDatabase().query(true, "quotesdbtable", new String[]{"author", "_id"}, "author like ? AND completed > 0", new String[]{"%" + s.toString() + "%"}, "author", null, "author", null);
				   dbAuthorsAdapter.changeCursor(c);
			   }
		   });

		   return viewRoot;
	   }
   
   //puts database content in list view
   public class DBSelectAdapter extends CursorAdapter {

       public DBSelectAdapter(Context context, Cursor cursor, int flags) {
           super(context, cursor, 0);
       }

       @Override
       public View newView(Context context, Cursor cursor, ViewGroup parent) {
           // Each row uses the platform's single-line list item, and bindView fills its text1
           // view.
           return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
       }

       @Override
       public void bindView(View view, Context context, Cursor cursor) {
           TextView textView = view.findViewById(android.R.id.text1);
           textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("author")));
       }
   }
   
   @Override//close the selected cursor
   public void onDestroy() {
       super.onDestroy();
       if(selected != null && selected.isClosed() == false){
       selected.close();
       }
   }
   
   public String formatTime(int time){
	   String timeText;
	   
	   // Pads seconds below ten with a zero: 65 gives Time: 1:05, while 75 gives Time: 1:15.
	   if(time%60 < 10){
		  timeText = "Time: "+time/60+":0"+time%60;
	   }else{
		  timeText = "Time: "+time/60+":"+time%60;
	   }
	   
	   return timeText;
   }
   
   public int dpToPx(float dp){
	   DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	   // 160 dpi is the baseline density, so 24 dp becomes 48 px on a 320 dpi screen.
	   float px = dp * (metrics.densityDpi / 160f);
	   return Math.round(px);
	   }
}
