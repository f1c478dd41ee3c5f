/*
 * Plain holder for one cached app message. Its fields match the columns AppMsgDbHelper creates:
 * the row id, package, app id, message id and message text.
 */
package com.cocos.push.service.model;

public class AppMsg {
    /**
     * Row id; 0 until set.
     */
    private int id;
    private String packageName;
    private String appId;
    private String msgId;
    private String appMsg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }
}
