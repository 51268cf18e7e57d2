/*
 * Gives the current time in milliseconds, with a wall-clock default.
 */
package zendesk.chat;

/**
 * Source of the current time, so that callers can be handed another one.
 */
interface Clock {

    Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nowMillis() {
            return System.currentTimeMillis();
        }
    };

    long nowMillis();
}
