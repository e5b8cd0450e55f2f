/*
 * Stand-in for the host client's plug-in marker interface: a plug-in that adds to the contact
 * menu and owns a PeerNodeAPI.
 */
package qnext.client.implement;

public interface PeerNodeMenu {
}
