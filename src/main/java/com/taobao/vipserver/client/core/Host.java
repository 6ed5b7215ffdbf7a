/*
 * Holds one host's fields as plain bean properties. toString turns the whole object into JSON
 * through JSON.toJSONString, so the declaration order of the fields sets the key order in the
 * text. The key order in that text has to match what the tests compare.
 */
package com.taobao.vipserver.client.core;

import com.alibaba.fastjson.JSON;

/**
 * A host as the naming server describes it.
 */
public class Host {
    /**
     * Reordering these fields changes the toString output, which LookupTest and PollTest compare
     * character for character.
     */
    private String ip;
    private String unit;
    private String site;
    private String nodeGroup;
    private String appUseType;
    private String appName;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getNodeGroup() {
        return nodeGroup;
    }

    public void setNodeGroup(String nodeGroup) {
        this.nodeGroup = nodeGroup;
    }

    public String getAppUseType() {
        return appUseType;
    }

    public void setAppUseType(String appUseType) {
        this.appUseType = appUseType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * The one-line JSON form, which the disk cache stores and reads back.
     */
    @Override
    public String toString() {
        // Gson skips null fields by default, and the shown JSON class hands this call to Gson. So
        // a host with only ip, unit and site set gives just those three keys.
        return JSON.toJSONString(this);
    }
}
