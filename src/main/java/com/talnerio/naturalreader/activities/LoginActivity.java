/*
 * Runs the login screen, which offers three paths. The main button checks a serial number with a
 * POST and, if the body is exactly "true", marks the app as a paid desktop version in
 * ConfigManager. A second path fetches a request token, logs in with the typed email and password,
 * then downloads the user's cloud article list and adds each new article to BookList. The other
 * button opens DesktopActivity. Each network path shows a ProgressDialog from its onStart
 * callback, and every successful path ends by sending message 0 to the handler, which sets result
 * code 80 and leaves the screen.
 */
package com.talnerio.naturalreader.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Bean.UserCloudArticle;
import com.talnerio.naturalreader.Bean.UserToken;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText usertext;
    private EditText pwdtext;
    private Button logbtn;
    private Button pcbtn;
    private RequestToken requesttoken;
    private UserToken usertoken;
    /**
     * Holds the last parsed article list; getcloudBook also publishes it through
     * Global.g_cloudArt.
     */
    private UserCloudArticle cloudart;
    /**
     * Replaced by each request's onStart, so dismiss calls and closeDialog act on whichever dialog
     * was shown most recently.
     */
    private ProgressDialog progressDialog;
    private ConfigManager config;
    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity.
     * Network callbacks can therefore finish the screen by posting a message.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 is the shared success path: result code 80 goes back to the caller,
                // then the activity closes as if Back were pressed.
                case 0:
                    setResult(80);
                    onBackPressed();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Desktop User Login");
        initUI();
        // Assigned after initUI, but clicks can only arrive once onCreate returns, so config is
        // set before any callback uses it.
        config = ConfigManager.getConfigManager(this);

    }

    private void initTheme() {
        int themecolor = R.color.navigation_white;
        // Theme 1 and any value outside 1 to 4 both give white. The chosen colour is kept for the
        // status-bar tint below.
        switch (Global.g_theme) {
            case 1:
                themecolor = R.color.navigation_white;
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themecolor));
                break;
            case 2:
                themecolor = R.color.navigation_yellow;
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themecolor));
                break;
            case 3:
                themecolor = R.color.navigation_gray;
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themecolor));
                break;
            case 4:
                themecolor = R.color.navigation_black;
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themecolor));
                break;
            default:
                themecolor = R.color.navigation_white;
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themecolor));
                break;
        }
        // Status-bar tinting runs only on API 19 and above, the same check initWindow uses for the
        // translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(themecolor);
        }
    }

    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initUI() {
        // initWindow runs before initTheme, so the status bar is already translucent when the tint
        // resource is applied.
        initWindow();
        logbtn = (Button) findViewById(R.id.button);
        pcbtn = (Button) findViewById(R.id.pc_login_button);
        logbtn.setOnClickListener(this);
        pcbtn.setOnClickListener(this);
        initTheme();
        usertext = (EditText) findViewById(R.id.editText);
        pwdtext = (EditText) findViewById(R.id.editText2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // Trimmed input is checked for emptiness. Whitespace-only input gets the toast and
                // sends no request.
                if (usertext.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "Please input the serialnumber.", Toast.LENGTH_SHORT).show();
                } else {
                    verifyserialnumber(usertext.getText().toString().trim());
                }
                break;
            case R.id.pc_login_button:
                Intent intent = new Intent(this, DesktopActivity.class);
                // Request code 50 tags DesktopActivity's result. This class does not override
                // onActivityResult.
                startActivityForResult(intent, 50);
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The action-bar Up arrow, enabled in onCreate, behaves the same as the Back key.
            // Every other item goes to the superclass, whose return value is passed on.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Shows no dialog of its own. It relies on the one getToken opened, which each branch below
     * dismisses. Email and password are concatenated into the query exactly as given.
     */
    private void login(final String email, final String passwd) {

        HttpUtils httpUtils = new HttpUtils();

        httpUtils.send(HttpRequest.HttpMethod.GET, "http://api.reader-cloud.example/v2/user/login?source=na&email=" + email + "&password=" + passwd + "&requesttoken=" + Global.g_Requesttoken,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        String accountJson = responseInfo.result;
                        Gson gson = new Gson();
                        usertoken = gson.fromJson(accountJson, UserToken.class);
                        // On "OK" the user token and credentials are saved to Global and config
                        // before getcloudBook runs, because that request reads Global.g_Usertoken.
                        // The first dialog is closed before getcloudBook opens its own.
                        if (usertoken.rst.equals("OK")) {
                            Global.g_Usertoken = usertoken.usertoken;
                            config.setloginstate(true);
                            config.setUsertoken(Global.g_Usertoken);
                            config.setUserName(email);
                            config.setPassword(passwd);
                            progressDialog.dismiss();
                            getcloudBook();

                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Invalid email or password.", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        closeDialog();
                    }
                });

    }

    /**
     * First step of the email login. Only a response whose rst is the string "true" moves on to
     * login with the current field text. Any other value just closes the dialog without a message.
     */
    private void getToken() {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, Global.url_requestToken,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog = ProgressDialog.show(LoginActivity.this, null, "Logging in …");
                    }


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        String accountJson = responseInfo.result;
                        Gson gson = new Gson();
                        requesttoken = gson.fromJson(accountJson, RequestToken.class);
                        if (requesttoken.rst.equals("true")) {
                            Global.g_Requesttoken = requesttoken.requesttoken;
                            config.setrequesttoken(Global.g_Requesttoken);
                            login(usertext.getText().toString(), pwdtext.getText().toString());

                        } else {
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        closeDialog();
                    }
                });
    }

    /**
     * Needs an earlier onStart to have set progressDialog.
     */
    private void closeDialog() {
        progressDialog.dismiss();
        Toast.makeText(this, "Login failed. Please try again later.", Toast.LENGTH_SHORT).show();
    }


    private void getcloudBook() {

        HttpUtils httpUtils = new HttpUtils();

        httpUtils.send(HttpRequest.HttpMethod.GET, "http://api.reader-cloud.example/v2/user/getmixedartlist?requesttoken=" + Global.g_Requesttoken + "&usertoken=" + Global.g_Usertoken,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog = ProgressDialog.show(LoginActivity.this, null, "Retrieving your book list, please wait…");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        String accountJson = responseInfo.result;
                        Gson gson = new Gson();
                        cloudart = gson.fromJson(accountJson, UserCloudArticle.class);
                        Global.g_cloudArt = cloudart;
                        // Global.g_cloudArt is set before this check, so it holds the response
                        // even when rst is not "OK". Every article is stored before the dialog
                        // closes and the screen exits.
                        if (cloudart.rst.equals("OK")) {
                            for (int i = 0; i < cloudart.list.size(); i++) {
                                savearticle(cloudart.list.get(i));
                            }
                            progressDialog.dismiss();
                            handler.sendEmptyMessage(0);

                        } else {
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        closeDialog();
                    }
                });
    }

    /**
     * Returns true only when a book with a non-null urlBookID equal to xbook's also has synStatus
     * "downloaded". A book with the same ID in any other state does not count, so savearticle adds
     * the article again.
     */
    private Boolean findsyncbook(Book xbook, List<Book> books) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).urlBookID != null)
                if (books.get(i).urlBookID.equals(xbook.urlBookID) && books.get(i).synStatus.equals("downloaded"))
                    return true;
        }

        return false;
    }

    private void savearticle(UserCloudArticle.article file) {
        Book book = new Book();
        book.localPath = file.addr;
        // The article name arrives Base64-encoded. It is decoded to bytes and turned into a String
        // with the platform default charset.
        book.sourcePath = new String(Base64.decode(file.artname, Base64.DEFAULT));
        // The file type comes from the extension of the server address, not from the decoded name.
        book.type = Fileutils.getExtensionName(file.addr);
        book.source = "cloud";
        book.currentSentence = 0;
        book.currentSpine = 0;
        book.cTime = file.createtime;
        book.openTime = new Date();
        // New cloud entries start as "newadd" at sentence 0, spine 0, with speaker "-1" and speed
        // "0". findsyncbook matches only "downloaded", so these entries are not treated as already
        // synced.
        book.synStatus = "newadd";
        book.urlBookID = file.artid;
        book.speaker = "-1";
        book.speed = "0";

        if (!findsyncbook(book, BookList.sharedInstance().getBooks())) {
            // The database helper is set up with this context right before each insert.
            BookList.sharedInstance().createDBHelper(this);
            BookList.sharedInstance().addABook(book);
        }
    }

    private void verifyserialnumber(final String sn) {
        HttpUtils httpUtils = new HttpUtils();
        // Machine code and device name are read once, before the request, and captured by the
        // callback.
        final String mcode = NaturalReaderUtil.getDeviceMachineCode(getContentResolver(), this);
        final String devicestr = NaturalReaderUtil.getdeviceName();
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://pay.reader-cloud.example/nr2010sn/nr2010.php?op=CheckDeviceReg&R=" + sn + "&D=" + encodeURL(devicestr) + "&M=" + mcode,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog = ProgressDialog.show(LoginActivity.this, null, "verify...");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String accountJson = responseInfo.result;
                        // Success requires the raw body to equal "true" exactly. Any other text,
                        // including surrounding whitespace, is treated as an invalid serial
                        // number.
                        if (accountJson.equals("true")) {
                            config.setloginstate(true);
                            config.setpaidversion(true);
                            Global.g_helpweb = "https://www.reader-cloud.example/androidfaq.html?device_info="
                                    + NaturalReaderUtil.gethelpdeviceName() + "_apppro6.74";
                            config.setDesktopversion(true);
                            // The serial number is stored as the user name, in the same field that
                            // the email login fills with the address.
                            config.setUserName(sn);
                            progressDialog.dismiss();
                            handler.sendEmptyMessage(0);

                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Invalid serialnumber.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A transport failure gets its own toast and dismisses the dialog directly
                        // instead of using closeDialog.
                        Toast.makeText(LoginActivity.this, "The server is busy now.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Turns curly single and double quotes into straight ones, then percent-encodes the result as
     * UTF-8. For example "Pixel 3 ‘X’" becomes "Pixel 3 'X'", then "Pixel+3+%27X%27", then
     * "Pixel%203%20%27X%27".
     */
    private String encodeURL(String xurl) {
        try {
            xurl = xurl.replace("’", "'");
            xurl = xurl.replace("‘", "'");
            xurl = xurl.replace("”", "\"");
            xurl = xurl.replace("“", "\"");
            xurl = URLEncoder.encode(xurl, "UTF-8");
            // URLEncoder writes spaces as "+", and this swaps them for "%20". A literal "+" in the
            // input was already encoded as "%2B", so it is not affected.
            xurl = xurl.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xurl;
    }
}
