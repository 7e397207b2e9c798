/*
 * Initialises the ZXing library's display settings with the application context.
 */
package com.lorrazo.ba.lib_loader;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class QRCodeScanLibLoader extends AppLibLoader{
    @Override
    public void onAppInit()
    {
        ZXingLibrary.initDisplayOpinion(theApp);
    }
}
