/*
 * Hands startup to CordovaActivity, then opens launchUrl; super.onCreate must come first because
 * it loads the configuration that sets launchUrl.
 */
package com.norrafen.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, registers its plugins and loads the launch
 * page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
