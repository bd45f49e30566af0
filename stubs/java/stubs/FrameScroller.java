/*
 * Stand-in for the time that passes between the frames of a scroll animation. On a device the
 * display draws a frame about every 16 ms, so a Scroller that a view steps from a runnable it
 * posts again and again (the sliding tab strip of im/app/RPMMSTabWidget) reaches its end after its
 * duration. Robolectric's paused looper runs such posts while its clock stands still, and the
 * scroll would go on for ever; with this shadow one frame passes on each step of a running
 * scroll. A test that shows such a screen names it: @Config(shadows = FrameScroller.class).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.os.SystemClock;
import android.widget.Scroller;

@Implements(Scroller.class)
public class FrameScroller {
	static final long FRAME_MILLIS = 16;

	@RealObject
	private Scroller mReal;

	@Implementation
	protected boolean computeScrollOffset() {
		if (!mReal.isFinished()) {
			SystemClock.sleep(FRAME_MILLIS);
		}
		return reflector(ScrollerReflector.class, mReal).computeScrollOffset();
	}

	@ForType(Scroller.class)
	interface ScrollerReflector {
		@Direct
		boolean computeScrollOffset();
	}
}
