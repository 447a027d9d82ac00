/*
 * Replacement for xUtils 2's HttpHandler (the library is not served): the state of one download.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {
    public enum State {
        WAITING(0), LOADING(1), FAILURE(2), SUCCESS(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private volatile State state = State.WAITING;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
