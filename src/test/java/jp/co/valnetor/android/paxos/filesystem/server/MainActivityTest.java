/*
 * Robolectric tests that drive the main screen, its options menu, the account screen and
 * PFSServerService the way a user and the system would, then check toasts, started intents, saved
 * preferences, view state and notifications. Helpers share state: launch() records each screen in
 * launched so exit() can close them all after every test, and account() writes SIP keys into the
 * same default preferences the app reads. Service runs are driven by handing the intent a screen
 * sent to serve(). Work on other threads is waited for with await(), which also idles the main
 * looper so posted callbacks run.
 */
package jp.co.valnetor.android.paxos.filesystem.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.valnetor.android.paxos.filesystem.demo01.Preference;
import jp.co.valnetor.android.paxos.filesystem.demo01.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Every screen created through launch(), plus any added by hand; exit() walks this list after
	 * each test.
	 */
	private final List<MainActivity> launched = new ArrayList<MainActivity>();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The default preferences of the Robolectric application; tests write SIP keys and server_id
	 * here and read back server_id and COPY_VER.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

	/** Exits every launched screen and hands a stop intent to the service, as Android would. */
	@After
	public void exit() {
		for (MainActivity activity : launched) {
			// Exiting through the menu runs the same path as a user would, so each screen releases
			// whatever it started.
			select(activity, R.string.mnu_exit);
		}
		// serve() builds a fresh service instance, so the stop intent goes to a new service object
		// rather than to any instance a test kept.
		serve(new Intent(PFSServerService.PFSSERVER_STOP));
	}

	private MainActivity launch() {
		// setup() takes the screen through create, start and resume, so its views and first
		// dialogs already exist on return.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		launched.add(activity);
		return activity;
	}

	private void account(String user, String pass, String proxy) {
		// commit() writes synchronously, so a launch or SIPUtils call right after this sees the
		// new values.
		pref.edit().putString("sip_username", user).putString("sip_password", pass)
				.putString("sip_proxy", proxy).commit();
	}

	/** Launches with a complete account and the given server checked. */
	private MainActivity launchChecking(int radio) {
		// Written before launching, so the screen starts with all three SIP keys set.
		account("alice", "secret", "sip.example.org");
		MainActivity activity = launch();
		((RadioButton) activity.findViewById(radio)).setChecked(true);
		return activity;
	}

	private void select(MainActivity activity, int title) {
		// A fresh menu is filled by the screen each time, and items are matched by title text; if
		// no title matches, nothing is selected.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(title).equals(item.getTitle().toString())) {
				activity.onMenuItemSelected(0, item);
			}
		}
	}

	private PFSServerService serve(Intent intent) {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1; later direct
		// onStartCommand calls use higher ids.
		return Robolectric.buildService(PFSServerService.class, intent).create().startCommand(0, 1).get();
	}

	private static void await(String what, BooleanSupplier done) throws Exception {
		// Up to 250 rounds of idling the main looper and sleeping 20 ms, about 5000 ms in all,
		// before the final check fails with the given message.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static int colour(View view) {
		// Returns 0 when the background is null or not a plain colour, which the last test uses to
		// mean "not painted".
		return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** Starts line 1 from the start button and runs the service with the intent the screen sent. */
	private PFSServerService startLine1() throws Exception {
		MainActivity activity = launchChecking(R.id.radio1);
		activity.findViewById(R.id.button1).performClick();
		// The intent the screen sent is replayed into the service, so the service sees exactly the
		// action and extras the start button produced.
		final PFSServerService service = serve(shadowOf(activity).getNextStartedService());
		// radio1 was checked, and the state for index 1 is polled until the service reports it as
		// served.
		await("line 1 served", () -> "toMe".equals(service.getConnectionState(1)));
		return service;
	}

	@Test
	public void launchShowsThreeServersAndRechecksSavedServer() {
		// Saved before launch, so the screen has to restore the checked server from preferences.
		pref.edit().putInt("server_id", 2).commit();
		MainActivity activity = launch();
		assertFalse(((RadioButton) activity.findViewById(R.id.radio0)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio2)).isChecked());
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void firstLaunchCopiesBusyboxIntoTarOnce() throws Exception {
		File tar = launch().getFileStreamPath("tar");
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// Paths are relative to the working directory, so this runs from the project root; tar is
		// expected to be the two parts joined in this order.
		parts.write(Files.readAllBytes(Paths.get("target/gen/assets/bin/busybox.0")));
		parts.write(Files.readAllBytes(Paths.get("target/gen/assets/bin/busybox.1")));
		assertArrayEquals(parts.toByteArray(), Files.readAllBytes(tar.toPath()));
		assertEquals(1, pref.getInt("COPY_VER", 0));

		// After the file is deleted, a second launch must not copy it again, so the copy is
		// expected to depend on the stored COPY_VER rather than on the file being present.
		assertTrue(tar.delete());
		launch();
		assertFalse(tar.exists());
	}

	@Test
	public void missingAccountPromptOpensAccountScreenOnOkOnly() {
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_input_sip_info), shadowOf(dialog).getMessage());
		// No account is written here, so the prompt appears; the negative button must start
		// nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Button clicks post their work, so the looper is idled before reading the started
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Preference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountScreenWritesWhatSipUtilsReads() {
		MainActivity activity = launch();
		select(activity, R.string.mnu_sip_account);
		// The account screen is built from the exact intent the menu sent; setText on each field
		// persists it into the default preferences.
		Preference screen = Robolectric.buildActivity(Preference.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		((EditTextPreference) screen.findPreference("sip_username")).setText(" alice ");
		((EditTextPreference) screen.findPreference("sip_password")).setText("secret");
		((EditTextPreference) screen.findPreference("sip_proxy")).setText(" sip.example.org:5060 ");

		SIPUtils sip = new SIPUtils(activity);
		assertTrue(sip.isValidSIPInfo());
		assertEquals("sip:alice@sip.example.org:5060", sip.getUserName());
		assertEquals("sip:sip.example.org:5060", sip.getServer());
		assertEquals("secret", sip.getPassword());

		((EditTextPreference) screen.findPreference("sip_username")).setText("bob@example.net");
		assertTrue(sip.isValidSIPInfo());
		// A user name that already holds an "@" is used as is, with only the "sip:" prefix added.
		assertEquals("sip:bob@example.net", sip.getUserName());
	}

	@Test
	public void aboutOpensThePaxosPage() {
		MainActivity activity = launch();
		select(activity, R.string.mnu_about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.url_paxos), intent.getDataString());
	}

	@Test
	public void startSendsStartIntentSavesServerAndLocksControls() {
		MainActivity activity = launchChecking(R.id.radio1);
		activity.findViewById(R.id.button1).performClick();

		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(PFSServerService.PFSSERVER_START, intent.getAction());
		// autonomic is 1 for the start button; the default of -1 makes a missing extra fail the
		// check.
		assertEquals(1, intent.getIntExtra("autonomic", -1));
		// server_id stores the index of the checked radio, here 1 for radio1.
		assertEquals(1, pref.getInt("server_id", -1));
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertFalse(activity.findViewById(R.id.radio0).isClickable());
		assertEquals(activity.getString(R.string.msg_started), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRefusesWithoutServerOrValidAccountAndCanBePressedAgain() {
		// The password is empty, so once a server is chosen the account is rejected as invalid.
		account("alice", "", "sip.example.org");
		MainActivity activity = launch();
		View start = activity.findViewById(R.id.button1);
		start.performClick();
		assertEquals(activity.getString(R.string.msg_select_server_name), ShadowToast.getTextOfLatestToast());

		((RadioButton) activity.findViewById(R.id.radio0)).setChecked(true);
		start.performClick();
		assertEquals(activity.getString(R.string.msg_bad_sip_info), ShadowToast.getTextOfLatestToast());

		// "alice@" passes the validity check but must fail registration; the same screen re-reads
		// the account on each press.
		account("alice@", "secret", "sip.example.org");
		start.performClick();
		assertEquals(activity.getString(R.string.msg_failed_sip_regist), ShadowToast.getTextOfLatestToast());
		// No refusal may start the service or lock the start button.
		assertNull(shadowOf(activity).getNextStartedService());
		assertTrue(start.isEnabled());

		account("alice", "secret", "sip.example.org");
		start.performClick();
		assertEquals(activity.getString(R.string.msg_started), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initStartSendsStartIntentWithoutAutonomy() {
		MainActivity activity = launchChecking(R.id.radio2);
		select(activity, R.string.mnu_init_start);
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(PFSServerService.PFSSERVER_START, intent.getAction());
		// The menu start sends the same action but with autonomic 0.
		assertEquals(0, intent.getIntExtra("autonomic", -1));
	}

	@Test
	public void exitSendsStopIntentAndFreesControls() {
		MainActivity activity = launchChecking(R.id.radio0);
		activity.findViewById(R.id.button1).performClick();
		shadowOf(activity).getNextStartedService();

		select(activity, R.string.mnu_exit);
		// After exit, the controls are unlocked, and a second press sends a fresh start intent.
		assertEquals(PFSServerService.PFSSERVER_STOP, shadowOf(activity).getNextStartedService().getAction());
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
		assertTrue(activity.findViewById(R.id.radio0).isClickable());
		activity.findViewById(R.id.button1).performClick();
		assertEquals(PFSServerService.PFSSERVER_START, shadowOf(activity).getNextStartedService().getAction());
	}

	@Test
	public void serviceRunsServerWithNotificationUntilStopped() throws Exception {
		final PFSServerService service = startLine1();
		await("notification posted", () -> notifications().size() == 1);
		Notification running = notifications().get(0);
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("disconn", service.getConnectionState(0));

		// A second START while running must not replace the notification; the 200 ms pause gives
		// any replacement time to appear.
		service.onStartCommand(new Intent(PFSServerService.PFSSERVER_START), 0, 2);
		Thread.sleep(200);
		assertSame(running, notifications().get(0));

		service.onStartCommand(new Intent(PFSServerService.PFSSERVER_STOP), 0, 3);
		await("server stopped", () -> "disconn".equals(service.getConnectionState(1)));
		assertTrue(notifications().isEmpty());

		service.onStartCommand(new Intent(PFSServerService.PFSSERVER_START), 0, 4);
		await("server runs again", () -> "toMe".equals(service.getConnectionState(1)));
	}

	@Test
	public void launchWhileLineServedLocksControlsAndPaintsEachLine() throws Exception {
		startLine1();
		// The controller is kept so the screen can be destroyed partway through the test.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = screen.get();
		launched.add(activity);
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertFalse(activity.findViewById(R.id.radio2).isClickable());

		// Painting happens off the main thread, so the test waits for radio1 to turn blue;
		// unserved lines are dark grey.
		await("radio1 painted", () -> colour(activity.findViewById(R.id.radio1)) == Color.BLUE);
		assertEquals(Color.DKGRAY, colour(activity.findViewById(R.id.radio0)));
		assertEquals(Color.DKGRAY, colour(activity.findViewById(R.id.radio2)));

		// A destroyed screen is painted no more: a round already under way may still post once.
		screen.destroy();
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		View radio1 = activity.findViewById(R.id.radio1);
		// Clearing the background after the first wait makes any later paint visible, since
		// colour() then returns 0 only if nothing painted again.
		radio1.setBackground(null);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, colour(radio1));
	}
}
