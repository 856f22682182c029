// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.entity;

/** The player's role from the page's JSON. */
public class RoleParam {
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String serverName;
}
