/*
 * Holds a mutable list of user roles, empty at first, in one instance that getInstance creates on
 * its first call.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

final class UserRoleRegistry {

    private static UserRoleRegistry instance;

    static UserRoleRegistry getInstance() {
        if (instance == null) {
            instance = new UserRoleRegistry();
        }
        return instance;
    }

    List<UserRole> userRoles;

    UserRoleRegistry() {
        userRoles = new ArrayList<>();
    }
}
