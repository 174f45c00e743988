/*
 * Delivers trip-status updates from a Java trip-manager listener to managed code:
 * onTripStatusUpdate passes the status object to a native method. That method is bound through the
 * table the static block registers at class load. The constructor attaches the managed
 * counterpart, and the reference list keeps objects the runtime adds reachable until they are
 * cleared.
 */
package mono.com.drivesync.android.trips;

public class DsTripManager_TripStatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.trips.DsTripManager.TripStatusListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// The listener is nested inside the trip manager, so the managed type names mark the
		// nesting: a slash in this invoker entry and a plus in the registered and activated names
		// below.
		__md_methods = 
			"n_onTripStatusUpdate:(Lcom/norsatia/android/trips/DsTripStatus;)V:GetOnTripStatusUpdate_Lcom_norsatia_android_trips_DsTripStatus_Handler:Com.Drivesync.Android.Trips.DsTripManager/ITripStatusListenerInvoker, Aviva.Mobile.Components.Bindings.Ims.TripDetectionUmbrella.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Drivesync.Android.Trips.DsTripManager+ITripStatusListenerImplementor, Aviva.Mobile.Components.Bindings.Ims.TripDetectionUmbrella.Droid", DsTripManager_TripStatusListenerImplementor.class, __md_methods);
	}

	public DsTripManager_TripStatusListenerImplementor ()
	{
		super ();
		// Creates the managed peer only for this exact class, not for subclasses
		if (getClass () == DsTripManager_TripStatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Drivesync.Android.Trips.DsTripManager+ITripStatusListenerImplementor, Aviva.Mobile.Components.Bindings.Ims.TripDetectionUmbrella.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onTripStatusUpdate (com.norsatia.android.trips.DsTripStatus p0)
	{
		n_onTripStatusUpdate (p0);
	}

	private native void n_onTripStatusUpdate (com.norsatia.android.trips.DsTripStatus p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
