/*
 * Builds the app as a device would and checks what CordovaActivity loaded: the launch page and the
 * plugin classes registered for the SyvaTia and NativeGeolocation services. The printed lines list
 * every registered plugin entry, so a run shows the configuration even where the assertions still
 * pass.
 */
package com.norrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draralin.cordova.nativegeolocation.NativeGeolocation;
import com.syvatia.SyvaTia;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start; the README's start command runs it and prints what Cordova loaded. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsFromConfigAndLoadsLaunchPage() throws Exception {
        RunningApp app = new RunningApp();
        PluginManager plugins = app.webView.getPluginManager();

        System.out.println("launch URL: " + app.loadedUrl());
        for (PluginEntry entry : plugins.getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " -> " + entry.pluginClass);
        }
        assertEquals("https://localhost/index.html", app.loadedUrl());
        // getPlugin creates a plugin on its first request, so this checks the class that the
        // configuration names for each service.
        assertTrue(plugins.getPlugin("SyvaTia") instanceof SyvaTia);
        assertTrue(plugins.getPlugin("NativeGeolocation") instanceof NativeGeolocation);
    }
}
