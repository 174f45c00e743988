/*
 * Builds the Android notifications shown when a trip starts and when trip recording starts, and
 * leaves both to managed code. The static block registers two native methods, one for each
 * notification, and the constructor activates the managed peer. Each public getter forwards
 * directly to its native counterpart and returns the Notification unchanged.
 */
package seltemex;

public class TripNotificationFactory
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.melriro.mobile.android.tripdetection.TripNotificationFactory
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		// There are two entries, one for each getter; each must give the same name and descriptor
		// as the native declaration it binds.
		__md_methods = 
			"n_getTripRecordingStartedNotification:()Landroid/app/Notification;:GetGetTripRecordingStartedNotificationHandler:Com.Melriro.Mobile.Android.Tripdetection.ITripNotificationFactoryInvoker, Aviva.Mobile.Components.Bindings.Ims.TripDetection.Droid\n" +
			"n_getTripStartedNotification:()Landroid/app/Notification;:GetGetTripStartedNotificationHandler:Com.Melriro.Mobile.Android.Tripdetection.ITripNotificationFactoryInvoker, Aviva.Mobile.Components.Bindings.Ims.TripDetection.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.TripNotificationFactory, Aviva.Mobile.Components.Droid", TripNotificationFactory.class, __md_methods);
	}


	public TripNotificationFactory ()
	{
		super ();
		// The exact-class test keeps a subclass from activating this managed type in place of its
		// own.
		if (getClass () == TripNotificationFactory.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.TripNotificationFactory, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	public android.app.Notification getTripRecordingStartedNotification ()
	{
		return n_getTripRecordingStartedNotification ();
	}

	private native android.app.Notification n_getTripRecordingStartedNotification ();


	public android.app.Notification getTripStartedNotification ()
	{
		return n_getTripStartedNotification ();
	}

	private native android.app.Notification n_getTripStartedNotification ();

	/**
	 * Holds references for the runtime so the objects stay reachable from Java until
	 * monodroidClearReferences runs.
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
