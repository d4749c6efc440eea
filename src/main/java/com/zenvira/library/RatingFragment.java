/*
 * Shows a star-rating prompt that can be hosted either inside a containing activity or added to
 * any layout with show(). The prompt opens with the neutral title and text. When the user picks
 * stars, it swaps in the positive or negative title, text and action label and fades in the action
 * button. The action button opens the market URL for a high rating and sends feedback for a low
 * one. Either button reports the rating to RatingDismissListener and then dismisses the prompt.
 * All setters must run before onCreateView, because the view reads the fields only once there. The
 * Facebook type hides the stars and shows a LikeView instead.
 */
package com.zenvira.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.facebook.share.widget.LikeView;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;

public class RatingFragment extends Fragment {
	public static final String TAG = "RatingFragment";
	/**
	 * Values for mRatingType: 0 keeps the star bar, and 1 hides it and shows the like button.
	 */
	public static final int RATING_TYPE_RATING = 0;
	public static final int RATING_TYPE_FACEBOOK = 1;
	/**
	 * Values passed as buttonPressed to onRatingDismissed, telling which button closed the prompt.
	 */
	public static final int RATING_BUTTON_ACTION = 0;
	public static final int RATING_BUTTON_CANCEL = 1;
	
	/**
	 * Called from the button click handlers before dismiss(), with the star rating truncated to an
	 * int.
	 */
	public interface RatingDismissListener {
		public void onRatingDismissed(int rating, int buttonPressed);
	}
	
	/**
	 * May stay null; both click handlers check it before calling.
	 */
	RatingDismissListener mListener;
	private String mAppName = "White Noise";
	private int mRatingType = RATING_TYPE_RATING;
	private String mFacebookObject = "";
	private String mNeutralTitle = ""; // Title at stars
	private String mNeutralText = ""; // Description at stars
	private String mNeutralAction = ""; // Cancel Button
	String mPositiveTitle = ""; // Title at high stars
	String mPositiveText = ""; // Description at high stars
	String mPositiveAction = ""; // Action/OK button at high stars
	String mNegativeTitle = ""; // Title at low stars
	String mNegativeText = ""; // Description at low stars
	String mNegativeAction = ""; // Action button at low stars
	private boolean mIsActivity = false;
	/**
	 * Ratings at or above this count as positive. With 4, a 3-star pick shows the negative texts
	 * and sends feedback, while 4 or 5 stars shows the positive texts and opens the market.
	 */
	int mRatingRequiredForPositive = 4; // Rating so high user should be rating on market
	
	/**
	 * Runs only while the action button is still hidden, so the fade plays just on the first star
	 * pick. RatingView fades out, the button is made visible when the fade ends, and then
	 * RatingView fades back in. It returns quietly if the view is already gone.
	 */
	final void revealButtonIfNeeded() {
		View view = getView();
		
		if (view == null) {
			return;
		}
		
		final Button actionButton = view.findViewById(R.id.ActionButton);
		if (actionButton.getVisibility() != View.VISIBLE) {
			final ViewGroup ratingView = view.findViewById(R.id.RatingView);
			
			// Fade it out
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			// Fill-after holds the faded-out state until the fade-in starts, so the view does not
			// flash back to full opacity between the two animations.
			anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// Animation finished, show the action button
					actionButton.setVisibility(View.VISIBLE);
					// Fade it back in
					Animation inAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
					inAnim.setFillAfter(true);
					ratingView.setAnimation(inAnim);
					inAnim.start();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			
			ratingView.setAnimation(anim);
			anim.start();
		}
	}
	
	/**
	 * Fills in the default strings for the current rating type. The Facebook type sets only the
	 * neutral strings. Because this runs only from the constructor and setAppName, the strings
	 * follow mRatingType as it stood at the last of those calls.
	 */
	private void setupText() {
		if (mRatingType == RATING_TYPE_RATING) {
			mNeutralTitle = "Rate " + mAppName;
			mNeutralText = "Tap the number of stars above to give your rating.";
			mNeutralAction = "Not Now";
			
			mPositiveTitle = "Thanks!";
			mPositiveText = "When you’re happy, we're happy. Would you rate us on the App Store? It really helps when you show your support!";
			mPositiveAction = "Rate App";
			
			mNegativeTitle = "Help us improve!";
			mNegativeText = "Looks like we have some work to do. Would you like to send our team feedback?";
			mNegativeAction = "Send Feedback";
		} else if (mRatingType == RATING_TYPE_FACEBOOK) {
			mNeutralTitle = "Like this App?";
			mNeutralText = "Tap the button above to like us on Facebook.";
			mNeutralAction = "Not Now";
		}
	}
	
