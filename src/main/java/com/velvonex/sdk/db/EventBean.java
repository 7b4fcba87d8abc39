/*
 * A plain holder of one event row, with a getter and setter for each field and no checks. Until
 * the setters run, id, isSend, type and createTime are 0 and the Strings are null.
 */
package com.velvonex.sdk.db;

/**
 * One row of the event table. type: 1 Facebook social, 2 account, 3 pay.
 */
public class EventBean {

    private long id;
    private String uid;
    private String userName;
    private String name;
    /**
     * An int send flag that starts at 0 on a new object.
     */
    private int isSend;
    private int type;
    private long createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Seconds since the epoch, set by EventDao.add.
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * Takes seconds, as the getter's note says, so a System.currentTimeMillis() value has to be
     * divided by 1000 first.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
