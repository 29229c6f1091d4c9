/*
 * Groups the voices of one language. voices and voiceIndex keep the caller's lists, and key is
 * either a new empty list or the caller's list. showNames is built by appending " (Online HD
 * Voice)" to each voice name, so "X" shows as "X (Online HD Voice)". Both constructors use
 * M_VOICE_NAME for this, whatever the voice.
 */
package com.talnerio.naturalreader.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * *  desc 在线声音与离线声音类，包括语言名称、声音名称、声音标识、待显示的声音名称
 */
public class OnlineVoiceItem implements Serializable {

    public String Language;
    public List<String> voices;
    public List<Integer> voiceIndex;
    public List<String> key;
    public List<String> showNames;

    private final String M_VOICE_NAME = "Online HD Voice";
    private final String F_VOICE_NAME = "Online HD Voice";
    private final String O_M_VOICE_NAME = "Offline HD Voice";
    public OnlineVoiceItem(String lang, List<String> voiceNames, List<Integer> vi) {
        Language = lang;
        voices = voiceNames;

        showNames = new ArrayList<String>();
        // The loop bounds come from voiceNames.size(), so a null list throws NullPointerException.
        // The length of vi is not compared with the number of voices.
        for(int i=0; i<voiceNames.size(); i++){
            showNames.add(voices.get(i) + " (" + M_VOICE_NAME + ")");
        }
        voiceIndex = vi;
        key = new ArrayList<String>();
    }
    public OnlineVoiceItem(String lang, List<String> voiceNames, List<Integer> vi, List<String> vk) {
        Language = lang;
        voices = voiceNames;

        showNames = new ArrayList<String>();
        for(int i=0; i<voiceNames.size(); i++){
            showNames.add(voices.get(i) + " (" + M_VOICE_NAME + ")");
        }
        voiceIndex = vi;
        key = vk;
    }
}
