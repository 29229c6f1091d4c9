/*
 * Converts an RTF file to plain text through a remote HTTP service: the file is uploaded with
 * action totxt, the JSON reply gives a txturl, and that text file is downloaded into
 * naturalreader/document under the directory from Fileutils.getSDPath(). When the download ends,
 * rtfContentFetchCallback.fetchFinish receives the local path, so the callback must be assigned
 * before convertRtfToTxt is called. Requests run through xUtils asynchronous callbacks.
 */
package com.talnerio.naturalreader.DataModule;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RtfConvert {

    private String txtPath;
    /**
     * Counts failed uploads over the object's life and is not reset, so the first three failures
     * each start a retry and the fourth (failNum 4) ends with no callback.
     */
    private int failNum;


    public void convertRtfToTxt(final String rtfPath) {
        // 60000 is the connection timeout in milliseconds given to xUtils.
        HttpUtils http = new HttpUtils(60000);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("apikey", "YOUR_API_KEY");
        requestParams.addBodyParameter("action", "totxt");
        requestParams.addBodyParameter("docFile", new File(rtfPath));

        http.send(HttpRequest.HttpMethod.POST,
                "http://api.docconvert.example/v4/files/up",
                requestParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (!json.getString("rst").equals("OK")) {
                                convertRtfToTxt(rtfPath);
                            }
                            String txtUrl = json.getString("txturl");
                            // Keeps only the text after the last slash of txturl, e.g. a url
                            // ending in /abc.txt saves to .../naturalreader/document/abc.txt.
                            final String fileName = Fileutils.getSDPath() + "/naturalreader/document/" + txtUrl.substring(txtUrl.lastIndexOf("/") + 1);
                            downloadTxt(txtUrl, fileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Up to three failed uploads are retried.
                        if (++failNum <= 3) convertRtfToTxt(rtfPath);
                    }
                });
    }


    private void downloadTxt(final String urlPath, final String fileName) {
        HttpUtils httpDownload = new HttpUtils(60000);
        RequestParams req = new RequestParams("utf-8");
        httpDownload.download(urlPath,
                fileName,
                req,
                true,
                true,
                new RequestCallBack<File>() {

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Passes the path built from txturl before the download, not one read from
                        // responseInfo.
                        rtfContentFetchCallback.fetchFinish(fileName);

                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failed download restarts with the same url and target path; these
                        // retries are not counted by failNum.
                        downloadTxt(urlPath, fileName);
                    }
                });
    }


    public interface RtfContentFetchCallback {
        void fetchFinish(String filePath);
    }

    public RtfContentFetchCallback rtfContentFetchCallback;
}
