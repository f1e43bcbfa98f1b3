/*
 * Receives results of the wtlogin SDK's login requests and routes each result code to the game. In
 * the three ticket callbacks 0 reports success through CGame.onLoginSuccess, -1000 opens a dialog
 * with text 1713 and unhandled codes go to CGame.onLoginError; the picture and password callbacks
 * also treat 2 by storing the account's picture data from QQXL.loginHelper.
 */
package com.tencent.qqxlzhangqu;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;

class LoginListener extends WtloginListener
{
    final QQXL qqxl;

    LoginListener(QQXL qqxl)
    {
        super();
        this.qqxl = qqxl;
    }

    public void OnCheckPictureAndGetSt(String account, byte pictureCode[], WUserSigInfo sigInfo, int ret)
    {
        if(ret == 2)
        {
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(account));
            // Unlike the password callback, a picture result here also moves the game to state
            // 1984 after the data is stored.
            CGame.changeState(1984);
        } else
        if(ret == 0)
            CGame.onLoginSuccess(account, sigInfo);
        else
        if(ret == -1000)
        {
            CGame.showDialog(null, CGame.getString(1713), CGame.dialogCommand(8), CGame.dialogCommand(8));
        } else
        {
            CGame.onLoginError(QQXL.loginHelper, ret);
        }
    }

    public void OnGetStWithPasswd(String account, long appid, int sigMap, long subAppid, String password, WUserSigInfo sigInfo, 
            int ret)
    {
        // Here code 2 only stores the picture data; the game state is not changed.
        if(ret == 2)
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(account));
        else
        if(ret == 0)
            CGame.onLoginSuccess(account, sigInfo);
        else
        if(ret == -1000)
        {
            CGame.showDialog(null, CGame.getString(1713), CGame.dialogCommand(8), CGame.dialogCommand(8));
        } else
        {
            CGame.onLoginError(QQXL.loginHelper, ret);
        }
    }

    public void OnGetStWithoutPasswd(String account, long appid, long dstAppid, int sigMap, long subAppid, WUserSigInfo sigInfo, 
            int ret)
    {
        if(ret == 0)
        {
            CGame.onLoginSuccess(account, sigInfo);
        } else
        {
            if(ret == -1000)
            {
                // In auto-login mode the dialog uses command 6 for both buttons instead of 8.
                if( CGame.autoLoginMode){
                     CGame.showDialog(null, CGame.getString(1713), CGame.dialogCommand(6), CGame.dialogCommand(6));
                }
               else {
                   CGame.showDialog(null, CGame.getString(1713), CGame.dialogCommand(8), CGame.dialogCommand(8));
               }
            } else
            {
                CGame.onLoginError(QQXL.loginHelper, ret);
            }
        }
    }

    public void OnRefreshPictureData(String account, byte picture[], int ret)
    {
        // Other codes leave the stored picture unchanged.
        if(ret == 0)
            CGame.setPictureData(QQXL.loginHelper.GetPictureData(account));
    }
}
