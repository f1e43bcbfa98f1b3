package com.tencent.qqxlzhangqu;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;

/**
 * Routes login results by code. 0 means success, -1000 shows text 1713, and other codes go to
 * onLoginError.
 */
class LoginListener extends WtloginListener
{
    final QQXL qqxl;

    LoginListener(QQXL qqxl1)
    {
        super();
        qqxl = qqxl1;
    }

    public void OnCheckPictureAndGetSt(String s, byte abyte0[], WUserSigInfo wusersiginfo, int i)
    {
        // Only this callback changes state to 1984 after loading the picture.
        if(i == 2)
        {
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(s));
            CGame.changeState(1984);
        } else
        if(i == 0)
            CGame.onLoginSuccess(s, wusersiginfo);
        else
        if(i == -1000)
        {
            CGame.showDialog(null, CGame.getString(1713), CGame.getOption(8), CGame.getOption(8));
        } else
        {
            CGame.onLoginError(QQXL.loginHelper, i);
        }
    }

    public void OnGetStWithPasswd(String s, long l, int i, long l1, String s1, WUserSigInfo wusersiginfo, 
            int j)
    {
        // Code 2 only loads the picture here. The state is left unchanged.
        if(j == 2)
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(s));
        else
        if(j == 0)
            CGame.onLoginSuccess(s, wusersiginfo);
        else
        if(j == -1000)
        {
            CGame.showDialog(null, CGame.getString(1713), CGame.getOption(8), CGame.getOption(8));
        } else
        {
            CGame.onLoginError(QQXL.loginHelper, j);
        }
    }

    public void OnGetStWithoutPasswd(String s, long l, long l1, int i, long l2, WUserSigInfo wusersiginfo, 
            int j)
    {
        // There is no picture branch here, so code 2 reaches onLoginError.
        if(j == 0)
        {
            CGame.onLoginSuccess(s, wusersiginfo);
        } else
        {
            if(j == -1000)
            {
                // The dialog option for -1000 depends on whether auto-login is running.
                if( CGame.autoLoginMode){
                     CGame.showDialog(null, CGame.getString(1713), CGame.getOption(6), CGame.getOption(6));
                }
               else {
                   CGame.showDialog(null, CGame.getString(1713), CGame.getOption(8), CGame.getOption(8));
               }
            } else
            {
                CGame.onLoginError(QQXL.loginHelper, j);
            }
        }
    }

    public void OnRefreshPictureData(String s, byte abyte0[], int i)
    {
        // A nonzero result leaves the current picture in place.
        if(i == 0)
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(s));
    }
}
