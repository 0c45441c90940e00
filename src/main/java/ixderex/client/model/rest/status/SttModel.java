/*
 * Read-only description of one stt model: its code plus allowed, available, realtime,
 * dictation-command and diarization flags, all nullable Boolean wrappers.
 */
package ixderex.client.model.rest.status;

/**
 * Model class representing stt model available for given stt framework, language and domain
 */
public class SttModel {

	/**
	 * These final fields start as null, and no constructor or setter assigns them, so only
	 * reflection can give them other values; otherwise every getter returns null.
	 */
	private final String code = null;
	private final Boolean isAllowed	= null;
	private final Boolean isAvailable = null;
	private final Boolean isRealtime = null;
	private final Boolean dictationCommandsSupport = null;
	private final Boolean diarizationSupport = null;

	public String getCode() {
		return code;
	}

	public Boolean getIsAllowed() {
		return isAllowed;
	}

	public Boolean getIsAvailable() {
		return isAvailable;
	}

	public Boolean getIsRealtime() {
		return isRealtime;
	}

	public Boolean getDictationCommandsSupport() {
		return dictationCommandsSupport;
	}

	public Boolean getDiarizationSupport() {
		return diarizationSupport;
	}

	private SttModel() {
	}
}
