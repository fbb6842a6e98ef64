package com.ro.mapping.base.protocol;

/**
 * Stand-in for the key-mapping service's input event, which this machine lacks: it carries the
 * name of the pad key it is for.
 */
public class InputEvent {
    private final String key;

    public InputEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
