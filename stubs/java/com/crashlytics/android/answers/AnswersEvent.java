// Stand-in for Crashlytics Answers' event base class (Answers is not served): an event's custom
// attributes, kept in the order they are put, for Answers to write to the log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        // Any key and value is kept, while the real event caps the attribute count and their
        // lengths.
        attributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return (T) this;
    }

    abstract String getEventName();

    @Override
    public String toString() {
        return getEventName() + " " + attributes;
    }
}
