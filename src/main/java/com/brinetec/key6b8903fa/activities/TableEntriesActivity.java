/*
 * Shows a configured table state: a title, an optional icon and text, and a grid of text cells
 * built row by row, with a dock in the footer. onCreate looks up the state by the "stateid" intent
 * extra, reports it to the shared state machine and fills the views from it. Back presses go to
 * the state machine. A child returning RESULT_FIRST_USER closes this activity too, and a broadcast
 * receiver lets another activity close it.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

public class TableEntriesActivity  extends Activity {

	protected Configuration config;
	protected Configuration.TableEntriesState currentState;
	private GlobalState gs;
	Receiver broadcastReceiver;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
     	setContentView(R.layout.tableentries);

     	gs = Utils.getApplication(this);
    	config = gs.getConfiguration();
    	
    	String stateId = getIntent().getStringExtra("stateid");
    	// The cast requires the id to name a TableEntriesState; any other state type throws
    	// ClassCastException.
    	currentState = (Configuration.TableEntriesState) config.getStateFromId(this, stateId);
    	
    	gs.getStateMachine().notifyNewState(this, currentState);

    	MMDDock dock = new MMDDock(this, currentState);
    	LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bottomBar.addView(dock, lp);
    	
    	TextView title = (TextView) findViewById(R.id.statetitle);
    	title.setText(currentState.title);
    	
    	ImageView icon = (ImageView) findViewById(R.id.stateicon);
    	Utils.setConfigIconToImage(this, currentState.icon, icon, false);
    	// Bottom padding of 15 px goes under the icon and the text only when they are non-empty,
    	// so empty entries add no gap.
    	if (!currentState.icon.equals(""))
    		icon.setPadding(0, 0, 0, 15);

    	TextView text = (TextView) findViewById(R.id.maintext);
    	text.setText(currentState.text);
    	if (!"".equals(currentState.text))
    		text.setPadding(0, 0, 0, 15);

    	TableLayout table = (TableLayout) findViewById(R.id.table);
    	// Each configured row becomes a TableRow with 5 px bottom padding; a row with no cells
    	// skips the inner loop, so its cell count is never used as a divisor.
    	for (int i=0; i<currentState.rows.size(); i++)
    	{
	    	TableRow row = new TableRow(this);
			row.setPadding(0, 0, 0, 5);
    		for (int j=0; j<currentState.rows.get(i).cells.size(); j++)
    		{
    			Configuration.TableEntriesState.TableEntriesCell cell = currentState.rows.get(i).cells.get(j);
    			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			TextView cellText = (TextView)li.inflate(R.layout.tablecelltext, null);
    	    	cellText.setText(cell.text);
    	    	// Worked example of the split below: a 480 px screen, 3 cells and 10 px table
    	    	// padding on each side give 480 / 3 - 20 = 140 px per cell; integer division drops
    	    	// any remainder.
    	    	Display display = getWindowManager().getDefaultDisplay();
    	    	// Split the screen width evenly among the row's cells
    	    	cellText.setWidth(display.getWidth() / currentState.rows.get(i).cells.size() - (table.getPaddingLeft() + table.getPaddingRight()));
    	    	row.addView(cellText);

    	        TableRow.LayoutParams trlp = (TableRow.LayoutParams)cellText.getLayoutParams();
    	        // The params are read after addView, which gives the cell TableRow.LayoutParams;
    	        // weight 1 on every cell shares leftover row space equally.
    	        trlp.weight = 1;
    	        cellText.setLayoutParams(trlp);
    		}
	    	table.addView(row);
    	}
    	
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		broadcastReceiver = new Receiver();        
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
	    
		AnimationMng.activityStarting(this);
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Called first on every result, whatever the request and result codes.
    	AnimationMng.activityExited(this);
    	
		switch(resultCode)
		{
		// A child returning RESULT_FIRST_USER finishes this activity as well, passing the close
		// down the stack.
		case Activity.RESULT_FIRST_USER:
			Log.v("Make me Droid", "Cascade close: activity "+this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean returnvalue = true;
    	// Back is always reported as handled and left to the state machine; other keys get the
    	// default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    GlobalState gs = Utils.getApplication(this);
    	    gs.getStateMachine().backPressed(this,currentState);
    	} else {
    		returnvalue = super.onKeyDown(keyCode, event);
    	}
	      
    	return returnvalue;  
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("BrineTec", "ShowHTMLActivity is being destroyed");
		
		// Removing the receiver balances the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
	}
	
    // Allows closing from another activity.
    private class Receiver extends BroadcastReceiver {
    	  /**
    	   * Any broadcast with the restart action finishes this activity through the state
    	   * machine.
    	   */
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		  gs.getStateMachine().finishActivityForResult(TableEntriesActivity.this);
    	  }
    }
    
}
