/*
 * Package-private set of three phases: INIT, CONFIG and ACTIVE.
 */
package zendesk.chat;

enum ChatPhase {

    INIT,
    CONFIG,
    ACTIVE
}
