package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.model.Configuration;

/**
 * A row of a table. It has no view of its own: its cells' views are
 * placed in the table grid (MMDTableLayout) by TableCT.
 * 
 */
public class TableRowCT extends ContainerCT {

	public TableRowCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		for (int i = 0; i < this.children.size(); i++) {
			this.children.get(i).initLayout(parent, savedInstanceState);
		}
	}
}
