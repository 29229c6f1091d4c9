/*
 * Holds one sentence's audio record as stored in booksentenceaudio; _id stays -1 until a database
 * row id is assigned.
 */
package com.talnerio.naturalreader.DataModule;

import java.io.Serializable;

public class PageAudioInfo implements Serializable {
    public int _id;
    public String BookId;
    public int PageIndex;
    public int SentenceIndex;
    public String sentxt;
    public int convertstatus;
    public String speaker;
    public String mp3address;
    public String Speed;
    public int version;

    public PageAudioInfo() {
        this._id = -1;
    }
}
