/*
 * Uploads one local document in the background, then asks the server to process it and reports the
 * resulting article id or an error to a listener. onPreExecute may show a progress dialog, and
 * doInBackground builds a unique key, copies the document under that name, posts the copy as a
 * multipart form and deletes it. onPostExecute reads the reply, closes the HTTP client and calls
 * fileshandle with the key. If the request token is rejected, getToken refreshes it and repeats
 * fileshandle. The fields s3key and httpclient are set in doInBackground and read by these later
 * steps, so that order is required.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.FilesHandle;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Utils.FileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *<p>
 * upload local document to aws
 * </p>
 */
public class UploadtoAWS extends AsyncTask<String, Void, HttpResponse> {
    private Context mContext;
    private boolean isShowLoadingDialog = true;
    private String loadingText = "Uploading…";
    private UploadtoAWSListener listener;
    private ProgressDialog mProgressDialog;
    /**
     * Created in doInBackground and shut down in onPostExecute, so both steps must run on this
     * same task instance.
     */
    HttpClient httpclient;
    /**
     * Set once per run in doInBackground, then sent by fileshandle on the first attempt and again
     * after each token refresh.
     */
    private String s3key;


    public UploadtoAWS(Context context, UploadtoAWSListener listener, boolean isShowLoadingDialog, String loadingTxt) {
        mContext = context;
        this.listener = listener;
        this.isShowLoadingDialog = isShowLoadingDialog;

        // A null or empty text keeps the default "Uploading…".
        if (loadingTxt != null && !("".equals(loadingTxt))) {
            this.loadingText = loadingTxt;
        }

    }

    @Override
    protected void onPreExecute() {
        // Skips opening a second dialog if this task's dialog is already showing.
        if (isShowLoadingDialog && (mProgressDialog == null || !mProgressDialog.isShowing())) {
            mProgressDialog = ProgressDialog.show(mContext, "", loadingText);
        }
    }

