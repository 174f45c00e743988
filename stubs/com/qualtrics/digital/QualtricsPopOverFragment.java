// Stands in for the Qualtrics survey SDK's QualtricsPopOverFragment; only its nested listener for
// the pop-over's creative button is used, so the class itself is plain here.
package com.qualtrics.digital;

public class QualtricsPopOverFragment
{
	public interface OnCreativeButtonPressedListener
	{
		void onCreativeButtonPressed (String url);
	}
}
