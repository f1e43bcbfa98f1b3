// Stand-in for the sign-in SDK's signature holder (oicq.wlogin_sdk): the game only passes it on to
// CGame.onLoginSuccess, so it holds nothing. See WtloginHelper.
package oicq.wlogin_sdk.request;

public class WUserSigInfo {

	public WUserSigInfo() {
	}
}
