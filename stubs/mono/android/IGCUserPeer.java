// Stands in for the Mono (.NET for Android) runtime's mono.android.IGCUserPeer: the interface
// through which the runtime's garbage-collector bridge keeps Java objects alive for a managed peer.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
