// Stands in for the Mono (.NET for Android) runtime's mono.android.TypeManager. The real one
// creates the managed object through the constructor whose parameter types `sig` lists and binds
// it to the Java instance; here no managed side exists, so each call is only recorded.
package mono.android;

public class TypeManager
{
	/** One entry per call, in call order: { managed type name, ':'-joined parameter types, instance, arguments }. */
	public static final java.util.List<Object[]> activated = java.util.Collections.synchronizedList (new java.util.ArrayList<Object[]> ());

	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		activated.add (new Object[] { typeName, sig, instance, parameterList });
	}
}
