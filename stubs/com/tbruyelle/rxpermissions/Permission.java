/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions, old 0.x API), which is not served by
 * Maven Central. Replaces its Permission result class; here it carries one answer of
 * RxPermissions.requestEach: the permission name and whether it is granted.
 */
package com.tbruyelle.rxpermissions;

/**
 * One permission and its state after the request.
 */
public class Permission {

    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted + "}";
    }
}
