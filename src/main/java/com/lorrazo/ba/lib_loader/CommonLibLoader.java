package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.app.AutoUpdate;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.common.UrlActions;
import com.lorrazo.common.helpers.NotifyBar;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.select.SelectParserRegistry;
import com.lorrazo.common.video.PlayVideoActivity;
import com.lorrazo.common.webview.ShowWebView;

/**
 * Registers the app:// parsers of the common library (dial, web view, video, item picker, share,
 * notice bar) and the auto-update check.
 */
public class CommonLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        // Runs once in onAppInit; from then on AppUrlManager can use every parser here, including
        // the auto-update one.
        AppUrlManager.registerParser(new UrlActions.TelUrlParser());
        AppUrlManager.registerParser(new ShowWebView.ShowWebUrlParser());
        AppUrlManager.registerParser(new PlayVideoActivity.PlayVideoUrlParser());
        AppUrlManager.registerParser(new SelectParserRegistry.SelectUrlParser());
        AppUrlManager.registerParser(new ShareHelper.AppShareUrlParser());
        AppUrlManager.registerParser(new NotifyBar.NotifyBarUrlParser());
        AppUrlManager.registerParser(new AutoUpdate.AutoUpdateUrlParser());
    }
}
