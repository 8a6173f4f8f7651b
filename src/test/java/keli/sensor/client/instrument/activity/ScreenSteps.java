package keli.sensor.client.instrument.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import keli.sensor.client.smartInstrument.R;

import org.robolectric.Robolectric;

/** Steps that the screen tests share: idle until a condition holds, follow the screen an activity starts, log in. */
final class ScreenSteps {
	private ScreenSteps() {
	}

	/** Idles the main looper until cond holds, at most ms of real time; whether it held. */
	static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** The next activity a started, waited for while idling. */
	static Intent next(Activity a, long ms) throws InterruptedException {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
		assertNotNull("no activity started", next[0]);
		return next[0];
	}

	/** The intent of the activity a starts next, which must be a cls. */
	static Intent started(Activity a, Class<?> cls) throws InterruptedException {
		Intent next = next(a, 10000);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The activity a starts next, which must be a cls, built and shown. */
	static <T extends Activity> T next(Activity a, Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, started(a, cls)).setup().get();
	}

	/** The login screen with the name and password typed, its login button clicked. */
	static LoginActivity typeLogin(String name, String pass) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_user_password)).setText(pass);
		login.findViewById(R.id.btn_user_login).performClick();
		return login;
	}
}
