/*
 * Builds the chat's observable state from the data node. One observer on the live-chat path feeds
 * each new value into a ChatStateStore and into observable account, profile, chat phase, settings
 * and visitor info values converted by DnConverterUtils. The constructor also creates a fresh
 * ConnectionStateMachine, which starts at DISCONNECTED.
 */
package zendesk.chat;

class DataStore {

    private final ChatStateStore chatStateStore;
    private final ConnectionStateMachine connectionStateMachine;

    private final ObservableData<ChatPhase> observableChatPhase;
    private final ObservableData<ChatSettings> observableChatSettings;
    private final ObservableData<Account> observableAccount;
    private final ObservableData<DnModels.Profile> observableProfile;
    private final ObservableData<VisitorInfo> observableVisitorInfo;

    DataStore(DataNode dataNode) {
        chatStateStore = new ChatStateStore();
        connectionStateMachine = new ConnectionStateMachine();

        // Chat phase starts at INIT; the other values have no data until the first live-chat
        // update arrives.
        observableChatPhase = new ObservableData<>();
        observableChatPhase.setData(ChatPhase.INIT);

        observableChatSettings = new ObservableData<>();
        observableAccount = new ObservableData<>();
        observableProfile = new ObservableData<>();
        observableVisitorInfo = new ObservableData<>();

        dataNode.observe(DnModels.PATH_LIVE_CHAT, DnModels.LiveChat.class, new Observer<DnModels.LiveChat>() {
            @Override
            public void update(DnModels.LiveChat data) {

                // The store is updated before any observable value, and every setter runs on each
                // update whether or not its converted value changed.
                chatStateStore.update(data);

                observableAccount.setData(DnConverterUtils.convertAccount(data));
                observableProfile.setData(data.getProfile());

                observableChatPhase.setData(DnConverterUtils.getChatPhase(data));
                observableChatSettings.setData(DnConverterUtils.chatSettings(data));
                observableVisitorInfo.setData(DnConverterUtils.visitorInfo(data));
            }
        });
    }

    ChatStateStore getChatStateStore() {
        return chatStateStore;
    }


    /**
     * The same instance for the store's whole lifetime, created in the constructor.
     */
    ConnectionStateMachine getConnectionStateMachine() {
        return connectionStateMachine;
    }

    ObservableData<ChatPhase> getObservableChatPhase() {
        return observableChatPhase;
    }

    ObservableData<ChatSettings> getObservableChatSettings() {
        return observableChatSettings;
    }

    ObservableData<Account> getObservableAccount() {
        return observableAccount;
    }

    ObservableData<DnModels.Profile> getObservableProfile() {
        return observableProfile;
    }

    ObservableData<VisitorInfo> getObservableVisitorInfo() {
        return observableVisitorInfo;
    }
}
