package ui;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live data that marks itself as updated whenever a value is set via {@link #setValue(Object)}.
 */
public class FlaggedLiveData extends MutableLiveData {
	private final AtomicBoolean updated = new AtomicBoolean(false);
	
	/**
	 * in addition to changing the data value
	 * it sets the update property to true
	 */
	@Override
	public void setValue(Object t) {
		// The flag is raised before delegating and is never cleared in this class.
		updated.set(true);
		super.setValue(t);
	}
}
