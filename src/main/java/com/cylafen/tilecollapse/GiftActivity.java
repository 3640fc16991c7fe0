/*
 * Shows the text held in Singleton.mGiftMessage in typeface slot 2, fades the gift image in over 2
 * s, and opens MainMenuActivity when the continue image is tapped.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

public class GiftActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_gift);


        Singleton singleton = Singleton.getInstance();

        Typeface myTypeface1 = singleton.getTypeface(2);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtMessage= (TextView) findViewById(R.id.txtMessage);

        txtTitle.setTypeface(myTypeface1);
        txtMessage.setTypeface(myTypeface1);

        txtMessage.setText(Singleton.getInstance().mGiftMessage);

        ImageView imgGift=(ImageView)findViewById(R.id.imgGift);
        Animation fadein = new AlphaAnimation(0f, 1f);
        // fillAfter holds the image at full opacity once the fade ends; a repeat count of 0 plays
        // it once.
        fadein.setFillAfter(true);
        fadein.setDuration(2000);
        fadein.setRepeatMode(0);
        fadein.setRepeatCount(0);
        imgGift.startAnimation(fadein);


        ImageView btnContinue = (ImageView)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
    }
    /**
     * Only btnContinue has this listener, so no id check is made; finish is not called, so this
     * screen stays beneath the menu on the back stack.
     */
    @Override
    public void onClick(View v) {


        Intent myIntent ;
        myIntent = new Intent(this, MainMenuActivity.class);
        this.startActivity(myIntent);
    }

}
