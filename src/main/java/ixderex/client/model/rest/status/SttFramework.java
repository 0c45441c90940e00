/*
 * Describes one stt framework by its code and allowed flag, with its languages below it;
 * SttLanguage in turn lists domains, and SttDomain lists models.
 */
package ixderex.client.model.rest.status;

import java.util.List;

/**
 * Model class representing stt framework
 */
public class SttFramework {

	private String code;
    private Boolean isAllowed;

    private List<SttLanguage> languages;

	public String getCode() {
		return code;
	}

	public Boolean getIsAllowed() {
		return isAllowed;
	}

    public List<SttLanguage> getLanguages() {
        return languages;
    }

	private SttFramework() {
	}
}
