/*
 * Immutable value for one permission: its name, whether it is granted, and whether a rationale
 * should be shown before asking again. Equality, hashing and the text form all use all three
 * fields, so two instances match only when every field matches.
 */
package com.alrefen.shared.permission;

import kotlin.jvm.internal.Intrinsics;

public final class Permission {

    public final boolean isGranted() {
        return this.granted;
    }

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Permission) {
                Permission permission = (Permission) other;
                // The name comparison tolerates null, so two permissions with null names can still
                // be equal.
                if (Intrinsics.areEqual((Object) this.name, (Object) permission.name)) {
                    if (this.granted == permission.granted) {
                        if (this.shouldShowRationale == permission.shouldShowRationale) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        // Each field is folded in with factor 31; e.g. a null name, granted, no rationale gives (0
        // * 31 + 1) * 31 + 0 = 31.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        int grantedHash = this.granted ? 1 : 0;
        int partialHash = (hashCode + grantedHash) * 31;
        int rationaleHash = this.shouldShowRationale ? 1 : 0;
        return partialHash + rationaleHash;
    }

    @Override
    public String toString() {
        return "Permission(name=" + this.name + ", granted=" + this.granted + ", shouldShowRequestPermissionRationale=" + this.shouldShowRationale + ")";
    }

	private final String name;
	private final boolean granted;
	private final boolean shouldShowRationale;
}
