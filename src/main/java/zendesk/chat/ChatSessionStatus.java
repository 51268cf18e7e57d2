/*
 * Five session stages, declared from initializing and configuring through started to ending and
 * ended.
 */
package zendesk.chat;

public enum ChatSessionStatus {

    INITIALIZING,
    CONFIGURING,
    STARTED,
    ENDING,
    ENDED
}
