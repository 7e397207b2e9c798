/*
 * Checks that app start finds the AppLibLoader subclasses under the lib_loader package prefix and
 * creates exactly those as app.libLoaders. It also checks that a loader's init step has run, by
 * its registered screen URL.
 */
package com.lorrazo.ba.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.lib_loader.AppLibLoader;
import com.lorrazo.ba.lib_loader.VideoCallLibLoader;
import com.lorrazo.ba.lib_loader.WisqMainLibLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class LibLoaderScannerTest {

    @Test
    public void appStartFindsTheLoadersOnTheClassPathAndRunsTheirInit() {
        UserApp app = UserApp.getInstance();
        // findClasses takes the app, a package-name prefix ending in a dot, and a base type; as
        // asserted, the base type itself is left out of the result.
        List<Class<?>> found = LibLoaderScanner.findClasses(app, "com.lorrazo.ba.lib_loader.", AppLibLoader.class);
        assertTrue(found.contains(WisqMainLibLoader.class));
        assertTrue(found.contains(VideoCallLibLoader.class));
        assertFalse(found.contains(AppLibLoader.class));
        List<Class<?>> loaded = new ArrayList<Class<?>>();
        for (AppLibLoader l : app.libLoaders)
            loaded.add(l.getClass());
        // Containment checked both ways makes the two lists equal as sets, whatever their order.
        assertTrue(loaded.containsAll(found) && found.containsAll(loaded));
        // VideoCallLibLoader.onAppInit registered its screen
        assertTrue(AppUrlManager.getAllUrlInfo().contains("act://videocall/"));
    }
}
