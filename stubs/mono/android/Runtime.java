// Stands in for the Mono (.NET for Android) runtime's mono.android.Runtime, which ships only inside
// the .NET Android workload. The real one binds each peer's __md_methods lines to managed handlers;
// this one records what every peer's static initializer hands it, for tests to read.
package mono.android;

public class Runtime
{
	/** One entry per call, in call order: { managed type name, Java class, method list }. */
	public static final java.util.List<Object[]> registered = java.util.Collections.synchronizedList (new java.util.ArrayList<Object[]> ());

	public static void register (String managedType, Class<?> nativeClass, String methods)
	{
		registered.add (new Object[] { managedType, nativeClass, methods });
	}
}
