package zendesk.chat;

import android.support.annotation.NonNull;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.RetrofitZendeskCallbackAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves login details one request at a time. It tries a fresh stored token first, then a stored
 * machine id, then a JWT exchanged with the Chat API. Any failure falls back to anonymous login
 * details.
 */
public class JwtLoginDetailsProvider implements LoginDetailsProvider {

    private static final String LOG_TAG = "JwtLoginDetailsProvider";

    private final Clock clock;

    private final JwtAuthenticator jwtAuthenticator;

    private final AuthenticationService authenticationService;

    private final AuthenticationStorage authenticationStorage;

    private final MachineIdStorage machineIdStorage;

    private final LoginDetailsFactory loginDetailsFactory;

    private final String accountKey;

    private final AnonymousLoginDetailsProvider anonymousLoginDetailsProvider;

    /**
     * Waiting callers, served in FIFO order. Neither this queue nor requestInProgress is
     * synchronized, so all calls and callbacks must arrive on one thread.
     */
    private final Queue<CompletionCallback<LoginDetails>> requestQueue;

    // State flag to track if a request to the Chat API is already in progress
    private boolean requestInProgress = false;


    public JwtLoginDetailsProvider(Clock clock,
                                   JwtAuthenticator jwtAuthenticator,
                                   AuthenticationService authenticationService,
                                   AuthenticationStorage authenticationStorage,
                                   MachineIdStorage machineIdStorage,
                                   LoginDetailsFactory loginDetailsFactory,
                                   String accountKey,
                                   AnonymousLoginDetailsProvider anonymousLoginDetailsProvider) {

        this.clock = clock;
        this.jwtAuthenticator = jwtAuthenticator;
        this.authenticationService = authenticationService;
        this.authenticationStorage = authenticationStorage;
        this.machineIdStorage = machineIdStorage;
        this.loginDetailsFactory = loginDetailsFactory;
        this.accountKey = accountKey;
        this.anonymousLoginDetailsProvider = anonymousLoginDetailsProvider;

        this.requestQueue = new LinkedList<>();
    }

    @Override
    public void getLoginDetails(@NonNull CompletionCallback<LoginDetails> callback) {
        // Adds {@link CompletionCallback} to the queue
        requestQueue.add(callback);

        // Processes callbacks
        processQueue();
    }

    /***
     * Processes {@link CompletionCallback} one at a time and only processes when no other request is
     * in progress.
     */
    private void processQueue() {
        // If a request is in progress, don't start a new request until the previous was completed
        if (requestInProgress) {
            // Later callbacks stay queued. Each completion path clears the flag and calls
            // processQueue again to serve the next one.
            return;
        }

        // Take the first {@link CompletionCallback} from the queue
        final CompletionCallback<LoginDetails> callback = requestQueue.poll();
        if (callback == null) {
            // No items to process
            return;
        }

        // We're about to make a request, mark the request in progress
        requestInProgress = true;

        // Use a fresh stored authentication token or a stored machine id, otherwise get a token from the Chat API
        final AuthenticationWrapper authenticationWrapper = authenticationStorage.loadAuthenticationWrapper();
        // A stored token is used only if it is present and does not expire within the next minute.
        if (hasAuthenticationToken(authenticationWrapper) && isFresh(authenticationWrapper)) {
            callback.onCompleted(loginDetailsFactory.buildAuthenticatedLoginDetails(authenticationWrapper.getAuthenticationResponse().getIdToken()));
            requestInProgress = false;
            // Every branch must clear the flag and re-enter processQueue, or queued callers would
            // wait forever. Served synchronously, recursion depth grows with queue length.
            processQueue();
        } else if (StringUtils.hasLength(machineIdStorage.loadMachineId())) {
            callback.onCompleted(loginDetailsFactory.buildAnonymousLoginDetails(machineIdStorage.loadMachineId()));
            requestInProgress = false;
            processQueue();
        } else {
            jwtAuthenticator.getToken(new JwtAuthenticator.JwtCompletion() {
                // Only the first call counts, whether it is onTokenLoaded or onError.
                private final AtomicBoolean hasExecuted = new AtomicBoolean(false);

                /***
                 *  Exchanges the JWT for an authentication token with the Chat HTTP API.
                 *
                 *  If an authentication token was stored before, re-authenticates using its state,
                 *  otherwise authenticates anew.
                 */
                @Override
                public void onTokenLoaded(String token) {
                    if (hasExecuted.get()) {
                        return;
                    }
                    hasExecuted.set(true);

                    if (hasAuthenticationToken(authenticationWrapper)) {
                        // A stale stored token's state is sent so the backend re-authenticates
                        // instead of starting anew. requestInProgress stays true until the
                        // authentication callback finishes.
                        authenticationService.reAuthenticate(accountKey, token, authenticationWrapper.getAuthenticationResponse().getState()).enqueue(createAuthenticationCallback(callback));
                    } else {
                        authenticationService.authenticate(accountKey, token).enqueue(createAuthenticationCallback(callback));
                    }

                }

                @Override
                public void onError() {
                    if (hasExecuted.get()) {
                        return;
                    }
                    hasExecuted.set(true);

                    Logger.w(LOG_TAG, "JWT was not returned. Chat will proceed unauthenticated.");

                    // Falls back to anonymous login and moves on to the next queued caller at
                    // once.
                    anonymousLoginDetailsProvider.getLoginDetails(callback);

                    requestInProgress = false;
                    processQueue();
                }
            });
        }
    }

