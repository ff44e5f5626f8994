/*
 * Builds a bottom bar of tappable items from the configuration's dock list, plus a second "more"
 * bar of registered extra actions followed by a quit item and a "..." item. Construction fills the
 * action list and builds the main bar, then attaches it. The two bars swap by removing one child
 * and adding the other at full size. Tapping a main item resolves its onselect target and asks the
 * state machine to browse there. When the target can become the exit state, the tap also records
 * it and queues the current activity to finish. Actions must be added with addMoreAction before
 * the more bar is built, because initMoreLayout reads the list each time it runs.
 */
package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

import java.util.ArrayList;

public class MMDDock extends LinearLayout
{
	/**
	 * Only the first five configured items are shown; with seven configured, items six and seven
	 * are ignored.
	 */
	private static final int MAX_DOCK_CUSTOM_ITEMS = 5; // maximum number of dock items shown
	
	private Context mContext;
	/**
	 * Both initMainLayout and initMoreLayout refresh this from the global state; _addItem and
	 * addSeparator read it, so one of those must run before any item is added.
	 */
	private Configuration config;

	/**
	 * Callback for a "more" action; after it returns, the dock switches back to the main bar.
	 */
	public interface IFunction
	{
		public void execute();
	}
	
	/**
	 * The image is a drawable resource id; the caption is a string resource id that is resolved
	 * only when the more bar is built.
	 */
	private class MoreItem
	{
		protected int imageResource;
		protected int captionResource;
		protected IFunction function;
	}
	
	private LinearLayout mainll;
	private LinearLayout morell; 
	private LinearLayout moreItem;
	private ArrayList<MoreItem> moreItems;
	
	private void initLayout()
	{
		// The list must exist before any layout is built, since initMoreLayout iterates it.
		moreItems = new ArrayList<MoreItem>();
		
		initMainLayout();
		
		showMainLayout();
	}
	
	public MMDDock(Context context) 
	{
		super(context);
		mContext = context;
		initLayout();
	}

	public MMDDock(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		initLayout();
	}
	
	// currently attached state
	private Configuration.State mAttachedState = null; 

	// dock item state that matches the attached state
	private Configuration.State mLatestMatchingState = null;
	
	public MMDDock(Context context, Configuration.State attachedState)
	{
		super(context);
		mContext = context;
		// The field initializer for mAttachedState runs after super() and before this line, so
		// this assignment is not overwritten.
		mAttachedState = attachedState;
		initLayout();
	}
	
	public void initMainLayout()
	{
		final GlobalState gs = Utils.getApplication(mContext);
		config = gs.getConfiguration();
		
		mainll = new LinearLayout(mContext);
		mainll.setOrientation(LinearLayout.HORIZONTAL);				
		
		for (int i = 0; i < config.dock.items.size() && i < MAX_DOCK_CUSTOM_ITEMS; i++)
		{
			final Configuration.Dock.DockItem dockItem = config.dock.items.get(i);
			
			// The String-path overload is used, so the icon comes from the configuration files
			// rather than from app resources.
			FrameLayout ll = addItem(mainll, dockItem.icon, dockItem.caption);
			
			final Configuration.State itemTargetstate = config.getOnSelectState(mContext, dockItem.onselect);
							
			// When an item targets the same state id as the attached state, that state is
			// remembered as the latest match.
			if (mAttachedState != null && itemTargetstate != null && mAttachedState.id.equals(itemTargetstate.id))
			{						
				mLatestMatchingState = mAttachedState;
			}
			else if (mLatestMatchingState != null && mLatestMatchingState != mAttachedState)
			{
				// nothing to do for non-matching items
			}
			
			ll.setOnClickListener(new View.OnClickListener()
			{					
				public void onClick(View v)
				{						
					// The target is resolved again at tap time instead of reusing itemTargetstate.
					Configuration.State state = config.getOnSelectState(mContext, dockItem.onselect);
					if (state != null)
					{
						// A tap on an item whose target has the attached state's id does nothing;
						// with no attached state, every resolvable target is browsed.
						if (mAttachedState == null || (mAttachedState != null && !mAttachedState.id.equals(state.id)))
						{
							// if the target state can become exit state, tell the state machine about it
							if (stateCanBecomeExitState(state))
							{
								// The exit state is set before browse runs.
								gs.getStateMachine().setExitStateId(mContext, state.id);
							}
							
							gs.getStateMachine().browse(mContext, dockItem.onselect, null, null, mAttachedState);											

							// finish this activity if target state is able to become exit state
							if (stateCanBecomeExitState(state))
							{
								// NOTE: Must run this in UI thread queue after this event is completed on UI thread
								v.post(new Runnable()
								{
									public void run() 
									{
										gs.getStateMachine().finishActivityForResult(mContext);
									}								
								});
							}
						}
					}
					else
						gs.getStateMachine().browse(mContext, dockItem.onselect, null, null, mAttachedState);
				}					
			});		

			// A separator follows every item, including the last one.
			addSeparator(mainll);
		
		}
		
	}
	
	/**
	 * Returns true by default. The email, URL, call, SMS and media-stream types return false. A
	 * free layout returns true only when its footer is visible.
	 */
	private boolean stateCanBecomeExitState(Configuration.State state)
	{
		boolean result = true;			
		switch (state.type)
		{
			case STATE_OPEN_EMAIL:
			case STATE_OPEN_URL:
			case STATE_MAKE_CALL:
			case STATE_SEND_SMS:
			case STATE_MEDIA_STREAM:
				result = false;
				break;
				
			case STATE_FREE_LAYOUT:
				result = ((Configuration.FreeLayoutState)state).hasVisibleFooter();
				break;
		}
		
		return result;
	}

