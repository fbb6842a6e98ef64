package com.ro.factorytest;

import android.app.Application;

import java.util.Locale;

/**
 * The factory-test application. Its screens run in the locale the app was started in.
 */
public class VTApplication extends Application {
    private Locale appLocale;

    @Override
    public void onCreate() {
        super.onCreate();
        appLocale = getResources().getConfiguration().getLocales().get(0);
    }

    public Locale getAppLocale() {
        return appLocale;
    }
}
