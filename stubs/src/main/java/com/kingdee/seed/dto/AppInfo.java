// Stand-in for the platform: an app granted by the seed service (the stand-in never grants one).
package com.kingdee.seed.dto;

public class AppInfo {
    private String appId;
    private String agentCode;
    private String sn;
    private String secret;

    public String getAppId() {
        return appId;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public String getSn() {
        return sn;
    }

    public String getSecret() {
        return secret;
    }
}
