package zendesk.chat;

import android.support.annotation.NonNull;

/**
 * Used to provide the connection details to the connect service.
 */
interface LoginDetailsProvider {
    /**
     * The method called to trigger the creation of login details given a CompletionCallback
     * @param callback The completion callback that will receive back the created login details
     */
    void getLoginDetails(@NonNull CompletionCallback<LoginDetails> callback);
}