	public RatingFragment() {
		setupText();
	}
	
	public void setIsActivity(boolean isActivity) {
		mIsActivity = isActivity;
	}
	
	public void setRatingDismissedListener(RatingDismissListener listener) {
		mListener = listener;
	}
	
	/**
	 * Reruns setupText, which overwrites any title, text or action set earlier, so call this
	 * before the individual text setters.
	 */
	public void setAppName(String name) {
		mAppName = name;
		setupText();
	}
	
	/**
	 * Changes only which widgets onCreateView shows, not the default strings already filled in.
	 */
	public void setRatingType(int type) {
		mRatingType = type;
	}
	
	public void setRatingRequiredForPositive(int rating) {
		mRatingRequiredForPositive = rating;
	}
	
	public void setFacebookLikeObject(String like) {
		mFacebookObject = like;
	}
	
	public void setNeutralTitle(String neutralTitle) {
		mNeutralTitle = neutralTitle;
	}
	
	public void setNeutralText(String neutralText) {
		mNeutralText = neutralText;
	}
	
	public void setNeutralAction(String neutralAction) {
		mNeutralAction = neutralAction;
	}
	
	public void setPositiveTitle(String title) {
		mPositiveTitle = title;
	}
	
	public void setPositiveText(String text) {
		mPositiveText = text;
	}
	
	public void setPositiveAction(String action) {
		mPositiveAction = action;
	}
	
	public void setNegativeTitle(String title) {
		mNegativeTitle = title;
	}
	
	public void setNegativeText(String text) {
		mNegativeText = text;
	}
	
	public void setNegativeAction(String action) {
		mNegativeAction = action;
	}
	
	/**
	 * An activity host is finished whole. Otherwise the fragment removes itself through its own
	 * fragment manager, so it must still be attached.
	 */
	public void dismiss() {
		if (mIsActivity) {
			// Close the activity
			getActivity().finish();
		} else {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			ft.remove(this);
			ft.commit();
		}
	}
	
	/**
	 * Adds this fragment into containerViewId with fade animations. commit() only schedules the
	 * transaction, so the view exists later.
	 */
	public void show(int containerViewId, FragmentManager fragmentManager, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		ft.add(containerViewId, this, tag);
		ft.commit();
	}
    
    /**
     * After a rotation or resize, the text is refitted at the same start and minimum sizes the
     * view factories use (detail 16sp down to 12sp).
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View view = this.getView();
		if (view != null) {
			ViewSwitcher detailSwitcher = view.findViewById(R.id.DetailSwitcher);
			ViewSwitcher titleSwitcher = view.findViewById(R.id.TitleSwitcher);
			resetTextViews(detailSwitcher, 16, 12);
			resetTextViews(titleSwitcher, 19, 12);
		}
	}
	
	/**
	 * For each AutoResizeTextView child, the text is cleared, the size reset and reapplied, and
	 * then the text restored, so the fit is computed again for the new bounds. A null switcher and
	 * any other child types are skipped.
	 */
	public void resetTextViews(ViewSwitcher switcher, float defaultSize, float minSize) {
		if (switcher != null) {
			for(int i=0; i < switcher.getChildCount(); i++) {
				View view = switcher.getChildAt(i);
				if (view instanceof AutoResizeTextView) {
					AutoResizeTextView textView = (AutoResizeTextView)view;
					String text = textView.getText().toString();
					textView.setText("");
					textView.resetTextSize();
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
					textView.setMinTextSize(minSize);
					textView.setText(text);
				}
			}
		}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.rateview, container, false);
        
