package com.garrotor.advert.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.BeaconRegion;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Android service that manages beacon monitoring.
 * 
 */
public class BeaconService extends Service implements BeaconConsumer{
	//Property names:
	public static final String PROPERTY_IS_BACKGROUND = "IS_BACKGROUND";

	/**
	 * These four timings go to the beacon manager in setBeaconManager. For example, 15000
	 * background against 1000 foreground gives a background scan period fifteen times longer.
	 */
	private static final int FOREGROUND_SCAN_PERIOD = 1000; //ms
	private static final int SCAN_DURATION = 5000;
	private static final int BETWEEN_SCAN_PERIOD = 1000;
	private static final int BACKGROUND_SCAN_PERIOD = 15000;
	
	
	//Beacon layouts for iBeacon and AltBeacon:
	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
	private static final String ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
	
	public static final String I_BEACON_NAME = "iBeacon";

	private static String TAG = BeaconService.class.getSimpleName();

	private boolean inBackground = false;
	WeakReference<BeaconManager> beaconManagerRef;

	/**
	 * Current regions for Beacon manager.
	 */
	private final List<Region> monitoredRegions = new ArrayList<>();

	/**
	 * Pending regions for Beacon manager.
	 */
	private final List<Region> pendingRegions = new ArrayList<>();


