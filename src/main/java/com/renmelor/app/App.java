package com.renmelor.app;

import android.app.Application;

import com.renmelor.app.data.Api;
import com.renmelor.app.data.Store;

/** Sets up the shared HTTP client and the local store before any screen runs. */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Api.init(this);
        Store.init(this);
    }
}
