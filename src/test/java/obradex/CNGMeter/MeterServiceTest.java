/*
 * Robolectric tests that drive MeterService through simulated taxi trips and check the fare extras
 * it broadcasts. The receiver registered in setUp keeps the broadcast count and the latest Intent;
 * start, fix, waitFor and stop all wait on those two fields. Each test calls start first, feeds
 * GPS fixes, then calls stop before reading extras, and tearDown stops any service a test left
 * running.
 */
package obradex.CNGMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterServiceTest {

	private int broadcasts;
	private Intent last;
	private LocationManager locationManager;
	private MeterService service;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Delivered on the main looper, which await() runs, so counts follow the order of sending.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				last = intent;
				broadcasts++;
			}
		}, new IntentFilter(Intent.ACTION_MAIN));
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A static flag, so it is reset here because an earlier test's stop() leaves it false.
		MeterService.shouldContinue = true;
	}

	@After
	public void tearDown() {
		// Stops the service even after a failed assertion, so its broadcasts and static flag do
		// not reach the next test.
		if (service != null)
			stop();
	}

	private void start() {
		service = Robolectric.buildService(MeterService.class, new Intent()).create().startCommand(0, 1).get();
		// Two broadcasts show the service is running before any fix is fed.
		waitFor(2);
	}

	/** Waits for the given number of further broadcasts. */
	private void waitFor(int count) {
		// Idling first delivers broadcasts already queued, so they are not counted toward the new
		// target.
		shadowOf(Looper.getMainLooper()).idle();
		int target = broadcasts + count;
		await(() -> broadcasts >= target);
	}

	private void await(BooleanSupplier condition) {
		// Polls every 5 ms, idling the main looper each time so queued broadcasts reach the
		// receiver, and fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Feeds a GPS fix, then waits for two broadcasts, so that at least one pass has read it. */
	private Location fix(double latitude, float speed, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setSpeed(speed);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(loc);
		waitFor(2);
		return loc;
	}

	/** Stops the trip and returns the last broadcast, which no longer changes. */
	private Intent stop() {
		// The service reads this flag to end the trip; waiting for stopSelf and then idling
		// delivers the final broadcast into last.
		MeterService.shouldContinue = false;
		await(() -> shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		return last;
	}

	@Test
	public void tripPastTwoKilometresChargesBaseFareAndExtraDistance() {
		start();
		Location first = fix(0, 20, 5);
		// 0.03 degrees of latitude is over 3 km, so the total fare is 40 plus 1.2 per 100 m beyond
		// 2000 m.
		Location second = fix(0.03, 20, 5);
		Intent meter = stop();

		double distance = first.distanceTo(second);
		assertEquals(distance, meter.getDoubleExtra("distanceInMeter", 0), 0.01);
		assertEquals(40 + (distance - 2000) / 100 * 1.2, meter.getDoubleExtra("totalFare", 0), 0.051);
		// The fix speed of 20 m/s is reported as 72, that is, in km/h (20 × 3.6).
		assertEquals(72.0, meter.getDoubleExtra("speed", 0), 0);
	}

	@Test
	public void stopSendsTheLastValuesAndThenNothing() throws InterruptedException {
		start();
		fix(0, 20, 5);
		Intent meter = stop();
		int count = broadcasts;
		// Any broadcast sent after stopping would reach the receiver within this pause.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(count, broadcasts);
		assertEquals(40.0, meter.getDoubleExtra("totalFare", 0), 0);
		// The trip's GPS updates are released.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void fareRules() {
		// Under 2 km the fare is 2.0 per 100 m, but never below 40.
		start();
		Location first = fix(0, 20, 5);
		// About 1 km at 2.0 per 100 m gives roughly 20, so the 40 minimum decides the total fare.
		Location second = fix(0.009, 20, 5);
		double distance = first.distanceTo(second);
		// A slow fix, and a fast but inaccurate one, count as waiting and add no distance.
		fix(0.018, 1, 5);
		fix(0.027, 20, 60);
		Intent meter = stop();

		assertEquals(distance, meter.getDoubleExtra("distanceInMeter", 0), 0.01);
		assertEquals(distance / 100 * 2.0, meter.getDoubleExtra("ff", 0), 0.051);
		assertEquals(40.0, meter.getDoubleExtra("totalFare", 0), 0);
		assertTrue(meter.getLongExtra("waitingTime", 0) > 0);
	}

	@Test
	public void onlyWholeThirtySecondsOfWaitingAreCharged() {
		start();
		fix(0, 1, 5);
		await(() -> last.getLongExtra("waitingTime", 0) >= 30000);
		Intent meter = stop();

		long waitingTime = meter.getLongExtra("waitingTime", 0);
		// Whole 30-second periods by integer division: 45000 ms of waiting gives 1.
		assertEquals(waitingTime / 30000, meter.getDoubleExtra("wf", -1), 0);
		assertEquals(0.0, meter.getDoubleExtra("distanceInMeter", -1), 0);
	}

	@Test
	public void gpsOffWorksOutNothing() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		Intent meter = stop();

		// With the GPS provider off, no fix arrives, so the final broadcast carries no distance
		// extra.
		assertFalse(meter.hasExtra("distance"));
	}
}
