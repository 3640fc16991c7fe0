/*
 * Shows a full-screen rating prompt that first asks the player to pick one of three faces, then
 * switches to a follow-up panel for that choice. Every button and face goes through onClick, which
 * reports each step to the server through Singleton.logToServer and finishes the activity on
 * submit, cancel or send. The like panel can open the device's app store page for this package.
 * The okay and dislike faces show a feedback panel whose text is sent as a log line. If any view
 * setup in onCreate throws, the crash is logged and the activity closes at once.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AskRatingActivity extends Activity implements View.OnClickListener {
	
	private ImageView imgLike;
	private ImageView imgOkay;
	private ImageView imgDontlike;
	private Button mBtnSubmit;
	private Button mBtnCancel;
    private Button mBtnSend;
    private Button mBtnDontlikeCancel;
	private TextView mTxtMessage;
	private TextView mTxtTitle;
	private TextView txtMessageIntro;
    private EditText edtFeedback;

    /**
     * Follow-up panel for the like face; hidden in the layout until imgLike is tapped.
     */
    private LinearLayout layLike;
    /**
     * Follow-up panel shared by the okay and dislike faces; it holds the feedback field.
     */
    private LinearLayout layDontlike;
    /**
     * Row with the three face images; hidden once a face is chosen, so only one choice can be
     * made.
     */
    private LinearLayout layRatebuttons;



	private Context mContext;
    protected SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mContext = this;


        // The window feature and fullscreen flag set above must come before setContentView,
        // because Android rejects feature requests made after content is added.
        setContentView(R.layout.activity_askrating);

        // Any missing view or font makes the rest of setup fail. The catch logs it and closes the
        // prompt rather than showing a half-wired screen.
        try {

            Singleton singleton = Singleton.getInstance();
            Typeface textFont = singleton.getTypeface(2);

            mTxtTitle = (TextView) findViewById(R.id.txtTitle);
            mTxtMessage = (TextView) findViewById(R.id.txtMessage);


            mTxtTitle.setTypeface(textFont);

            mTxtMessage.setTypeface(textFont);

            txtMessageIntro =(TextView) findViewById(R.id.txtMessageIntro);
            txtMessageIntro.setTypeface(textFont);

            edtFeedback = (EditText) findViewById(R.id.edtFeedback);


            mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
            mBtnSubmit.setTypeface(textFont);
            mBtnSubmit.setOnClickListener(this);

            mBtnCancel = (Button) findViewById(R.id.btnCancel);
            mBtnCancel.setTypeface(textFont);
            mBtnCancel.setOnClickListener(this);

            mBtnSend = (Button) findViewById(R.id.btnSend);
            mBtnSend.setTypeface(textFont);
            mBtnSend.setOnClickListener(this);

            mBtnDontlikeCancel = (Button) findViewById(R.id.btnDontlikeCancel);
            mBtnDontlikeCancel.setTypeface(textFont);
            mBtnDontlikeCancel.setOnClickListener((this));

            imgLike = (ImageView) findViewById(R.id.imgLike);
            imgLike.setOnClickListener(this);

            imgOkay = (ImageView) findViewById(R.id.imgOkay);
            imgOkay.setOnClickListener(this);

            imgDontlike = (ImageView) findViewById(R.id.imgDontlike);
            imgDontlike.setOnClickListener(this);

            layLike = (LinearLayout) findViewById(R.id.layLike);

            layDontlike = (LinearLayout) findViewById(R.id.layDontlike);

            layRatebuttons = (LinearLayout) findViewById(R.id.ratebuttons);




            // The prompt text comes from the shared Singleton, so the caller sets
            // mAskRatingMessage before starting this activity.
            mTxtMessage.setText(singleton.mAskRatingMessage);


            //GIFT
            ImageView imgGift = (ImageView) findViewById(R.id.imgGift);
            // The gift image fades from transparent to opaque over 1000 ms and plays once.
            // setFillAfter keeps it fully visible after the animation ends instead of snapping
            // back.
            Animation animation = new AlphaAnimation(0.0f, 1.0f); // fade in

            animation.setFillAfter(true);
            animation.setDuration(1000);
            animation.setRepeatMode(0);
            animation.setRepeatCount(0);
            imgGift.startAnimation(animation);

        } catch (Exception e) {

            Singleton.getInstance().logToServer("Crash in askrating " + e.toString());
            finish();

        }


    }



    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnSubmit) {
            Singleton.getInstance().logToServer("Askrating SUBMIT");
            // The market: scheme with this app's package name asks the installed store app to open
            // this app's page.
            Uri marketUri = Uri.parse("market://details?id=" + mContext.getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            // NO_HISTORY and MULTIPLE_TASK keep the store page out of this app's back stack.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                Singleton.getInstance().logToServer("Askrating EXCEPTION");
            } finally {
                // Runs after both success and failure, so the prompt closes even when no store app
                // can handle the intent.
                finish();
            }
        }

        else if (v.getId() == R.id.btnCancel || v.getId() == R.id.btnDontlikeCancel) {
            Singleton.getInstance().logToServer("Askrating NO THANKS");
            finish();
        }

        else if (v.getId() == R.id.imgLike) {
            Singleton.getInstance().logToServer("Askrating LOVE");
            // Liking hides the faces, intro and title, leaving only the like panel on screen.
            layLike.setVisibility(RelativeLayout.VISIBLE);
            layRatebuttons.setVisibility(RelativeLayout.GONE);
            txtMessageIntro.setVisibility(RelativeLayout.GONE);
            mTxtTitle.setVisibility(RelativeLayout.GONE);
        }

        else if (v.getId() == R.id.imgOkay) {
            Singleton.getInstance().logToServer("Askrating OKAY");
            // The okay and dislike faces take the same path and differ only in the logged label.
            // The title is kept but reworded.
            mTxtTitle.setText("Thanks for the feedback!");
            layDontlike.setVisibility(RelativeLayout.VISIBLE);
            layRatebuttons.setVisibility(RelativeLayout.GONE);
            txtMessageIntro.setVisibility(RelativeLayout.GONE);

        }

        else if (v.getId() == R.id.imgDontlike) {
            Singleton.getInstance().logToServer("Askrating DONT LIKE");
            mTxtTitle.setText("Thanks for the feedback!");
            layDontlike.setVisibility(RelativeLayout.VISIBLE);
            layRatebuttons.setVisibility(RelativeLayout.GONE);
            txtMessageIntro.setVisibility(RelativeLayout.GONE);

        }

        else if (v.getId() == R.id.btnSend) {

            // The feedback is sent as part of a log line, so an empty field still logs the
            // "Askrating: " prefix.
            try {
                String feedback = edtFeedback.getText().toString();
                Singleton.getInstance().logToServer("Askrating: " + feedback);
            } catch (Exception e) {
                Singleton.getInstance().logToServer("Askrating: crash on send");
            }

            // Closes whether or not logging the feedback threw.
            finish();
        }
    }
}
