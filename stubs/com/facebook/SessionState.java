// Stand-in for the sign-in service's SessionState of the old Facebook session API, which
// cannot be had here: just the states that the app and the stand-in Session use.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
