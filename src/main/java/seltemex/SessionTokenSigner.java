/*
 * Signs a token for Java callers by passing the string and a callback to the managed side. Because
 * sign returns void, any result has to come back through the ResultCallback argument, which can be
 * any implementation, such as DroidMyDriveTripRecordingComponent. Registration happens at class
 * load, before construction activates the peer.
 */
package seltemex;

public class SessionTokenSigner
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.melriro.mobile.android.common.TokenSigner
{
	public static final String __md_methods;
	// Binds the native methods to their managed implementations.
	static {
		// The descriptor takes a String and a ResultCallback and returns void, matching the n_sign
		// declaration below.
		__md_methods = 
			"n_sign:(Ljava/lang/String;Lcom/melriro/mobile/android/common/ResultCallback;)V:GetSign_Ljava_lang_String_Lcom_melriro_mobile_android_common_ResultCallback_Handler:Com.Melriro.Mobile.Android.Common.ITokenSignerInvoker, Aviva.Mobile.Components.Bindings.Ims.Common.Droid\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Components.Droid.MyDrive.SessionTokenSigner, Aviva.Mobile.Components.Droid", SessionTokenSigner.class, __md_methods);
	}


	public SessionTokenSigner ()
	{
		super ();
		if (getClass () == SessionTokenSigner.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Components.Droid.MyDrive.SessionTokenSigner, Aviva.Mobile.Components.Droid", "", this, new java.lang.Object[] {  });
	}


	public void sign (java.lang.String p0, com.melriro.mobile.android.common.ResultCallback p1)
	{
		n_sign (p0, p1);
	}

	private native void n_sign (java.lang.String p0, com.melriro.mobile.android.common.ResultCallback p1);

	private java.util.ArrayList refList;
	/**
	 * Duplicates are stored as separate entries, so the list grows until monodroidClearReferences
	 * is called.
	 */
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
