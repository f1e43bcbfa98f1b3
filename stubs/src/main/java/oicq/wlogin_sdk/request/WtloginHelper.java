// Stand-in for the sign-in SDK's helper (oicq.wlogin_sdk), a sign-in service that is not rebuilt.
// It checks an account and password against a small local list and answers through the listener's
// callbacks on the main thread, as the service would; it never reaches a network.
// The list is a text file named by the system property "wtlogin.accounts" (else the app asset
// "wtlogin_accounts.txt"), one "account password" a line; a third word "picture" makes that
// account pass a picture check first.
// Return codes: 0 signed in, 2 picture check needed (GetPictureData gives the picture),
// -1000 the list can't be read (the service is unreachable), 1 wrong account, password or picture
// code, 3 no earlier sign-in to reuse.
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

public class WtloginHelper {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private final Hashtable<String, Long> signInTimes = new Hashtable<String, Long>();
	private final Hashtable<String, String> pictureCodes = new Hashtable<String, String>();
	private WtloginListener listener;
	private long ticketTimeout;

	public WtloginHelper(Context context) {
		this.context = context;
	}

	public void SetListener(WtloginListener listener) {
		this.listener = listener;
	}

	// how long a sign-in can be reused by GetStWithoutPasswd, in ms; 0 keeps it for good
	public void SetTkTimeOut(long timeout) {
		ticketTimeout = timeout;
	}

	public void GetStWithPasswd(final String account, final long appid, final long subAppid, final String password,
			final WUserSigInfo sigInfo) {
		final int ret = checkPassword(account, password);
		handler.post(new Runnable() {
			public void run() {
				listener.OnGetStWithPasswd(account, appid, 0, subAppid, password, sigInfo, ret);
			}
		});
	}

	// answers the picture check with the code the user read off the picture
	public void CheckPictureAndGetSt(final String account, final byte[] code, final WUserSigInfo sigInfo) {
		String expected = pictureCodes.get(account);
		final int ret;
		if (expected == null || code == null) {
			ret = 1;
		} else if (expected.equalsIgnoreCase(new String(code))) {
			pictureCodes.remove(account);
			signInTimes.put(account, System.currentTimeMillis());
			ret = 0;
		} else {
			// a wrong code gets a new picture, as the service would
			newPicture(account);
			ret = 2;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.OnCheckPictureAndGetSt(account, code, sigInfo, ret);
			}
		});
	}

	public void RefreshPictureData(final String account) {
		final int ret = pictureCodes.containsKey(account) ? 0 : 1;
		if (ret == 0) {
			newPicture(account);
		}
		handler.post(new Runnable() {
			public void run() {
				listener.OnRefreshPictureData(account, GetPictureData(account), ret);
			}
		});
	}

	// signs in again with an earlier sign-in of this helper, if it has not timed out
	public void GetStWithoutPasswd(final String account, final long appid, final long dstAppid, final WUserSigInfo sigInfo) {
		Long time = signInTimes.get(account);
		final int ret = time == null || ticketTimeout > 0 && System.currentTimeMillis() - time > ticketTimeout ? 3 : 0;
		handler.post(new Runnable() {
			public void run() {
				listener.OnGetStWithoutPasswd(account, appid, dstAppid, 0, 0L, sigInfo, ret);
			}
		});
	}

	// the current picture-check image (PNG) for the account, or null when none is asked for
	public byte[] GetPictureData(String account) {
		String code = pictureCodes.get(account);
		if (code == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		canvas.drawText(code, 8, 26, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private int checkPassword(String account, String password) {
		String list = System.getProperty("wtlogin.accounts");
		InputStream in = null;
		try {
			in = list != null ? new FileInputStream(list) : context.getAssets().open("wtlogin_accounts.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (words.length >= 2 && words[0].equals(account)) {
					if (!words[1].equals(password)) {
						return 1;
					}
					if (words.length > 2 && words[2].equals("picture")) {
						newPicture(account);
						return 2;
					}
					signInTimes.put(account, System.currentTimeMillis());
					return 0;
				}
			}
			return 1;
		} catch (Exception e) {
			return -1000;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void newPicture(String account) {
		pictureCodes.put(account, String.valueOf(1000 + random.nextInt(9000)));
	}
}
