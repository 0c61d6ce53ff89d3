// Stand-in for Crashlytics Answers' CustomEvent (Answers is not served): a named event with custom
// attributes, written to the log by Answers.logCustom.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    String getEventName() {
        return eventName;
    }
}
