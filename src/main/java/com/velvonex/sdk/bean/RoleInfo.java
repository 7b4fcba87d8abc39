/*
 * A plain holder of a role's five text fields, with a getter and setter for each and no checks.
 * Because its fields are Strings, a PayInfo holding it can be serialized whole.
 */
package com.velvonex.sdk.bean;

import java.io.Serializable;

/**
 * The game role. Serializable because PayInfo, which holds it, travels in an Intent.
 */
public class RoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleName;
    /**
     * The level as text, e.g. "12". The demo's upload sends it under the key role_rank.
     */
    private String roleLevel;
    private String serverId;
    private String serverName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

}
