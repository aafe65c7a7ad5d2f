/*
 * Asks the user to rate the app, using the private "apprater" preferences to count calls, remember
 * the first call's time and store a "dontshowagain" flag. shouldShowRateDialog returns true once
 * enough calls and time have passed, maybeShowRateDialog skips the dialog when the flag is set,
 * and showRateDialog offers Yes, which opens the app_link address in a viewer, Later, and No. Yes
 * and No set the flag, so shouldShowRateDialog and maybeShowRateDialog stop early afterwards.
 */
package app.ui;

import air.com.nwg.deutscheWitze.R;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public abstract class RateAppDialog {
	
	/***
	 * Shows the rate dialog unless the user chose not to see it again
	 */
	public static void maybeShowRateDialog(final Context context){
        // These keys live in their own preferences file, so this counter is independent of the
        // community invitation's counter with the same key name.
        SharedPreferences pr = context.getSharedPreferences("apprater", 0);
        if (pr.getBoolean("dontshowagain", false)) { return ; }
 
        final SharedPreferences.Editor editor = pr.edit();

        showRateDialog(context, editor);
	}
	
	public static boolean shouldShowRateDialog(final Context context){
        SharedPreferences pr = context.getSharedPreferences("apprater", 0);
        if (pr.getBoolean("dontshowagain", false)) { return false ; }
 
        final SharedPreferences.Editor editor = pr.edit();
 
        // Increment launch counter
        long launch_count = pr.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        
        editor.commit();
 
        // Get date of first launch
        Long date_firstLaunch = pr.getLong("date_firstlaunch", 0);
        // A stored 0 means no earlier call; this call's time becomes the base for the one-day
        // wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            editor.commit();
        }
 
        // Wait for at least two launches and one day before opening
        if (launch_count >= 2) {
            if (System.currentTimeMillis() >= date_firstLaunch + (24 * 60 * 60 * 1000)) {
                return true;
            }
        }
		return false;
	}
	
    /**
     * editor may be null; the buttons then still act but store no flag, so the dialog can be shown
     * again.
     */
    public static void showRateDialog(final Context context, final Editor editor){
        // App rating dialog
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.setTitle("App bewerten?");
 
        //in case that the darkmode setting is active -> adjust the dialog for dimed screens
        SharedPreferences prSett = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean darkModeActive 	 = prSett.getBoolean("darkmode_active", false);
        if(darkModeActive){
        	TextView txt1 	 = (TextView) dialog.findViewById(R.id.rateDialogTxt1);
        	
        	dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
        	dialog.findViewById(R.id.rateDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
        	dialog.findViewById(R.id.rateText).setBackgroundColor(Color.parseColor("#000000"));
        	txt1.setTextColor(Color.parseColor("#FFFFFF"));
        }        
 
        Button yesRate = (Button) dialog.findViewById(R.id.yesRate);
        yesRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri defUri = Uri.parse(context.getString(R.string.app_link));
					
				context.startActivity(new Intent(Intent.ACTION_VIEW, defUri));
				if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
				dialog.dismiss();
            }
        });
 
        Button laterRate = (Button) dialog.findViewById(R.id.laterRate);
        laterRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Later stores nothing, so the counter keeps rising and shouldShowRateDialog keeps
            	// returning true on later calls.
            	dialog.dismiss();
            }
        });
        
        Button noRate = (Button) dialog.findViewById(R.id.noRate);
        noRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
       
        dialog.show();
    }

}
