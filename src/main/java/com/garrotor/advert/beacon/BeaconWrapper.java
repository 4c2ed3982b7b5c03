package com.garrotor.advert.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.adattribution.BluetoothUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

/**
 * Handler for beacon functionality. Wraps querying and unbinding of {@link BeaconService}.
 *
 */
public class BeaconWrapper {

	private static final String BEACON_TYPE = BeaconService.I_BEACON_NAME;
	
	private BeaconManager beaconManager;
	private boolean inBackground;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private WeakReference<BeaconService> serviceRef;
	
	/**
	 * Regions that were monitored when bluetooth was turned off.
	 */
	private final List<Region> regionsWhileBluetoothOff = new ArrayList<>();
	
	/**
	 * Regions that should be added to the service when it's started.
	 */
	private final List<Region> pendingRegions = new ArrayList<>();

	/**
	 * Instance of {@link BluetoothStateHandler} to handle bluetooth state for beacons.
	 */
	private BluetoothStateHandler bluetoothStateHandler;
	

	/**
	 * With a null context or missing permissions, beaconManager and bluetoothStateHandler stay
	 * null, and destroy allows for the null handler.
	 */
	public BeaconWrapper(final Context context, boolean inBackground) {
		if(context == null) {
			Logger.logWarning("Passed context was null");
		} else if(checkPermissions(context)) {
			beaconManager = BeaconManager.getInstanceForApplication(context);
			bluetoothStateHandler = new BluetoothStateHandler(context, BEACON_TYPE) {
				@Override
				public void onBluetoothOn() {
					// Restores the saved regions, to the bound service or by starting and binding
					// the service through addNewMonitoringRegions.
					if(!isServiceRunning() || !regionsWhileBluetoothOff.isEmpty()) {
						addNewMonitoringRegions(context, regionsWhileBluetoothOff);
						regionsWhileBluetoothOff.clear();
					}
				}
				@Override
				public void onBluetoothOff() {
					// Regions are copied out before the empty list stops them, so onBluetoothOn
					// can restore them later.
					if(serviceBound && serviceRef != null && serviceRef.get() != null) {
						BeaconService iBeaconService = serviceRef.get();
						regionsWhileBluetoothOff.addAll(iBeaconService.getMonitoredRegions());
						iBeaconService.addNewMonitoringRegions(new ArrayList<Region>());
						if(iBeaconService.canServiceQuit()) {
							stopBeacon(context);
						}
					}
				}
			};
			this.inBackground = inBackground;
			
			boolean bluetoothEnabled = BluetoothUtils.isBluetoothOn();
			if(!bluetoothStateHandler.isBluetoothReceiverRegistered()) {
				bluetoothStateHandler.registerBluetoothReceiver();
			}
			// When bluetooth is off at construction, this is reported right away and no service is
			// started.
			if(!bluetoothEnabled) {
				BluetoothStateHandler.reportBluetoothTurnedOff(context, BEACON_TYPE);
				Logger.logDebug("Cannot start beacon, bluetooth is disabled");
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			if(serviceRef != null) {
				serviceRef.clear();
				serviceRef = null;
			}
			Logger.logDebug("Beacon service disconnected!");
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBound = true;
			BeaconService.LocalBinder binder = (BeaconService.LocalBinder) service;
			serviceRef = new WeakReference<>(binder.getInstance());
			// The service always receives the manager; regions are handed over only when
			// something is pending.
			if(serviceRef.get() != null) {
				serviceRef.get().setBeaconManager(beaconManager);
			}
			if(!pendingRegions.isEmpty() && serviceRef.get() != null) {
				serviceRef.get().addNewMonitoringRegions(pendingRegions);
				pendingRegions.clear();
				Logger.logDebug("Beacon service connected!");
			}
		}
	};

	/**
	 * Starting before binding delivers the background flag through onStartCommand. The bind then
	 * lets onServiceConnected hand over the pending regions.
	 */
	private void startBeaconService(Context context) {
		BeaconEventHandler.reportStartEvent(context);
		Intent startIntent = new Intent(context, BeaconService.class);
		startIntent.putExtra(BeaconService.PROPERTY_IS_BACKGROUND, inBackground);
		context.startService(startIntent);
		bindBeaconService(context);
	}
	
	/**
	 * Stop beacon monitoring.
	 * 
	 * @param context
	 */
	public void stopBeacon(Context context) {
		BeaconEventHandler.reportEndEvent(context);
		unbindBeaconService(context);
		// Reset here because unbindService does not trigger onServiceDisconnected.
		serviceBound = false;
		if(serviceRef != null) {
			serviceRef.clear();
			serviceRef = null;
		}
		context.stopService(new Intent(context, BeaconService.class));
	}
	
	private void bindBeaconService(Context context){
		bindRequested |= context.bindService(new Intent(context, BeaconService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindBeaconService(Context context){
		//Unbind the service, that we have bound earlier:
		if(serviceBound || bindRequested) {
			// Guarded because unbinding a connection that is not bound throws
			// IllegalArgumentException.
			context.unbindService(serviceConnection);
			bindRequested = false;
		}
	}
	
	/**
	 * Add a new beacon region to monitor.
	 * @param context
	 * @param newRegions
	 */
	public void addNewMonitoringRegions(Context context, List<Region> newRegions) {
		// Null is treated as an empty list, which stops all monitoring in a bound service.
		if(newRegions == null) {
			newRegions = new ArrayList<>();
		}
		if(BluetoothUtils.isBluetoothOn()) {
			if(serviceBound && serviceRef != null && serviceRef.get() != null) {
				serviceRef.get().addNewMonitoringRegions(newRegions);
			} else {
				// Regions wait here until onServiceConnected passes them to the service.
				pendingRegions.addAll(newRegions);
				startBeaconService(context);
			}
		} else {
			// Keep pending regions free of duplicates while bluetooth is off
			pendingRegions.removeAll(newRegions);
			pendingRegions.addAll(newRegions);
		}
	}
	
	/**
	 * Unregisters the bluetooth receiver and stops beacon monitoring.
	 * @param context
	 */
	public void destroy(Context context) {
		Logger.logDebug("BeaconWrapper - destroy called!");
		if(bluetoothStateHandler != null && bluetoothStateHandler.isBluetoothReceiverRegistered()) {
			bluetoothStateHandler.unregisterBluetoothReciver();
		}
		stopBeacon(context);
	}
	
	/**
	 * Check for required permissions. Report warnings if missing permission is found.
	 * @param context
	 */
	private boolean checkPermissions(Context context) {
		boolean hasBluetooth = hasBluetoothPermissions(context);
		if (!hasBluetooth) {
			Logger.logWarning("!!!! Please add android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
		}
		boolean hasWakeLock = hasWakeLockPermission(context);
		if (!hasWakeLock) {
			Logger.logWarning("!!!! Please add android.permission.WAKE_LOCK permission to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
		}
		// The non-short-circuit & runs both checks, so both warnings are logged.
		return hasBluetooth & hasWakeLock;
	}

	/**
	 * Check if app has BLUETOOTH and BLUETOOTH_ADMIN permissions
	 *
	 * @param context
	 * @return
	 */
	private static boolean hasBluetoothPermissions(Context context) {
		return Utils.checkPermission(context, "android.permission.BLUETOOTH") && Utils.checkPermission(context, "android.permission.BLUETOOTH_ADMIN");
	}

	/**
	 * Check if app has WAKE_LOCK permission
	 * @param context
	 * @return
	 */
	private static boolean hasWakeLockPermission(Context context) {
		return Utils.checkPermission(context, "android.permission.WAKE_LOCK");
	}

	/**
	 * Returns true, if service is running.
	 * @return
	 */
	public boolean isServiceRunning(){
		// Reflects only the binding state seen by this wrapper.
		return this.serviceBound;
	}
	
	/**
	 * Returns true, if service can quit now.
	 * @return
	 */
	public boolean canServiceQuit(){
		// Defaults to false when no service is bound, unlike BeaconService.canServiceQuit, which
		// defaults to true without a manager.
		boolean canQuit = false;
		if(serviceBound && serviceRef != null && serviceRef.get() != null) {
			canQuit = serviceRef.get().canServiceQuit();
		}
		return canQuit;
	}
	
	public void setAppInBackground(boolean isBackground) {
		// Stored even when no service runs, so the next startBeaconService passes it in the start
		// intent.
		this.inBackground = isBackground;
		if(serviceRef != null && serviceRef.get() != null) {
			if(isServiceRunning()) {
				serviceRef.get().setBackgroundMode(isBackground);
			}
		}
	}
	
}
