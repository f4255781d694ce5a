package com.cydavex.argusmobile.models;

/**
 * One row of the Search tab's object results: the object's ID and its synopsis.
 */
public class ObjectResult {

    private final String objectId;
    private final String synopsis;

    public ObjectResult(String objectId, String synopsis) {
        this.objectId = objectId;
        this.synopsis = synopsis;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSynopsis() {
        return synopsis;
    }
}
