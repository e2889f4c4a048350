/*
 * Shows three server lines, starts or stops a native server through PFSServerService, and colours
 * each line by its connection state. onCreate loads the pfs_server library and copies two busybox
 * assets into a private file named "tar", once per copy version. It then restores the saved server
 * id as the radio selection, and if that line reports "toMe" it locks the widgets and resumes
 * polling. Starting runs in this order: updateServerId saves the id, setSIPInfo hands the SIP
 * credentials to native code, an intent starts the service, the widgets are locked and polling
 * begins. The polling thread and the UI thread share connList, doPolling and hdlr, while the
 * static serverStarted blocks a second start.
 */
package jp.co.valnetor.android.paxos.filesystem.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.valnetor.android.paxos.filesystem.demo01.Preference;
import jp.co.valnetor.android.paxos.filesystem.demo01.R;

/**
 * GUI トップ画面 
 * 
 * サーバの3面接続状況の表示と サーバの開始/停止 を行う画面。
 */
public class MainActivity extends Activity implements OnClickListener {

	/**
	 * コマンドコピー済みバージョン (保存値がこれより小さい場合にコピーを行う)
	 */
	private static final int currentCopyVersion = 1;

	// ///////////////////////////////////////////////////////
	// 変数定義
	// ///////////////////////////////////////////////////////
	/** for logcat */
	private static final String TAG = "PFSservMain";

	/** for user setting value */
	private static final String KEY_SERVERID = "server_id";

	/** for user setting value(version check) */
	private static final String KEY_COPYVER = "COPY_VER";

	/** SIP情報アクセス用オブジェクト */
	protected SIPUtils sipUtils = null;

	/** ユーザ設定値アクセス用 */
	private SharedPreferences pref = null;

	// ///////////////////////////////////////////////////////
	// GUI部品定義
	// ///////////////////////////////////////////////////////
	/** ラジオボタンのグループ */
	private RadioGroup rgrp;

	/** ラジオボタン(サーバ名1) */
	private RadioButton rbtn0;

	/** ラジオボタン(サーバ名2) */
	private RadioButton rbtn1;

	/** ラジオボタン(サーバ名3) */
	private RadioButton rbtn2;

	/** ボタン(サーバ開始ボタン) */
	private Button btn1;

	// ///////////////////////////////////////////////////////
	// 接続状態表示機能関連
	// ///////////////////////////////////////////////////////
	/** GUI 表示を変更する処理を UI スレッドへ受け渡す場合に使用 */
	private Handler hdlr = new Handler();

	/** サーバに接続可否状態の情報と対応する GUI 部品を保管 */
	private ConcurrentLinkedQueue<ConnectionValue> connList = new ConcurrentLinkedQueue<ConnectionValue>();

	/** 定期監視ループの終了フラグ(true：繰り返す　false：繰り返しやめる) */
	private volatile boolean doPolling = false;

	/** 接続確認の普遍処理(画面更新処理を呼び出す) */
	private Runnable setColor = new Runnable() {
		// Runs on the UI thread via hdlr. Drains the entries the polling thread queued and paints
		// each radio button. Stops once the queue is empty.
		public void run() {
			// Only the UI thread removes entries, and one run drains every entry queued so far,
			// including several polling rounds if posts piled up. The catch ends the loop if
			// remove finds the queue empty after the check.
			while (!connList.isEmpty()) {
				try {
					ConnectionValue cv = connList.remove();
					setBackgroundColor(cv.view, cv.conn);
				} catch (NoSuchElementException e) {
					break;
				}
			}
		}
	};

	// JNI　PFS Server連携機能メンバ関数
	native int setUserinfo(String user, String pass, String proxy);

	/**
	 * Takes a line id from 0 to 2 and returns a state string, which setBackgroundColor matches
	 * against "conn", "disconn" and "toMe".
	 */
	native String getConn(int line_id);

