package ixderex.client.model.rest.status;

import java.util.List;

/**
 * Model class representing domain for given stt framework and language
 */
public class SttDomain {

	private String code;
    private Boolean isAllowed;

    private List<SttModel> models;

	public String getCode() {
		return code;
	}

	/**
	 * Boxed, so this may be null; check it before unboxing to avoid a NullPointerException.
	 */
	public Boolean getIsAllowed() {
		return isAllowed;
	}

    public List<SttModel> getModels() {
        return models;
    }

	private SttDomain() {
	}
}
