/*
 * Presents the help screen: titles use Singleton typeface slot 4, and body text and buttons use
 * slot 2. One click handler routes the three buttons. Continue closes the screen, contact opens a
 * system chooser with a prefilled plain-text email, and privacy opens the policy page in a viewer
 * app.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends  Activity implements View.OnClickListener {
    Button mBtnContinue;
    Button btnPrivacy;
    Button btnContact;
    /**
     * Kept so the click handler can start the chooser; onCreate sets it to this activity.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext=this;

        // Window feature requests must come before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_help);

        Singleton singleton = Singleton.getInstance();


        // get Typeface to use from singleton
        Typeface myTypeface1 = singleton.getTypeface(2);
        Typeface myTypeface2 = singleton.getTypeface(4);



        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        mBtnContinue.setOnClickListener(this);
        mBtnContinue.setTypeface(myTypeface1);



        TextView txtTitle1 = (TextView) findViewById(R.id.txtTitle1);
        TextView txtTitle2 = (TextView) findViewById(R.id.txtTitle2);
        TextView txtTitle3 = (TextView) findViewById(R.id.txtTitle3);


        TextView txtText1 = (TextView) findViewById(R.id.txtText1);
        TextView txtText2 = (TextView) findViewById(R.id.txtText2);




        TextView txtTitle4 = (TextView) findViewById(R.id.txtTitle4);
        TextView txtText4 = (TextView) findViewById(R.id.txtText4);

        TextView txtTitle5 = (TextView) findViewById(R.id.txtTitle5);
        TextView txtTitle6 = (TextView) findViewById(R.id.txtTitle6);

        txtTitle1.setTypeface(myTypeface2);
        txtTitle2.setTypeface(myTypeface2);
        txtTitle3.setTypeface(myTypeface2);

        txtText1.setTypeface(myTypeface1);
        txtText2.setTypeface(myTypeface1);

        txtTitle4.setTypeface(myTypeface2);
        txtText4.setTypeface(myTypeface1);


        txtTitle5.setTypeface(myTypeface2);
        txtTitle6.setTypeface(myTypeface1);


        btnContact = (Button) findViewById(R.id.btnContact);
        // The buttons read slot 2 from Singleton again, the same slot that myTypeface1 came from.
        btnContact.setTypeface(singleton.getTypeface(2));
        btnContact.setOnClickListener(this);
        btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        btnPrivacy.setTypeface(singleton.getTypeface(2));
        btnPrivacy.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; clicks from any other view fall through with no
        // effect.
        if (v.getId() == R.id.btnContinue) {
            finish();
        } else if (v.getId() == R.id.btnContact) {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The text/plain type with EXTRA_EMAIL, a subject and an empty body lets any
            // ACTION_SEND app accept it, and the chooser asks the user which app to use each time.
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {"support@studio.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Question about Collapse!");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            mContext.startActivity(Intent.createChooser(emailIntent, "Select your Email app:"));



        }else if (v.getId() == R.id.btnPrivacy) {
            // Any failure, such as no app being able to view the link, is swallowed, so the tap
            // simply does nothing.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.studio.example/privacy_policy_app/"));
                startActivity(intent);
            } catch (Exception e) { }

        }

    }
}
