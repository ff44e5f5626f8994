package com.brinetec.key6b8903fa.controls.ct;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.FormManager;
import com.brinetec.key6b8903fa.model.UIHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * Gestione del datetime picker: prende la data o l'ora scelta dall'utente.
 * 
 * L'oggetto dati nel caso di data ha prefisso 'date://' seguito dai secondi, nel caso di ora 'time://' seguito dai secondi nella giornata
 */

public class DateTimeCT extends ControlCT {
	
	protected Button button;
	protected Configuration.FreeLayoutState.DateTimeControl dtc;
	/**
	 * Null means nothing has been picked yet; each later pick edits this same object in place.
	 */
	protected Calendar setDate = null;

	public DateTimeCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent,Bundle savedInstanceState) {
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctdatetime, parent, false);
		dtc = (Configuration.FreeLayoutState.DateTimeControl)control; 
		// The cast works only while the root of the inflated layout is itself a Button.
		button = (Button)view;
		updateControlDisplay();
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar c;
				// The dialog opens on the last picked value or, if there is none, on the current
				// time.
				if (setDate==null)
					c = new GregorianCalendar();
				else
					c = setDate;
				if (dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE) {
					DatePickerDialog d = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							if (setDate==null){
								setDate = new GregorianCalendar();
								// Starting from epoch zero instead of now keeps the current
								// clock's seconds and milliseconds out of the stored value.
								setDate.setTimeInMillis(0);
							}
							setDate.set(year, monthOfYear, dayOfMonth);
							updateControlDisplay();
						}
					},c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					d.show();
				}
				else {
					TimePickerDialog d = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if (setDate==null){
								setDate = new GregorianCalendar();
								setDate.setTimeInMillis(0);
							}
							// Year, month and day are set to zero here; in time mode only the hour
							// and minute are read back.
							setDate.set(0,0,0,hourOfDay, minute, 0);
							updateControlDisplay();
						}
					},c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
					d.show();
				}				
			}
		});		
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}
	
	@Override
	public Object getFormField() {
		Calendar c;
		if (setDate==null)
			c = new GregorianCalendar();
		else
			c = setDate;
		
		String s;
		if (dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE) {
			s="date://"+c.getTimeInMillis()/1000;
		}
		else
		{
			int timeSec = c.get(Calendar.HOUR_OF_DAY)*3600+c.get(Calendar.MINUTE)*60;
			s="time://"+timeSec;
		}
		return s;
	}
	
	private void updateControlDisplay() {
		Calendar c;
		if (setDate==null)
			c = new GregorianCalendar();
		else
			c = setDate;
		if (dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE) {
			String dateStr = FormManager.convertCalendarToDateString(context, c);
			// Each separator gets a space on both sides, so "/" becomes " / "; the dot is escaped
			// because replaceAll takes a regex.
			dateStr = dateStr.replaceAll("/", " / ");
			dateStr = dateStr.replaceAll("-", " - ");
			dateStr = dateStr.replaceAll("\\.", " \\. ");
			System.out.println("set text button to "+dateStr);
			button.setText(" " + dateStr + " ");
		}
		else {
			String dateStr = FormManager.convertCalendarToTimeString(context, c);
			dateStr = dateStr.replaceAll(":", " : ");
			button.setText(" " + dateStr + " ");
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The key includes the control's unique ID so several controls can share one Bundle; a
		// null setDate is restored as null, and the label then shows the current time.
		savedInstanceState.putSerializable(control.uniqueInternalID + "_date", setDate);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		setDate = (Calendar) savedInstanceState.get(control.uniqueInternalID + "_date");
		updateControlDisplay();
	}
}
