/*
 * Contract for keeping one AuthenticationWrapper: save replaces it, load returns it or null, and
 * clear drops it. The nested InMemory version keeps it in a single field. Nothing persists beyond
 * that instance, and a load before any save, or after clear, returns null.
 */
package zendesk.chat;

import android.support.annotation.Nullable;

public interface AuthenticationStorage {

    void saveAuthenticationWrapper(AuthenticationWrapper authenticationWrapper);

    @Nullable
    AuthenticationWrapper loadAuthenticationWrapper();

    void clearAuthenticationWrapper();

    class InMemory implements AuthenticationStorage {

        private AuthenticationWrapper authenticationWrapper = null;

        @Override
        public void saveAuthenticationWrapper(AuthenticationWrapper authenticationWrapper) {
            this.authenticationWrapper = authenticationWrapper;
        }

        @Override
        @Nullable
        public AuthenticationWrapper loadAuthenticationWrapper() {
            return authenticationWrapper;
        }

        @Override
        public void clearAuthenticationWrapper() {
            authenticationWrapper = null;
        }
    }
}
