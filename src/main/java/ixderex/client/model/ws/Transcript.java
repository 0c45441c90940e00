package ixderex.client.model.ws;

/**
 * Model class of one recognised piece of text
 */
public class Transcript {

    private Long id;
    private String content;

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