	/**
	 * 画面初期化時の処理
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The native library is loaded before getConn is called further down, and the layout is
		// set before the findViewById lookups.
		super.onCreate(savedInstanceState);

		// ユーザ定義値アクセス用
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// JNIライブラリロード
		System.loadLibrary("pfs_server");

		// 画面レイアウト読込
		setContentView(R.layout.serv_main);

		// SIP情報アクセス用オブジェクト
		sipUtils = new SIPUtils(this);

		// コマンドコピー
		copyLocalTarCmd();

		// ラジオボタン
		rgrp = (RadioGroup) findViewById(R.id.radioGroup1);
		rbtn0 = (RadioButton) findViewById(R.id.radio0);
		rbtn1 = (RadioButton) findViewById(R.id.radio1);
		rbtn2 = (RadioButton) findViewById(R.id.radio2);

		// サーバ開始ボタン
		btn1 = (Button) findViewById(R.id.button1);
		btn1.setOnClickListener(this);

		// SIP情報未入力の場合、SIP情報入力画面を起動
		if (!sipUtils.isValidSIPInfo()) {
			// The dialog only offers to open the settings screen, and onCreate goes on without
			// waiting for the answer.
			showDialog(DIALOG_SIPINFO);
		}
		// Serverid のデフォルト値から対応するラジオボタンIDを取得する
		int rbtnId = -1;
		// When no id was ever saved this gives -1, so rbtnId stays -1 and now stays null, and the
		// widgets stay enabled. rgrp.check(-1) then clears the selection.
		int serverId = pref.getInt(KEY_SERVERID, -1);
		String now = null;
		if (serverId == 0) {
			rbtnId = R.id.radio0;
			now = getConn(0);
		} else if (serverId == 1) {
			rbtnId = R.id.radio1;
			now = getConn(1);
		} else if (serverId == 2) {
			rbtnId = R.id.radio2;
			now = getConn(2);
		}
		// 接続状態が "toMe" の場合、ウィジェットを無効にする
		if ("toMe".equals(now)) {
			// onDestroy ended the earlier polling, so a recreated screen whose saved line reports
			// "toMe" locks its widgets and starts a fresh polling thread.
			disableButtons();
			//定期監視開始
			startConnectionPolling();
		}
		// デフォルト値のラジオボタンを選択状態にする
		rgrp.check(rbtnId);

	}

	/**
	 * 画面破棄時に定期監視を終了する (再生成後の画面は onCreate で再開する)
	 */
	@Override
	protected void onDestroy() {
		// Only clears the flag, so the thread ends after its current sleep, having posted at most
		// one more round.
		stopConnectionPolling();
		super.onDestroy();
	}

	/**
	 * ウィジェットを無効にする
	 */
	private void disableButtons() {
		// The radios are made unclickable rather than disabled, which keeps the colours painted on
		// them visible. stopServer undoes all four of these changes.
		btn1.setEnabled(false);
		rbtn0.setClickable(false);
		rbtn1.setClickable(false);
		rbtn2.setClickable(false);
	}

