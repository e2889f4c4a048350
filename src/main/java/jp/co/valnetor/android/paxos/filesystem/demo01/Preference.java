/*
 * Shows an account-entry screen whose fields are defined by the pref XML resource.
 */
package jp.co.valnetor.android.paxos.filesystem.demo01;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * SIP アカウント入力画面
 * 
 * R.xml.pref の項目をデフォルトのユーザ設定値に保存する。SIPUtils がそれを読む。
 */
public class Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference framework saves each edited field into the default shared preferences, so
		// no save code is needed here.
		addPreferencesFromResource(R.xml.pref);
	}
}
