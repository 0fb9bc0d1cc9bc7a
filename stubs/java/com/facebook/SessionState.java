// Stand-in for the Facebook SDK 3.x SessionState (states of the Session stand-in).
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