	/**
	 * アセットの busybox を結合して "tar" として保存し、実行権限を付与する
	 * 
	 * @return 0 正常 / 1 コピー失敗
	 */
	private int copyLocalTarCmd() {
		int ret = 0;
		// The stored value defaults to 0, which is below 1, so the first run copies. Only a
		// successful copy stores 1, which skips later copies; a failure leaves the value
		// unchanged, so the next onCreate tries again.
		int copyVersion = pref.getInt(KEY_COPYVER, 0);
		if (copyVersion < currentCopyVersion) {
			// for chmod
			String[] cmdDirs = { "/sbin", "/system/sbin", "/system/bin",
					"/system/xbin" };
			// Holds the chmod path, the mode and the target path. The loop below fills index 0 and
			// the block after the copy fills index 2.
			String[] cmds = { "", "0755", "" };

			boolean okFlg = false;
			// Stops at the first directory that holds chmod. If none does, okFlg stays false and
			// the file is written but left without the mode change.
			for (String dir : cmdDirs) {
				cmds[0] = dir + "/chmod";
				File chkfile = new File(cmds[0]);
				if (chkfile.exists()) {
					okFlg = true;
					break;
				}
			}
			Runtime runtime = Runtime.getRuntime();
			AssetManager assets = getResources().getAssets();
			InputStream is = null;
			FileOutputStream out = null;
			try {
				int DEFAULT_BUFFER_SIZE = 4096;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				is = assets.open("bin/busybox.0");
				// MODE_PRIVATE replaces any earlier "tar" in the app's files directory instead of
				// appending to it.
				out = openFileOutput("tar", Context.MODE_PRIVATE);
				for (int n; (n = is.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				is.close();
				is = assets.open("bin/busybox.1");
				// Writes to the same still-open stream, so the file holds busybox.0 followed by
				// busybox.1.
				for (int n; (n = is.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				is.close();

				out.flush();
				out.close();

				if (okFlg) {
					cmds[2] = getFileStreamPath("tar").getAbsolutePath();
					// exec starts chmod without waiting for it, so ret stays 0 whatever chmod
					// does.
					runtime.exec(cmds);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e2) {
					}
				}
				// Any I/O error during the copy lands here, leaving the copy version unsaved.
				ret = 1;
			}

			if (ret == 0) {
				Editor ed = pref.edit();
				ed.putInt(KEY_COPYVER, currentCopyVersion);
				ed.commit();
			} else {
				Log.w(TAG, "copy failed");
			}
		}
		return ret;
	}

	/**
	 * SIP情報のPFSサーバへの設定処理
	 * 
	 * @return 処理結果
	 */
	private int setSIPInfo() {
		int ret = -1;

		// SIP情報の有効性チェック
		if (!sipUtils.isValidSIPInfo()) {
			// アラート表示
			String msg = this.getString(R.string.msg_bad_sip_info);
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
		} else {
			// SIP情報をPFSサーバに設定
			String username = sipUtils.getUserName();
			String server = sipUtils.getServer();
			String pass = sipUtils.getPassword();
			// The arguments go in the order user, password, proxy, where the proxy is the
			// "sip:"-prefixed server URI. A negative result counts as failure, and startServer
			// treats 0 or more as success.
			ret = setUserinfo(username, pass, server);
			if (ret < 0) {
				// エラー表示
				String msg = this.getString(R.string.msg_failed_sip_regist);
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		}
		return ret;
	}

	/**
	 * サーバidをラジオボタン状態から取得しユーザ設定値として保管する
	 * 
	 * @return サーバid (0/1/2) / 異常時には -1 が返る
	 */
	private int updateServerId() {
		// server_id表記をラジオボタン状態から取得する
		int server_id = -1;
		// Returns -1 when no radio is checked, which falls to the default branch.
		int rbtn_id = rgrp.getCheckedRadioButtonId();
		switch (rbtn_id) {
		case R.id.radio0:
			server_id = 0;
			break;
		case R.id.radio1:
			server_id = 1;
			break;
		case R.id.radio2:
			server_id = 2;
			break;
		default:
			break;
		}
		// ユーザ設定値変更
		if (server_id != -1) {
			Editor prefEd = pref.edit();
			prefEd.putInt(KEY_SERVERID, server_id);
			prefEd.commit();
		}
		return server_id;
	}

	/** サーバ開始済みフラグ */
	static boolean serverStarted = false;

	/**
	 * サーバ開始処理をする
	 */
	private void startServer(int autonomic) {
		// The flag is static, so it outlives a recreated activity. It becomes true only after SIP
		// setup succeeds and is cleared only by stopServer.
		if (serverStarted)
			return;

		int id = updateServerId();
		if (id < 0) {
			String msg = this.getString(R.string.msg_select_server_name);
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
		} else {
			int ret = setSIPInfo();
			if (0 <= ret) {
				serverStarted = true;
				Intent intent = new Intent(PFSServerService.PFSSERVER_START);
				// Scoped to this package: an action alone does not reach a service on every host.
				intent.setPackage(getPackageName());
				// The button passes 1 and the init-start menu passes 0, while the service reads
				// this extra with a default of 0.
				intent.putExtra("autonomic", autonomic);
				// The service reads server_id from shared preferences, so the commit in
				// updateServerId must come before this call.
				startService(intent);

				// ウィジェットを無効にする
				disableButtons();

				//定期監視開始
				startConnectionPolling();


				String msg = this.getString(R.string.msg_started);
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * サーバ停止処理をする
	 */
	private void stopServer() {
		// Leaves polling alone; the exit menu stops polling before it calls this method.
		serverStarted = false;
		Intent intent = new Intent(PFSServerService.PFSSERVER_STOP);
		intent.setPackage(getPackageName());
		startService(intent);

		// サーバ開始ボタンを有効にする
		btn1.setEnabled(true);
		rbtn0.setClickable(true);
		rbtn1.setClickable(true);
		rbtn2.setClickable(true);

	}

	/**
	 * 接続確認結果に基づき、画面の背景色を変更する
	 * 
	 * @param view
	 *            対象の GUI 部品
	 * @param state
	 *            接続状態文字列
	 */
	private void setBackgroundColor(View view, String state) {
		// Both "conn" and "toMe" paint blue. Any other value, null included, paints light gray.
		if (view != null) {
			if ("conn".equals(state)) {
				view.setBackgroundColor(Color.BLUE);
			} else if ("disconn".equals(state)) {
				view.setBackgroundColor(Color.DKGRAY);
			} else if ("toMe".equals(state)) {
				view.setBackgroundColor(Color.BLUE);
			} else {
				view.setBackgroundColor(Color.LTGRAY);
			}
		}
	}

	/**
	 * 各サーバに対する接続可否処理の定期監視を行うスレッドを生成し処理開始する
	 */
	private void startConnectionPolling() {
		// The loop reads the volatile doPolling, which is set before start so that the first check
		// sees true.
		Thread thr = new Thread(new Runnable() {
			public void run() {
				while (doPolling) {
					String conn = getConn(0);
					connList.add(new ConnectionValue(conn, rbtn0));

					conn = getConn(1);
					connList.add(new ConnectionValue(conn, rbtn1));

					conn = getConn(2);
					connList.add(new ConnectionValue(conn, rbtn2));

					// 画面の更新処理
					hdlr.post(setColor);

					try {
						// Pauses one second between rounds. An interrupt ends the loop.
						Thread.sleep(1000);
					} catch (Exception e) {
						break;
					}
				}
			}
		});
		doPolling = true;
		thr.start();

	}

	/** 定期監視ループを終了させる */
	private void stopConnectionPolling() {
		doPolling = false;
	}

	// ///////////////////////////////////////////////////////
	// イベントハンドラ実装
	// ///////////////////////////////////////////////////////

	/**
	 * ボタン押下イベント処理 (サーバ開始ボタン) クリック時 処理呼び出し
	 * 
	 * @param v
	 *            サーバ開始ボタンの GUI部品
	 */
	@Override
	public void onClick(View v) {
		int bid = v.getId();
		switch (bid) {
		case R.id.button1:
			// Passes autonomic 1; the init-start menu item passes 0.
			startServer(1);
			break;
		default:
			break;
		}
	}

	// ///////////////////////////////////////////////////////
	// メニュー機能（排他制御メニュー）
	// ///////////////////////////////////////////////////////
	/** メニューアイテムid */
	private static final int MNU_ABOUT = 1002;

	private static final int MNU_SETTING = 1003;

	private static final int MNU_EXIT = 1001;

	private static final int MNU_INITSTART = 1004;

	/**
	 * メニューアイテムの生成
	 * 
	 * @param menu
	 * @return true 表示する / false 表示しない
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items appear in the order they are added, and each one is matched by its id in
		// onMenuItemSelected.
		menu.add(Menu.NONE, MNU_ABOUT, Menu.NONE, R.string.mnu_about);
		menu.add(Menu.NONE, MNU_INITSTART, Menu.NONE, R.string.mnu_init_start);
		menu.add(Menu.NONE, MNU_SETTING, Menu.NONE, R.string.mnu_sip_account);
		menu.add(Menu.NONE, MNU_EXIT, Menu.NONE, R.string.mnu_exit).setIcon(
				android.R.drawable.ic_menu_revert);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * メニューアイテムが選択された時の処理
	 * 
	 * @param featureId
	 * @param item
	 *            選択されたメニューアイテム
	 * @return スーパークラスの処理結果
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		case MNU_ABOUT:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri helpUrl = Uri.parse(getString(R.string.url_paxos));
			intent.setData(helpUrl);
			startActivity(intent);
			break;

		case MNU_SETTING:
			startSettingActivity();
			break;

		case MNU_INITSTART:
			startServer(0);
			break;

		case MNU_EXIT:
			// Polling is stopped, then the stop intent is sent and the widgets are re-enabled,
			// while the activity itself stays open.
			stopConnectionPolling();
			stopServer();
			break;

		default:
			break;
		}

		// The super call runs after every branch, including the ones handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * SIP情報入力Activityへの受け渡し処理
	 */
	private void startSettingActivity() {
		Intent intent = new Intent(this, Preference.class);
		startActivity(intent);
	}

	/**
	 * Built on the polling thread and read on the UI thread, passing a state string and its target
	 * view through connList.
	 */
	private class ConnectionValue {
		String conn;
		View view;

		ConnectionValue(String conn, View view) {
			this.conn = conn;
			this.view = view;
		}
	}

	// ///////////////////////////////////////////////////////
	// SIP アカウント未設定時用ダイアログ
	// ///////////////////////////////////////////////////////
	private static final int DIALOG_SIPINFO = 1003;

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog d;
		switch (id) {
		case DIALOG_SIPINFO:
			// OK opens the settings screen and Cancel only closes the dialog. This id shares the
			// number 1003 with MNU_SETTING, but dialog and menu ids are kept apart.
			d = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_input_sip_info)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startSettingActivity();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;

		default:
			// Any other id goes to the platform default.
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}
}
