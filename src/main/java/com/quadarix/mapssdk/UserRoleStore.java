/*
 * Single, eagerly created holder of the user roles the app applied; other code reads and writes
 * the field directly.
 */
package com.quadarix.mapssdk;

import java.util.List;

/** The user roles applied by the app; locations and routes are loaded for them. */
final class UserRoleStore {
    private static final UserRoleStore instance = new UserRoleStore();

    /**
     * null until roles are applied, which is not the same as an empty list.
     */
    List<UserRole> appliedUserRoles;

    static UserRoleStore getInstance() {
        return instance;
    }
}
