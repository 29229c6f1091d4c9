/*
 * Shows a screen with email and login buttons and a text view whose links can be followed, styled
 * by the global theme. Email opens SendEmailActivity. Login opens LoginActivity for result with
 * request code 50. Any result for that code posts message 0 to a handler, which calls
 * onBackPressed and leaves this screen. The action bar's up arrow also goes back.
 */
package com.talnerio.naturalreader.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class DesktopActivity extends AppCompatActivity implements View.OnClickListener{
	
	private Button btnFeature;
	private Button btnEmail;
	private Button btnLogin;
	private TextView tvwebsite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("PC Version");

		initUI();
	}
	
	private void initWindow()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}		
	}
	
	private void initUI() {
		// Runs before initTheme so the status bar is already translucent when the tint colour is
		// applied behind it.
		initWindow();
		btnFeature = (Button)findViewById(R.id.featurebtn);
		btnFeature.setOnClickListener(this);

		btnEmail = (Button)findViewById(R.id.emailbtn);
		btnEmail.setOnClickListener(this);

		btnLogin = (Button)findViewById(R.id.loginbtn);
		btnLogin.setOnClickListener(this);

		tvwebsite = (TextView)findViewById(R.id.textView39);
		// LinkMovementMethod makes links in this text react to taps.
		tvwebsite.setMovementMethod(LinkMovementMethod.getInstance());
		
		initTheme();
	}
	
	private void initTheme() {
		int tintColorID= R.color.navigation_white;
		// Themes 1 to 4 pick white, yellow, gray or black for both the action bar and the status
		// bar; any other value falls back to white.
		switch (Global.g_theme) {
		case 1:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
			tintColorID= R.color.navigation_white;
			break;
		case 2:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_yellow));
			tintColorID= R.color.navigation_yellow;
			break;
		case 3:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_gray));
			tintColorID= R.color.navigation_gray;
			break;
		case 4:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_black));
			tintColorID= R.color.navigation_black;
			break;
		default:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
			tintColorID= R.color.navigation_white;
			break;
		}

		// Uses the same KitKat check as initWindow, so tinting only happens where the translucent
		// flag was set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(tintColorID);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.emailbtn:
			startActivity(new Intent(DesktopActivity.this,SendEmailActivity.class));
			break;
		case R.id.loginbtn:
			// Request code 50 ties this launch to the check in onActivityResult.
			startActivityForResult(new Intent(DesktopActivity.this,LoginActivity.class),50);
			break;
		
		}
	}
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
	    {
			switch (msg.what)
			{
				// Message 0 is the only code handled; any other code is ignored.
				case 0: onBackPressed();
					break;
			default:
				break;
			}
	        super.handleMessage(msg);
	    }
		
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked, so this screen closes whatever result LoginActivity
		// returns, including a cancel.
		if (requestCode ==50){
		    handler.sendEmptyMessage(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			// Home is the up arrow enabled in onCreate.
			case android.R.id.home:
				onBackPressed();
				ret= true;
				break;
			default:
				ret= super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
}
