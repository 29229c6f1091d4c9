package com.talnerio.naturalreader.Bean;

import java.io.Serializable;

public class OnlineVoiceData implements Serializable {

    public OnlineVoiceData() { }
    public String voiceName;
    public String Native;
    public String showName;
    /**
     * Voice names shorter than six characters throw. For example, na "US" with vn "Paul-online"
     * gives "US Paul-".
     */
    public OnlineVoiceData(String vn, String na){
        voiceName = vn;
        Native = na;
        // drops the last six characters of the voice name for display
        showName = na + " " + voiceName.substring(0,voiceName.length()-6);
    }
}
