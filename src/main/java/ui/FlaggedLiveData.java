package ui;

import androidx.lifecycle.q_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live data that marks itself as updated whenever a value is set via {@link #k(Object)}.
 */
public class FlaggedLiveData extends q_2 {
	private final AtomicBoolean updated = new AtomicBoolean(false);
	
	/**
	 * in addition to changing the data value
	 * it sets the update property to true
	 */
	@Override
	public void k(Object t) {
		// The flag is raised before delegating and is never cleared in this class.
		updated.set(true);
		super.k(t);
	}
}
