package com.nearme.game.sdk.common.model.biz;

import java.util.Map;

/** Stand-in for the Oppo SDK's role report (not rebuilt): role, zone, chapter and extra numbers. */
public class ReportUserGameInfoParam {

    private final String roleId;
    private final String roleName;
    private final int roleLevel;
    private final String realmId;
    private final String realmName;
    private final String chapter;
    private final Map<String, Number> ext;

    public ReportUserGameInfoParam(String roleId, String roleName, int roleLevel, String realmId, String realmName,
            String chapter, Map<String, Number> ext) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.realmId = realmId;
        this.realmName = realmName;
        this.chapter = chapter;
        this.ext = ext;
    }

    public String getRoleId() {
        return roleId;
    }
}
