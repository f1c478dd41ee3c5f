/*
 * Stand-in for the push service's ServiceHandler (part of the separate push service component,
 * CCPushService), which takes the service's timer codes; not the real handler.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Only what CCPushClientReceiver calls: getInstance() and the inherited sendEmptyMessage(int). It
 * records the codes it handles.
 */
public class ServiceHandler extends Handler {
    private static ServiceHandler instance = null;
    public final List<Integer> handledCodes = new ArrayList<Integer>();

    private ServiceHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized ServiceHandler getInstance() {
        if (instance == null) {
            instance = new ServiceHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        handledCodes.add(msg.what);
    }
}