    /**
     * Constructs a callback that builds authenticated login details and sends them back to the
     * SDK, falling back to anonymous login details on failure.
     *
     * @param callback The {@link CompletionCallback} that will receive back the constructed
     *                 login details
     * @return The constructed callback that will be used to fetch an authentication token
     * from the Chat API
     */
    private RetrofitZendeskCallbackAdapter<AuthenticationResponse, AuthenticationResponse> createAuthenticationCallback(final CompletionCallback<LoginDetails> callback) {
        return new RetrofitZendeskCallbackAdapter<>(new ZendeskCallback<AuthenticationResponse>() {
            @Override
            public void onSuccess(AuthenticationResponse authenticationResponse) {
                String authToken = authenticationResponse.getIdToken();
                // A success response without an id token counts as a failure.
                if (StringUtils.isEmpty(authToken)) {
                    Logger.w(LOG_TAG, "Error fetching authentication token. There may be an issue with your JWT. Chat will proceed unauthenticated. %s", authenticationResponse.getError());

                    anonymousLoginDetailsProvider.getLoginDetails(callback);
                    requestInProgress = false;
                    processQueue();
                } else {
                    // successfully fetched a new token, save it so we don't have to refresh it immediately
                    authenticationStorage.saveAuthenticationWrapper(new AuthenticationWrapper(clock.nowMillis(), authenticationResponse));

                    // tell the listener we want to provide a new auth token to the queue
                    LoginDetails loginDetails = loginDetailsFactory.buildAuthenticatedLoginDetails(authToken);
                    callback.onCompleted(loginDetails);
                    requestInProgress = false;
                    processQueue();
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                Logger.w(LOG_TAG, "Error fetching authentication token. There may be an issue with your JWT. Chat will proceed unauthenticated: %s", error.getReason());

                anonymousLoginDetailsProvider.getLoginDetails(callback);

                requestInProgress = false;
                processQueue();
            }
        });
    }

    private boolean hasAuthenticationToken(AuthenticationWrapper authenticationWrapper) {
        return authenticationWrapper != null && authenticationWrapper.getAuthenticationResponse() != null && StringUtils.hasLength(authenticationWrapper.getAuthenticationResponse().getIdToken());
    }

    /**
     * Determines if an authentication token is valid.
     *
     * @return true if the authentication token is valid, false if it is expired
     */
    private boolean isFresh(@NonNull AuthenticationWrapper authenticationWrapper) {
        AuthenticationResponse authenticationResponse = authenticationWrapper.getAuthenticationResponse();

        long now = clock.nowMillis();
        // Example: fetched at 1,000,000 ms with expiresIn 3600 s, bestBeforeDate is 4,600,000 ms.
        // The token counts as fresh only while now is below 4,540,000 ms, a one-minute margin.
        long bestBeforeDate = authenticationWrapper.getTimeFetched() + TimeUnit.SECONDS.toMillis(authenticationResponse.getExpiresIn());

        return bestBeforeDate > (now + TimeUnit.MINUTES.toMillis(1));
    }
}
