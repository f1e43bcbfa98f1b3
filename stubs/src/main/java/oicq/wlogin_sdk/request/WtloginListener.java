// Stand-in for the sign-in SDK's listener (oicq.wlogin_sdk): the outside SDK is not available, so this
// local replacement declares only the callbacks the game overrides. See WtloginHelper.
package oicq.wlogin_sdk.request;

public class WtloginListener {

	public WtloginListener() {
	}

	public void OnCheckPictureAndGetSt(String account, byte[] pictureCode, WUserSigInfo sigInfo, int ret) {
	}

	public void OnGetStWithPasswd(String account, long appid, int sigMap, long subAppid, String password,
			WUserSigInfo sigInfo, int ret) {
	}

	public void OnGetStWithoutPasswd(String account, long appid, long dstAppid, int sigMap, long subAppid,
			WUserSigInfo sigInfo, int ret) {
	}

	public void OnRefreshPictureData(String account, byte[] picture, int ret) {
	}
}
