// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.data.role;

public class PortalRole {
    private final String roleId;
    private final String roleName;

    public PortalRole(final String roleId, final String roleName) {
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public String getRoleID() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
