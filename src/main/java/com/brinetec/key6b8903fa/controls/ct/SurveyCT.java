/*
 * Runs a configured survey or quiz inside a layout control. initLayout builds a vertical container
 * holding a ViewFlipper, looks up the attached survey, and either launches it or shows a no-survey
 * message. Each screen (welcome, question, answer feedback, end, already-done) is built as a fresh
 * RelativeLayout and appended to the flipper. The Start, Next and Try-again buttons all call
 * surveyShowNextPage, which reads and updates the shared SurveyStatus (currentPage, showingAnswer,
 * showingPagesStarted) to pick the next screen. Checkbox listeners and text watchers write the
 * user's choices into SurveyStatus, where they are scored per page, totalled on the end screen,
 * optionally emailed as JSON and, for single-usage surveys, recorded in SharedPreferences so a
 * later launch shows the already-done screen.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.FlexiDistributedGridLayout;
import com.brinetec.key6b8903fa.controls.MMDButton;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.controls.MMDScrollView;
import com.brinetec.key6b8903fa.controls.MMDTextInputControl;
import com.brinetec.key6b8903fa.controls.MMDTextView;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.SurveyMng;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the context, control and view fields inherited from ControlCT; view is set in initLayout,
 * and every survey screen is added beneath it.
 */
public class SurveyCT extends ControlCT {

	// CONFIG
	protected Configuration.Survey survey = null;
	/**
	 * The same control object passed to the constructor, cast to its survey subtype; it supplies
	 * the attached survey id, the text colour and the optional font file name.
	 */
	protected Configuration.FreeLayoutState.SurveyControl sControl;
	/**
	 * Per-run answer state, replaced by a new instance each time surveyLaunchSurvey runs, so a
	 * restart starts with nothing checked and no scores.
	 */
	protected SurveyStatus surveyStatus;


	// INSTANCE DATA
	protected MMDLinearLayout mainView = null;
	/**
	 * Holds every page shown in the current run; pages are appended and never removed until
	 * surveyRestart clears them, so the displayed page is the last child.
	 */
	protected ViewFlipper viewFlipper = null;


