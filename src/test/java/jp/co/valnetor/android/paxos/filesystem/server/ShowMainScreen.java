/*
 * Launches the main screen once and prints each radio's text, check state and background colour,
 * the start button's label and enabled state, and any open dialog message or latest toast, so the
 * screen can be inspected without assertions.
 */
package jp.co.valnetor.android.paxos.filesystem.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.valnetor.android.paxos.filesystem.demo01.R;

/**
 * Starts the app in Robolectric as Android's launcher would and prints what the main screen shows.
 * Not named like a test: run it with -Dtest=ShowMainScreen (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

	@Test
	public void show() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs work the screen posted during setup, so painting and dialogs are reflected
		// in the output.
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.radio0, R.id.radio1, R.id.radio2 }) {
			RadioButton rbtn = (RadioButton) activity.findViewById(id);
			// Colours print as eight hex digits, alpha first, so opaque blue is #FF0000FF; any
			// other or missing background prints "none".
			System.out.printf("radio %s: checked=%s, colour=%s%n", rbtn.getText(), rbtn.isChecked(),
					rbtn.getBackground() instanceof ColorDrawable
							? String.format("#%08X", ((ColorDrawable) rbtn.getBackground()).getColor()) : "none");
		}
		System.out.println("button " + ((TextView) activity.findViewById(R.id.button1)).getText() + ": enabled="
				+ activity.findViewById(R.id.button1).isEnabled());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one still showing is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		// A toast line is printed only when the screen showed one.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
