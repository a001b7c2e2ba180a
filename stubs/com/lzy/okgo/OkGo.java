package com.lzy.okgo;

import android.app.Application;

/**
 * Stand-in for OkGo (com.lzy.okgo, not served by any registry here). The app only initialises it at start-up; its
 * requests all go through OkHttpUtils.
 */
public class OkGo {
    private static final OkGo instance = new OkGo();

    public static OkGo getInstance() {
        return instance;
    }

    public OkGo init(Application app) {
        return this;
    }
}