	// CONSTRUCTOR ----------------------------------------------------------------------------------
	public SurveyCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		// The cast requires the control to be a SurveyControl; any other subtype throws
		// ClassCastException here, before any layout is built.
		sControl = (Configuration.FreeLayoutState.SurveyControl) control;
	}



	// PUBLIC INIT LAYOUT ---------------------------------------------------------------------------
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {

		// main view
		view = new MMDLinearLayout(context);
		// mainView and the inherited view refer to the same object; mainView only saves repeated
		// casts.
		mainView = (MMDLinearLayout) view;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setControl(this);
		mainView.setBaselineAligned(false);
		mainView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		mainView.setBorder(control.borderColor, control.borderSize);
		mainView.setCornerRadius(control.roundCornersRadius);

		// create ViewFlipper
		viewFlipper = new ViewFlipper(context);
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		viewFlipper.setLayoutParams(lp);
		// The flipper's first page appears without animation; slide animations are installed only
		// after the first showNext call.
		viewFlipper.setAnimateFirstView(false);
		mainView.addView(viewFlipper);


		// fill layout and run survey (or print "No survey" text)
		GlobalState gs = Utils.getApplication(context);
		Configuration cx = gs.getConfiguration();
		// A null lookup result, for example when the attached id matches no configured survey,
		// leads to the no-survey message instead of a run.
		survey = cx.getSurveyFromID(sControl.attachedSurvey);
		if (survey != null) {
			surveyLaunchSurvey();
		}
		else {
			surveyShowNoSurvey();
		}


		// include padding as specified in control
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}




	// PUBLIC ON START ------------------------------------------------------------------------------
	public void onStart() {
		// Lifecycle calls only forward to ControlCT; survey progress is neither saved nor reset
		// here.
		super.onStart();
	}




	// PUBLIC ON STOP -------------------------------------------------------------------------------
	public void onStop() {
		super.onStop();
	}




	// SURVEY METHODS -------------------------------------------------------------------------------

	// go to first page
	protected void surveyLaunchSurvey() {

		// reset survey status
		surveyStatus = new SurveyStatus(survey);

		// check if it can be run, if not display error
		if (surveyCanBeRun() == false) {
			// Reached only for a single-usage survey whose completion flag is already stored; no
			// SurveyStatus pages are shown in that case.
			surveyShowAlreadyDone();
		}

		// if can be run show welcome (if present) or directly first page
		else {
			// With the welcome page off, surveyShowNextPage is called while showingPagesStarted is
			// still false, which goes straight to the question at index 0.
			if (survey.config.welcome.active) {
				surveyShowWelcome();
			}
			else {
				surveyShowNextPage();
			}
		}
	}

	// retry survey from first page
	protected void surveyRestart() {

		// reset layout and relaunch Survey
		viewFlipper.removeAllViews();
		// The old pages were removed just before this call so the flipper holds only the new run.
		// Relaunching creates a fresh SurveyStatus, discarding earlier answers and scores, and
		// runs the can-be-run check again.
		surveyLaunchSurvey();

	}


	// welcome page screen
	protected void surveyShowWelcome() {
		// The welcome screen has no answer state; its Start button enters the same navigation path
		// as the Next buttons.
		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);

		// padding in pixels
		int dp5 = Utils.convertDpToPx(context, 5);

		// main vertical container
		LinearLayout mainll = new LinearLayout(context);
		mainll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainll.setLayoutParams(lp);
		rl.addView(mainll);

		MMDTextView tmpText = surveyMakeText();
		tmpText.setText(survey.config.welcome.text);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tmpText.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		tmpText.setLayoutParams(lp);
		mainll.addView(tmpText);

		// button
		View start = surveyMakeButton(context.getString(R.string.survey_start));
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		lp.setMargins(dp5, dp5, dp5, dp5);
		start.setLayoutParams(lp);
		mainll.addView(start);

		// Debounced listener: a second tap within one second of the previous tap is ignored, so
		// one press cannot push the survey forward two pages.
		start.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				surveyShowNextPage();

			}
		});

		surveyShowPageWithAnimation(rl);
	}
	
	// already participated screen
	protected void surveyShowAlreadyDone() {
		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);


		// main text
		MMDTextView tmpText = surveyMakeText();
		// The goodbye text, when active, is reused as the already-done message; otherwise the
		// default string resource is shown.
		if (survey.result.goodbye.active) {
			tmpText.setText(survey.result.goodbye.text);
		}
		else {
			tmpText.setText(context.getString(R.string.survey_already_answered));
		}
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tmpText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		tmpText.setLayoutParams(lp);
		rl.addView(tmpText);

		surveyShowPageWithAnimation(rl);

	}



	// show next page in Survey
	protected void surveyShowNextPage() {

		// close keyboard if open
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before changing page so it does not stay open over the next
		// screen after text input. The cast assumes the control's context is an Activity.
		if (inputManager!=null) {
			View currentfocus = ((Activity)context).getCurrentFocus();
			if (currentfocus != null) {
				inputManager.hideSoftInputFromWindow(currentfocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}


		// check current mode and decide if next question or next answer
		
		// current page has not answer page OR it is not started -> next question page
		boolean isNextQuestionPage = false;
		// Navigation state machine. Example with two pages, page 0 scored and page 1
		// NOANSWERNEEDED: the first call (not started) shows question 0; the next press finds a
		// scored page and shows its answer; the next press (showingAnswer true) clears the flag
		// and advances to question 1; the next press finds no answer needed and, since 1+1 is not
		// less than 2, shows the end screen.
		if (surveyStatus.showingAnswer == false && surveyStatus.showingPagesStarted == true) {
			// check if there is an answer page to show or not
			if (survey.pages.get(surveyStatus.currentPage).answer.type != Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerType.NOANSWERNEEDED) {
				// it is expecting an answer, show it
				surveyStatus.showingAnswer = true;
				surveyShowAnswer();
			}
			else {
				// it is not expecting an answer, we actually show next question page
				isNextQuestionPage = true;
			}
		}
		else {
			// Taken on the very first call and when leaving an answer page; clearing showingAnswer
			// means the next press goes back through the answer check for whichever question is
			// shown next.
			isNextQuestionPage = true;
			surveyStatus.showingAnswer = false;
		}


		if (isNextQuestionPage) {
			// we do this only in CASE we need to show next question page
			
			// check if we need to show next page or end results
			if (surveyStatus.showingPagesStarted == false && survey.pages.size() > 0) {
				// start page show
				surveyShowQuestion();
			}
			else {
				// retry current if configuration option was set and user was not right
				if (survey.pages.size() > 0 && survey.pages.get(surveyStatus.currentPage).answer.retryUntilRight == true && surveyStatus.resultPages.get(surveyStatus.currentPage).answerWasRight == false) {
					// Retry re-renders the same question without resetting its result page, so
					// earlier checks and typed text reappear: the checkbox icons and input fields
					// are built from the stored state.
					surveyShowQuestion();
				}
				// go to next question page
				else if (surveyStatus.currentPage+1 < survey.pages.size()) {
					// get next page
					surveyStatus.currentPage++;
					surveyShowQuestion();
				}
				else {
					// end of pages and no retry, display end result
					surveyShowEndScreen();
				}
			}
			// Set after every question-path decision, including the end screen, so later presses
			// take the answer-or-advance route instead of restarting at page 0.
			surveyStatus.showingPagesStarted = true;
		}
	}

	
	// show a question page
	protected void surveyShowQuestion() {
		GlobalState gs = Utils.getApplication(context);
		String appkey = context.getString(R.string.app_key);

		// Both the page configuration and its result page are addressed by currentPage, relying on
		// the two lists having the same order and length as built by SurveyStatus.
		Configuration.Survey.SurveyPage page = survey.pages.get(surveyStatus.currentPage);

		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);

		// padding in pixels
		int dp5 = Utils.convertDpToPx(context, 5);



		// main vertical container
		LinearLayout mainll = new LinearLayout(context);
		mainll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainll.setLayoutParams(lp);
		rl.addView(mainll);
		
		// The scroll area gets weight 1 and the Next button weight 0, so any leftover height goes
		// to the scrolling content and the button keeps its natural height below it.
		MMDScrollView scrollview = new MMDScrollView(context);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		scrollview.setLayoutParams(lp);
		mainll.addView(scrollview);
		
		MMDLinearLayout tmpll = new MMDLinearLayout(context);
		tmpll.setOrientation(LinearLayout.VERTICAL);
		tmpll.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tmpll.setLayoutParams(lp);
		scrollview.addView(tmpll);
		
		// question text
		MMDTextView tmpText = surveyMakeText();
		tmpText.setText(page.header.text);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tmpText.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.setMargins(dp5, dp5, dp5, dp5);
		tmpText.setLayoutParams(lp);
		tmpll.addView(tmpText);

		// question picture
		MMDImageView questionPicture = new MMDImageView(context);
		// Picture paths in the configuration are relative to the app's configuration folder for
		// this app key; the bitmap comes through the shared image cache.
		String fullFileNameToPicture = Utils.getAppConfigurationFolder(appkey) + page.header.picture;
		questionPicture.setImageBitmap(gs.getImageCache().loadImageFromPath(fullFileNameToPicture));
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.setMargins(dp5, dp5, dp5, dp5);
		questionPicture.setLayoutParams(lp);
		tmpll.addView(questionPicture);

		// question options
		surveyBuildChoices(tmpll);


		// button
		View next = surveyMakeButton(context.getString(R.string.survey_next));
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		lp.setMargins(dp5, dp5, dp5, dp5);
		next.setLayoutParams(lp);
		mainll.addView(next);

		// Pressing Next does not score anything itself; surveyShowNextPage decides whether to show
		// answer feedback or move on.
		next.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				surveyShowNextPage();
			}
		});

		surveyShowPageWithAnimation(rl);

	}


	// creates a FlexiDistributedGridLayout
	protected FlexiDistributedGridLayout surveyBuildFlexiGridForChoice(int dpMinWidth, int dpMaxWidth) {
		// The min and max widths are passed through as given; every caller converts dp to pixels
		// before calling. The grid is sized to wrap its content inside the question's vertical
		// list.
		FlexiDistributedGridLayout mainll= new FlexiDistributedGridLayout(context, dpMinWidth, dpMaxWidth);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainll.setLayoutParams(lp);
		return mainll;
	}

	
	// builds choices depending on layout type
	protected void surveyBuildChoices(LinearLayout layout) {
		// Picks one of seven layouts from page.choices.layout. List layouts add one grid cell per
		// choice item, and index i links item i to resultChoices[i]. Input layouts use only item 0
		// and resultChoices[0]. If no layout matches, nothing is added.
		GlobalState gs = Utils.getApplication(context);
		String appkey = context.getString(R.string.app_key);

		FlexiDistributedGridLayout mainll = null;

		Configuration.Survey.SurveyPage page = survey.pages.get(surveyStatus.currentPage);

		// padding in pixels
		int dp5 = Utils.convertDpToPx(context, 5);


		// type is text only
		// --------------------------------
		if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.TEXTONLY1) {
			// Text-only cells: an optional checkbox on the left, then the choice text taking the
			// remaining width.
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 150), Utils.convertDpToPx(context, 300));

			for (int i=0; i<page.choices.items.size(); i++) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(i);
				MMDLinearLayout ll1 = new MMDLinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);

				
				// create clickable checkbox if selection mode is set (if none don't)
				if (page.choices.selectionMode != Configuration.Survey.SurveyPage.SurveySelectionMode.NONE) {
					// Unless the selection mode is NONE, the checkbox is added first, so it sits
					// at the start of the cell. The whole cell ll1, not just the icon, becomes the
					// click target, so tapping the text also toggles the choice.
					View checkbox = surveyMakeCheckBox(ll1, page.choices.selectionMode, surveyStatus.resultPages.get(surveyStatus.currentPage), surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(i));
					ll1.addView(checkbox);
				}
				
				// text
				MMDTextView tmpText = surveyMakeText();
				tmpText.setText(choice.text);
				tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tmpText.setGravity(Gravity.LEFT);
				tmpText.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				tmpText.setLayoutParams(lp);
				ll1.addView(tmpText);
			}

		}


		// type is image only
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.IMGONLY1) {
			// Image-only cells use a wider grid range (250 to 400 dp) than the text layouts (150
			// to 300 dp).
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 250), Utils.convertDpToPx(context, 400));

			for (int i=0; i<page.choices.items.size(); i++) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(i);
				MMDLinearLayout ll1 = new MMDLinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);
				
				// create clickable checkbox if selection mode is set (if none don't)
				if (page.choices.selectionMode != Configuration.Survey.SurveyPage.SurveySelectionMode.NONE) {
					View checkbox = surveyMakeCheckBox(ll1, page.choices.selectionMode, surveyStatus.resultPages.get(surveyStatus.currentPage), surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(i));
					ll1.addView(checkbox);
				}
				
				MMDImageView choicePicture = new MMDImageView(context);
				String fullFileNameToPicture = Utils.getAppConfigurationFolder(appkey) + choice.picture;
				// The bitmap is loaded with the same 250 by 400 dp bounds used for the grid, while
				// the view itself is fixed at 200 dp wide.
				choicePicture.setImageBitmap(gs.getImageCache().loadImageFromPathWithMax(fullFileNameToPicture, Utils.convertDpToPx(context, 250), Utils.convertDpToPx(context, 400)));
				choicePicture.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				choicePicture.setLayoutParams(lp);
				ll1.addView(choicePicture);
			}

		}


		// type is image left and text next
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.IMGTEXT1) {
			// Image-left layout: checkbox, then a fixed 64 dp square thumbnail with weight 0, then
			// text with weight 1 filling the rest of the row.
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 250), Utils.convertDpToPx(context, 400));

			for (int i=0; i<page.choices.items.size(); i++) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(i);
				MMDLinearLayout ll1 = new MMDLinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);
				
				// create clickable checkbox if selection mode is set (if none don't)
				if (page.choices.selectionMode != Configuration.Survey.SurveyPage.SurveySelectionMode.NONE) {
					View checkbox = surveyMakeCheckBox(ll1, page.choices.selectionMode, surveyStatus.resultPages.get(surveyStatus.currentPage), surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(i));
					ll1.addView(checkbox);
				}				
				
				// picture
				MMDImageView choicePicture = new MMDImageView(context);
				String fullFileNameToPicture = Utils.getAppConfigurationFolder(appkey) + choice.picture;
				// Decoding is capped at 64 dp in each direction to match the view size, which
				// keeps thumbnails from being loaded at full resolution.
				choicePicture.setImageBitmap(gs.getImageCache().loadImageFromPathWithMax(fullFileNameToPicture, Utils.convertDpToPx(context, 64), Utils.convertDpToPx(context, 64)));
				choicePicture.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 64), Utils.convertDpToPx(context, 64));
				lp.weight = 0;
				choicePicture.setLayoutParams(lp);
				ll1.addView(choicePicture);

				// text
				MMDTextView tmpText = surveyMakeText();
				tmpText.setText(choice.text);
				tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tmpText.setGravity(Gravity.LEFT);
				tmpText.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp1.weight = 1;
				tmpText.setLayoutParams(lp1);
				ll1.addView(tmpText);

			}

		}


		// type is image above text
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.IMGTEXT2) {
			// Image-above-text layout: the checkbox sits beside a vertical stack (ll2) holding a
			// 128 dp picture over the choice text.
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 150), Utils.convertDpToPx(context, 300));

			for (int i=0; i<page.choices.items.size(); i++) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(i);
				MMDLinearLayout ll1 = new MMDLinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);

				// create clickable checkbox if selection mode is set (if none don't)
				if (page.choices.selectionMode != Configuration.Survey.SurveyPage.SurveySelectionMode.NONE) {
					View checkbox = surveyMakeCheckBox(ll1, page.choices.selectionMode, surveyStatus.resultPages.get(surveyStatus.currentPage), surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(i));
					ll1.addView(checkbox);
				}								
				
				// ll2 takes weight 1 in the horizontal cell so the picture-and-text stack fills
				// the width left by the checkbox.
				MMDLinearLayout ll2 = new MMDLinearLayout(context);
				ll2.setGravity(Gravity.LEFT);
				ll2.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp3.weight = 1;
				ll2.setLayoutParams(lp3);
				ll1.addView(ll2);
				
				
				// picture
				MMDImageView choicePicture = new MMDImageView(context);
				String fullFileNameToPicture = Utils.getAppConfigurationFolder(appkey) + choice.picture;
				choicePicture.setImageBitmap(gs.getImageCache().loadImageFromPathWithMax(fullFileNameToPicture, Utils.convertDpToPx(context, 128), Utils.convertDpToPx(context, 128)));
				choicePicture.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 128), Utils.convertDpToPx(context, 128));
				lp.weight = 0;
				choicePicture.setLayoutParams(lp);
				ll2.addView(choicePicture);

				// text
				MMDTextView tmpText = surveyMakeText();
				tmpText.setText(choice.text);
				tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tmpText.setGravity(Gravity.LEFT);
				tmpText.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp1.weight = 1;
				tmpText.setLayoutParams(lp1);
				ll2.addView(tmpText);

			}

		}


		// type is lineinput only
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.LINEINPUT1) {
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 150), Utils.convertDpToPx(context, 300));

			// Only the first choice item is used as the input slot; with no items, an empty grid
			// is still added to the page.
			if (page.choices.items.size() > 0) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(0);
				LinearLayout ll1 = new LinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);

								
				// text input
				MMDTextInputControl choiceInput = surveyMakeTextInput();
				choiceInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
				choiceInput.setGravity(Gravity.CENTER);
				// Clearing the multi-line flag and setting one line makes a single-line field; the
				// block-input layout instead sets that flag.
				choiceInput.setInputType(choiceInput.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				choiceInput.setLines(1);
				choiceInput.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 250), LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				choiceInput.setLayoutParams(lp);
				ll1.addView(choiceInput);
				
				// link the input control to the answer status
				TextWatcher tw = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {	
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence value, int start, int before, int count) {
						// Every keystroke copies the whole field into resultChoices[0].text;
						// CHECKTEXT scoring and the email export read from there, not from the
						// view.
						surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text = value.toString();
					}

				};
				// Restores text typed on an earlier render of this page, for example after a
				// retry; the watcher is attached afterwards, so this restore does not write back
				// through it.
				choiceInput.setText(surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text);
				choiceInput.addTextChangedListener(tw);					
			}
		}
		

		// type is line input above text
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.TEXTLINEINPUT1) {
			// Same single-line input as above, in a vertical cell with the first choice's text
			// shown below the field as a label.
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 150), Utils.convertDpToPx(context, 300));

			if (page.choices.items.size() > 0) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(0);
				LinearLayout ll1 = new LinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				ll1.setOrientation(LinearLayout.VERTICAL);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);

				
				// text input
				MMDTextInputControl choiceInput = surveyMakeTextInput();
				choiceInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
				choiceInput.setGravity(Gravity.CENTER);
				choiceInput.setInputType(choiceInput.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				choiceInput.setLines(1);
				choiceInput.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 250), LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				choiceInput.setLayoutParams(lp);
				ll1.addView(choiceInput);
				
				// link the input control to the answer status
				TextWatcher tw = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {	
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence value, int start, int before, int count) {
						surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text = value.toString();
					}

				};
				choiceInput.setText(surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text);
				choiceInput.addTextChangedListener(tw);
				

				// text
				MMDTextView tmpText = surveyMakeText();
				tmpText.setText(choice.text);
				tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tmpText.setGravity(Gravity.LEFT);
				tmpText.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp1.weight = 1;
				tmpText.setLayoutParams(lp1);
				ll1.addView(tmpText);					
			}
		}


		// type is blockinput only
		// --------------------------------
		else if (page.choices.layout == Configuration.Survey.SurveyPage.SurveyChoices.SurveyLayout.BLOCKINPUT1) {
			// Multi-line block input fixed at 250 by 150 dp, feeding the same
			// resultChoices[0].text slot as the line inputs.
			mainll= surveyBuildFlexiGridForChoice(Utils.convertDpToPx(context, 150), Utils.convertDpToPx(context, 300));

			if (page.choices.items.size() > 0) {
				Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice choice = page.choices.items.get(0);
				LinearLayout ll1 = new LinearLayout(context);
				ll1.setGravity(Gravity.CENTER);
				FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams lp2 = new FlexiDistributedGridLayout.FlexiDistributedGridLayoutParams();
				ll1.setLayoutParams(lp2);
				mainll.addView(ll1);

								
				// text input
				MMDTextInputControl choiceInput = surveyMakeTextInput();
				choiceInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
				choiceInput.setGravity(Gravity.CENTER);
				choiceInput.setInputType(choiceInput.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				choiceInput.setPadding(dp5, dp5, dp5, dp5);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx(context, 250), Utils.convertDpToPx(context, 150));
				lp.weight = 1;
				choiceInput.setLayoutParams(lp);
				ll1.addView(choiceInput);
				
				// link the input control to the answer status
				TextWatcher tw = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {	
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence value, int start, int before, int count) {
						surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text = value.toString();
					}

				};
				choiceInput.setText(surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text);
				choiceInput.addTextChangedListener(tw);					
			}
		}		

		
		// add category to view
		if (mainll != null) {
			// mainll stays null only when the layout matched none of the branches.
			layout.addView(mainll);
		}


	}

	// show answered and eventually next question
	protected void surveyShowAnswer() {
		// Scores the current page, stores the result in its result page, shows the success or
		// error text and offers Next or Try again. It is called only from surveyShowNextPage, and
		// only for pages whose answer type is not NOANSWERNEEDED; any type other than the two
		// checked here counts as right.
		Configuration.Survey.SurveyPage page = survey.pages.get(surveyStatus.currentPage);
		SurveyStatus.SurveyStatusResultPage resultPage = surveyStatus.resultPages.get(surveyStatus.currentPage);

		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);

		// padding in pixels
		int dp5 = Utils.convertDpToPx(context, 5);


		// main vertical container
		LinearLayout mainll = new LinearLayout(context);
		mainll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainll.setLayoutParams(lp);
		rl.addView(mainll);
		
		MMDScrollView scrollview = new MMDScrollView(context);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		scrollview.setLayoutParams(lp);
		mainll.addView(scrollview);

		MMDTextView tmpText = surveyMakeText();
		
		
		// check if answer is right or not
		boolean userRightAnswerForThisPage = true;
		// ANSWERTYPE : check selection
		if (page.answer.type == Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerType.CHECKSELECTION) {
			// find out if user selected exactly checks with rightSelections
			
			int userRightAnswers = 0;
			// for all checked boxes
			for (int r=0; r<resultPage.resultChoices.size(); r++) {
				// Each checked choice's id must appear in rightSelection; the first checked choice
				// that is not listed marks the page wrong and ends the loop early.
				if (resultPage.resultChoices.get(r).checked == true) {

					// check if it is a right answer
					boolean choiceIsRight = false;
					for (int p=0; p<page.answer.checkSelection.rightSelection.size(); p++) {
						int requiredChoiceID = page.answer.checkSelection.rightSelection.get(p);

						if (resultPage.resultChoices.get(r).id == requiredChoiceID) {
							choiceIsRight = true;
							userRightAnswers++;
							break;
						}
					}
					if (choiceIsRight == false) {
						// if user selected a wrong selection
						userRightAnswerForThisPage = false;
						break;
					}
				}
			}	
			// check if user selected right count options
			if (userRightAnswers != page.answer.checkSelection.rightSelection.size()) {
				// The number of right ones checked must also equal the size of rightSelection.
				// Example with rightSelection [3,5]: checking 3 and 5 gives 2 of 2 and is right;
				// checking only 3 gives 1 of 2 and is wrong; checking 3, 5 and 7 fails on 7. With
				// an empty list and nothing checked, 0 equals 0 and the page is right.
				userRightAnswerForThisPage = false;
			}		

		}
		// ANSWERTYPE : check text
		else if (page.answer.type == Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerType.CHECKTEXT) {
			String userText = surveyStatus.resultPages.get(surveyStatus.currentPage).resultChoices.get(0).text;
			// The typed text is lower-cased with the default locale and compared exactly with
			// rightText, with no trimming. For example, typed "Paris " becomes "paris " and does
			// not equal "paris".
			if (page.answer.checkText.rightText.equals(userText.toLowerCase()) == true) {
				userRightAnswerForThisPage = true;
			}
			else {
				userRightAnswerForThisPage = false;
			}
		}
		

		// show message and calculate score according to right or wrong
		if (userRightAnswerForThisPage) {
			// earnedScore is overwritten on each attempt, so with retries only the last attempt's
			// result counts toward the total.
			resultPage.answerWasRight = true;
			resultPage.earnedScore = page.answer.successScore;
			tmpText.setText(survey.pages.get(surveyStatus.currentPage).answer.successText);
		}
		else {
			resultPage.answerWasRight = false;
			resultPage.earnedScore = 0;
			tmpText.setText(survey.pages.get(surveyStatus.currentPage).answer.errorText);
		}
		

		
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tmpText.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		tmpText.setLayoutParams(lp);
		scrollview.addView(tmpText);


		// button
		View next;
		// if user answered wrong and configuration says to retry until right
		if (survey.pages.get(surveyStatus.currentPage).answer.retryUntilRight == true && surveyStatus.resultPages.get(surveyStatus.currentPage).answerWasRight == false) {			
			// The label only reflects what the next press will do; surveyShowNextPage reads the
			// same two flags again to decide whether to repeat the page.
			next = surveyMakeButton(context.getString(R.string.survey_try_again));
		}
		else {
			next = surveyMakeButton(context.getString(R.string.survey_next));
		}
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		lp.setMargins(dp5, dp5, dp5, dp5);
		next.setLayoutParams(lp);
		mainll.addView(next);

		// Leaving the answer screen goes through surveyShowNextPage with showingAnswer true, which
		// clears the flag and then repeats or advances.
		next.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				surveyShowNextPage();

			}
		});

		surveyShowPageWithAnimation(rl);

	}

	
	// show end screen with total score
	protected void surveyShowEndScreen() {
		// padding in pixels
		int dp5 = Utils.convertDpToPx(context, 5);

		// calculate score
		int potentialScore = 0;
		// Only scored pages contribute. potentialScore sums each page's successScore, and
		// userScore sums what was earned; a scored page that was never answered adds 0.
		int userScore = 0;
		for (int i=0; i<survey.pages.size(); i++) {
			Configuration.Survey.SurveyPage page = survey.pages.get(i);
			SurveyStatus.SurveyStatusResultPage resultPage = surveyStatus.resultPages.get(i);

			if (page.answer.type != Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerType.NOANSWERNEEDED) {
				potentialScore += page.answer.successScore;
				userScore += resultPage.earnedScore;
			}
		}
		// Stored on the status, replacing the -1 starting values, so the email export can report
		// both totals.
		surveyStatus.potentialScore = potentialScore;
		surveyStatus.userScore = userScore;


		// create viewflipper main screen
		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);


		// main vertical container
		LinearLayout mainll = new LinearLayout(context);
		mainll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainll.setLayoutParams(lp);
		rl.addView(mainll);


		// Goodbye and score sections are each optional; if both are off and the survey is
		// single-usage, the end page has no content.
		if (survey.result.goodbye.active) {
			// goodbye text
			MMDTextView tmpText = surveyMakeText();
			tmpText.setText(survey.result.goodbye.text);
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			tmpText.setGravity(Gravity.CENTER);
			tmpText.setPadding(dp5, dp5, dp5, dp5);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.weight = 0;
			tmpText.setLayoutParams(lp1);
			mainll.addView(tmpText);
		}

		if (survey.result.score.active) {
			// score text
			MMDTextView tmpText = surveyMakeText();
			tmpText.setText(survey.result.score.text);
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			tmpText.setGravity(Gravity.CENTER);
			tmpText.setPadding(dp5, dp5, dp5, dp5);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.weight = 0;
			tmpText.setLayoutParams(lp1);
			mainll.addView(tmpText);

			// score value
			tmpText = surveyMakeText();
			// Percentage rounded to whole numbers. For example, 3 of 4 gives 75.0 and shows "75%",
			// and 2 of 3 gives 66.67 and shows "67%". A potentialScore of 0 shows "0%" instead of
			// dividing by zero.
			tmpText.setText(String.format("%.0f", potentialScore > 0 ? ((double)100*userScore)/potentialScore : 0) + "%");
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			tmpText.setGravity(Gravity.CENTER);
			tmpText.setPadding(dp5, dp5, dp5, dp5);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.weight = 0;
			tmpText.setLayoutParams(lp2);
			mainll.addView(tmpText);
		}

		// show button if survey was not single usage
		if (survey.config.singleUsage == false) {
			// restart button
			View tmpButton = surveyMakeButton(context.getString(R.string.survey_restart));
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.weight = 0;
			tmpButton.setLayoutParams(lp1);
			mainll.addView(tmpButton);

			// Restart is offered only for repeatable surveys, so surveyRestart's relaunch passes
			// the can-be-run check.
			tmpButton.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					surveyRestart();
				}
			});	
		}




		// The end page is displayed before the email is built and the completion flag is written,
		// so neither step delays the switch of screen.
		surveyShowPageWithAnimation(rl);


		// check if needed to send an email
		if (survey.result.sendCollectedData.sendToEmail.active) {
			// Sending happens each time the end screen is reached, so a repeatable survey sends
			// once per completed run.
			surveySendResultByEmail();
		}		
		
		
		// set Survey as done if it was single-usage
		if (survey.config.singleUsage) {
			// Written only on reaching the end screen; leaving mid-survey stores nothing, and a
			// later launch can run it again.
			surveyMarkSurveyDone();
		}
	}


	// display message for no Survey attached
	protected void surveyShowNoSurvey() {
		// Shown when no survey matched the attached id; no SurveyStatus exists in this state, so
		// no navigation is offered.
		RelativeLayout rl = surveyMakePageContainer();
		rl.setGravity(Gravity.CENTER);


		// main text
		MMDTextView tmpText = surveyMakeText();
		// TODO text to xml
		tmpText.setText("Sorry, there is currently no survey attached to this item. Contact the app owner.");

		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tmpText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		tmpText.setLayoutParams(lp);
		rl.addView(tmpText);

		surveyShowPageWithAnimation(rl);

	}

	
	// shows a page in the viewFlipper with animation
	protected void surveyShowPageWithAnimation(View page) {
		// add view to viewflipper with animation
		viewFlipper.addView(page);
		// The new page is the last child and the previous one was displayed, so showNext moves
		// onto the new page. The animations are set afterwards, so the first page ever shown
		// slides in with none and every later page uses them.
		viewFlipper.showNext();
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideinright));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideoutleft));
	}
	

	// make text to insert inside page
	protected MMDTextView surveyMakeText() {
		// Shared factory for screen text: colour from the control configuration, with
		// customisation turned off on the view.
		MMDTextView tv = new MMDTextView(context);
		tv.setCustomizable(false);

		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse,
		// which aborts building the current page.
		tv.setTextColor(Color.parseColor(sControl.color));

		// set font
		Typeface typeface = Typeface.DEFAULT;
		// An empty font name keeps the default typeface; a file that fails to load is logged and
		// the default is kept instead of failing the page.
		if (sControl.font.equals("") == false) {
			String appkey = context.getString(R.string.app_key);
			String fullPath = Utils.getAppConfigurationFolder(appkey) + sControl.font;
			try {
				typeface = Typeface.createFromFile(fullPath);
				tv.setTypeface(typeface);
			} catch (RuntimeException re) {
				Log.w("BrineTec","Typeface.createFromFile() exception for path " + fullPath);
			}
		}
		return tv;

	}
	
	
	// make text input control
	protected MMDTextInputControl surveyMakeTextInput() {
		// Same colour and font rules as surveyMakeText, applied to an editable field.
		MMDTextInputControl tv = new MMDTextInputControl(context);
		tv.setTextColor(Color.parseColor(sControl.color));

		// set font
		Typeface typeface = Typeface.DEFAULT;
		if (sControl.font.equals("") == false) {
			String appkey = context.getString(R.string.app_key);
			String fullPath = Utils.getAppConfigurationFolder(appkey) + sControl.font;
			try {
				typeface = Typeface.createFromFile(fullPath);
				tv.setTypeface(typeface);
			} catch (RuntimeException re) {
				Log.w("BrineTec","Typeface.createFromFile() exception for path " + fullPath);
			}
		}
		return tv;

	}

	// make a button control
	protected View surveyMakeButton(String text) {
		// Buttons take only the configured font; colours are left at the MMDButton defaults.
		MMDButton button = new MMDButton(context);
		button.setText(text);

		// set font
		Typeface typeface = Typeface.DEFAULT;
		if (sControl.font.equals("") == false) {
			String appkey = context.getString(R.string.app_key);
			String fullPath = Utils.getAppConfigurationFolder(appkey) + sControl.font;
			try {
				typeface = Typeface.createFromFile(fullPath);
				button.setTypeface(typeface);
			} catch (RuntimeException re) {
				Log.w("BrineTec","Typeface.createFromFile() exception for path " + fullPath);
			}
		}
		return button;

	}

	
	// make the page layout
	protected RelativeLayout surveyMakePageContainer() {
		// Each page fills the flipper completely; callers centre content through the
		// RelativeLayout gravity.
		RelativeLayout rl = new RelativeLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(lp);
		return rl;
	}
	
	
	// makes the check box and link to on click listener
	protected View surveyMakeCheckBox(View clickableView, final Configuration.Survey.SurveyPage.SurveySelectionMode selectionMode, final SurveyStatus.SurveyStatusResultPage resultPage, final SurveyStatus.SurveyStatusResultPage.SurveyStatusResultChoice resultChoice) {
		// Builds a 32 dp check icon and makes clickableView (the whole choice cell) toggle it. The
		// icon starts from the stored checked state, and the view is saved on the result choice so
		// SINGLE mode can reset every sibling's icon.
		int dp5 = Utils.convertDpToPx(context, 5);
		// picture to use as checkbox
		int dpPicSide = Utils.convertDpToPx(context, 32);
		
		final MMDImageView checkPicture;
		
		checkPicture = new MMDImageView(context);
		checkPicture.setImageResource(resultChoice.checked ? R.drawable.checkbox : R.drawable.checkboxgray);
		checkPicture.setPadding(dp5, dp5, dp5, dp5);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpPicSide, dpPicSide);
		lp.weight = 0;
		checkPicture.setLayoutParams(lp);
		// Replaced on each render, so attachedView always points at the icon on the most recently
		// built page for this choice.
		resultChoice.attachedView = checkPicture;

		
		clickableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// THIS IS ONESELECTION
				// if selection is one-mode, uncheck other checked one and check only this one
				if (selectionMode == Configuration.Survey.SurveyPage.SurveySelectionMode.SINGLE) {
					// SINGLE mode clears every choice on the page and grays its icon, then checks
					// this one. Tapping the already-checked choice leaves it checked.
					for (int i=0; i<resultPage.resultChoices.size(); i++) {
						resultPage.resultChoices.get(i).checked = false;
						((MMDImageView)resultPage.resultChoices.get(i).attachedView).setImageResource(R.drawable.checkboxgray);
					}
					resultChoice.checked = true;
					checkPicture.setImageResource(R.drawable.checkbox);
				}

				// THIS IS MULTISELECTION
				else {
					// toggle on current choice and change icon accordingly
					resultChoice.checked = !resultChoice.checked;
					// Any mode other than SINGLE toggles only this choice, so several may be
					// checked at once.
					if (resultChoice.checked) {
						checkPicture.setImageResource(R.drawable.checkbox);
					}
					else {
						checkPicture.setImageResource(R.drawable.checkboxgray);
					}
				}
			}
		});	
		return checkPicture;
	}
	
	
	// return true if Survey can be taken, otherwise is not allowed (max usage reached)
	public boolean surveyCanBeRun() {
		// Repeatable surveys can always run. A single-usage survey is blocked once its completion
		// flag exists in the app's private preferences.
		boolean result = true;
		if (survey.config.singleUsage == true) {
			// The key combines the survey id, so each survey has its own flag;
			// surveyMarkSurveyDone builds the identical string.
			String sharedPrefKey = "survey_" + survey.id + "_was_completed";
			SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
			boolean surveyWasDone = settings.getBoolean(sharedPrefKey, false);
			if (surveyWasDone) {
				result = false;
			}
		}
		return result;
	}	

	public void surveyMarkSurveyDone() {
		String sharedPrefKey = "survey_" + survey.id + "_was_completed";

		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(sharedPrefKey, true);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();

	}

	// send the results to email
	public void surveySendResultByEmail() {

		// An empty destination address skips the export entirely; no JSON is built.
		String destEmail = survey.result.sendCollectedData.sendToEmail.email;
		if (destEmail.equals("") == false) {

			// build JSON
			try {
				JSONObject output = new JSONObject();

				output.put("name", survey.name);
				output.put("surveyid", survey.id);

				JSONArray answers = new JSONArray();

				for (int i=0; i<survey.pages.size(); i++) {
					Configuration.Survey.SurveyPage page = survey.pages.get(i);
					SurveyStatus.SurveyStatusResultPage resultPage = surveyStatus.resultPages.get(i);

					JSONObject answer = new JSONObject();
					answer.put("pageid", page.id);
					answer.put("questiontext", page.header.text);
					
					// rightanswer and earnedscore are written only for scored pages; the other
					// page fields are written for every page.
					if (page.answer.type != Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerType.NOANSWERNEEDED) {
						answer.put("rightanswer", resultPage.answerWasRight);							
						answer.put("earnedscore", resultPage.earnedScore);
					}


					JSONArray checkedSelections = new JSONArray();
					int checkedSelectionsCount = 0;
					for (int r=0; r<resultPage.resultChoices.size(); r++) {
						if (resultPage.resultChoices.get(r).checked) {

							JSONObject checkSelection = new JSONObject();
							checkSelection.put("choiceid", resultPage.resultChoices.get(r).id);
							// The choice text comes from the configuration item at the same index
							// r, relying on the item and result lists being parallel.
							checkSelection.put("text", page.choices.items.get(r).text);

							checkedSelections.put(checkSelection);
							checkedSelectionsCount++;
						}
					}
					if (checkedSelectionsCount > 0) {
						answer.put("checkedselections", checkedSelections);
					}



					// check if any choice has text or not
					if (resultPage.resultChoices.size() > 0 && resultPage.resultChoices.get(0).text.equals("") == false) {

						// Only the first result choice's text is exported, the one slot the input
						// layouts write to; empty text is omitted.
						JSONObject userInputText = new JSONObject();
						userInputText.put("userinput", resultPage.resultChoices.get(0).text);
						answer.put("answeredtext", userInputText);
					}


					answers.put(answer);
				}

				output.put("answers", answers);

				JSONObject score = new JSONObject();
				score.put("userscore", surveyStatus.userScore);
				score.put("potentialscore", surveyStatus.potentialScore);
				output.put("score", score);


				// send results to target email
				SurveyMng.sendJSONSurveyToEmail(context, output, destEmail);

			} catch (JSONException e) {
				// A JSON build failure is logged, and nothing is sent for this run.
				Log.e("BrineTec","Failed to build JSON output while sending survey.");
				e.printStackTrace();
			}

		}

	}

	
	// on single click listener
	public abstract class OnSingleClickListener implements View.OnClickListener {

		/**
		 * Minimum gap in milliseconds between two accepted clicks on the same listener instance.
		 */
		private static final long MIN_CLICK_INTERVAL = 1000;
		/**
		 * Starts at 0, and uptimeMillis counts from boot, so the first click is normally accepted.
		 */
		private long mLastClickTime;
	
		@Override
		public final void onClick(View v) {
			long currentClickTime = SystemClock.uptimeMillis();
			long elapsedTime = currentClickTime - mLastClickTime;
			// The timestamp updates on ignored clicks too. Example: taps at 5000, 5600 and 6300
			// ms. The first is accepted, the second is blocked at 600 ms, and the third is blocked
			// at 700 ms because it is measured from the second tap.
			mLastClickTime = currentClickTime;
	
			// Only perform action if min interval is greater than the min
			if (elapsedTime > MIN_CLICK_INTERVAL) {
				onSingleClick(v);
			}
		}
	
		public abstract void onSingleClick(View v);
	}

	
	// CLASS TO KEEP STATUS OF SURVEY ---------------------------------------------------------------
	protected static class SurveyStatus {
		/**
		 * One result page per survey page, in the same order; answerWasRight and earnedScore are
		 * filled in by surveyShowAnswer.
		 */
		public static class SurveyStatusResultPage {
			public static class SurveyStatusResultChoice {
				/**
				 * Set by checkbox taps; for a checkbox-free page it stays false.
				 */
				public boolean checked = false;
				/**
				 * Only index 0 receives typed text, written by the input layouts' text watchers.
				 */
				public String text = "";
				/**
				 * Copied from the configured choice id in the constructor; -1 remains only if that
				 * copy never happens.
				 */
				public int id = -1;
				/**
				 * The icon most recently built for this choice, used by SINGLE selection to gray
				 * out the others.
				 */
				public View attachedView = null;
			}

			public boolean answerWasRight = false;
			public int earnedScore = 0;
			public ArrayList<SurveyStatusResultChoice> resultChoices = new ArrayList<SurveyStatusResultChoice>();
		}

		/**
		 * Index into both survey.pages and resultPages; surveyShowNextPage only increments it, and
		 * only while currentPage+1 is below the page count.
		 */
		public int currentPage = 0;
		/**
		 * True while the answer screen for currentPage is displayed.
		 */
		public boolean showingAnswer = false;
		/**
		 * False until the first question is shown; while false, the next press shows the question
		 * at currentPage instead of checking for an answer.
		 */
		public boolean showingPagesStarted = false;
		public ArrayList<SurveyStatusResultPage> resultPages = new ArrayList<SurveyStatusResultPage>();
		/**
		 * -1 until surveyShowEndScreen computes the totals.
		 */
		public int potentialScore = -1;
		public int userScore = -1;


		// fills one result page per survey page, one result choice per choice
		public SurveyStatus(Configuration.Survey survey) {
			// Builds the parallel structure the rest of the class indexes by position:
			// resultPages[i] matches survey.pages[i], and resultChoices[j] matches
			// choices.items[j], each carrying that item's id.
			for (int i=0; i<survey.pages.size(); i++) {
				Configuration.Survey.SurveyPage page = survey.pages.get(i);
				SurveyStatusResultPage resultPage = new SurveyStatusResultPage();

				for (int j=0; j<page.choices.items.size(); j++) {
					SurveyStatusResultPage.SurveyStatusResultChoice resultChoice = new SurveyStatusResultPage.SurveyStatusResultChoice();
					resultChoice.id = page.choices.items.get(j).id;
					resultPage.resultChoices.add(resultChoice);
				}
				resultPages.add(resultPage);
			}

		}
	}
}
