/*
 * Minimal Android Service subclass whose only override is onBind; every other lifecycle callback
 * keeps Service's default behavior.
 */
package com.lorbefen.homegenieplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service launched by MainActivity once drawing over other apps is allowed. It offers no
 * binding.
 */
public class MainService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
