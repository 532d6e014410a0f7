package net.ia.iawriter.utilities;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.PanelAnimator;
import unnamed.TextStyler;

/**
 * Handles toolbar state on the writer activity.
 * Shows and dismisses the panels attached to the toolbar labels
 * and keeps track of which label, panel and indicator are active.
 * */

public class WriterToolbar extends Toolbar implements View.OnClickListener {
	
	private View activePanel = null;
	private View previousPanel = null;
	private TextView activeLabel = null;
	private View activeIndicator = null;
	private TextStyler styler;
	
	public WriterToolbar(Context context) {
		super(context);
	}
	
	public WriterToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WriterToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Style all textviews inside the toolbar with the styler.
	 * */
	
	private void styleTextViews(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount () ; i ++) {
			if ( parent.getChildAt (i) instanceof TextView ) {
				styler.style((TextView)parent.getChildAt (i));
			}
			else if ( parent.getChildAt (i) instanceof ViewGroup ) {
				styleTextViews ((ViewGroup) parent.getChildAt (i));	
			}
		}
	}

	/**
	 * Bind a listener to all the textviews inside the toolbar,
	 * as well as to clickable image views and relative layouts.
	 * Other view groups are searched recursively.
	 * */
	
	private void bindClickListeners(ViewGroup parent, OnClickListener listener) {
		for (int i = 0; i < parent.getChildCount () ; i ++) {
			if ( parent.getChildAt (i) instanceof TextView ) {
				parent.getChildAt (i).setOnClickListener(listener);
			}
			else if ( 
					parent.getChildAt (i) instanceof ImageView 
				&&  parent.getChildAt (i).isClickable() 	) {
				parent.getChildAt (i).setOnClickListener(listener);
			}
			else if ( 
					parent.getChildAt (i) instanceof RelativeLayout
				&&  parent.getChildAt (i).isClickable() 	) {
				parent.getChildAt (i).setOnClickListener(listener);
			}
			else if ( parent.getChildAt (i) instanceof ViewGroup ) {
				bindClickListeners ((ViewGroup) parent.getChildAt (i), listener);	
			}
		}		
	}
	
	/**
	 * Dismiss the active panel and clean up the state.
	 * */
	
	private void dismissPanel() {
		if ( activePanel != null ) {
			PanelAnimator.hidePanel(activePanel);
		}
		if ( activeIndicator != null ) { 
			activeIndicator.setVisibility(View.GONE);
		}
		if ( activeLabel != null ) {
			activeLabel.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
		}
		// Kept so a later show or hidePanel() can cancel this panel's hide animation.
		previousPanel = activePanel;
		activePanel = null;
		activeLabel = null;
		activeIndicator = null;
	}
	
	/**
	 * Show a panel for the given label,
	 * or dismiss the same if already shown.
	 * A click on the indicator dismisses the active panel.
	 * */

	public void togglePanel (TextView label, View panel, View indicator) {
		// isShown() is true only when the panel and all its ancestors are visible, so a second tap
		// on the same label hides the panel.
		if ( panel.isShown() ) {
			label.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
			PanelAnimator.hidePanel(panel);
			indicator.setVisibility(View.GONE);
			// The panel just hidden is remembered so the next show or hidePanel() can cut its hide
			// animation short.
			previousPanel = panel;
			activePanel = null;
			activeLabel = null;
			activeIndicator = null;
		}
		else {
			// A panel still animating out is stopped and hidden at once, so it cannot overlap the
			// panel about to be shown.
			if ( previousPanel != null ) {
				previousPanel.clearAnimation();
				previousPanel.setVisibility(View.GONE);
				previousPanel = null;
			}
			if ( activePanel != null ) {
				// Switching straight to another panel hides the old one without animation.
				activePanel.setVisibility(View.GONE);
			}
			if ( activeLabel != null ) {
				activeLabel.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
			}
			if ( activeIndicator != null ) {
				activeIndicator.setVisibility(View.GONE);
			}
			label.setTextColor(WriterApplication.getThemeColor(R.attr.iconic_blue));
			PanelAnimator.showPanel(panel);
			// Tapping the indicator reaches onClick() and dismisses whatever panel is active then.
			indicator.setOnClickListener(this);
			indicator.setVisibility(View.VISIBLE);
			activePanel = panel;
			activeLabel = label;
			activeIndicator = indicator;
		}
	}

	public void setStyler(TextStyler styl) {
		styler = styl;
		// Only views already in the toolbar are styled. Views added later keep their own look.
		styleTextViews(this);
	}
	
	/**
	 * Tear down the panels completely and reset the visible panel states.
	 * */

	public void hidePanel() {
		// Unlike dismissPanel(), everything here is hidden at once and previousPanel is also
		// cleared.
		if ( previousPanel != null ) {
			previousPanel.clearAnimation();
			previousPanel.setVisibility(View.GONE);
			previousPanel = null;
		}
		if ( activePanel != null ) {
			activePanel.setVisibility(View.GONE);
		}
		if ( activeIndicator != null ) {
			activeIndicator.setVisibility(View.GONE);
		}
		if ( activeLabel != null ) {
			activeLabel.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
		}
		activePanel = null;
		activeLabel = null;
		activeIndicator = null;
	}

	@Override
	public void onClick(View v) {
		dismissPanel();
	}
	
	/**
	 * Bind the given click handler to the labels inside the toolbar.
	 * */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener goes to the child views, never to the toolbar itself.
		bindClickListeners(this, l);
	}
}
