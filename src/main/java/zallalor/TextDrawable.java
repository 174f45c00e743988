/*
 * Java peer for a Drawable whose behaviour lives in managed code. Size, opacity, drawing, alpha
 * and color filter are each forwarded to a matching native method, so Android's rendering calls
 * cross straight into the managed implementation. There is only a parameterless constructor, and
 * it activates the managed object only for this exact class. refList keeps objects the managed
 * side references reachable until they are cleared.
 */
package zallalor;

public class TextDrawable
	extends android.graphics.drawable.Drawable
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	// Registers the managed handlers for the native methods below
	static {
		// Six entries, one for each overridden Drawable method below, in the same order as the
		// overrides.
		__md_methods = 
			"n_getIntrinsicWidth:()I:GetGetIntrinsicWidthHandler\n" +
			"n_getIntrinsicHeight:()I:GetGetIntrinsicHeightHandler\n" +
			"n_getOpacity:()I:GetGetOpacityHandler\n" +
			"n_draw:(Landroid/graphics/Canvas;)V:GetDraw_Landroid_graphics_Canvas_Handler\n" +
			"n_setAlpha:(I)V:GetSetAlpha_IHandler\n" +
			"n_setColorFilter:(Landroid/graphics/ColorFilter;)V:GetSetColorFilter_Landroid_graphics_ColorFilter_Handler\n" +
			"";
		mono.android.Runtime.register ("Aviva.Mobile.Presentation.Droid.Drawables.TextDrawable, Aviva.Mobile.Presentation.Droid", TextDrawable.class, __md_methods);
	}


	public TextDrawable ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == TextDrawable.class)
			mono.android.TypeManager.Activate ("Aviva.Mobile.Presentation.Droid.Drawables.TextDrawable, Aviva.Mobile.Presentation.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public int getIntrinsicWidth ()
	{
		// Drawable's default of -1, meaning no intrinsic size, is replaced by whatever value the
		// managed handler returns.
		return n_getIntrinsicWidth ();
	}

	private native int n_getIntrinsicWidth ();


	@Override
	public int getIntrinsicHeight ()
	{
		return n_getIntrinsicHeight ();
	}

	private native int n_getIntrinsicHeight ();


	@Override
	public int getOpacity ()
	{
		// Android reads this value as a PixelFormat opacity constant.
		return n_getOpacity ();
	}

	private native int n_getOpacity ();


	@Override
	public void draw (android.graphics.Canvas canvas)
	{
		// Every draw pass crosses into managed code, so the handler runs once per frame this
		// drawable renders.
		n_draw (canvas);
	}

	private native void n_draw (android.graphics.Canvas canvas);


	@Override
	public void setAlpha (int alpha)
	{
		// Android passes alpha in the 0–255 range, and it is forwarded without clamping.
		n_setAlpha (alpha);
	}

	private native void n_setAlpha (int alpha);


	@Override
	public void setColorFilter (android.graphics.ColorFilter colorFilter)
	{
		// The filter is forwarded as is, null included; whether it is stored is up to the managed
		// handler.
		n_setColorFilter (colorFilter);
	}

	private native void n_setColorFilter (android.graphics.ColorFilter colorFilter);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// The list is emptied in place, so later references reuse it without a new allocation.
		if (refList != null)
			refList.clear ();
	}
}
