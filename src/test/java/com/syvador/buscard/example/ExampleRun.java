/*
 * Runs the example terminal by hand under Robolectric. It presets the terminal's host and port
 * from system properties, reports Bluetooth LE as present and enabled, and starts the activity. It
 * then waits up to about 30 seconds for the first public keys and scans each line of the optional
 * file a little over a second apart. A final 5-second idle lets the last replies print.
 */
package com.syvador.buscard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syvador.buscard.scan.SyvadorPosManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the example under Robolectric against a POS server and scans the lines of a file:
 * mvn -B test -Dtest=ExampleRun -Dpos.host=127.0.0.1 -Dpos.port=18811 -Dqr.file=qr.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Sends the library's log output to the console.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(ExampleTerminal.KEY_HOST, System.getProperty("pos.host", "127.0.0.1"))
				.putInt(ExampleTerminal.KEY_PORT, Integer.getInteger("pos.port", 18811)).commit();
		// Without this feature and an enabled adapter, the library would find no Bluetooth LE to
		// use.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		ExampleTerminal terminal = Robolectric.buildActivity(ExampleTerminal.class).setup().get();
		// Stops as soon as any public key serial is stored, or after 300 rounds of 100 ms.
		for (int i = 0; i < 300 && SyvadorPosManage.getPosManager().getMaxPublicKeySn() == 0; i++) {
			idle(100);
		}
		String file = System.getProperty("qr.file");
		// With no qr.file property, no codes are scanned.
		for (String line : file == null ? new String[0] : Files.readAllLines(Paths.get(file)).toArray(new String[0])) {
			try {
				terminal.scan(line.trim());
			} catch (RuntimeException e) {
				System.out.println("scan: refused, " + e);
			}
			// Waiting over a second puts each scan in a second of its own.
			idle(1100);
		}
		idle(5000);
	}

	/** Lets real time pass, with the main looper and Android's clock keeping pace. */
	static void idle(long millis) throws InterruptedException {
		// Each round advances the main looper's clock by 100 ms and then sleeps 100 ms of real
		// time, so posted work and real time move together.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
