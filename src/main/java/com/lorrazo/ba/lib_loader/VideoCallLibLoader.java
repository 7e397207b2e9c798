/*
 * Registers ChatActivity from io.agora.videocall under the route name videocall at startup.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;

import io.agora.videocall.ChatActivity;

public class VideoCallLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("videocall", ChatActivity.class.getName());
    }
}
