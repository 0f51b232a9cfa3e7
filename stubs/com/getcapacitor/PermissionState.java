// Stand-in for Capacitor's enum of the same name, written from this project's callers only.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /** Not every permission of the alias is granted yet; asking may grant them. */
    PROMPT
}
