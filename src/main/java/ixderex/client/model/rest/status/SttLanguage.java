package ixderex.client.model.rest.status;

import java.util.List;

/**
 * Model class representing stt language for given stt framework
 */
public class SttLanguage {

	private String code;
    private Boolean isAllowed;

    private List<SttDomain> domains;

	public String getCode() {
		return code;
	}

	/**
	 * Returns a boxed Boolean that can be null; unboxing it directly may throw.
	 */
	public Boolean getIsAllowed() {
		return isAllowed;
	}

    public List<SttDomain> getDomains() {
        return domains;
    }

	private SttLanguage() {
	}
}
