/*
 * Turns a page's sentence into speech by building a request to a text-to-speech service from the
 * PageAudioInfo's text, speaker and speed, then streaming the returned MP3 into a uniquely named
 * file under the external storage download folder. start() runs download() on a new thread, which
 * reports progress and outcome to the DownloadListener and records the result in the
 * PageAudioInfo's convertstatus (1 while converting, 2 on success, -1 on failure or cancel) and
 * mp3address. pause(), resume() and cancel() flip flags that the download loop polls between
 * reads.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.InputStreamUtils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * A simple downloader
 */
public class Downloader {

	/**
	 * Must be set before start(), since download() calls the listener on every path.
	 */
	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	String mp3url;


	/**
	 * Runs download() off the calling thread, so the blocking connection and reads happen there.
	 */
	Runnable downloadRun = new Runnable() {
		public void run() {
			Downloader.this.download();
		}
	};
	private ConfigManager config;
	PageAudioInfo mpai;
	String urlStr;
	String filePath;

	/**
	 * Blanks out brackets, dashes, straight and curly double quotes and line breaks, and turns
	 * curly single quotes into apostrophes; for example "(Hi)—there" becomes " Hi  there".
	 */
	private String replacetxt(String sentxt)
	{
		sentxt = sentxt.replace("-"," ");
		sentxt = sentxt.replace("["," ");
		sentxt = sentxt.replace("]"," ");
		sentxt = sentxt.replace("{"," ");
		sentxt = sentxt.replace("}"," ");
		sentxt = sentxt.replace("("," ");
		sentxt = sentxt.replace(")"," ");
		sentxt = sentxt.replace("<"," ");
		sentxt = sentxt.replace(">"," ");
		sentxt = sentxt.replace("\"", " ");
		sentxt = sentxt.replace("“", " ");
		sentxt = sentxt.replace("”", " ");
		sentxt = sentxt.replace("‘", "'");
		sentxt = sentxt.replace("’", "'");
		sentxt = sentxt.replace(" \u00a0", " ");
		sentxt = sentxt.replace("—"," ");
		// CRLF is replaced before a lone LF, so one line break gives one space rather than a stray
		// CR plus a space.
		sentxt = sentxt.replace("\r\n"," ");
		sentxt = sentxt.replace("-\r\n","");
		sentxt = sentxt.replace("\n"," ");
		sentxt = NaturalReaderUtil.getPEreplaceStr(sentxt);
		return sentxt;
	}

