/*
 * Builds the achievements screen. It reads summary statistics from quotesdbtable through a
 * DBHelper, shows them in three text views, and wires buttons that open Google Play Games
 * achievement and leaderboard screens through the hosting MainActivity's API client. Sign-in and
 * sign-out clicks are forwarded to MainActivity, and showSignInBut keeps exactly one of those two
 * buttons visible. All database queries run once inside onCreateView and the helper is then
 * closed, so the figures reflect the moment the view was created.
 */
package com.rendavex.quoteunquote2;

import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;

public class FragmentAcheive extends Fragment{
	
	MainActivity act;
	DBHelper dbHelper;
	
	SignInButton signInBut;
	Button signOutBut, achievements, leaderboards;
	
	/**
	 * Leaderboard id resources, in the same order as the six options in the leaderboard picker
	 * dialog. The chosen index picks from this array, so both lists must keep the same length and
	 * order.
	 */
	int[] boardRes = new int[]{
			R.string.LA,
			R.string.LB,
			R.string.LC,
			R.string.LD,
			R.string.LE,
			R.string.LF
	};
	
	   public static FragmentAcheive newInstance() {
		   return new FragmentAcheive();
	   }

	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			   View viewRoot = inflater.inflate(R.layout.fragment_acheive, container, false);
			   
				act = (MainActivity)getActivity();
				dbHelper = new DBHelper(act);
				
				TextView fastest = viewRoot.findViewById(R.id.fastest);
				TextView highest = viewRoot.findViewById(R.id.highest);
				TextView completed = viewRoot.findViewById(R.id.completed);

			   signInBut = viewRoot.findViewById(R.id.sign_in_button_ach);
			   signOutBut = viewRoot.findViewById(R.id.sign_out_button_ach);
			   achievements = viewRoot.findViewById(R.id.achievements);
			   leaderboards = viewRoot.findViewById(R.id.leaderboards);

			   //show intents when clicked
			   achievements.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View b) {
					   // Both Games screens need a connected client. Without one, a toast asks the
					   // user to sign in instead.
					   if (act.mGoogleApiClient.isConnected()) {
						   startActivityForResult(Games.Achievements.getAchievementsIntent(act.mGoogleApiClient), 1);
					   } else {
						   Toast.makeText(act, "Signing in lets you do this.", Toast.LENGTH_LONG).show();
					   }
				   }
			   });
			   leaderboards.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View b) {
					   if (act.mGoogleApiClient.isConnected()) {
						   AlertDialog.Builder builder = new AlertDialog.Builder(act);
						   String[] options = new String[]{"Beginner Highest Scores", "Intermediate Highest Scores", "Expert Highest Scores", "Beginner Fastest Times", "Intermediate Fastest Times", "Expert Fastest Times"};
						   builder.setItems(options, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   // For example, choosing Expert Fastest Times gives which = 5
								   // and opens the board named by boardRes[5].
								   startActivityForResult(Games.Leaderboards.getLeaderboardIntent(act.mGoogleApiClient, getString(boardRes[which])), 1);
								   dialog.dismiss();
							   }
						   });
						   builder.create().show();
					   } else {
						   Toast.makeText(act, "Signing in lets you do this.", Toast.LENGTH_LONG).show();
					   }
				   }
			   });
			   signInBut.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View b) {
					   signInClicked();
				   }
			   });
			   signOutBut.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View b) {
					   signOutClicked();
				   }
			   });
			   // The sign-in button is shown only while MainActivity reports that no user is
			   // signed in.
			   showSignInBut(!act.isSignedIn());


			   //fastest time
				Cursor c = dbHelper.getReadableDatabase().query("quotesdbtable", new String[] {"time"}, "time > 0", null, null, null, "time");
				c.moveToFirst();
				if(c.getCount() == 0){
					fastest.setText("N/A");
				}else{
					int fastTime = c.getInt(c.getColumnIndexOrThrow("time"));
					// Splits the seconds into minutes and seconds. For example, 125 gives secs 5
					// and mins 2, shown as 2:05.
					int secs = fastTime % 60;//make pretty time under 60 minutes
					int mins = (fastTime - secs)/60;
					String time = String.format("%1$d:%2$02d", mins, secs);
					fastest.setText(time);
				}
				c.close();

				//highest score
				Cursor d = dbHelper.getReadableDatabase().query("quotesdbtable", new String[] {"score"}, "score > -1", null, null, null, "score");
				d.moveToLast();
				if(d.getCount() == 0){
					highest.setText("N/A");
				}else{
					highest.setText(String.valueOf(d.getInt(d.getColumnIndexOrThrow("score"))));
				}
				d.close();

				//quotes completed
				Cursor e = dbHelper.getReadableDatabase().rawQuery("SELECT completed FROM quotesdbtable WHERE completed > 0", null);
				int comp = e.getCount();
				e.close();
				e = dbHelper.getReadableDatabase().rawQuery("SELECT completed FROM quotesdbtable", null);
				int total = e.getCount();
				completed.setText(String.valueOf(comp) + "/" + String.valueOf(total));

				e.close();
				dbHelper.close();

			   return viewRoot;
	   }
	
	public void signInClicked(){
		act.signInClicked();
	}
	
	public void signOutClicked(){
		act.signOutClicked();
	}
	 
	public void showSignInBut(boolean shown){
		if(shown){
			signInBut.setVisibility(View.VISIBLE);
			signOutBut.setVisibility(View.GONE);
		}else{
			signInBut.setVisibility(View.GONE);
			signOutBut.setVisibility(View.VISIBLE);
		}
	}
}
