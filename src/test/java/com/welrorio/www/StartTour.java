/*
 * Drives the app from its launch screen the way a user does and saves a picture of each screen it
 * reaches. It builds the splash activity and runs two seconds of main-looper time. It then follows
 * each activity that the finishing screen starts, and fills and submits the login form when the
 * login screen comes up. show lays the window out at the configured display size and writes it to
 * a PNG named after the activity class. After the class, stopServer stops the shared server and
 * clears the field.
 */
package com.welrorio.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalrito.www.R;
import com.welrorio.www.ui.LoginActivity;
import com.welrorio.www.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -Pstart test): runs the app from its launcher against the stand-in, as a user sees it,
 * saving a PNG of each screen reached under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartTour extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// The lambda needs an effectively final variable, and screen is reassigned below, so the
		// splash gets its own copy.
		Activity splash = screen;
		waitFor(() -> splash.isFinishing());
		// getNextStartedActivity takes the splash's start intent off the queue; if the splash
		// started nothing, open gets null and throws a NullPointerException.
		screen = open(shadowOf(screen).getNextStartedActivity());
		// Any screen other than the login screen skips the form and is captured as the final
		// screen.
		if (screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.etUserName)).setText(USER);
			((EditText) screen.findViewById(R.id.etUserPassword)).setText(PASSWORD);
			show(screen);
			screen.findViewById(R.id.btnLogin).performClick();
			Activity login = screen;
			waitFor(() -> login.isFinishing());
			screen = open(shadowOf(screen).getNextStartedActivity());
		}
		settle();
		show(screen);
	}

	@AfterClass
	public static void stopServer() {
		// Runs once, after every test in this class has finished.
		server.stop();
		server = null;
	}

	private static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's explicit component; asSubclass throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Building with the intent lets the new activity read the extras its caller put in it.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// EXACTLY makes the root fill the display: w360dp-h740dp at xhdpi (density 2) gives 720 by
		// 1480 pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String name = activity.getClass().getSimpleName();
		// The path is relative to the working directory, and a second screen of the same class
		// would overwrite the file.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + name + " -> " + file.getPath());
	}
}