    /**
     * Returns the text between the last slash and the last dot, or null when either is absent or
     * the dot comes before the slash.
     */
    public String getFileName(String apath) {
        // Example: "/sdcard/docs/report.pdf" gives "report", and "/sdcard/docs/README" gives null
        // because it has no dot.
        int start = apath.lastIndexOf("/");
        int end = apath.lastIndexOf(".");
        if (start != -1 && end > start) {
            return apath.substring(start + 1, end);
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the last dot, for example "report.pdf" gives "pdf". Null, empty
     * input, a name without a dot, or one ending in a dot such as "notes." is returned unchanged.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    private String getMyUUID() {
        // A random UUID keeps keys distinct even when two uploads share a file name.
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        Log.d("uuuuuuid", "----->UUID" + uuid);
        return uniqueId;
    }

    /**
     * 获取SD卡目录
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();   // 获取SD卡根目录
        }

        return sdDir.toString();
    }


    @Override
    protected HttpResponse doInBackground(String... uris) {
        HttpResponse response = null;

        // Exactly one path is accepted. A null result makes result.getEntity() throw in
        // onPostExecute, so its catch reports an empty error message.
        if (uris == null || uris.length != 1) {

            return null;
        }

        String documentPath = uris[0];
        // Example: "/sdcard/docs/report.pdf" gives "<uuid>_report.pdf".
        s3key = getMyUUID() + "_" + getFileName(documentPath) + "." + getExtensionName(documentPath);
        try {
            File scf = new File(documentPath);
            // The copy is placed in the NaturalReader/exception folder under the external storage
            // root and takes the key as its file name. It is this copy, not the source file, that
            // is sent.
            File df = new File(getSDPath() + "/NaturalReader/exception" + "/" + s3key);
            FileSystemUtil.copyFile(scf, df);
            Log.v("path22", documentPath);

            File file = new File(documentPath);
            httpclient = new DefaultHttpClient();
            // Forces HTTP/1.1 for the upload request.
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost("https://api.textvoice.example/v2/files/upload");
            MultipartEntity mpEntity = new MultipartEntity();
            ContentBody cbFile = new FileBody(df);
            // The document is sent as the single form part named "Filedata".
            mpEntity.addPart("Filedata", cbFile);
            httppost.setEntity(mpEntity);

            response = httpclient.execute(httppost);
            // The temporary copy is removed only after execute returns a response.
            FileSystemUtil.deleteFile(df);

        } catch (Exception e) {
            if (listener != null) {
                // The listener gets the exception's message, which can be null.
                listener.onError(e.getMessage());
            }
            // Cancelled, so onPostExecute does not report the failure a second time.
            cancel(false);
        }
        return response;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (isShowLoadingDialog && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        // The outer catch handles a null result as well as any other runtime failure in this
        // method.
        try {
            HttpEntity resEntity = result.getEntity();

            System.out.println(result.getStatusLine());

            String filekey = "";
            String ftk = "";

            if (resEntity != null) {
                try {
                    filekey = EntityUtils.toString(resEntity, "utf-8");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject p = new JSONObject(filekey);
                    String type = (String) p.get("fileurl");
                    type = type.substring(type.lastIndexOf(".") + 1);
                    ftk = type + "#" + (String) p.get("txturl");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (resEntity != null) {
                try {
                    // Releases any remaining entity content before the client's connections are
                    // shut down.
                    resEntity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closes the connections of the client created in doInBackground.
            httpclient.getConnectionManager().shutdown();

            // The processing request uses the locally generated key, not anything read from the
            // upload reply.
            fileshandle(s3key);

        } catch (Exception e) {
            if (listener != null) {
                // On any failure here the listener receives an empty message. The dialog is
                // dismissed only when a listener is set.
                listener.onError("");

                if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
            }

        }
    }

    /**
     * Returns everything after the last slash, for example "a/b/c.txt" gives "c.txt". Since end is
     * the string length it is never -1, so the result is null only when there is no slash.
     */
    public String getkeyName(String apath) {
        int start = apath.lastIndexOf("/");
        int end = apath.length();

        if (start != -1 && end != -1) {
            return apath.substring(start + 1, end);
        } else {
            return null;
        }
    }

    /**
     * Form-encodes the text as UTF-8 and then turns each "+" into "%20", so "my file.pdf" becomes
     * "my%20file.pdf". If encoding throws, the input comes back unchanged.
     */
    private String encodeURL(String xurl) {
        try {
            xurl = URLEncoder.encode(xurl, "UTF-8");
            xurl = xurl.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return xurl;
    }

    /**
     * Sends a GET with the key and the user and request tokens read from Global at call time. A
     * retry after getToken therefore picks up the new request token.
     */
    private void fileshandle(String s3key) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addQueryStringParameter("s3key", s3key);
        requestParams.addQueryStringParameter("usertoken", Global.g_Usertoken);
        requestParams.addQueryStringParameter("requesttoken", Global.g_Requesttoken);
        httpUtils.send(HttpRequest.HttpMethod.GET, "https://api.textvoice.example/v2/files/handle",
                requestParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String responseJson = responseInfo.result;
                        Gson gson = new Gson();
                        FilesHandle fh = gson.fromJson(responseJson, FilesHandle.class);
                        // Only "OK" counts as success, and the listener receives the article id
                        // from the reply.
                        if (fh.rst.equals("OK")) {
                            if (listener != null) {
                                listener.onSuccess(fh.articleid);
                            }
                            if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                                mProgressDialog.dismiss();
                            }
                        } else if (fh.rst.equals("ERROR_INVALIDREQUESTTOKEN")) {
                            // The dialog stays up and the listener is not called here; the outcome
                            // comes from getToken or the retried request. Each further
                            // invalid-token reply triggers another refresh and retry.
                            getToken();
                        } else {
                            if (listener != null) {
                                listener.onError("err");
                            }
                            if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                                mProgressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {


                        if (listener != null) {
                            listener.onError("err");
                        }
                        if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Fetches a new request token. When rst is "true", it stores the token in Global, saves it
     * through ConfigManager, and repeats fileshandle with the same key. Any other reply or a
     * failure reports "err".
     */
    private void getToken() {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, Global.url_requestToken,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String responseJson = responseInfo.result;
                        Gson gson = new Gson();
                        RequestToken requesttoken = gson.fromJson(responseJson, RequestToken.class);
                        if (requesttoken.rst.equals("true")) {
                            Global.g_Requesttoken = requesttoken.requesttoken;
                            ConfigManager.getConfigManager(mContext).setrequesttoken(Global.g_Requesttoken);
                            fileshandle(s3key);
                        } else {
                            if (listener != null) {
                                listener.onError("err");
                            }
                            if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                                mProgressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        if (listener != null) {
                            listener.onError("err");
                        }
                        if (isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
                            mProgressDialog.dismiss();
                        }

                    }
                });

    }


    /**
     * onSuccess receives the article id. onError receives an exception message, an empty string,
     * or "err", depending on which step failed.
     */
    public interface UploadtoAWSListener {
        public void onSuccess(String content);

        public void onError(String content);
    }

}
