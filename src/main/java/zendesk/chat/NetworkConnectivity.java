/*
 * Holds the device's network state as observable data, starting at CONNECTED before any other
 * state is set.
 */
package zendesk.chat;

import android.support.annotation.RestrictTo;

/**
 * Tracks the network connection information of the device
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NetworkConnectivity extends ObservableData<NetworkConnectivity.State> {

    public NetworkConnectivity() {
        setData(State.CONNECTED);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public enum State {
        CONNECTED,
        DISCONNECTED,
    }
}
