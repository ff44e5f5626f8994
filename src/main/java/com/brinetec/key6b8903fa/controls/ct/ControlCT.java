/*
 * Base type for every layout control. It holds the Android context, the configuration entry, the
 * view built by initLayout, the parent container and a data source object. Every hook is a no-op
 * or a neutral default for subclasses to override. The custom writeObject and readObject only
 * print, so serialization writes none of its fields. The size helpers turn the configured width
 * and height into pixels.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.IOException;
import java.io.Serializable;

public class ControlCT  implements Serializable
{
	/**
	 * Null until initLayout builds it; ContainerCT uses that to skip children that are not laid
	 * out.
	 */
	protected View view;

	/**
	 * Set by ContainerCT when it builds this control; null for a control built outside a
	 * container.
	 */
	public ContainerCT parentCT = null;
	
	protected Context context;
	public Configuration.FreeLayoutState.Control control;
	
	public DataSourceMng.DataSourceBaseObject dsobj = null;

	public ControlCT(Context context, Configuration.FreeLayoutState.Control control){
		this.context = context;
		this.control = control;
	}
	
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState) {
	}

	public View getView() {
		return view;
	}

	public void release() {
	}
	
	public DataSourceMng.DataSourceBaseObject getDataSourceBaseObject() {
		return dsobj;		
	}
	
	public void setDataSourceBaseObject(DataSourceMng.DataSourceBaseObject dsobj) {
		this.dsobj = dsobj;
	}
	
	/**
	 * A null form field and a true validity check are the defaults for controls that are not form
	 * inputs.
	 */
	public Object getFormField() {
		return null;
	}

	public boolean isFormFieldValid()
	{
		return true;
	}

	public void onSaveInstanceState(Bundle outState){
	};
	public void onRestoreInstanceState(Bundle savedInstanceState){
	}
	public void onStart(){
	};
	public void onStop(){
	};
	public void onPause(){
	}
	public void onResume(){
	}
	public boolean backKeyPressed() {
		return false;
	}
	
	public void setPreview(Object previewObject)
	{
	}
	
	public Uri getOpenFileUri() {
		return null;
	}

private void writeObject(java.io.ObjectOutputStream out) throws IOException
{
	System.out.println("writeObject");
}

private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
{
	System.out.println("readObject");
}

	public int	 userWidthRequirement()
	{
		int x = -1; // Fill parent

		// A width of 0 means no requirement. In percent mode, width 50 on a 1080 px screen gives
		// 50 * 1080 / 100 = 540 px. Percent mode needs the context to be an Activity, or the cast
		// throws.
		if (control.width != 0)
		{
			if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
			{
				x = (control.width * Utils.getScreenWidth((Activity)context))/100;				
			}
			else
				x = Utils.convertDpToPx(context, control.width);
		}
		return x;
	}

	public int	 userHeightRequirement()
	{
		int x = -1; // Fill parent

		// Same rule as the width: 0 means fill parent, percent is taken of the screen height, and
		// other units are dp converted to pixels.
		if (control.height != 0)
		{
			if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
			{
				x = (control.height * Utils.getScreenHeight((Activity)context))/100;
			}
			else
				x = Utils.convertDpToPx(context, control.height);
		}
		
		return x;
	}

}
