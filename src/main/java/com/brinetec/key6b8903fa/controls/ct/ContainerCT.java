/*
 * Groups child controls that are built from the container's configured children at construction.
 * Lifecycle calls, saved state and back-key presses are forwarded to the children. It also gathers
 * named form attachments in insertion order. initLayout only creates an empty linear layout; it
 * does not lay out the children.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.model.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContainerCT extends ControlCT {
	public static enum AttachedFormItemType {PICTURE, BITMAP};

	/**
	 * LinkedHashMap keeps names in first-insertion order; setting an existing name again replaces
	 * its item but keeps its place.
	 */
	public class AttachedFormItems extends LinkedHashMap<String, AttachedFormItem>{
	}
	
	public class AttachedFormItem{
		public AttachedFormItemType type;
		
		public Object value;
	}
	
	public AttachedFormItems attachedFormItems = null;
	
	public ArrayList<ControlCT> children = new ArrayList<ControlCT>();
	public ArrayList<ControlCT> dynamicChildren = null;
	
	public ContainerCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		// Called from the constructor, so children exist before initLayout. An override in a
		// subclass runs before that subclass's own field initializers.
		makeChildrenCT();
	}

	@Override
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState)
	{
		
		view = new MMDLinearLayout(context);
	}
	
	protected void makeChildrenCT() {
		Configuration.FreeLayoutState.Container container = (Configuration.FreeLayoutState.Container)control;
		for (int i = 0; i < container.children.size(); i++) {
			Configuration.FreeLayoutState.Control childControl = container.children.get(i);
			ControlCT ct = childControl.makeCT(context);
			// Configured children whose makeCT returns null are left out of the tree.
			if (ct != null) {
				ct.parentCT = this;
				children.add(ct);
			}
		}
	}
	
	/**
	 * Releases the subtree depth first. children is nulled here, so release must be the last call
	 * made on this container.
	 */
	public void release() {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).release();
		}
		children.clear();
		children = null;
		super.release();
	}
	
	public void setAdditionalFormData(String name, AttachedFormItemType type, Object value) {
		if (attachedFormItems == null)
			attachedFormItems = new AttachedFormItems();
		AttachedFormItem attachedFormItem = new AttachedFormItem();
		attachedFormItem.type = type;
		attachedFormItem.value = value;
		attachedFormItems.put(name, attachedFormItem);
	}
	
	public void onSaveInstanceState(Bundle outState){
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onSaveInstanceState(outState);
		}
	};
	public void onRestoreInstanceState(Bundle savedInstanceState){
		for (int i = 0; i < children.size(); i++) {
			children.get(i).onRestoreInstanceState(savedInstanceState);
		}
	}
	/**
	 * Lifecycle calls reach only children whose view exists, meaning their layout has been built;
	 * save and restore go to every child.
	 */
	public void onStart(){
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).getView() != null) {
				children.get(i).onStart();
			}
		}
	};
	public void onStop(){
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).getView() != null) {
				children.get(i).onStop();
			}
		}
	};
	public void onPause(){
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).getView() != null) {
				children.get(i).onPause();
			}
		}
	}
	public void onResume(){
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).getView() != null) {
				children.get(i).onResume();
			}
		}
	}
	/**
	 * The container's own handling comes first; the first child that returns true stops the
	 * search, and the later children are not asked.
	 */
	public boolean backKeyPressed() {
		if (!super.backKeyPressed()) {
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).backKeyPressed())
					return true;
			}
			return false;
		}
		else {
			return true;
		}
	}
}
