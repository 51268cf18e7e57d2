package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendesk.util.StringUtils;

import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The client that is used to initialize Zopim.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ChatVisitorClient {

    /**
     * Fields in order: system http.agent, app name/app version-environment, sdk name/sdk version.
     * For example, agent "ua", app "MyApp" "1.2", the default base URL and sdk "Chat" "2.0" give
     * "ua MyApp/1.2-p Chat/2.0".
     */
    private static final String USER_AGENT_FORMAT = "%s %s/%s-%s %s/%s";
    private static final String BASE_URL = "wss://widget-mediator.zopim.com";
    private static final String BASE_AUTH_URL = "https://id.zopim.com";

    private final String userAgent;
    /**
     * Set from the builder's SDK version and passed to every LoginDetailsFactory.
     */
    private final String sourceVersion;

    private final ChatSocketClient chatSocketClient;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Gson gson;
    private final NetworkConnectivity connectivity;
    private final MachineIdStorage machineIdStorage;
    private final AuthenticationStorage authenticationStorage;
    private final Retrofit authenticationRetrofit;

    /**
     * Private, so instances come only from Builder.
     */
    private ChatVisitorClient(String userAgent,
                              String sourceVersion,
                              ChatSocketClient chatSocketClient,
                              ScheduledExecutorService scheduledExecutorService,
                              Gson gson,
                              NetworkConnectivity connectivity,
                              MachineIdStorage machineIdStorage,
                              AuthenticationStorage authenticationStorage,
                              Retrofit authenticationRetrofit) {
        this.userAgent = userAgent;
        this.sourceVersion = sourceVersion;
        this.chatSocketClient = chatSocketClient;
        this.scheduledExecutorService = scheduledExecutorService;
        this.gson = gson;
        this.connectivity = connectivity;
        this.machineIdStorage = machineIdStorage;
        this.authenticationStorage = authenticationStorage;
        this.authenticationRetrofit = authenticationRetrofit;
    }

    /**
     * Builder for {@link ChatVisitorClient}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static class Builder {

        /**
         * Placeholder so that every part of the user agent is non-empty when no info is given.
         */
        private String appName = "_";
        private String appVersion = "_";
        private String sdkName = "_";
        private String sdkVersion = "_";
        private String baseUrl = BASE_URL;
        private String baseAuthUrl = BASE_AUTH_URL;
        private ScheduledExecutorService scheduledExecutorService;
        private OkHttpClient okHttpClient;
        private NetworkConnectivity networkConnectivity;
        private MachineIdStorage machineIdStorage = null;
        private AuthenticationStorage authenticationStorage = null;

        public Builder withBaseUrl(@NonNull String baseUrl) {
            // An empty value is ignored and the current URL is kept.
            if (StringUtils.hasLength(baseUrl)) {
                this.baseUrl = baseUrl;
            }

            return this;
        }

        public Builder withBaseAuthUrl(@NonNull String baseAuthUrl) {
            if (StringUtils.hasLength(baseAuthUrl)) {
                this.baseAuthUrl = baseAuthUrl;
            }

            return this;
        }

        public Builder withAppInfo(@NonNull String appName, @NonNull String appVersion) {
            if (StringUtils.hasLength(appName)) {
                // Spaces are removed because the user agent separates its fields with spaces; "My
                // App" becomes "MyApp".
                this.appName = appName.replaceAll(" ", "");
            }

            if (StringUtils.hasLength(appVersion)) {
                this.appVersion = appVersion.replaceAll(" ", "");
            }

            return this;
        }

        public Builder withSdkInfo(@NonNull String sdkName, @NonNull String sdkVersion) {
            if (StringUtils.hasLength(sdkName)) {
                this.sdkName = sdkName.replaceAll(" ", "");
            }

            if (StringUtils.hasLength(sdkVersion)) {
                this.sdkVersion = sdkVersion.replaceAll(" ", "");
            }

            return this;
        }

        public Builder withScheduledExecutorService(
                @NonNull ScheduledExecutorService executorService) {
            this.scheduledExecutorService = executorService;
            return this;
        }

        public Builder withOkHttpClient(@NonNull OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public Builder withNetworkConnectivity(
                @NonNull NetworkConnectivity networkConnectivity) {
            this.networkConnectivity = networkConnectivity;
            return this;
        }

        public Builder withMachineIdStorage(@NonNull MachineIdStorage machineIdStorage) {
            this.machineIdStorage = machineIdStorage;
            return this;
        }

        public Builder withAuthenticationStorage(@NonNull AuthenticationStorage authenticationStorage) {
            this.authenticationStorage = authenticationStorage;
            return this;
        }

        /**
         * Unset dependencies get defaults here. One OkHttpClient and one executor are shared by
         * the socket client, file uploads and authentication requests.
         */
        public ChatVisitorClient build() {
            String userAgent = String.format(
                    USER_AGENT_FORMAT,
                    StringUtils.ensureEmpty(System.getProperty("http.agent")),
                    appName,
                    appVersion,
                    baseUrl.contains("zopim.com") ? 'p' : 'd',  // Indicate which environment
                    sdkName,
                    sdkVersion);


            if (networkConnectivity == null) {
                // Use plain implementation unless a custom one is provided
                networkConnectivity = new NetworkConnectivity();
            }

            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }

            if (scheduledExecutorService == null) {
                // Five threads, used by the socket client as both scheduler and executor and by
                // every session's Connection.
                scheduledExecutorService = Executors.newScheduledThreadPool(5);
            }

            // The default storages are the in-memory implementations.
            if (null == machineIdStorage) {
                machineIdStorage = new MachineIdStorage.InMemory();
            }

            if (null == authenticationStorage) {
                authenticationStorage = new AuthenticationStorage.InMemory();
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Null fields are written to JSON as null instead of being left out. Field names map
            // from camelCase to underscores, so accountKey becomes account_key.
            gsonBuilder.serializeNulls();
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

            Gson gson = gsonBuilder.create();

            ChatSocketClient chatSocketClient =
                    new ChatSocketClient.Builder(
                            new MediatorEndpoint(baseUrl + "/s/W", Clock.SYSTEM_CLOCK))
                            .withScheduledExecutorService(scheduledExecutorService)
                            .withExecutor(scheduledExecutorService)
                            .withOkHttpClient(okHttpClient)
                            .build();

            // Retrofit rejects an invalid base auth URL here with an IllegalArgumentException,
            // when build is called.
            Retrofit authenticationRetrofit = new Retrofit.Builder()
                    .baseUrl(baseAuthUrl)
                    .addConverterFactory(
                            GsonConverterFactory.create(gson)
                    )
                    .client(okHttpClient)
                    .build();

            return new ChatVisitorClient(
                    userAgent,
                    sdkVersion,
                    chatSocketClient,
                    scheduledExecutorService,
                    gson,
                    networkConnectivity,
                    machineIdStorage,
                    authenticationStorage,
                    authenticationRetrofit);
        }
    }

    /**
     * Create a new chat session without authentication.
     *
     * @param accountKey the account key for your account.
     * @param ref  optional ref parameter, will be passed along to the agent in chat.
     * @param visitorPath visitor path relevant to this chat session, may be non null even with null url or title.
     * @return a new chat session instance.
     */
    public ChatSession createNewSession(@NonNull String accountKey, @Nullable String ref, @NonNull VisitorPath visitorPath) {
        // Passes an empty app id and no authenticator.
        return createNewSession(accountKey, "", ref, visitorPath, null);
    }

    /**
     * Create a new chat session without authentication.
     *
     * @param accountKey the account key for your account.
     * @param appId the app id that the token is created for
     * @param ref  optional ref parameter, will be passed along to the agent in chat.
     * @param visitorPath visitor path relevant to this chat session, may be non null even with null url or title.
     * @return a new chat session instance.
     */
    public ChatSession createNewSession(@NonNull String accountKey, @NonNull String appId, @Nullable String ref, @NonNull VisitorPath visitorPath) {
        return createNewSession(accountKey, appId, ref, visitorPath, null);
    }
    
    /**
     * Create a new chat session.
     *
     * @param accountKey the account key for your account.
     * @param appId the app id that the token is created for
     * @param ref  optional ref parameter, will be passed along to the agent in chat.
     * @param visitorPath visitor path relevant to this chat session, may be non null even with null url or title.
     * @param jwtAuthenticator authenticator that handles getting and refreshing JWTs, may be null,
     *                         in which case jwt authentication is skipped.
     * @return a new chat session instance.
     */
    public ChatSession createNewSession(@NonNull String accountKey, @NonNull String appId, @Nullable String ref, @NonNull VisitorPath visitorPath, @Nullable JwtAuthenticator jwtAuthenticator) {
        // Each session gets its own DataNode, DataStore, Connection and request queue. The socket
        // client, executor and storages are shared by all sessions from this client.
        final DataNode dataNode = new DataNode(gson);
        DataStore dataStore = new DataStore(dataNode);

        LoginDetailsFactory loginDetailsFactory = new LoginDetailsFactory(accountKey, appId, userAgent, sourceVersion, ref, visitorPath.getUrl(), visitorPath.getTitle());

        final LoginDetailsProvider loginDetailsProvider;
        // Without an authenticator the login is anonymous. With one, the JWT provider is used and
        // holds an anonymous provider as its fallback.
        if (jwtAuthenticator == null) {
            loginDetailsProvider = new AnonymousLoginDetailsProvider(machineIdStorage, dataStore, loginDetailsFactory);
        } else {
            final AnonymousLoginDetailsProvider fallbackProvider = new AnonymousLoginDetailsProvider(
                    machineIdStorage,
                    dataStore,
                    loginDetailsFactory
            );

            AuthenticationService authenticationService = authenticationRetrofit.create(AuthenticationService.class);

            loginDetailsProvider = new JwtLoginDetailsProvider(
                    Clock.SYSTEM_CLOCK,
                    jwtAuthenticator,
                    authenticationService,
                    authenticationStorage,
                    machineIdStorage,
                    loginDetailsFactory,
                    accountKey,
                    fallbackProvider
            );
        }

        final Connection connection =
                new Connection(dataNode, chatSocketClient, loginDetailsProvider, connectivity, scheduledExecutorService, dataStore.getConnectionStateMachine(), Collections.emptySet());

        // Uploads go through the socket client's OkHttpClient.
        final FileUploader fileUploader = new FileUploader(chatSocketClient.getOkHttpClient(), dataNode, connection);

        final PathValueSender pathValueSender = new PathValueSender(connection);

        final RequestSender requestSender = new RequestSender(
                dataNode,
                pathValueSender,
                fileUploader,
                dataStore.getConnectionStateMachine()
        );

        // Unbounded queue, so adding a request never blocks.
        Queue<Runnable> requestQueue = new LinkedBlockingQueue<>();

        MessageIdGenerator messageIdGenerator = new MessageIdGenerator();

        return new DefaultChatSession(
                dataStore,
                connection,
                requestQueue,
                pathValueSender,
                requestSender,
                messageIdGenerator
        );
    }

}
