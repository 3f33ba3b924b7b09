/*
 * Immutable event saying an update is ready, carrying a silent flag.
 */
package hr.lanlelin.n206870726.update.event;

public class UpdateReadyEvent {
	private final boolean silent;

	public UpdateReadyEvent(boolean silent) {
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}
}
