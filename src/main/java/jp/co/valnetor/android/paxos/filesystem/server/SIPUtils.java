/*
 * Reads the SIP proxy, user name and password from the default shared preferences and builds the
 * SIP URIs that MainActivity passes to native code. getUserSIPInfo fills the three fields and must
 * run before the getters, which start out null. isValidSIPInfo calls it, so a validity check also
 * refreshes the values that getUserName, getServer and getPassword return.
 */
package jp.co.valnetor.android.paxos.filesystem.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SIPUtils {

	// --------------------------------------------------------
	// variables
	// --------------------------------------------------------
 
	/**
	 * logcatに出力する際のTAG
	 */
	private static final String TAG = "SIPUtils";

	/**
	 * SIPプロキシサーバ名
	 */
	private String proxy;

	/**
	 * SIPサーバログインユーザ名
	 */
	private String user;

	/**
	 * SIPサーバログインパスワード
	 */
	private String pass;

	// --------------------------------------------------------
	// constructor
	// --------------------------------------------------------
	/**
	 * コンストラクタ
	 * 
	 * @param ctx 呼び出し元のコンテキスト
	 */
	public SIPUtils(Context ctx) {
		context = ctx;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// --------------------------------------------------------
	// utility methods
	// --------------------------------------------------------
	/**
	 * 文字列の前後に存在するスペース文字を取り除く
	 * 
	 * @param ch 対象文字列
	 * @return 処理後の文字列
	 */
	private CharSequence skipSpace(CharSequence ch) {
		// Trims only the space character, not tabs. For "  ab " start is 2 and end is 3, giving
		// "ab"; for "   " start stays 0 and end stays -1, giving "".
		int len = ch.length();
		if (len == 0)
			return "";
		// スペースのみの場合は空文字列になる
		int start = 0, end = -1;
		for (int i = 0; i < len; i++) {
			if (ch.charAt(i) != ' ') {
				start = i;
				break;
			}
		}
		for (int i = 0; i < len; i++) {
			if (ch.charAt(len - (i + 1)) != ' ') {
				end = len - (i + 1);
				break;
			}
		}
		// The end index is exclusive, hence end + 1.
		return TextUtils.substring(ch, start, end + 1);
	}

	/**
	 * 各種SIP情報の妥当性をチェックする
	 * @return チェック結果 (true:ユーザ名/パスワード/プロキシ全て有効 / false:いずれかが無効)
	 */
	public boolean isValidSIPInfo() {
		getUserSIPInfo();
		return !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)
				&& !TextUtils.isEmpty(proxy);
	}

	/**
	 * 各種SIP情報をユーザ設定値から取得し取得値を各パラメタへ保管する
	 */
	public void getUserSIPInfo() {
		// The casts hold because each result is either the "" literal or a String from
		// TextUtils.substring.
		proxy = (String) skipSpace(pref.getString("sip_proxy", ""));
		user = (String) skipSpace(pref.getString("sip_username", ""));
		// The password is not trimmed, so its spaces count.
		pass = pref.getString("sip_password", "");
	}

	/**
	 * プロキシサーバに設定するユーザ名に相当するURIを取得する
	 * 
	 * @return URI
	 */
	public String getUserName() {
		String username;
		// A user that already holds '@' is used as it stands: "u@h" gives "sip:u@h". Otherwise "u"
		// with proxy "px" gives "sip:u@px".
		if (TextUtils.indexOf(user, '@', 0) >= 0) {
			username = "sip:" + user;
		} else {
			username = "sip:" + user + "@" + proxy;
		}
		return username;
	}

	/**
	 * プロキシサーバのURIを取得する
	 * 
	 * @return URI
	 */
	public String getServer() {
		String server = "sip:" + proxy;
		return server;
	}

	/**
	 * ユーザ設定されたパスワードを返す
	 * @return パスワード
	 */
	public String getPassword() {
		return pass;
	}

	// --------------------------------------------------------
	// member variables
	// --------------------------------------------------------
	private Context context;
	private SharedPreferences pref = null;
}
