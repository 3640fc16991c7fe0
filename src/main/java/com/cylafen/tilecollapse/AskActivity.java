/*
 * Shows a full-screen WebView with JavaScript enabled, loading the URL held in the singleton's
 * mActivityMessage, and logs to the server that the message was read. The submit button closes the
 * activity. Any exception during setup is logged and the activity finishes.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class AskActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	
	private Button mBtnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mContext = this;

		setContentView(R.layout.activity_ask);

        Typeface tf;

        try {

            tf = Singleton.getInstance().getTypeface(2);

            mBtnSubmit = ((Button) findViewById(R.id.btnSubmit));
            mBtnSubmit.setTypeface(tf);
            mBtnSubmit.setOnClickListener(this);
            WebView mWebview = (WebView) findViewById(R.id.webview);
            if(mWebview == null){
                Singleton.getInstance().logToServer("Ask Activity NO WEBVIEW "+Singleton.getInstance().mActivityMessage);
                finish();
            }
            // mActivityMessage is used directly as the URL to load.
            mWebview.loadUrl(Singleton.getInstance().mActivityMessage);
            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            Singleton.getInstance().logToServer("Ask Activity message READ "+Singleton.getInstance().mActivityMessage);

        }catch(Exception e){
            Singleton.getInstance().logToServer("Crash in mActivityMessage "+e.toString());
            finish();
        }
	}

	@Override
	public void onClick(View v) {
		// Only the submit button is wired to this listener, and it simply closes the screen.
		if(v.getId() == R.id.btnSubmit){
			finish();
		}
	}
}
