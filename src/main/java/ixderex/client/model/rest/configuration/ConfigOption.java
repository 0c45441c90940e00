/*
 * Wraps one configuration value of type T with an allowed flag; Jackson reads both from JSON but
 * writes only the value, and only the value can change after construction.
 */
package ixderex.client.model.rest.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;

/**
 * Model class representing configuration option
 * @param <T> type of configuration option
 */
public class ConfigOption<T> {

    /**
     * WRITE_ONLY means the flag is deserialized from input but left out of serialized output.
     */
    @JsonProperty(access = Access.WRITE_ONLY)
    private final Boolean isAllowed;

    @JsonProperty(access = Access.READ_WRITE)
    private T value;

    public Boolean getIsAllowed() {
        return isAllowed;
    }

    public T getValue() {
        return value;
    }

    public ConfigOption(final Boolean isAllowed, final T value) {
        this.isAllowed = isAllowed;
        this.value = value;
    }

    private ConfigOption() {
        isAllowed = null;
    }

    @JsonProperty(access = Access.READ_WRITE)
    public void setValue(final T value) {
        this.value = value;
    }
}
