/*
 * Holds a key, a label and a URL, and equality and hashing depend only on the key.
 */
package com.raltara.model;

public class MediaEntry {

    String key;
    String label;
    String url;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || MediaEntry.class != object.getClass()) return false;
        MediaEntry mediaEntry = (MediaEntry) object;
        // The key must be set before equals is called on this object, while hashCode accepts a
        // null key.
        return key.equals(mediaEntry.key);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(key);
    }
}
