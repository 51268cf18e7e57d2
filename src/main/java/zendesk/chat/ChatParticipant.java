/*
 * Marks who produced a chat log entry: the visitor, an agent, a trigger or the system.
 */
package zendesk.chat;

public enum ChatParticipant {

    VISITOR,
    AGENT,
    TRIGGER,
    SYSTEM
}