	/**
	 * Configures the beacon manager and keeps a weak reference to it.
	 * @param bManager
	 */
	public void setBeaconManager(BeaconManager bManager){
		// Reads inBackground as it is at the time of this call, so a flag that onStartCommand sets
		// later reaches the manager only through setBackgroundMode.
		bManager.setBackgroundMode(inBackground);
		bManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
		bManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
		bManager.setBackgroundBetweenScanPeriod(SCAN_DURATION);
		bManager.setForegroundBetweenScanPeriod(BETWEEN_SCAN_PERIOD);
		
		//Make beacon manager understand iBeacon and AltBeacon beacons:
		bManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
		bManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(ALTBEACON_LAYOUT));
		// Only a weak reference is held. Once the manager is collected, isManagerAvailable returns
		// false and every manager call in this class is skipped.
		beaconManagerRef = new WeakReference<>(bManager);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug(TAG, "BeaconService started!");
		// A null intent or a missing extra leaves inBackground at its previous value, which starts
		// as false.
		if(intent != null && intent.getExtras() != null) {
			if(intent.getExtras().containsKey(PROPERTY_IS_BACKGROUND)) {
				inBackground = intent.getExtras().getBoolean(PROPERTY_IS_BACKGROUND);
			}
		}
		//Return START_NOT_STICKY - the service is not restarted if its process is killed:
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logDebug(TAG, "BeaconService created");
	}
	
	private boolean isManagerAvailable(){
		// Both checks are needed. The reference is null before setBeaconManager and after
		// onDestroy, and its target may already be collected.
		return beaconManagerRef != null && beaconManagerRef.get() != null;
	}
	
	/**
	 * Bind {@link BeaconService} to the {@link BeaconManager}.
	 */
	private void bindBeaconManager() {
		if (isManagerAvailable()) {
			if (!beaconManagerRef.get().isBound(this)) {
				beaconManagerRef.get().bind(this);
			}
		}
	}

	/**
	 * Unbind any beacon service and stop monitoring state of any beacon.
	 */
	private void stopMonitoringAndUnbind() {
		if (isManagerAvailable()) {
			BeaconManager manager = beaconManagerRef.get();
			Collection<Region> regions = manager.getMonitoredRegions();
			// Each region is stopped separately, so a RemoteException on one region does not stop
			// the rest.
			for (Region r : regions) {
				try {
					manager.stopMonitoringBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (manager.isBound(this)) {
				manager.unbind(this);
			}
		}
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.logDebug(TAG, "BeaconService unbound");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		Logger.logDebug(TAG, "BeaconService destroyed");
		// Monitoring is stopped while the manager reference still exists. Clearing the reference
		// first would make this call do nothing.
		stopMonitoringAndUnbind();
		if(beaconManagerRef != null) {
			beaconManagerRef.clear();
			beaconManagerRef = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBeaconServiceConnect() {
		Logger.logDebug(TAG, "BEACON SERVICE CONNECTED");

		// Regions queued by addNewMonitoringRegions while unbound are applied now that the
		// connection exists.
		if(!pendingRegions.isEmpty()){
			addNewMonitoringRegions(pendingRegions);
			pendingRegions.clear();
		}

		if (isManagerAvailable()) {
			// Enter and exit events also keep monitoredRegions current, and
			// addNewMonitoringRegions uses that list to report exits for dropped regions.
			beaconManagerRef.get().setMonitorNotifier(new MonitorNotifier() {
				@Override
				public void didEnterRegion(Region region) {
					Logger.logDebug(TAG, "Visit Info: Enter: " + region.getId1().toString() + "; " + region.getId1() + "; " + region.getId2() + ", at: " + new Date());
					BeaconEventHandler.reportEnterEvent(getApplicationContext(), region.getId1().toString(), I_BEACON_NAME);
					monitoredRegions.add(region);
				}

				@Override
				public void didExitRegion(Region region) {
					Logger.logDebug(TAG, "Visit Info: Exit: " + region.getId1().toString() + "; " + region.getId1() + "; " + region.getId2() + ", at: " + new Date());
					BeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), I_BEACON_NAME);
					monitoredRegions.remove(region);
				}

				@Override
				public void didDetermineStateForRegion(int stateint, Region region) {
					
				}
			});
		}
	}

	/**
	 * Update the current regions monitored by beacon manager - bind the service if needed.
	 * @param newRegions
	 */
	public void addNewMonitoringRegions( List<Region> newRegions ) {
		// Exit is reported only for entered regions missing from newRegions. The list then keeps
		// only regions still in newRegions, so a kept region stays counted as entered.
		if(!monitoredRegions.isEmpty()){
			//Report exit for regions that are no longer monitored:
			for(Region r : monitoredRegions){
				if(!newRegions.contains(r)){
					Logger.logDebug(TAG, "Visit Info: Exit: " + r.getId1().toString() + "; " + r.getId1() + "; " + r.getId2() + ", at: " + new Date());
					BeaconEventHandler.reportExitEvent(getApplicationContext(), r.getId1().toString(), I_BEACON_NAME);
				}
			}
			monitoredRegions.retainAll(newRegions);
		}
		
		if(isManagerAvailable()){
			BeaconManager manager = beaconManagerRef.get();
			// While manager.isAnyConsumerBound() is false, the regions wait in pendingRegions and are
			// applied from onBeaconServiceConnect.
			if (!manager.isAnyConsumerBound()) {
				pendingRegions.clear();
				pendingRegions.addAll(newRegions);
				bindBeaconManager();
			} else {
				Logger.logDebug(TAG, "Adding regions to monitor");

				//Stop monitoring regions that shouldn't be monitored anymore:
				for (Region r : manager.getMonitoredRegions()) {
					if (!newRegions.contains(r)) {
						try {
							manager.stopMonitoringBeaconsInRegion(r);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				//Start monitoring new regions:
				for (Region r : newRegions) {
					// Skips regions already in the collection from manager.getMonitoredRegions(), so a
					// region is not started twice.
					if (!manager.getMonitoredRegions().contains(r)) {
						try {
							manager.startMonitoringBeaconsInRegion(r);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	

	/**
	 * Convert list of {@link BeaconRegion} instances to list of {@link Region} instances, that the beacon manager needs.
	 * @param regions
	 * @return
	 */
	public static List<Region> convert(List<?> regions){
		// Never returns null. Null input, or input with no usable BeaconRegion, gives an empty
		// list, and elements of other types are skipped.
		List<Region> convertedRegions;
		if(regions == null) {
			Logger.logDebug(TAG, "Null passed for conversion");
			convertedRegions = new ArrayList<>();
		} else {
			convertedRegions = new ArrayList<>();
			for(Object region : regions) {
				if(region instanceof BeaconRegion) {
					BeaconRegion beacon = (BeaconRegion) region;
					Identifier bluetoothUniqueId = null;
					try {
						// A GUID that Identifier.parse rejects leaves the identifier null, so only
						// that region is dropped, not the whole list.
						bluetoothUniqueId = Identifier.parse(beacon.getGuid());
					} catch(IllegalArgumentException e) {
						Logger.logDebug("iBeacon identifier not valid!!!");
					}
					if(bluetoothUniqueId != null && !Utils.isNullOrEmpty(beacon.getId())) {
						Region convertedRegion = new Region(beacon.getId(), bluetoothUniqueId,
								Identifier.parse(String.valueOf(beacon.getMajorNumber())),
								Identifier.parse(String.valueOf(beacon.getMinorNumber())));
						convertedRegions.add(convertedRegion);
					} else {
						Logger.logWarning("Invalid iBeacon configuration.");
					}
				}
			}
		}
		
		return convertedRegions;
	}

	/**
	 * Returns true, if {@link BeaconService} can quit.
	 * @return
	 */
	public boolean canServiceQuit(){
		// With no manager the service can always quit. Otherwise it can quit when not bound, or
		// when bound and the collection from getMonitoredRegions() is empty.
		boolean canQuit = true;
		if(isManagerAvailable()){
			BeaconManager bManager = beaconManagerRef.get();
			canQuit = !bManager.isBound(this);
			canQuit = canQuit ? canQuit : bManager.getMonitoredRegions().isEmpty();
		}
		return canQuit;
	}

    public class LocalBinder extends Binder {
        public BeaconService getInstance() {
            return BeaconService.this;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
		Logger.logDebug(TAG, "BeaconService bound");
		return binder;
    }
    
    IBinder binder = new LocalBinder();
    

	/**
	 * Returns the regions currently monitored by the beacon manager.
	 * @return
	 */
	public List<Region> getMonitoredRegions() {
		if(isManagerAvailable()){
			return (List) beaconManagerRef.get().getMonitoredRegions();
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * Set the background/foreground mode for beacon scanning.
	 * @param isBackground
	 */
	public void setBackgroundMode(boolean isBackground){
		if(isManagerAvailable()){
			beaconManagerRef.get().setBackgroundMode(isBackground);
			Logger.logDebug("BEACON SERVICE BACKGROUND: " + String.valueOf(isBackground));
		}
	}
	
}
