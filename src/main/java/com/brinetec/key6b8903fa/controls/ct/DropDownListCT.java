/*
 * Wraps an MMDSpinner whose entries are the strings in the control's values list, and whose
 * selected entry is the form value. Selecting an entry looks up the action at the same position in
 * valuesActions and, if that action is not empty, passes it to the state machine together with a
 * data source object built for this control. A private SpinnerAdapter reads the values list on
 * every call and styles the closed view using the control's color, size and font flags. The
 * selected position is saved and restored by index.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDSpinner;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

public class DropDownListCT extends ControlCT { 

	Configuration.FreeLayoutState.DropDownListControl ddlc;
	MMDSpinner sView;
	
	public DropDownListCT(Context context, Configuration.FreeLayoutState.Control control) {
		super (context, control);
	}
	
	@Override	
	public void initLayout(ViewGroup parent,Bundle savedInstanceState) {
		view = new MMDSpinner(context);
		ddlc = (Configuration.FreeLayoutState.DropDownListControl)control; 
		sView = (MMDSpinner)view;
		sView.setControl(this);
		sView.setAdapter(new DropDownListAdapter());
		sView.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // When valuesActions is not empty it is read at the spinner position, so it needs
                // at least as many entries as values.
                if (ddlc.valuesActions.size() > 0)
                {
                    String action = ddlc.valuesActions.get(position);
                    if (!action.equals(""))
                    {
                        GlobalState gs = Utils.getApplication(context);
                        // The same data source object is stored in the global state and passed to
                        // browse, so both refer to this control's data.
                        DataSourceMng.DataSourceBaseObject localDSI = DataSourceMng.getDataSourceBaseObjectForControl(DropDownListCT.this);
                        gs.setDataSourceBaseObject(localDSI);
                        gs.getStateMachine().browse(context, action, UIHelper.getControlCapableStateFromContext(context), localDSI, control.state);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
	}
	
	@Override
 	public Object getFormField() {
		// Returns the selected string from values, or null if nothing is selected.
		return sView.getSelectedItem();
	}
	
	private class DropDownListAdapter implements SpinnerAdapter {

		@Override
		public int getCount() {
			return ddlc.values.size();
		}

		@Override
		public Object getItem(int index) {
			return ddlc.values.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Every item has ID 0, which is why hasStableIds reports false.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			TextView tv = (TextView)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinnerentry, parent, false);
			tv.setText(ddlc.values.get(position));
			// Color.parseColor throws on a string it cannot parse, so color must be a valid color
			// string such as "#RRGGBB".
			tv.setTextColor(Color.parseColor(ddlc.color));
			tv.setTextSize(ddlc.size);
			// When both flags are set the result is BOLD_ITALIC; when neither is set, the inflated
			// layout keeps its own typeface.
			if (ddlc.bold && ddlc.italic)
				tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
			else if (ddlc.bold)
				tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			else if (ddlc.italic)
				tv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			return tv;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return ddlc.values.size() == 0;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {			
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {			
			TextView tv = (TextView)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinnerentry, parent, false);
			tv.setText(ddlc.values.get(position));
			// Dropdown rows get padding but none of the color, size or font styling applied to the
			// closed view.
			tv.setPadding(10, 20, 10, 20);
			return tv;
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Only the position is stored, so a restore assumes values has the same order and length.
		savedInstanceState.putSerializable(control.uniqueInternalID + "_selected_value", sView.getSelectedItemPosition());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// getInt returns 0 when the key is missing, so in that case the first entry is selected.
		int position = savedInstanceState.getInt(control.uniqueInternalID + "_selected_value");
		sView.setSelection(position);
	}
}
