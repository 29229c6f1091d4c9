/*
 * Turns the text of each Audio item into a downloaded mp3 through a remote speech service, keeping
 * a few items in flight and tied to one book. convertWithStackSize records the book and the window
 * size. convertAString then picks the next "newadd" item through getCurrentConvertObject.
 * convertAudio either finishes it from an existing file or posts the text and downloads the
 * returned mp3 to audioPath. Every finish moves currentFileIndex and starts the next item. Every
 * reply first checks that the item still belongs to convertBook, so results arriving after a
 * switch to another book are dropped. Status goes "newadd", "converting", "converted".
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

public class OnlineTTSManage implements Serializable {
    /** 默认构造函数 */
    private OnlineTTSManage() {
    }

    /** 获取唯一实例 */
    public static OnlineTTSManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Object readResolve() {
        return sharedInstance();
    }

    private static class SingletonHolder {
        static final OnlineTTSManage INSTANCE = new OnlineTTSManage();
    }

    public Integer currentFileIndex=0, stackSize=3;
    private Integer failNum = 0;
    /**
     * Null until convertWithStackSize runs. convertAudio dereferences it, so that method must run
     * before changeToPage or convertAString reach a real item.
     */
    private Book convertBook;
    public List<Audio> tasks= new ArrayList<Audio>();
    /**
     * Items being fetched; getCurrentConvertObject ends its scan when it meets one of these.
     */
    private List<Audio> convertingTasks = new ArrayList<Audio>();
    public static interface ConvertCallback {
        void convertProgress(Audio audio,float progress);
        void convertedFinish(Audio audio);

    }
    /**
     * Called without a null check on finish and on progress, so it must be set first.
     */
    public ConvertCallback convertCallback;

    public Audio getCurrentConvertObject(){
        for (Integer i = currentFileIndex;i < tasks.size();i++){
            Audio convert =tasks.get(i);
            // Stops instead of skipping, as in the OCR queue: an in-flight item at or after
            // currentFileIndex, reached before any "newadd" item, ends the scan with null.
            if (convertingTasks.contains(convert))
                return null;
            if(convert.status.equals("newadd")) {
                convert.status = "converting";
                convertingTasks.add(convert);
                return convert;
            }
        }
        return null;
    }

    public void convertWithStackSize(Book book, Integer stack){
        convertBook = book;
        stackSize = stack;
        currentFileIndex = -1;
        // Uses i < stackSize, so a stack of 0 starts nothing. For stack 3 and five tasks, the
        // scans start at indices 0, 1 and 2.
        for (int i=0;i < stackSize;i++){
            if(i < tasks.size()){
                currentFileIndex += 1;
                convertAString();
            }
        }
    }

    public void changeToPage(Integer targetIndex){
        // Restarts the window at targetIndex; for example, 10 with stackSize 3 scans from 10, 11
        // and 12. Items already in flight keep running.
        currentFileIndex = targetIndex -1;
        for (int i=0;i != stackSize;i++){
            if(i < tasks.size()){
                currentFileIndex += 1;
                convertAString();
            }
        }
    }
    public void convertAudio(final Audio convert){
        if(convert == null || convert.failNum >= 3)
            return;
        // Items queued for another book are ignored.
        if(!convert.bookID.equals(convertBook._id))
            return;
        File audioFile = new File(convert.audioPath);
        // An mp3 already on disk completes the item at once and continues with the same window
        // rule as the OCR text step. With currentFileIndex 4 and stackSize 3, page 2 moves the
        // index to 5, and page 6 moves it to 7.
        if(audioFile.exists()){
            convert.status = "converted";
            convertCallback.convertedFinish(convert);
            convertingTasks.remove(convert);
            if(convert.pageIndex > currentFileIndex - stackSize|| convertingTasks.size() <= stackSize){
                if(convert.pageIndex > currentFileIndex)
                    currentFileIndex = convert.pageIndex;
                currentFileIndex += 1;
                convertAString();
            }
            return;
        }
        final HttpUtils getMP3PathHttp = new HttpUtils();
        try{
            RequestParams requestParams = new RequestParams();
            requestParams.addBodyParameter("t",convert.text);
            // The text goes in the body as "t". Speaker and speed come from the settings singleton
            // and go in the query, so loadSettings should have filled them; otherwise they are
            // sent as "null".
            getMP3PathHttp.send(HttpRequest.HttpMethod.POST,
                    "https://api.tts-host.example/v4/tts/convert?apikey=YOUR_API_KEY&r="+String.valueOf(NrSettings.sharedInstance().speaker)+"&s="+String.valueOf(NrSettings.sharedInstance().speed),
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
                            // Replies for an item whose book is no longer convertBook are dropped
                            // before any state changes.
                            if(!convert.bookID.equals(convertBook._id))
                                return;
                            try {
                                JSONObject obj = new JSONObject(responseInfo.result);
                                String rst = obj.getString("rst");
                                // A non-OK reply retries and reads no "mp3".
                                if(!rst.equals("OK")){
                                    // The retry is sent before failNum grows. The fourth non-OK
                                    // reply finds failNum 3, so convertAudio returns; failNum
                                    // becomes 4, and the item is reset to "newadd" and taken off
                                    // the in-flight list before the next item is sought.
                                    convertAudio(convert);
                                    convert.failNum += 1;
                                    if(convert.failNum>3){

                                        convertingTasks.remove(convert);
                                        convert.status = "newadd";
                                        convert.failNum = 0;
                                        convertAString();
                                    }
                                    return;
                                }
                                String mp3Path = obj.getString("mp3");
                                HttpUtils http = new HttpUtils();
                                // The returned name is appended to a fixed download base, and the
                                // file is saved at audioPath.
                                http.download("https://s3.amazonaws.com/tmpmp3/" + mp3Path, convert.audioPath,true,true,new RequestCallBack<File>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        if(!convert.bookID.equals(convertBook._id))
                                            return;
                                        convert.status = "converted";
                                        convertCallback.convertedFinish(convert);
                                        convertingTasks.remove(convert);
                                        // This continuation differs from the existing-file path.
                                        // The index jumps to the page only when more than
                                        // stackSize items are in flight, then advances by one if
                                        // the page lies within the window. With index 4 and
                                        // stackSize 3, page 2 gives 5 and starts another item;
                                        // page 0 fails 0 > 1 and starts nothing.
                                        if(convert.pageIndex > currentFileIndex&& convertingTasks.size()>stackSize){
                                            currentFileIndex = convert.pageIndex;
                                        }
                                        if(convert.pageIndex > currentFileIndex - stackSize){
                                            currentFileIndex += 1;
                                            convertAString();
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException e, String s) {
                                        if(!convert.bookID.equals(convertBook._id))
                                            return;
                                        // Download failures share failNum with the request step
                                        // and follow the same retry and reset sequence. A retry
                                        // goes through convertAudio again, which re-posts the text
                                        // unless the audio file now exists.
                                        convertAudio(convert);
                                        convert.failNum += 1;
                                        if(convert.failNum>3){
                                            convertingTasks.remove(convert);
                                            convert.status = "newadd";
                                            convert.failNum = 0;
                                            convertAString();
                                        }
                                    }

                                    @Override
                                    // 进度
                                    public void onLoading(long total, long current, boolean isUploading) {
                                        // Reports the fraction of the mp3 downloaded; for example,
                                        // 300 of 1200 bytes gives 0.25. A total of 0 gives an
                                        // infinite or NaN value.
                                        convertCallback.convertProgress(convert,(float)(1.0 * current/total));
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not the expected JSON counts as a failed request.
                                onFailure(null, e.getMessage());
                            }


                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // Transport failures and unparseable replies end here, with the same
                            // book check, retry and reset as a non-OK reply.
                            if(!convert.bookID.equals(convertBook._id))
                                return;
                            convertAudio(convert);
                            convert.failNum += 1;
                            if(convert.failNum>3){
                                convertingTasks.remove(convert);
                                convert.status = "newadd";
                                convert.failNum = 0;
                                convertAString();
                            }
                        }
                    });
        }catch (Exception e){

            e.printStackTrace();
        }
    }
    public void convertAString(){
        Audio convert = getCurrentConvertObject();
        convertAudio(convert);
    }

    public void clearStringStack(){
        // Unlike the OCR queue, this also empties the in-flight list, so the next scan is not
        // blocked by items from before the clear. Requests already sent still complete and call
        // back.
        tasks.clear();
        convertingTasks.clear();
        currentFileIndex=0;
    }

}
