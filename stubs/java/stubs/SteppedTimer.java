/*
 * Stand-in for the passing of time on the IM service's timer (AndroidSystemService.getTimer, on
 * which the service waits 130 s for the ack of each message it says): a java.util.Timer whose
 * one-shot tasks run, on the test's thread, when the test lets that much time pass. A task the app
 * cancelled before it fell due does not run.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.robolectric.util.ReflectionHelpers;

import com.netease.rpmms.im.service.old.AndroidSystemService;

public class SteppedTimer extends Timer {
	private long mNow;
	private final List<Object[]> mTasks = new ArrayList<Object[]>();

	private SteppedTimer() {
		super("SteppedTimer", true);
	}

	/** Makes this the service's timer from now on. */
	public static SteppedTimer install() {
		SteppedTimer t = new SteppedTimer();
		ReflectionHelpers.setField(AndroidSystemService.getInstance(), "mTimer", t);
		return t;
	}

	@Override
	public synchronized void schedule(TimerTask task, long delay) {
		// held by the real timer far off, so that the app's cancel() marks it
		super.schedule(task, Long.MAX_VALUE / 4);
		mTasks.add(new Object[] { Long.valueOf(mNow + delay), task });
	}

	/** Lets this many milliseconds pass: the tasks that fall due meanwhile run, in order. */
	public void advance(long millis) {
		mNow += millis;
		while (true) {
			TimerTask due = null;
			synchronized (this) {
				Object[] first = null;
				for (Object[] t : mTasks) {
					if ((Long) t[0] <= mNow && (first == null || (Long) t[0] < (Long) first[0])) {
						first = t;
					}
				}
				if (first == null) {
					return;
				}
				mTasks.remove(first);
				due = (TimerTask) first[1];
			}
			// true only while the app has not cancelled it
			if (due.cancel()) {
				due.run();
			}
		}
	}
}
