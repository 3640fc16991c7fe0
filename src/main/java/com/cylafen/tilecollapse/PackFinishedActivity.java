/*
 * Celebrates a finished pack. It shows that pack's message, plays a timed sequence of animations
 * and grants 10 undo boosters when first created. A flash overlay plays and then hides itself, and
 * the star area plays its completion animation. The gift glow fades in at 2000 ms and then bounces
 * forever; the title appears at 1800 ms, the message at 2800 ms and the Continue button at 3000
 * ms. Any exception during setup is reported to the server and the screen closes; otherwise
 * Continue or a tap on the star area closes it.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PackFinishedActivity extends Activity implements View.OnClickListener {
	protected SharedPreferences mSettings;

	private TextView mTxtTitle;

	private TextView txtMessageIntro;
	
	private Button mBtnContinue;

	private Context mContext;
	
	ImageView mImgGift;
	ImageView mImgGiftGlow;
	LinearLayout mLayFlash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;
		
		setContentView(R.layout.activity_packfinished);
		
		try {

			// Singleton
			Singleton singleton = Singleton.getInstance();
			Typeface typefaceRegular = singleton
					.getTypeface(2);
			
			mTxtTitle = (TextView) findViewById(R.id.txtTitle);
			mTxtTitle.setTypeface(singleton.getTypeface(4));

			txtMessageIntro = (TextView) findViewById(R.id.txtMessageIntro);
			txtMessageIntro.setTypeface(typefaceRegular);

			// The message is looked up by the pack id held in the singleton; when it is null or
			// empty, the text from the layout stays.
			String messageText = singleton.getLevelManager()
					.getPackMessageFromId(singleton.mCurrentPackId);
			
			if (messageText != null && !messageText.equals(""))			
				txtMessageIntro.setText(messageText);


			mBtnContinue = (Button) findViewById(R.id.btnContinue);
			mBtnContinue.setTypeface(typefaceRegular);
			mBtnContinue.setOnClickListener(this);
			
			
			mImgGift = (ImageView)findViewById(R.id.imgGift);
			mImgGiftGlow = (ImageView)findViewById(R.id.imgGiftGlow);
			mLayFlash = (LinearLayout)findViewById(R.id.layFlash);
			
			// Flash Effect
			Animation flashAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.flash);
			flashAnim.setFillBefore(false);
			flashAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {

					// Flash
					
					mLayFlash.setVisibility(View.GONE);
					
					
				}
			});
			mLayFlash.startAnimation(flashAnim);
			

			
			// New Pack Animation
			
			
			RelativeLayout relStar = (RelativeLayout) findViewById(R.id.layStar);

			
			
			Animation newpackAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.appearup17);
			newpackAnim.setFillBefore(false);
			// The title waits 1800 ms before its appear animation runs.
			newpackAnim.setStartOffset(1800);

			// The star area is clickable, so tapping it closes the screen just like Continue.
			relStar.setOnClickListener(this);
			
			mTxtTitle.startAnimation(newpackAnim);

			
			
			txtMessageIntro.startAnimation(getFadeInAnimation(2800, 1000));
			mBtnContinue.startAnimation(getFadeInAnimation(3000, 1000));
			
			
			// Show gift
			Animation packcompletedAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.packcompleted);
			packcompletedAnim.setFillBefore(false);
			// The glow waits 2000 ms and then fades in over 500 ms, so the bounce below takes over
			// at about 2500 ms.
			Animation animGiftGlow = getFadeInAnimation(2000, 500);
			
			
			
			animGiftGlow.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {

					// Bounce the starglow
					
					
					Animation bounceAnim = AnimationUtils.loadAnimation(mContext,
							R.anim.bounce);
					if (bounceAnim != null) {
						// REVERSE with INFINITE makes the bounce play forward and then backward,
						// endlessly, until the screen closes.
						bounceAnim.setRepeatMode(Animation.REVERSE); // REVERSE
						bounceAnim.setRepeatCount(Animation.INFINITE);
						mImgGiftGlow.setAnimation(bounceAnim);
					}
				}
			});
			relStar.startAnimation(packcompletedAnim);
			mImgGiftGlow.setAnimation(animGiftGlow);
			

			// Give 10 extra booster for finishing a pack, once: a recreated screen gives none
			if (savedInstanceState == null) {
				singleton.getUser().deltaBoosterUndo(10);
				singleton.commitUndos();
			}
			
			
		} catch (Exception e) {
			// Log error
			Singleton singleton = Singleton.getInstance();
			// A missing view or font fails with an exception and lands here; the exception text is
			// sent to the server, and the screen closes instead of staying half-built.
			singleton.logToServer("Crash in packselect "+e.toString());
			// Close the activity
			finish();
		}
	}

	/**
	 * Fades a view from fully transparent to fully opaque, waiting offset ms and then lasting
	 * duration ms. fillAfter keeps it opaque afterwards. For example, (2800, 1000) starts at 2800
	 * ms and is fully visible at 3800 ms.
	 */
	public static Animation getFadeInAnimation(int offset, int duration) {

		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(duration);
		anim.setStartOffset(offset);
		anim.setFillAfter(true);
		return anim;
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.btnContinue) {
			finish();
		} else if (arg0.getId() == R.id.layStar) {
			finish();
		} 
	}

}
