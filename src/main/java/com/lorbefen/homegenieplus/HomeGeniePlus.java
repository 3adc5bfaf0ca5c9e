/*
 * Application class that, when the process terminates, disposes the shared HomeGenieManager if one
 * exists.
 */
package com.lorbefen.homegenieplus;

import androidx.multidex.MultiDexApplication;

import com.lorbefen.homegenie.core.HomeGenieManager;

public class HomeGeniePlus extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {

        HomeGenieManager manager = HomeGenieManager.getInstance();
        if (manager != null) {
            manager.dispose();
        }

        super.onTerminate();
    }

}
