/*
 * Static helpers for the SDK's server traffic; each logs its failures and returns "" instead of
 * throwing. sendHttpEncodeMsg finds its server URL by AES-decrypting a stored value, unless
 * SERVER_URL_PROPERTY is set. postJsonEncrypted AES-encrypts the JSON, Base64-encodes it and adds
 * the "p=1003" prefix. postEncrypted then POSTs the body and Base64-decodes and AES-decrypts the
 * reply. getHuiBeiNetNum fetches with a plain GET through getMsg and decodes the reply with
 * NetNumBASE64.
 */
package com.velvovio.linkwoflowsdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpUtil {

	private HttpUtil() {
	}

	public static final String NETNUM_HTTP = "bcuarkFBSz5peMpjorrhzpOKF8RaO284KBuGJcDLt3edD.pK98nT8.9VmfWK3TXpCXuG4HyH67MaQHt3SXNl0w==";
	public static final String NETNUM_HTTP_URI = "http://203.0.113.1:8080/gpiServer/netNumber.jsp";
	// A host or a run may point both requests at another server with this system property.
	public static final String SERVER_URL_PROPERTY = "linkwoflow.server";




	/**
	 * Returns "" for a non-200 status, an I/O error, or a reply that fails to decode or decrypt.
	 */
	private static String postEncrypted(String url, String body) {
		String reply = "";
		HttpURLConnection conn = null;
		try {
			URL urls = new URL(url);
			conn = (HttpURLConnection) urls.openConnection();

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			byte[] data = body.getBytes("UTF-8");
			// The header uses the byte length of the UTF-8 body, which can exceed the character
			// count.
			conn.setRequestProperty("Content-length", "" + data.length);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Version", "1.0");
			conn.setRequestProperty("Charset", "UTF-8");

			conn.setConnectTimeout(60 * 1000);
			OutputStream outStream = conn.getOutputStream();

			outStream.write(data);
			outStream.close();

			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				StringBuffer responseBuffer = new StringBuffer();
				String readLine;
				BufferedReader responseReader;
				responseReader = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));

				while ((readLine = responseReader.readLine()) != null) {
					// readLine drops line endings, so each line gets "\n" back and the text always
					// ends with a newline before decoding.
					responseBuffer.append(readLine).append("\n");
				}
				responseReader.close();

				String resp = responseBuffer.toString();

				Log.d("res: ", resp);

				try {
					// The decoded bytes become a String in the platform default charset.
					resp = new String(BASE64.decode(resp));
					reply = AES.decrypt("RESPONSE_AES_KEY", resp);

					Log.d("rec: ", reply);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				reply = "";
				Log.e("http response error", String.valueOf(responseCode));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return reply;
	}

	private static String postJsonEncrypted(String url, JSONObject json) {
		String reply = "";
		String body = json.toString();
		try {
			String reqStr = AES.encrypt("RESPONSE_AES_KEY", body);
			reqStr = BASE64.encode(reqStr.getBytes());

			// The body is "p=1003" followed straight by the Base64 text, with no separator.
			body = "p=" + "1003" + reqStr;
			System.out.println("rsaStr=" + body);
			reply = postEncrypted(url, body);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reply;

	}

	public static String getHuiBeiNetNum(Context ctx) {
		String netNum = "";
		String netNumUrl = "";

		try {
			netNumUrl = AES.decrypt("URL_AES_KEY_0000", NETNUM_HTTP);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The system property wins over the decrypted URL; if decryption failed and the property
		// is unset, getMsg gets "".
		netNum = getMsg(System.getProperty(SERVER_URL_PROPERTY, netNumUrl));
		// A reply holding the server's failure text returns "" without decoding.
		if (netNum.contains("查询用户信息失败")) {
			Log.e("NetNumberError", "查询用户信息失败");

		} else {
			try {
				netNum = new String(NetNumBASE64.decode(netNum));
				// The condition always holds, so any reply that decodes is returned.
				if (!"0".equals(""))
					return netNum;
			} catch (RuntimeException e) {
				Log.e("get net number error : ", "" + "");
				return "";
			}
		}
		return "";
	}

	/**
	 * Uses 4-second connect and socket timeouts. Any failure leaves the reply as "", and the
	 * connection manager is shut down after every call.
	 */
	public static String getMsg(String httpServerUrl) {
		String reply = "";
		HttpGet httpGet = new HttpGet(httpServerUrl);
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				4000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 4000);
		try {
			HttpResponse response = client.execute(httpGet);
			reply = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		return reply;
	}

	public static String sendHttpEncodeMsg(JSONObject json) {
		String serverUrl = "";
		try {


			String encryptedUrl = "DojfqBuBBSg2XTJVzI4K6FgxmWcViTWN1T8kxczJqSuypUYSqB4E/sjMIhlCcywP";

			serverUrl = AES.decrypt("URL_AES_KEY_0000", encryptedUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postJsonEncrypted(System.getProperty(SERVER_URL_PROPERTY, serverUrl), json);
	}

}
