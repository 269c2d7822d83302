/*
 * Stand-in for the ZoomView library, which no registry here serves: a plain FrameLayout that
 * holds the view added to it, with no zooming.
 */
package pl.polidea.view;

import android.content.Context;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {

	public ZoomView(Context context) {
		super(context);
	}
}
