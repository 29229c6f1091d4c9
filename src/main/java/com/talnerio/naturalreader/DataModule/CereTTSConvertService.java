/*
 * Runs a background service that turns queued sentences into speech audio with a native speech
 * engine, one sentence at a time. Callers add sentences through addsentence, which copies each
 * entry and skips duplicates. A timer polls the shared queue and, while the state flag is idle,
 * startconvert takes the head entry, cleans its text, wraps it in SSML with a prosody rate from
 * the global speed, and hands it to a CereConvertAsync task. The task's callbacks remove the entry
 * from the queue, broadcast the result when the entry still matches the current book and speed,
 * and set the flag back to idle so the next poll can start the following entry.
 */
package com.talnerio.naturalreader.DataModule;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.rensavio.cerevoice_eng.CPRC_VOICE_LOAD_TYPE;
import com.rensavio.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.rensavio.cerevoice_eng.cerevoice_eng;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CereTTSConvertService extends Service {
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static CereTTSConvertService instance;
    public static CereTTSConvertService getInstance() {
        return instance;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other code reaches the running service through getInstance.
        return null;
    }
    /**
     * Conversion states kept in flag: startconvert sets Flag_Down while a sentence is being
     * converted, and the callbacks, the catch path and CancelAllPage set Flag_Init again.
     */
    static final int Flag_Init = 0;
    static final int Flag_Down = 1;
    static final int Flag_Pause = 2;
    static final int Flag_Done = 3;
    static final int Flag_Finish = 4;
    /**
     * Native engine handle made in init, passed to every CereConvertAsync task and deleted in
     * onDestroy.
     */
    protected SWIGTYPE_p_CPRCEN_engine eng;
    private final String testStr = "<?xml version=\"1.0\"?>\n" +
            "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\n" +
            "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            "         xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\n" +
            "                   http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\n" +
            "         xml:lang=\"en-US\">  <prosody rate=\"+200%\">Welcome to NaturalReader mobile text-to-speech app!</prosody>\n" +
            "</speak>";
    /**
     * SSML prefix that stops inside the open rate attribute; setVoiceAndRate appends the speed and
     * closes the tag, and XMLTagEnd closes prosody, adds a mark named here and closes speak.
     */
    private final String XMLTagStart = "<?xml version=\"1.0\"?>\n" +
            "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\n" +
            "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            "         xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\n" +
            "                   http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\n" +
            "         xml:lang=\"en-US\">  <prosody rate=\"";
    private final String XMLTagEnd = "</prosody><mark name=\"here\"/></speak>";
    String url;
    Timer timer;
    private String XMLrateStr;
    private String g_txt;
    /**
     * Volatile because the timer thread reads it without a lock while callbacks and synchronized
     * methods write it.
     */
    private volatile int flag;
    public int getFlag() {
        return flag;
    }
    private int progress = 0;
    public int getProgress() {
        return progress;
    }
    /**
     * Pending sentences; the head is converted next and stays queued until its callback or the
     * catch path in startconvert removes it.
     */
    private List<PageAudioInfo> maudioinfolist ;
    public boolean loadvoiceflag = false;
    /**
     * Returns true only when both files are readable regular files and the engine loader returns
     * nonzero; a missing file or a failed load gives false.
     */
    public boolean loadVoice(String license_fn, String voice_fn)
    {
        boolean ok=false;
        // define license and voice file
        File voiceFN = new File(Environment.getExternalStorageDirectory()+"/naturalreader/voice", voice_fn);
        File licenseFN = new File(Environment.getExternalStorageDirectory()+"/naturalreader/temp", license_fn);

        if(voiceFN.isFile() &&
                licenseFN.isFile() &&
                voiceFN.canRead() &&
                licenseFN.canRead())
        {
            int is_load = cerevoice_eng.CPRCEN_engine_load_voice(this.eng, licenseFN.getAbsolutePath(), "", voiceFN.getAbsolutePath(), CPRC_VOICE_LOAD_TYPE.CPRC_VOICE_LOAD_EMB);
            if (is_load != 0) {
                ok = true;
            }
        }
        return ok;
    }
    public void init()
    {
        AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Each call makes a fresh engine handle and replaces eng, so the voice is loaded into the
        // new handle.
        eng = cerevoice_eng.CPRCEN_engine_new();
        // loadvoiceflag gates addsentence and makes speaktxt call init again before speaking.
        loadvoiceflag = loadVoice("license.lic","william.voice");
        if(loadvoiceflag==false)
        {
        }
    }
    CereConvertAsync ttsAsyncTask;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setVoiceAndRate(Integer rate){
        // The Float's string form goes into the rate attribute; if getspeed returns 1.5,
        // XMLrateStr ends with rate="1.5">.
        Float speed = Global.getspeed(rate);
        XMLrateStr = XMLTagStart +
                speed.toString() + "\">";
    }
    /**
     * Turns hyphens, brackets, angle brackets and double quotes into spaces so the text cannot
     * break the SSML it is wrapped in, then applies getPEreplaceStr.
     */
    private String replacetxt(String txtIn)
    {
        String txtExtra = txtIn.replace("-"," ");
        txtExtra = txtExtra.replace("[", " ");
        txtExtra = txtExtra.replace("]", " ");
        txtExtra = txtExtra.replace("{", " ");
        txtExtra = txtExtra.replace("}", " ");
        txtExtra = txtExtra.replace("(", " ");
        txtExtra = txtExtra.replace(")", " ");
        txtExtra = txtExtra.replace("<", " ");
        txtExtra = txtExtra.replace(">", " ");
        txtExtra = txtExtra.replace("\"", " ");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", "");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", "");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", "");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", "'");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", "'");
        txtExtra = txtExtra.replace("\uFFFD\uFFFD", " ");
        txtExtra = txtExtra.replace(" ?", " ");
        txtExtra = txtExtra.replace("\r\n", " ");
        txtExtra = txtExtra.replace("-\r\n", "");
        txtExtra = NaturalReaderUtil.getPEreplaceStr(txtExtra);

        return txtExtra;
    }
    private void speaktxt(String txtIn , PageAudioInfo pai) {
        if(loadvoiceflag==false) {
            init();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        txtIn = replacetxt(txtIn);
        txtIn = txtIn.replace("\uFEFF","");

        try {
            // Takes each character as one ISO-8859-1 byte and decodes the bytes as UTF-8;
            // characters outside Latin-1 become '?' here, and invalid sequences become replacement
            // characters.
            txtIn = new String(txtIn.getBytes("iso-8859-1"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try{
            // On empty text substring throws and the empty catch lets the text go on unchanged.
            String firstonechar = txtIn.substring(0,1);
            if(firstonechar.equals("?")){
                txtIn = txtIn.substring(1,txtIn.length());
            }
        }catch (Exception e){

        }
        // Drops every remaining '?', including those made by the re-encoding above.
        String txtExtra = txtIn.replace("?","");

        g_txt = XMLrateStr + txtExtra + XMLTagEnd;

        // A new task is made for every sentence; the field keeps only the latest one.
        ttsAsyncTask =new CereConvertAsync();

        ttsAsyncTask.setTtsEn(eng,g_txt,pai);
        // One Intent is shared by the start, success and error callbacks of this task.
        Intent intent = new Intent();
        ttsAsyncTask.ttsPlayCallback = new CereConvertAsync.CCPCallback() {
            @Override
            public void cereConvertStart(PageAudioInfo pai) {
                intent.setAction("cere_convert_start");
                intent.putExtra("PageAudioInfo", pai);
                sendBroadcast(intent);
            }

            @Override
            public void cereConvertFinish(PageAudioInfo pai, String filestoadress){
                // A stale entry, whose book id or speed no longer matches the global book and
                // speed, is removed without a broadcast; for example, an entry queued at speed "3"
                // after g_speed became 5.
                if(!Global.g_book._id.equals(Integer.valueOf(pai.BookId)) ||
                        !pai.Speed.equals(String.valueOf(Global.g_speed))){
                    try{
                        Logmlist();
                        removeQueueItem(pai);
                        Log.e("Convert: ","onSuccess: " + "=>pai: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex) );
                    }catch (Exception e){

                    }
                }
                else {
                    // Success is broadcast only while the queue still has entries, so after
                    // CancelAllPage cleared it no success is sent.
                    if(maudioinfolist.size()>0) {
                        intent.setAction("cere_convert_success");
                        intent.putExtra("PageAudioInfo", pai);
                        try {
                            Logmlist();
                            removeQueueItem(pai);
                            Log.e("Convert: ","onSuccess: " + "=>pai: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex) );
                        } catch (Exception e) {

                        }
                        sendBroadcast(intent);
                    }
                }
                // Without this reset the timer would never call startconvert again and the queue
                // would stall.
                flag = Flag_Init;
            }
            @Override
            public void cereConvertError(PageAudioInfo pai){
                if(!Global.g_book._id.equals(Integer.valueOf(pai.BookId)) ||
                        !pai.Speed.equals(String.valueOf(Global.g_speed))){
                    try {
                        removeQueueItem(pai);
                        Log.e("Convert: ","onFail: " + "=>pai: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex) );
                    } catch (Exception e) {

                    }
                } else {
                    intent.setAction("cere_convert_fail");
                    intent.putExtra("PageAudioInfo", pai);
                    try {
                        removeQueueItem(pai);
                        Log.e("Convert: ","onFail: " + "=>pai: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex) );
                    } catch (Exception e) {

                    }
                    sendBroadcast(intent);
                }
                flag = Flag_Init;
            }
        };
        ttsAsyncTask.execute(txtExtra);
    }
    /**
     * Walks with the iterator and removes through it, so deleting during the walk does not throw;
     * entries with any other status stay queued.
     */
    public synchronized void removeAllPage(){
        Iterator<PageAudioInfo> it = maudioinfolist.iterator();
        while (it.hasNext()) {
            PageAudioInfo value = it.next();
            // only entries with status 0 or -1 are dropped
            if (value.convertstatus != 0 && value.convertstatus != -1) {
                continue;
            }
            it.remove();
        }
    }
    @Override
    public void onStart(Intent intent, int startId) {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        Log.i("tts", "service.........onCreate");
        instance = this;
        // The native library has to be loaded before init calls into the engine.
        System.loadLibrary("cerevoice_eng");
        init();
        flag = Flag_Init;
        maudioinfolist = new ArrayList<>();

        // The timer starts only after the queue exists, so the polling task never sees a null
        // list.
        timer = new Timer(true);

        // Polls every 300 ms after a 100 ms delay on a daemon timer thread; the methods that read
        // or change the queue lock the service, since callers on other threads change it too.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                {if (maudioinfolist.size() > 0)
                    if ((flag == Flag_Init) || (flag == Flag_Finish)) {
                        startconvert();
                    }
                }
            }
        }, 100, 300);
        super.onCreate();
    }
    /**
     * Logs the queue as PageIndex-SentenceIndex pairs in queue order.
     */
    private synchronized void Logmlist(){
        String _queue = "";
        for(int i = 0; i <maudioinfolist.size();i++){
            _queue += String.valueOf(maudioinfolist.get(i).PageIndex)+"-"+String.valueOf(maudioinfolist.get(i).SentenceIndex)+" | ";
        }
        Log.e("Convert: ","QUEUE: " + _queue);
    }
    /**
     * Matches on book, speed, page and sentence and removes only the first match; the break also
     * stops the loop from skipping an element after the shift.
     */
    private synchronized void removeQueueItem(PageAudioInfo pai){

        for (int i = 0; i <maudioinfolist.size(); i++ ){

            PageAudioInfo tp = maudioinfolist.get(i);

            if(tp.BookId.equals(pai.BookId) &&
                    tp.Speed.equals(pai.Speed) &&
                    tp.PageIndex == pai.PageIndex &&
                    tp.SentenceIndex == pai.SentenceIndex){
                maudioinfolist.remove(i);
                break;
            }
        }
    }
    /**
     * Same four-field match as removeQueueItem, but only reports whether the entry is queued.
     */
    private synchronized boolean checkaudiolist(PageAudioInfo pai)
    {
        boolean f = false;
        PageAudioInfo tp;
        for (int i=0; i < maudioinfolist.size(); i++)
        {
            tp = maudioinfolist.get(i);
            if(tp.BookId.equals(pai.BookId)
                    && tp.Speed.equals(pai.Speed)
                    && tp.PageIndex==pai.PageIndex
                    && tp.SentenceIndex==pai.SentenceIndex)
            {
                f = true;
                break;
            }
        }
        return f;
    }
    /**
     * Queues a copy, so later changes to the caller's object do not alter the queued entry.
     */
    public synchronized void addsentence(PageAudioInfo pai)
    {
        PageAudioInfo tpai;
        tpai = new PageAudioInfo();
        tpai.SentenceIndex = pai.SentenceIndex;
        tpai.PageIndex = pai.PageIndex;
        tpai.Speed = pai.Speed;
        tpai.speaker = pai.speaker;
        tpai.BookId = pai.BookId;
        tpai.convertstatus = pai.convertstatus;
        tpai.mp3address = pai.mp3address;
        tpai.sentxt = pai.sentxt;
        tpai.version = pai.version;
        //check whether the syn is needed
        if(loadvoiceflag==false)
        {
            // Nothing is queued while the voice is not loaded.
            return;
        }
        // Duplicates are decided by checksen, which leaves BookId out of the match.
        if(checksen(tpai)==true) return;
        maudioinfolist.add(tpai);
    }
    public void setflaginit()
    {
        flag = Flag_Init;
    }
    /**
     * Matches speed, page and sentence only, so the same sentence of another book at the same
     * speed counts as already queued.
     */
    private synchronized boolean checksen(PageAudioInfo pai)
    {
        boolean f = false;
        for (int i=0; i < maudioinfolist.size(); i++)
        {
            if(maudioinfolist.get(i).Speed.equals(pai.Speed)&& maudioinfolist.get(i).PageIndex==pai.PageIndex && maudioinfolist.get(i).SentenceIndex==pai.SentenceIndex)
            {
                f = true;
                break;
            }
        }
        return f;
    }
    //clear the conversion queue
    public synchronized void CancelAllPage()
    {
        // A task still running later finds nothing to remove; resetting the flag lets the next
        // poll start new entries at once.
        maudioinfolist.clear();
        flag = Flag_Init;
    }
    @Override
    public void onDestroy() {
        Log.e("tts", "service...........onDestroy");
        timer.cancel();
        // A conversion still running keeps the engine it speaks with.
        if (flag != Flag_Down)
            cerevoice_eng.CPRCEN_engine_delete(eng);
        flag = Flag_Init;
        super.onDestroy();
    }
    /**
     * Called by the timer only in Flag_Init or Flag_Finish; the head entry stays queued while it
     * converts, so a later poll in Flag_Down does not start it again.
     */
    public synchronized void startconvert()
    {
        if((flag == Flag_Init) || (flag == Flag_Done) || (flag == Flag_Finish))
        {
            flag = Flag_Down;
        }
        PageAudioInfo pai = null;
        try {
            // On an empty queue get throws, pai stays null, the size check below fails, and only
            // the flag is reset.
            pai = maudioinfolist.get(0);
            setVoiceAndRate(Global.g_speed);
            speaktxt(pai.sentxt, pai);
            Log.e("Convert: ", "Start: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex));
        }catch (Exception e)
        {
            Intent intent = new Intent();
            // Any exception from setting the rate or starting the task ends here; an entry of the
            // current book and speed is removed and reported with a failure broadcast.
            if(maudioinfolist.size()>0 && Global.g_book._id.equals(Integer.valueOf(pai.BookId))
                    && pai.Speed.equals(String.valueOf(Global.g_speed))){
                intent.setAction("cere_convert_fail");
                intent.putExtra("PageAudioInfo", pai);
                try{
                    removeQueueItem(pai);
                    Log.e("Convert: ","Exception: " + "=>pai: " + String.valueOf(pai.PageIndex) + "-" + String.valueOf(pai.SentenceIndex) );
                } catch (Exception e1) {

                }
                sendBroadcast(intent);
            } else if (pai != null) {
                // An entry of another book or speed leaves the queue without a broadcast.
                removeQueueItem(pai);
            }
            // Returns to idle so the next poll can try the next head entry.
            flag = Flag_Init;
        }
    }
}