	public Downloader(Context context, PageAudioInfo pai) {
		String sentxt = pai.sentxt;
		sentxt = replacetxt(sentxt);
		config = ConfigManager.getConfigManager(ContextUtil.getContext());

		// For these four speakers the text's characters are taken as ISO-8859-1 bytes and decoded
		// as UTF-8; if that throws, the cleaned text is used unchanged.
		if(pai.speaker.equals("Ryan22k_HQ")||pai.speaker.equals("Tracy22k_HQ")||
				pai.speaker.equals("Lucy22k_HQ")||pai.speaker.equals("Graham22k_HQ"))
		{
			try {
				sentxt = new String(sentxt.getBytes("iso-8859-1"),"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String url;
		// Both forms send speaker key r, speed s and encoded text t; only the non-paid form adds
		// mid from Global.g_mcode.
		if(!config.ispaidversion()){
			url = "https://api.speech-host.example/v0/tts/?src=android&mid=" + Global.g_mcode
					+ "&r=" + Global.convertSpeakertoKey(pai.speaker) + "&s=" + pai.Speed
					+ "&t=" + encodeURL(sentxt);
		}
		else{
			url = "https://api.speech-host.example/v0/tts/?src=android" + "&r=" + Global.convertSpeakertoKey(pai.speaker)
					+ "&s=" + pai.Speed + "&t=" + encodeURL(sentxt);
		}

		pai.convertstatus = 1;
		mpai = pai;
		urlStr = url;
		// A random UUID name keeps separate downloads from writing the same file.
		filePath = NaturalReaderUtil.getExternalStorageDirectory() + "/naturalreader/download/"
				+ UUID.randomUUID().toString() + ".mp3";
	}

	/**
	 * Issues a GET with a 60 s socket timeout; on success it stores the body's bytes and starts
	 * the download thread, and on failure it reports onBusy with status -1, falling back to a new
	 * PageAudioInfo if that call throws.
	 */
	private void send() {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configSoTimeout(60000);
		// 发送一个get请求
		httpUtils.send(HttpRequest.HttpMethod.GET, urlStr,  new RequestCallBack<String>() {
			// 开始请求
			@Override
			public void onStart() {
				super.onStart();

			}

			// 请求成功
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String raw = info.result;
				bytes = raw.getBytes();
				 new Thread(downloadRun).start();
			}

			// 请求失败
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				try
				{
					mpai.convertstatus = -1;
					downloadListener.onBusy(mpai);
				}
				catch(Exception e1)
				{
					PageAudioInfo pa = new PageAudioInfo();
					downloadListener.onBusy(pa);
				}
			}
		});  // end send
	}

	public void start()
	{
		new Thread(downloadRun).start();
	}

	/**
	 * Writes the stored bytes to filePath; if bytes is null, the exception is caught and onFail is
	 * reported.
	 */
	public void saveReceivedBytes() {
		try {
			downloadListener.onStart(bytes.length);
			File mp3File = new File(filePath);
			InputStreamUtils.createFileWithByte(bytes, mp3File);
			mpai.convertstatus = 2;
			mpai.mp3address = filePath;
			downloadListener.onSuccess(mpai,filePath);

		} catch (Exception e) {
			e.printStackTrace();
			mpai.convertstatus = -1;
			downloadListener.onFail(mpai);
		}
	}

	public void download() {

		// Download start
		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(urlStr);
			urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setDoInput(true);
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			urlCon.setConnectTimeout(60000);
			urlCon.setReadTimeout(60000);
			urlCon.connect();
			// Returns -1 when the server sends no Content-Length; the end of the stream then
			// completes the download.
			int length = urlCon.getContentLength();
			downloadListener.onStart(length);
			// A JSON reply means the service refused the request, so onLimit is reported instead
			// of saving audio; a null content type throws and ends in onFail.
			if (urlCon.getContentType().toLowerCase().equals("application/json"))
			{
				mpai.convertstatus = -1;
				downloadListener.onLimit(mpai);
				urlCon.disconnect();
			}
			else {
				if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					File mp3File = new File(filePath);
					BufferedInputStream is = new BufferedInputStream(
							urlCon.getInputStream());
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(mp3File));
					byte buffer[] = new byte[1024 * 10];
					int size = 0;
					int curlen = 0;

					downloadLoop:
					while (true) {

						// While paused the inner read loop is skipped, so onPause repeats about
						// every 50 ms until resume() or cancel().
						if (isPause)
							downloadListener.onPause(mpai);
						if (isCancel) {
							mpai.convertstatus = -1;
							downloadListener.onCancel(mpai);
							break;
						}
						// Throttles polling; an interrupt reports onCancel but the loop keeps
						// running.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							mpai.convertstatus = -1;
							downloadListener.onCancel(mpai);
							e.printStackTrace();
						}
						// A read returning -1 ends the stream and leaves this inner loop.
						while (!isPause && (size = is.read(buffer)) > 0) {

							out.write(buffer, 0, size);

							// With a 25000-byte length and a 10240-byte buffer, reads of 10240,
							// 10240 and 4520 bring curlen to 25000 and success.
							curlen += size;
							downloadListener.onProgress(curlen,mpai);
							// With a length, success is declared when the byte count equals it.
							if (curlen == length) {
								mpai.convertstatus = 2;
								mpai.mp3address = filePath;
								downloadListener.onSuccess(mpai,filePath);

								is.close();
								out.close();
								urlCon.disconnect();
								return;
							}
							// Deletes the partial file and leaves both loops, closing the streams
							// below.
							if (isCancel) {
								mpai.convertstatus = -1;
								downloadListener.onCancel(mpai);
								mp3File.delete();
								break downloadLoop;
							}
						}
						// At the end of the stream the file is whole only if no length was sent.
						if (size < 0) {
							is.close();
							out.close();
							urlCon.disconnect();
							// A length of -1 means the server sent none, so the full stream is the
							// file; otherwise the stream ended short.
							if (length < 0) {
								mpai.convertstatus = 2;
								mpai.mp3address = filePath;
								downloadListener.onSuccess(mpai,filePath);
							} else {
								mpai.convertstatus = -1;
								downloadListener.onFail(mpai);
							}
							return;
						}
					}
					// Reached only after a cancel breaks out of the outer loop.
					is.close();
					out.close();
					urlCon.disconnect();
				} else {
					Log.e("jlf", "ResponseCode:" +
							urlCon.getResponseCode() + ", msg:" + urlCon.getResponseMessage());
					mpai.convertstatus = -1;
					downloadListener.onFail(mpai);
					urlCon.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mpai.convertstatus = -1;
			downloadListener.onFail(mpai);
			if(urlCon!=null)
				urlCon.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			mpai.convertstatus = -1;
			downloadListener.onFail(mpai);
			if(urlCon!=null)
				urlCon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			mpai.convertstatus = -1;
			downloadListener.onFail(mpai);
			if(urlCon!=null)
				urlCon.disconnect();
		}


	}

	private boolean isPause;

	public void pause() {
		isPause = true;
	}
	/**
	 * Clears both flags and sets status 1, so a running loop reads again on its next pass.
	 */
	public void resume() {
		isPause = false;

		isCancel = false;
		mpai.convertstatus = 1;
		downloadListener.onResume(mpai);
	}

	private boolean isCancel;

	/**
	 * Checked at the top of each outer pass and after each chunk written.
	 */
	public void cancel() {
		isCancel = true;
	}

	/**
	 * Straightens curly quotes, URL-encodes as UTF-8, then swaps the encoder's '+' for %20; "it’s
	 * a" becomes "it%27s%20a". On an exception the partly converted text is returned.
	 */
	private String encodeURL(String xurl)
	{
		try {
			xurl = xurl.replace("’","'");
			xurl = xurl.replace("‘","'");
			xurl = xurl.replace("”","\"");
			xurl = xurl.replace("“","\"");
			xurl = URLEncoder.encode(xurl, "UTF-8");
			xurl = xurl.replaceAll("\\+", "%20");
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		return xurl;
	}

	DownloadListener downloadListener;
	/**
	 * Filled by send() on success and read by saveReceivedBytes().
	 */
	byte bytes[];



}
