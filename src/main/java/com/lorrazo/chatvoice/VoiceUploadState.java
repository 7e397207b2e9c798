/*
 * Mutable holder of upload progress: files keyed by name, the original and saved name lists, a
 * directory, a prefix and a current position index.
 */
package com.lorrazo.chatvoice;

import com.lorrazo.ba.util.ArrayMap;

import java.io.File;
import java.util.ArrayList;

public class VoiceUploadState {
    public ArrayMap<String, File> fileMap = new ArrayMap<String, File>();
    public ArrayList<String> fileNames = new ArrayList<String>();
    public ArrayList<String> savedNames = new ArrayList<String>();
    public String dir = "";
    public int position = 0;
    public String prefix = "";
}
