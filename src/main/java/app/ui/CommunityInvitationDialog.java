/*
 * Shows a one-time invitation dialog that opens the app's community section, and keeps the user's
 * answer in the private "community_invitation" preferences. shouldShowInvitationDialog counts
 * calls and records the first call's time, maybeShowInvitationDialog checks the "dontshowagain"
 * flag before building the dialog, and showInvitationDialog wires three buttons that open the
 * section, postpone, or decline. The accept and decline paths set "dontshowagain" through the
 * editor passed in, so once it is set both entry points stop early.
 */
package app.ui;

import air.com.nwg.deutscheWitze.R;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarizo.deutschewitzexxl.MainActivity;

public abstract class CommunityInvitationDialog {
	
	/***
	 * Method will display the dialog, which offers the access to community section,
	 * unless the user has already accepted or declined it
	 * 
	 * @param context - where the dialog will be displayed
	 */
	public static void maybeShowInvitationDialog(final Context context){
        SharedPreferences pr = context.getSharedPreferences("community_invitation", 0);
        if (pr.getBoolean("dontshowagain", false)) { return ; }
 
        final SharedPreferences.Editor editor = pr.edit();

        showInvitationDialog(context, editor);
	}
	
	public static boolean shouldShowInvitationDialog(final Context context){
        SharedPreferences pr = context.getSharedPreferences("community_invitation", 0);
        if (pr.getBoolean("dontshowagain", false)) { return false ; }
 
        final SharedPreferences.Editor editor = pr.edit();
 
        // Increment launch counter
        long launch_count = pr.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        
        // commit writes synchronously, so the new count is stored before the first-launch check
        // below.
        editor.commit();
 
        // Get date of first launch
        Long date_firstLaunch = pr.getLong("date_firstlaunch", 0);
        // A stored 0 marks the first call; its current time becomes the start that later calls
        // compare against.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            editor.commit();
        }
 
        // Show from the first launch on
        if (launch_count >= 1) {
            if (System.currentTimeMillis() >= date_firstLaunch) {
                return true;
            }
        }
		return false;
	}
	
	/**
	 * editor may be null; then the Yes and No buttons still act but record nothing, so the dialog
	 * can appear again.
	 */
	public static void showInvitationDialog(final Context context, final Editor editor){
        // Community invitation dialog
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.community_invitation_dialog);
        dialog.setTitle("Witze-Community");
 
        //in case that the darkmode setting is active -> adjust the dialog for dimed screens
        SharedPreferences prSett = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean darkModeActive 	 = prSett.getBoolean("darkmode_active", false);
        if(darkModeActive){
        	TextView txt1 	 = (TextView) dialog.findViewById(R.id.invitationDialogTv1);
        	TextView txt2 	 = (TextView) dialog.findViewById(R.id.invitationDialogTv2);
        	
        	dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
        	dialog.findViewById(R.id.invidationDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
        	dialog.findViewById(R.id.invitationDialogLL1).setBackgroundColor(Color.parseColor("#000000"));
        	dialog.findViewById(R.id.invitationDialogLL2).setBackgroundColor(Color.parseColor("#000000"));
        	dialog.findViewById(R.id.invitationDialogLL3).setBackgroundColor(Color.parseColor("#000000"));
        	txt1.setTextColor(Color.parseColor("#FFFFFF"));
        	txt2.setTextColor(Color.parseColor("#FFFFFF"));
        }        
 
        Button yesInvite = (Button) dialog.findViewById(R.id.yesInvite);
        yesInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the community section
                Fragment f = ((MainActivity) context).getFragmentForId(52);
				((MainActivity) context).showFragment(f, 52);
				if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
				dialog.dismiss();
            }
        });
 
        Button laterInvite = (Button) dialog.findViewById(R.id.laterInvite);
        laterInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Later only closes the dialog; with no flag stored, the next
            	// maybeShowInvitationDialog call shows it again.
            	dialog.dismiss();
            }
        });
        
        Button noInvite = (Button) dialog.findViewById(R.id.noInvite);
        noInvite.setOnClickListener(new OnClickListener() {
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
