/*
 * Initialises the Baidu map SDK once per loader instance with its API key. It then binds the
 * showPoiMap, selectMapPoint and route URL names to their map activities.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.nmap.BaiduMapInit;

public class NettedMapBaiduLibLoader extends AppLibLoader {
    public BaiduMapInit nmapApp = new BaiduMapInit();
    boolean nmapInited = false;
    @Override
    public void onAppInit()
    {
        // The flag stops a repeated onAppInit from initialising the SDK twice, but the URL names
        // below are registered again on every call.
        if(!nmapInited) {
            nmapInited = true;
            nmapApp.init(theApp,BaiduMapInit.apikey,"");
        }
        AppUrlManager.registerActParser("showPoiMap","com.lorrazo.maps.objmap.PoiMapActivity");
        AppUrlManager.registerActParser("selectMapPoint","com.lorrazo.maps.objmap.SelectMapPointActivity");
        AppUrlManager.registerActParser("route","com.lorrazo.sq_business.BusinessMapActivity");
    }

}
