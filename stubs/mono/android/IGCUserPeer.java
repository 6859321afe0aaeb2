/*
 * Stand-in for the Mono for Android runtime (a host program that no registry serves): the
 * interface of Java peers whose references the runtime's garbage collector bridge manages.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
