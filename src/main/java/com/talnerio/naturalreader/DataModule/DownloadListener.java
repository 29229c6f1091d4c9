package com.talnerio.naturalreader.DataModule;

/**
 * Callbacks for per-page audio downloads; onStart gets the file size while the rest carry the
 * PageAudioInfo involved.
 */
public interface DownloadListener {

    /**
     * 開始
     */
    void onStart(int fileByteSize); /**

     * 下載忙
     */
    void onBusy(PageAudioInfo audioInfo);

    /**
     * 暫停下載
     */
    void onPause(PageAudioInfo audioInfo);

    /**
     * 下載等待
     */
    void onResume(PageAudioInfo audioInfo);

    /**
     * 下載解除
     */
    void onCancel(PageAudioInfo audioInfo);

    /**
     * 下載失敗
     */
    void onFail(PageAudioInfo audioInfo);

    /**
     * 下載成功
     */
    void onSuccess(PageAudioInfo audioInfo, String fileUri);

    /**
     * 下載中
     */
    void onProgress(int receivedBytes, PageAudioInfo audioInfo);

    /**
     * 下載超過頁數限制
     */
    void onLimit(PageAudioInfo audioInfo);
}
