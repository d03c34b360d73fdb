/*
 * Holds one process-wide MeasurementListManager and refreshes it with the application context at
 * app start.
 */
package com.calvirio.hifiapps;

import android.app.Application;

public class ApplicationHifiApps extends Application {

    static public MeasurementListManager sharedLogic=new MeasurementListManager();

    @Override
    public void onCreate() {
        super.onCreate();
        sharedLogic.refresh(this);
    }

}