        // Consuming every touch keeps taps from reaching whatever lies beneath the prompt.
        view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Prevent it from getting clicks
				return true;
			}
		});
        
        // In the activity host the dimmed window shows through instead of the layout background.
        if (mIsActivity) {
        	view.setBackgroundResource(android.R.color.transparent);
        }
        
        // The switcher calls this for each of its two children: bold, black, centred 19sp text of
        // up to two lines.
        ViewFactory titleFactory = new ViewFactory() {

			@Override
			public View makeView() {
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				
				TextView text = new TextView(getActivity());
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				text.setTextColor(Color.BLACK);
				text.setTypeface(null, Typeface.BOLD);
				text.setGravity(Gravity.CENTER);
				text.setLayoutParams(layout);
				text.setMinLines(1);
				text.setMaxLines(2);
				return text;
			}
		};
		
		// The detail text starts at 16sp and may shrink to 12sp. Five minimum lines keep its
		// height steady while the text switches.
		ViewFactory detailFactory = new ViewFactory() {

			@Override
			public View makeView() {
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				AutoResizeTextView text = new AutoResizeTextView(getActivity());
				text.setMinTextSize(12);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				text.setTextColor(Color.BLACK);
				text.setGravity(Gravity.CENTER);
				text.setLayoutParams(layout);
				text.setMinLines(5);
				return text;
			}
		};
        
        final TextSwitcher titleSwitcher = view.findViewById(R.id.TitleSwitcher);
        titleSwitcher.setFactory(titleFactory);
        // The initial text is set without animation. The fades set after it apply only to later
        // setText calls from the rating listener.
        titleSwitcher.setCurrentText(mNeutralTitle);
        titleSwitcher.setOutAnimation(getActivity(), R.anim.fade_out);
        titleSwitcher.setInAnimation(getActivity(), R.anim.fade_in);
        
        final TextSwitcher detailSwitcher = view.findViewById(R.id.DetailSwitcher);
        detailSwitcher.setFactory(detailFactory);
        detailSwitcher.setCurrentText(mNeutralText);
        detailSwitcher.setOutAnimation(getActivity(), R.anim.fade_out);
        detailSwitcher.setInAnimation(getActivity(), R.anim.fade_in);
        
        final RatingBar ratingBar = view.findViewById(R.id.RatingBar);
        
        final Button actionButton = view.findViewById(R.id.ActionButton);
        // Casting truncates the rating, so a half star such as 3.5 counts as 3 against
        // mRatingRequiredForPositive. The listener is called before dismiss(), so an activity host
        // can set its result before finishing.
        actionButton.setOnClickListener(new OnClickListener () {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Rating dialog dismissed with action button.");
				int rating = (int)ratingBar.getRating();
				if (rating >= mRatingRequiredForPositive) {
					Utils.openURL(getActivity(), AppDefs.MARKET_URL);
				} else {
					Utils.sendFeedback(getActivity(), rating);
				}
				if (mListener != null) {
					mListener.onRatingDismissed(rating, RATING_BUTTON_ACTION);
				}
				dismiss();
			}
        });
        
        Button cancelButton = view.findViewById(R.id.CancelButton);
        // Read once here, so setNeutralAction has to be called before the view is created.
        cancelButton.setText(mNeutralAction);
        cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Rating dialog dismissed with cancel button.");
				if (mListener != null) {
					int rating = (int)ratingBar.getRating();
					mListener.onRatingDismissed(rating, RATING_BUTTON_CANCEL);
				}
				dismiss();
			}
		});
        
        // Only user changes are handled. The programmatic setRating(1) below comes back with
        // fromUser false and is ignored.
        ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar bar, float rating,
					boolean fromUser) {
				// Change text based on rating
				if (fromUser) {
					// A zero pick is lifted to one star. The branch below still compares the
					// original value, so 0 falls into the negative texts.
					if (rating <= 0) {
						// Force at 1
						bar.setRating(1);
					}
					if (rating >= mRatingRequiredForPositive) {
						titleSwitcher.setText(mPositiveTitle);
						detailSwitcher.setText(mPositiveText);
						actionButton.setText(mPositiveAction);
					} else {
						titleSwitcher.setText(mNegativeTitle);
						detailSwitcher.setText(mNegativeText);
						actionButton.setText(mNegativeAction);
					}
					// Text is switched before the reveal, so the action button already carries the
					// right label when it fades in.
					revealButtonIfNeeded();
				}
			}
		});
        
        // Not rating type, must be Facebook type
        if (mRatingType == RATING_TYPE_FACEBOOK) {
        	// With no rating listener the texts never change and the action button stays hidden,
        	// leaving only the cancel button. INVISIBLE still keeps the bar's layout space.
        	ratingBar.setOnRatingBarChangeListener(null);
        	
        	ratingBar.setVisibility(View.INVISIBLE);
        	// A null or empty object falls back to a fixed default page.
        	if (mFacebookObject == null || mFacebookObject.length() <= 0) {
				mFacebookObject = "http://www.facebook.com/ExamplePage";
			}
			LikeView likeView = view.findViewById(R.id.fbLikeButton);
			// The object is treated as a page and shown in the box-count style with its count
			// inline.
			likeView.setObjectIdAndType(mFacebookObject, LikeView.ObjectType.PAGE);
			likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
			likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
			likeView.setVisibility(View.VISIBLE);
        }
        
        return view;
    }
}
