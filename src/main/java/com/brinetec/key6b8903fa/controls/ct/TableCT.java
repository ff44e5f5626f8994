/*
 * Lays out a table widget whose children are row containers holding cells, placing all the cells
 * in one MMDTableLayout grid sized by the row count and by the widest row. Cells are added row by
 * row and column by column, and short rows are padded with empty views so that each grid slot gets
 * exactly one view. A row's childrenPosition sets the horizontal alignment of its cells, and each
 * cell's position sets its vertical alignment. Start, stop, pause and resume are forwarded to the
 * rows.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.brinetec.key6b8903fa.controls.MMDTableLayout;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * Table of rows (TableRowCT) of cells (TableCellCT). The cells of all rows are
 * laid out in one grid (MMDTableLayout), so that columns are aligned.
 * 
 */
public class TableCT extends ContainerCT {
	protected MMDTableLayout tlview;

	public TableCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		// The widest row gives the number of columns
		int cols = 0;
		for (int i = 0; i < this.children.size(); i++) {
			// Every child must be a ContainerCT, or this cast throws ClassCastException.
			cols = Math.max(cols, ((ContainerCT)this.children.get(i)).children.size());
		}
		int rows = this.children.size();

		this.view = new MMDTableLayout(context, cols, rows);
		tlview = (MMDTableLayout)view;
		tlview.setControl(this);
		tlview.setBackgroundImage(control.bgImg);
		tlview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		tlview.setBorder(control.borderColor, control.borderSize);
		tlview.setCornerRadius(control.roundCornersRadius);

		for (int i = 0; i < rows; i++) {
			ContainerCT row = (ContainerCT)this.children.get(i);
			// The row is initialised with the grid as its parent; it builds no view of its own, so
			// its cells' views are taken from it below.
			row.initLayout((ViewGroup) view, savedInstanceState);

			// 0 = left, 1 = center, otherwise right
			int horizontalGravity;
			if (((Configuration.FreeLayoutState.Container)row.control).childrenPosition == 0) {
				horizontalGravity = Gravity.LEFT;
			} else if (((Configuration.FreeLayoutState.Container)row.control).childrenPosition == 1) {
				horizontalGravity = Gravity.CENTER_HORIZONTAL;
			} else {
				horizontalGravity = Gravity.RIGHT;
			}

			for (int j = 0; j < cols; j++) {
				// Columns beyond this row's cell count, and cells without a view, both fall to the
				// filler branch.
				ControlCT cellCT = (j < row.children.size()) ? row.children.get(j) : null;
				View cell = (cellCT != null) ? cellCT.getView() : null;

				// The grid needs a view in every place: fill short rows with empty views
				if (cell == null) {
					cell = new View(context);
					// A 0 by 0 filler keeps each row at exactly cols slots, so the cells of later
					// rows stay in their own columns.
					cell.setLayoutParams(new MMDTableLayout.TableLayoutParams(0, 0));
					tlview.addView(cell);
					continue;
				}

				// The third argument is 0 for cells with accurateSize and 1 for all others.
				MMDTableLayout.TableLayoutParams lp = new MMDTableLayout.TableLayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,
					cellCT.control.accurateSize ? 0 : 1
				);
				// 0 = top, 1 = center, otherwise bottom
				if (cellCT.control.position == 0) {
					// Example: a row with childrenPosition 1 and a cell with position 2 give
					// CENTER_HORIZONTAL | BOTTOM.
					lp.gravity = horizontalGravity | Gravity.TOP;
				} else if (cellCT.control.position == 1) {
					lp.gravity = horizontalGravity | Gravity.CENTER_VERTICAL;
				} else {
					lp.gravity = horizontalGravity | Gravity.BOTTOM;
				}

				UIHelper.setMarginsDp(lp, 
						view,
						cellCT.control.margin.left,
						cellCT.control.margin.top,
						cellCT.control.margin.right,
						cellCT.control.margin.bottom);

				cell.setLayoutParams(lp);
				tlview.addView(cell);
			}
		}

		UIHelper.setPaddingDp(view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);
	}

	// The rows have no view of their own: pass the life cycle to them directly
	@Override
	public void onStart() {
		// The rows start before the grid view, and onStop reverses that by stopping the grid
		// first.
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onStart();
		}
		tlview.onStart();
	}

	@Override
	public void onStop() {
		tlview.onStop();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onStop();
		}
	}

	@Override
	public void onPause() {
		// Pause and resume reach only the rows; the grid view is not called.
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onPause();
		}
	}

	@Override
	public void onResume() {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onResume();
		}
	}
}
