/*
 * Plays a staged celebration screen that closes on a tap. onCreate binds views, applies Singleton
 * typeface slots 2 and 4, then starts timed animations: a flash overlay that hides itself, the
 * star layout and title, and fades for the glow, intro text and button, with the glow fade
 * chaining into an endless bounce. Tapping the continue button or the star layout finishes the
 * activity, and any exception during setup is passed to Singleton.logToServer before the activity
 * finishes.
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

public class GameFinishedActivity extends Activity  implements View.OnClickListener {
    private TextView mTxtTitle;
    private Context mContext;
    protected SharedPreferences mSettings;

    ImageView mImgGift;
    ImageView mImgGiftGlow;
    LinearLayout mLayFlash;

    private TextView txtMessageIntro;
    private Button mBtnContinue;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);



        mContext=this;

        setContentView(R.layout.activity_packfinished);


        // Every view lookup and animation start sits inside this try, so a missing view or
        // resource ends the screen instead of leaving it half built.
        try {


            Singleton singleton = Singleton.getInstance();

            Typeface myTypeface1 = singleton.getTypeface(2);

            mTxtTitle = (TextView) findViewById(R.id.txtTitle);
            mTxtTitle.setTypeface(Singleton.getInstance().getTypeface(4));

            txtMessageIntro=(TextView)findViewById(R.id.txtMessageIntro);
            txtMessageIntro.setTypeface(myTypeface1);



            mBtnContinue = (Button)findViewById(R.id.btnContinue);
            mBtnContinue.setTypeface(myTypeface1);
            mBtnContinue.setOnClickListener(this);


            mImgGift = (ImageView)findViewById(R.id.imgGift);
            mImgGiftGlow = (ImageView)findViewById(R.id.imgGiftGlow);
            mLayFlash = (LinearLayout) findViewById(R.id.layFlash);

            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.flash);

            animation.setFillBefore(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // GONE removes the overlay from layout once the flash ends, so it no longer
                    // covers the views below or takes their touches.
                    mLayFlash.setVisibility(View.GONE);


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLayFlash.startAnimation(animation);



            RelativeLayout layStar= (RelativeLayout) findViewById(R.id.layStar);
            Animation anim17 = AnimationUtils.loadAnimation(mContext, R.anim.appearup17);
            anim17.setFillBefore(false);
            // The title waits 1.8 s; with the fades below, the sequence is title at 1.8 s, glow
            // fade 2.0–2.5 s, intro text 2.8–3.8 s and button 3.0–4.0 s.
            anim17.setStartOffset(1800);


            layStar.setOnClickListener(this);

            mTxtTitle.startAnimation(anim17);

            txtMessageIntro.startAnimation(getFadeInAnimation(2800, 1000));
            mBtnContinue.startAnimation(getFadeInAnimation(3000, 1000));



            Animation anim18 = AnimationUtils.loadAnimation(mContext, R.anim.packcompleted);
            anim18.setFillBefore(false);

            // The glow fades in over 0.5 s after a 2 s delay; only when that fade ends does the
            // listener replace it with the bounce, so the bounce never starts on an invisible
            // glow.
            Animation fade = getFadeInAnimation(2000, 500);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {


                    Animation animBounce = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
                    if (animBounce != null) {
                        // REVERSE with INFINITE repeats swings the glow back and forth for as long
                        // as the screen is shown.
                        animBounce.setRepeatMode(Animation.REVERSE);
                        animBounce.setRepeatCount(Animation.INFINITE);
                        mImgGiftGlow.setAnimation(animBounce);
                    }



                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });




            layStar.startAnimation(anim18);
            // Attached with setAnimation rather than started, so the fade begins when the view is
            // next drawn.
            mImgGiftGlow.setAnimation(fade);




        } catch (Exception e) {
            // The exception text is reported first, then the screen closes so the user is not left
            // on a partial layout.
            Singleton.getInstance().logToServer("Crash in packselect " + e.toString());
            finish();
            return;
        }

    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContinue ||  v.getId() == R.id.layStar) finish();
    }


    /**
     * Builds an alpha fade from 0 to 1 that waits delay ms and lasts duration ms; fillAfter keeps
     * the view opaque afterward instead of snapping back. Example: (2800, 1000) is fully visible
     * at 3.8 s.
     */
    public static Animation getFadeInAnimation(int delay, int duration) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        animation.setFillAfter(true);


        return animation;
    }

}