	/**
	 * Each call builds a fresh morell from the current moreItems, so actions added later appear
	 * the next time this runs.
	 */
	private void initMoreLayout()
	{
		final GlobalState gs = Utils.getApplication(mContext);
		config = gs.getConfiguration();
		
		morell = new LinearLayout(mContext);	
		morell.setOrientation(LinearLayout.HORIZONTAL);			
					
		for (int i = 0; i < moreItems.size(); i++)
		{
			final MoreItem mi = moreItems.get(i);
			FrameLayout ll = addItem(morell, mi.imageResource, mContext.getResources().getString(mi.captionResource));						
			
			ll.setOnClickListener(new View.OnClickListener() 
			{							
				@Override
				public void onClick(View v) 
				{
					// The action runs first, then the main bar is restored.
					mi.function.execute();
					showMainLayout();					
				}				
			});
									
			addSeparator(morell);
		}		
				
		// The quit item is always placed after the registered actions.
		FrameLayout ll = addItem(morell, R.drawable.exit, mContext.getResources().getString(R.string.quit));	
		ll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				gs.getStateMachine().exitApplication(mContext);
			}				
		});	
		
		addSeparator(morell);
		
		// -1 with no path means the item shows no image, only the "..." caption.
		ll = addItem(morell, -1, "...");
		ll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showMainLayout();
			}				
		});
	}
	
	public void addMoreAction(int imageResource, int captionResource, IFunction function)
	{
		MoreItem mi = new MoreItem();
		mi.imageResource = imageResource;
		mi.captionResource = captionResource;
		mi.function = function;
		moreItems.add(mi);		
	}
	
	private void showMoreLayout()
	{
		// The more bar is rebuilt before the swap, so the view added below is always newly built.
		initMoreLayout();
		
		removeView(mainll);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		addView(morell, lp);
	}
	
	private void showMainLayout()
	{
		removeView(morell);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		// The same mainll built at construction is re-added, so dock items are not rebuilt from
		// later configuration changes.
		addView(mainll, lp);
	}
	
	/**
	 * This overload passes -1 as the resource id, so _addItem takes the file-path branch.
	 */
	private FrameLayout addItem(ViewGroup parent, String imageResource, String caption)
	{
		return _addItem(parent, -1, imageResource, caption);
	}
	
	private FrameLayout addItem(ViewGroup parent, int imageResource, String caption)
	{
		return _addItem(parent, imageResource, null, caption);
	}
	
	/**
	 * Builds a weighted container, an MMDFrameLayout with id dockItem, an optional 30 dp bottom
	 * gradient, and a vertical stack holding the image and caption. Returns the frame so the
	 * caller can attach the click listener.
	 */
	private FrameLayout _addItem(ViewGroup parent, int imageResourceId, String imageResourcePath, String caption)
	{						
		LinearLayout containerll = new LinearLayout(mContext);
		LinearLayout.LayoutParams containerlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Each container gets weight 1, so four items split the width into equal quarters, less
		// any 1 dp separators.
		containerlp.weight = 1;		
		parent.addView(containerll, containerlp);
				
		MMDFrameLayout ll = new MMDFrameLayout(mContext);
		ll.setId(R.id.dockItem);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		ll.setFocusable(true);
		ll.setClickable(true);
		containerll.addView(ll, lp);
		
		if (config.customization.bottomBar.showWhiteEffect)
		{
			TextView gradientBG = new TextView(mContext);
			gradientBG.setBackgroundResource(R.drawable.dockbottom);
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(mContext, 30), Gravity.BOTTOM);
			ll.addView(gradientBG, lp1);
		}

			
		LinearLayout subll = new LinearLayout(mContext);
		subll.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		ll.addView(subll, lp1);		


		// An image is added when either source is given; a non-null path wins over the resource
		// id.
		if (imageResourceId != -1 || imageResourcePath != null)
		{
			ImageView img = new ImageView(mContext);		
			
			if (imageResourcePath == null)
				img.setImageResource(imageResourceId);
			else
				Utils.setConfigIconToImage(mContext, imageResourcePath, img, false);
						
			LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The image takes weight 1, so it fills whatever height the caption leaves.
			sublp.weight = 1;
			img.setPadding(0, 1, 0, 0);
			subll.addView(img, sublp);		
		}
				
		// The caption must be non-null; an empty string adds no text view.
		if (!caption.equals(""))
		{
			TextView title = new TextView(mContext);
			title.setText(caption);				
			if (config.customization != null)
			{
				try
				{
					// A colour string that cannot be parsed leaves the default text colour,
					// because the exception is swallowed.
					title.setTextColor(Color.parseColor(config.customization.bottomBar.textColor));				
				}
				catch (Exception e)
				{
					
				}
			}

			// The value is in scaled pixels, the default unit of setTextSize.
			title.setTextSize(11);
			
			title.setLines(1);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setGravity(Gravity.CENTER);				
			LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
			subll.addView(title, sublp);
		}
		
		return ll;
	}
	
	private void addSeparator(ViewGroup parent)
	{
		// The separator is 1 dp wide and full height, and is added only when enabled in the
		// bottom-bar customization.
		if (config.customization.bottomBar.showDockItemsSeparator)
		{
			ImageView divider = new ImageView(mContext);
			
			try
			{				
				ColorDrawable c = new ColorDrawable(Color.parseColor(config.customization.bottomBar.dockItemsSeparatorColor));
				
				divider.setImageDrawable(c);
			}
			catch (IllegalArgumentException e)
			{
				// Falls back to black when the configured colour string is not a valid colour.
				divider.setImageResource(R.color.black);
			}

			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(mContext, 1), LayoutParams.MATCH_PARENT);
			parent.addView(divider, lp);
		}
	}
}
