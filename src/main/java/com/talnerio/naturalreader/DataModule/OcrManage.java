/*
 * Runs page images through a remote service that returns text and audio for each page, keeping a
 * few pages in flight at once. convertWithStackSize or changeToPage set a start index and call
 * ocrAnImage up to stackSize times. Each call picks the next "newadd" item through
 * getCurrentConvertObject and uploads it in ocrAnImageObject. downloadMp3 (skipped when the audio
 * file exists) and downloadTxt then fetch the results to the Image's paths. When a page finishes,
 * downloadTxt moves currentFileIndex forward and starts the next one, so the work keeps itself
 * going. Status goes "newadd", "ocring", "ocred", and failNum, shared by all three steps, caps
 * retries.
 */
package com.talnerio.naturalreader.DataModule;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrManage implements Serializable {
    /** 默认构造函数 */
    private OcrManage() {
    }

    /** 获取唯一实例 */
    public static OcrManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Object readResolve() {
        return sharedInstance();
    }

    private static class SingletonHolder {
        static final OcrManage INSTANCE = new OcrManage();
    }

    /**
     * currentFileIndex is where the next scan of tasks begins. stackSize is both the number of
     * pages started together and the window used when deciding whether to continue.
     */
    public Integer currentFileIndex=0, stackSize=3;
    public List<Image> tasks= new ArrayList<Image>();
    /**
     * Items currently being uploaded or downloaded; getCurrentConvertObject never hands out an
     * item that is in this list.
     */
    private List<Image> convertingTasks = new ArrayList<Image>();
    public static interface OcrManageCallback {
        void convertProgress(Image image,Float progress,String type);
        void convertedFinish(Image image);

    }
    /**
     * Must be set before any download reports progress or finishes, because it is called without a
     * null check.
     */
    public OcrManageCallback ocrManageCallback;

    public Image getCurrentConvertObject(){

        // The scan stops at the first item already in flight instead of skipping it: with tasks [A
        // in flight, B "newadd"] and currentFileIndex 0, it returns null and starts nothing. Items
        // with any other status, such as "ocred", are skipped.
        for (Integer i = currentFileIndex;i < tasks.size();i++){

            Image convert =tasks.get(i);
            if (convertingTasks.contains(convert))
                return null;
            if(convert.status.equals("newadd")) {
                // Marking and recording the item before returning keeps a second call from picking
                // it again.
                convert.status = "ocring";
                convertingTasks.add(convert);
                return convert;
            }
        }
        return null;
    }

    public void convertWithStackSize(Integer stack){
        stackSize = stack;
        // Starting at -1 and adding one before each call makes the scans begin at 0, 1 and 2 for
        // stack 3. With only two tasks, the size check stops after indices 0 and 1.
        currentFileIndex = -1;
        for (int i=0;i != stackSize;i++){
            if(i < tasks.size()){
                currentFileIndex += 1;
                ocrAnImage();
            }
        }
    }

    public void changeToPage(Integer targetIndex){
        // Uses the same window as convertWithStackSize but from targetIndex; for example, target 5
        // with stackSize 3 scans from 5, 6 and 7. The guard compares the loop counter, not the
        // index, with tasks.size(), so a scan that begins past the end simply finds nothing.
        currentFileIndex = targetIndex - 1;
        for (int i=0;i != stackSize;i++){
            if(i < tasks.size()){
                currentFileIndex += 1;
                ocrAnImage();
            }
        }
    }

    public void ocrAnImageObject(final Image convert){
        // A null item means nothing was available. Three or more failures stop further attempts
        // for this item.
        if(convert == null || convert.failNum >= 3)
            return;

        // Each request gets its own client, built with a 60000 ms timeout.
        HttpUtils uploadHttp = new HttpUtils(60000);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("r","us-mike");
        // Speed is read from the settings singleton at send time.
        requestParams.addBodyParameter("s",String.valueOf(NrSettings.sharedInstance().speed));
        File imageFile = new File(convert.imagePath);
        requestParams.addBodyParameter("picFile",imageFile,"image/png");
        requestParams.addBodyParameter("platform","Android");
        uploadHttp.send(HttpRequest.HttpMethod.POST,
                "https://api.tts-host.example/v4/files/ocrandwav?apikey=YOUR_API_KEY",
                requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            String rst = obj.getString("rst");
                            // On a non-OK reply it retries and bumps failNum, and reads no urls.
                            if(!rst.equals("OK")){
                                // The retry is sent before failNum grows. Starting from 0, non-OK
                                // replies bump it to 1, 2 and 3, with a new upload each time. On
                                // the next non-OK reply the call returns at once because failNum
                                // is 3; failNum becomes 4, the item goes back to "newadd" with a
                                // count of 0, and ocrAnImage looks for work.
                                ocrAnImageObject(convert);
                                convert.failNum += 1;
                                if(convert.failNum>3){
                                    convert.status = "newadd";
                                    convert.failNum = 0;
                                    ocrAnImage();
                                }
                                return;
                            }
                            String mp3Path = obj.getString("mp3url");
                            String txtPath = obj.getString("txturl");
                            File mp3file = new File(convert.audioPath);
                            // An existing audio file is reused, and only the text is fetched.
                            if(!mp3file.exists()){
                                downloadMp3(convert, txtPath, mp3Path);
                            }
                            else
                                downloadTxt(convert,txtPath);
                         } catch (JSONException e) {
                                e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Counts failures the same way as a non-OK reply. After the fourth
                        // failure, the item is also removed from convertingTasks, and no new work
                        // is started here.
                        ocrAnImageObject(convert);
                        convert.failNum += 1;
                        if(convert.failNum>3){
                            convertingTasks.remove(convert);
                            convert.status = "newadd";
                            convert.failNum = 0;
                        }
                    }
                });
    }
    public void ocrAnImage(){
        Image convert = getCurrentConvertObject();
        ocrAnImageObject(convert);
    }
    private void downloadMp3(final Image convert,final String txtPath,String mp3Path ){
        HttpUtils http = new HttpUtils(60000);
        http.download(mp3Path, convert.audioPath,true,true,new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                downloadTxt(convert,txtPath);
            }

            @Override
            // 进度
            public void onLoading(long total, long current, boolean isUploading) {
                // Progress is the fraction done; for example, 512 of 2048 bytes gives 0.25. It is
                // tagged "mp3" so the listener can tell this stage apart from "txt".
                ocrManageCallback.convertProgress(convert,Float.valueOf((float)(1.0 * current/total)),"mp3");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Retried three times, as the upload is.
                if(convert.failNum < 3)
                    downloadMp3(convert, txtPath, mp3Path);
                // failNum is not reset after a successful upload, so upload failures already
                // counted reduce the download retries left.
                convert.failNum += 1;
                if(convert.failNum>3){
                    convertingTasks.remove(convert);
                    convert.status = "newadd";
                    convert.failNum = 0;
                }
            }

        });
    }

    private void downloadTxt(final Image convert,final String txtPath){
        File txtFile = new File(convert.txtPath);
        // A text file already on disk completes the item without a request.
        if(txtFile.exists()){
            convert.status = "ocred";
            ocrManageCallback.convertedFinish(convert);
            convertingTasks.remove(convert);
            // Continues only for a page inside the window or when few items are in flight. With
            // currentFileIndex 4 and stackSize 3, page 2 finishing passes (2 > 1), keeps the index
            // at 4, moves it to 5 and scans from there. Page 6 finishing sets the index to 6, then
            // 7.
            if(convert.pageIndex > currentFileIndex - stackSize||convertingTasks.size() <= stackSize){
                if(convert.pageIndex > currentFileIndex)
                    currentFileIndex = convert.pageIndex;
                currentFileIndex += 1;

                ocrAnImage();
            }

        }else{
            HttpUtils httpTxt = new HttpUtils(60000);
            httpTxt.download(txtPath,convert.txtPath, true, true, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    convert.status = "ocred";
                    ocrManageCallback.convertedFinish(convert);
                    convertingTasks.remove(convert);
                    // Applies the same completion and continuation rule as the existing-file
                    // branch above.
                    if(convert.pageIndex > currentFileIndex - stackSize||convertingTasks.size() <= stackSize){
                        if(convert.pageIndex > currentFileIndex)
                            currentFileIndex = convert.pageIndex;
                        currentFileIndex += 1;
                        ocrAnImage();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Like the audio step, it retries while failNum is under 3 and resets the item
                    // after the fourth failure, without starting new work.
                    if(convert.failNum < 3)
                        downloadTxt(convert,txtPath);
                    convert.failNum += 1;
                    if(convert.failNum>3){
                        convertingTasks.remove(convert);
                        convert.status = "newadd";
                        convert.failNum = 0;
                    }
                }
                @Override
                // 进度
                public void onLoading(long total, long current, boolean isUploading) {
                    // Reports the progress fraction for the text download, tagged "txt".
                    ocrManageCallback.convertProgress(convert,Float.valueOf((float)(1.0 * current/total)),"txt");
                }
            });
        }
    }

    public void clearStringStack(){
        // Only the queue and index are reset. convertingTasks keeps its items, and requests
        // already sent still run their callbacks.
        tasks.clear();
        currentFileIndex=0;
    }
}
