package ixderex.client.model.rest.status;

import java.util.List;

/**
 * Model class representing available options for stt session
 * including availability information about them.
 */
public class SttStatus {

	/**
	 * Starts null, so the getter returns null unless the field is populated.
	 */
	private final List<SttFramework> frameworks = null;

	public List<SttFramework> getFrameworks() {
		return frameworks;
	}

	private SttStatus() {
	}
}
