/*
 * Runs a fare meter on a background worker thread. Each intent resets the trip totals, then loops
 * every half second: it reads the last known GPS fix, adds distance when the fix is fast and
 * accurate enough or waiting time otherwise, and broadcasts the figures as extras on one reused
 * intent. The loop ends once the static shouldContinue flag is cleared, then location updates are
 * removed. The listener callbacks are empty, so fixes are read only through getLastKnownLocation.
 */
package obradex.CNGMeter;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MeterService extends IntentService implements LocationListener {

	/**
	 * Checked twice per pass; volatile so a write from another thread is seen by the worker loop.
	 */
	public static volatile boolean shouldContinue = true;

	private LocationManager locationManager;
	private Location location;

	int i = 0;

	private final long minTime = 1 * 1000; // ms
	private final float minDistance = 0; // m
	/**
	 * 2.75 m/s, about 9.9 km/h; slower or less accurate fixes count as waiting.
	 */
	private final double minSpeed = 11.0 / 4.0;// m/s
	private final int minAccuracy = 50;// m
	private final long timeInterval = 500; // 500ms

	private final int minDistanceToCount = 1; // m

	/**
	 * The first 2000 m cost 2.0 per 100 m, which reaches 40, the same as baseFare. Beyond that,
	 * baseFare plus 1.2 per 100 m applies, and 1.0 is added per full 30 s of waiting.
	 */
	private final double firstDistance = 2000; // 2000m = 2km
	private final double firstUnitFare = 2.0;
	private final int baseFare = 40;
	private final int unitDistance = 100; // 100m
	private final double unitFare = 1.2;
	private final int unitWaitingTime = 30 * 1000;// 30s
	private final double unitWaitingTimeFare = 1.0;

	private long startTime;
	private long totalTime = 0;
	private long waitingTime = 0;

	private double totalFare = 0;
	private double maxDistance = 0;
	
	
	private double totalDistance = 0;
	private double totalDistanceInacc = 0;
	private double extraDistanceFare = 0;
	private double waitingTimeFare = 0;

	public MeterService() {
		super("MeterService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent meterServiceIntent = new Intent(Intent.ACTION_MAIN);
		Reset();
		while (shouldContinue) {
			updateLocation(meterServiceIntent);
			sendBroadcast(meterServiceIntent);
			// Re-checked after the broadcast so a stop during this pass skips the sleep.
			if (!shouldContinue) {
				this.stopSelf();
				break;
			}
			SystemClock.sleep(timeInterval);
		}
		// The trip is over, so GPS is released; the next trip requests it again.
		locationManager.removeUpdates(this);
	}

	private void updateLocation(Intent intent) {

		PackageManager pm = getPackageManager();
		boolean permission = PackageManager.PERMISSION_GRANTED == pm
				.checkPermission("android.permission.ACCESS_FINE_LOCATION",
						getPackageName());
		if (permission) {

			// Called every pass with the same listener, which replaces the earlier request rather
			// than adding one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
					minDistance, this);
			
			boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isGPS) {
				
				Location loc = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Calculate(loc, intent);
			}
			
		}
	}

	private void Calculate(Location loc, Intent intent) {

		double firstFare = 0;

		// After Reset the first fix only becomes the baseline, but the summary extras below are
		// still written.
		if (loc != null && location != null) {

			double speed = loc.getSpeed();

			if (speed > minSpeed && loc.hasAccuracy()
					&& loc.getAccuracy() < minAccuracy) {

				double dist = loc.distanceTo(location);

				// Steps of 1 m or less are treated as GPS jitter.
				if (dist > minDistanceToCount)
					this.totalDistance += dist;

			} else {
				// wait
				waitingTime += timeInterval;
				intent.putExtra("waitingTime", this.waitingTime);
			}

			
			// For example, 1500 m gives 15 units × 2.0 = 30, later raised to the 40 minimum; 2500
			// m gives 40 plus 5 × 1.2 = 6.
			if (this.totalDistance <= firstDistance) {
				firstFare = this.totalDistance / this.unitDistance
						* firstUnitFare;
			} else {
				firstFare = baseFare;
				extraDistanceFare = ((this.totalDistance - firstDistance) / this.unitDistance)
						* unitFare;
			}

			// only completed waiting units are charged
			waitingTimeFare = (waitingTime / unitWaitingTime)
					* unitWaitingTimeFare;

			// For example, 2500 m and 65000 ms of waiting: 65000/30000 = 2 by long division, so 6
			// + 40 + 2 = 48.
			totalFare = extraDistanceFare + firstFare
					+ waitingTimeFare;

			if (totalFare < baseFare)
				totalFare = baseFare;

			
			intent.putExtra("totalFare", RoundDecimal(totalFare));

			// getSpeed is in m/s; ×3.6 converts it to km/h.
			intent.putExtra("speed", RoundDecimal(speed * 3.6));

			// maxDistance
			double dist = loc.distanceTo(location);
			// Counts every step, including slow or inaccurate ones that totalDistance skips.
			totalDistanceInacc += dist;
			
			if(dist > maxDistance)
				maxDistance = dist;
			
		}

		intent.putExtra("distance", RoundDecimal(totalDistance/1000.0));
		intent.putExtra("distanceInMeter", totalDistance);
		intent.putExtra("inaccDistance", RoundDecimal(totalDistanceInacc));
		intent.putExtra("wf", RoundDecimal(waitingTimeFare));
		intent.putExtra("ed", RoundDecimal(extraDistanceFare));
		// Stays 0 on passes where no fare was computed.
		intent.putExtra("ff", RoundDecimal(firstFare));
		intent.putExtra("distance", RoundDecimal(totalDistance/1000.0));

		// Stored even when null, so the next pass starts without a baseline.
		location = loc;
	}

	private double RoundDecimal(double val) {
		DecimalFormat oneDForm = new DecimalFormat("#.#",
				DecimalFormatSymbols.getInstance(Locale.ROOT));
		// Locale.ROOT keeps '.' as the separator so Double.valueOf can parse the result. For
		// example, 2.25 formats to "2.2" under DecimalFormat's default half-even rounding.
		return Double.valueOf(oneDForm.format(val));
	}

	private void Reset() {

		totalTime = 0;
		waitingTime = 0;
		totalFare = 0;
		extraDistanceFare = 0;
		waitingTimeFare = 0;
		totalDistance = 0;
		totalDistanceInacc = 0;
		location = null;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

}
