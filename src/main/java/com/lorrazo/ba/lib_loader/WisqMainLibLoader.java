/*
 * Loader whose startup hook is empty, so it registers no routes.
 */
package com.lorrazo.ba.lib_loader;

public class WisqMainLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
    }
}
