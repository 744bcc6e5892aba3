/*
 * Declares an empty abstract class with no fields or methods, so it cannot be instantiated.
 */
package com.nh.permissions;

public abstract class /* synthetic */ PermissionRequester$$ExternalSyntheticApiModelOutline1 {
}
