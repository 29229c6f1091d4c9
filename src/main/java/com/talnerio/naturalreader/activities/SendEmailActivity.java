/*
 * Lets the user type an email address and asks a web service, over an HTTP GET, to send a download
 * email to it. onClick rejects blank input, and send puts the encoded address into the query and
 * issues the request. Its callbacks share the pd field: onStart opens a progress dialog, and
 * onSuccess and onFailure close it. A reply counts as sent only when it parses as JSON whose rst
 * is "OK".
 */
package com.talnerio.naturalreader.activities;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.Jsonresult;
import com.talnerio.naturalreader.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SendEmailActivity extends AppCompatActivity implements View.OnClickListener {
    private Button sendmail;
    private EditText emailtext;
    /**
     * Opened in onStart and dismissed by the result callbacks, which therefore rely on onStart
     * having run first for the same request.
     */
    private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendemail);
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("PC Version");
        initUI();
    }
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initUI() {
        this.initWindow();
        sendmail=(Button)findViewById(R.id.button2);
        sendmail.setOnClickListener(this);
        emailtext=(EditText)findViewById(R.id.editText3);
        initTheme();
    }

    private void initTheme() {
        int tem_color;
        // Themes 1 to 4 pick the action bar colour and any other value uses white; on KitKat and
        // later the status bar gets the same tint through tem_color.
        switch (Global.g_theme) {
            case 1:
                getSupportActionBar().setBackgroundDrawable(
                        this.getResources().getDrawable(R.color.navigation_white));
                tem_color = R.color.navigation_white;

                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(
                        this.getResources().getDrawable(R.color.navigation_yellow));
                tem_color = R.color.navigation_yellow;
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(
                        this.getResources().getDrawable(R.color.navigation_gray));
                tem_color = R.color.navigation_gray;
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(
                        this.getResources().getDrawable(R.color.navigation_black));
                tem_color = R.color.navigation_black;
                break;
            default:
                getSupportActionBar().setBackgroundDrawable(
                        this.getResources().getDrawable(R.color.navigation_white));
                tem_color = R.color.navigation_white;
                break;

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tem_color);
        }
    }



    @Override
    public void onClick(View view) {
         switch (view.getId()) {
             case R.id.button2:
                 // Whitespace-only input such as "   " trims to empty and only shows the toast, so
                 // no request is sent.
                 if (emailtext.getText().toString().trim().equals(""))
                 {
                     Toast.makeText(this,"Please input the email address!",Toast.LENGTH_LONG).show();
                 }
                 else  {
                     send();
                 }
                 break;
         }

    }
    private void send()
    {
        HttpUtils http = new HttpUtils();
        String email = emailtext.getText().toString().trim();
        try {
            email = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // keep the raw address
        }
        String url="http://api.reader-service.example/v2/user/sendemail?email="+email;
        // The outcome of the GET arrives only through the callback methods below.
        http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        //显示进度
                        pd = ProgressDialog.show(SendEmailActivity.this, null, "Sending...");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String jsonstr = responseInfo.result;
                        Gson gson=new Gson();
                        // Only rst is checked, as the exact case-sensitive text "OK"; an empty or
                        // non-JSON body or a missing rst counts as a failed send.
                        Jsonresult re;
                        try {
                            re=gson.fromJson(jsonstr,Jsonresult.class);
                        } catch (JsonParseException e) {
                            re=null;
                        }
                        // Using "OK" as the receiver of equals keeps a null rst from throwing.
                        if (re != null && "OK".equals(re.rst)) {
                            pd.dismiss();
                            Toast.makeText(SendEmailActivity.this,"A download email has been sent to the email address.",Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(SendEmailActivity.this,"Sorry, Send failed, please try it later.",Toast.LENGTH_SHORT).show();
                            pd.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Transport failures only close the dialog; no message is shown.
                        pd.dismiss();


                    }
                });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            // The up arrow is consumed as a back press; other items go to the superclass.
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
