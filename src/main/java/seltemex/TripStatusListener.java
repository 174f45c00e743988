/*
 * Receives trip status updates from the trip manager and passes each one to managed code. Loading
 * the class registers n_onTripStatusUpdate with the Mono runtime, and construction activates the
 * managed peer. Every onTripStatusUpdate call then forwards its DsTripStatus straight to the
 * native method without checks or filtering.
 */
package seltemex;

public class TripStatusListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.norsatia.android.trips.DsTripManager.TripStatusListener
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		__md_methods = 
			"n_onTripStatusUpdate:(Lcom/norsatia/android/trips/DsTripStatus;)V:GetOnTripStatusUpdate_Lcom_norsatia_android_trips_DsTripStatus_Handler:Com.Drivesync.Android.Trips.DsTripManager/ITripStatusListenerInvoker, Aviva.Mobile.Components.Bindings.Ims.TripDetectionUmbrella.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.TripStatusListener, Aviva.Mobile.Components.Droid", TripStatusListener.class, __md_methods);
	}


	public TripStatusListener ()
	{
		super ();
		if (getClass () == TripStatusListener.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.TripStatusListener, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Returns nothing, so the listener's only effect is whatever the managed handler does with the
	 * status, including a null one.
	 */
	public void onTripStatusUpdate (com.norsatia.android.trips.DsTripStatus p0)
	{
		n_onTripStatusUpdate (p0);
	}

	private native void n_onTripStatusUpdate (com.norsatia.android.trips.DsTripStatus p0);

	/**
	 * Created by the first monodroidAddReference; both reference methods check for null first, so
	 * neither fails before that.
	 */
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
