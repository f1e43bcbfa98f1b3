/*
 * Fetches a reply over HTTP GET on its own thread and uses it to choose the game's server. The
 * reply is parsed as a server index from 0 to 2, a '#', then an address. The address is stored in
 * CGame, a socket connection is opened when the connection mode is 1, and CGame is told that the
 * server changed. url is static and is read when the fetch starts, so setUrl must be called before
 * the thread runs.
 */
package com.tencent.qqxlzhangqu;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ServerConfigLoader extends Thread {

    // 初始化默认 URL
    private static String url = "http://server-list.example/?cmd=102";

    @Override
    public void run() {
        fetchConfig();
    }


    private static void fetchConfig() {
        InputStream is = null;
        HttpURLConnection httpConn = null;
        try {
            // 根据 url 创建一个远程地址URL
            URL serverUrl = new URL(url);
            httpConn = (HttpURLConnection) serverUrl.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Accept-Encoding", "identity");

            // Only a 200 reply with a positive Content-Length is read; any other reply leaves the
            // game's settings untouched.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConn.getInputStream();
                int length = httpConn.getContentLength();
                if (length > 0) {
                    byte body[] = new byte[length];
                    // one read may return only the first part of the body
                    for (int read = 0, n; read < length && (n = is.read(body, read, length - read)) > 0; read += n) {
                    }
                    applyConfig(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the stream and disconnecting run even after a failure, each only if that
            // resource was opened.
            try {
                if (is != null) is.close();
                if (httpConn != null) httpConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 允许客户端动态设置 URL
     */
    public static void setUrl(String newUrl) {
        url = newUrl;
    }


    /**
     * 解析服务器返回的字符串
     */
    private static void applyConfig(byte[] body) {
        try {
            String reply = "";
            if (body.length > 0) {
                reply = new String(body, "UTF-8");
            }
            if (CGame.isEmpty(reply)) return;

            int separatorPos = reply.indexOf("#");

            // A reply without '#', or with a non-numeric prefix, throws here, and the catch below
            // only prints the exception.
            int index = Integer.parseInt(reply.substring(0, separatorPos));

            // An out-of-range index leaves the current server unchanged.
            if (index < 0 || index > 2) return;

            CGame.serverIndex = index;

            CGame.serverAddresses[CGame.serverIndex] = reply.substring(separatorPos + 1, reply.length());

            if (CGame.connectionMode == 1) {
                CGame.connect("socket://" + CGame.serverAddresses[CGame.serverIndex]);
            }
            CGame.onServerChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
