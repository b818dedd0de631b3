/*
 * Runs a Task on the transport of the ConfigLoader's session, and only from the main thread.
 */
package unnamed;

import android.os.Looper;

public final class MainThreadCaller {
	public final ConfigLoader handle;
	
	private MainThreadCaller(ConfigLoader handle) {
		this.handle = handle;
	}
	
	public final void post(Task task) {
		// Throws RuntimeException when called on any thread other than the main looper's.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new RuntimeException("this method must be called on main thread");
		}
		// When the loader is not ready the task is dropped without notice.
		if (!ConfigLoader.getInstance(handle).isReady()) {
			return;
		}
		ConfigLoader.refresh(handle);
		ConfigLoader.getInstance(handle).getSession().transport.execute(task);
		ConfigLoader.getTimer(handle).stop();
	}

	/**
	 * The byte parameter is not used; it only gives this constructor a different signature.
	 */
	MainThreadCaller(ConfigLoader handle, byte marker) {
		this(handle);
	}
}
