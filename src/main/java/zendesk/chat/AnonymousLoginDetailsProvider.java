/*
 * Supplies anonymous login details built from the machine id kept in MachineIdStorage. If no id is
 * stored at construction, it subscribes to the data store's profile. On the first profile that
 * carries a non-empty machine id, it saves the id, builds and caches the details, then cancels its
 * own subscription. getLoginDetails returns the cached details, or builds them from storage on
 * first call if none exist yet.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import com.zendesk.util.StringUtils;

/**
 * {@link LoginDetailsProvider} that provides anonymous login details
 * built from the stored machine id
 */
public class AnonymousLoginDetailsProvider implements LoginDetailsProvider {

    private LoginDetails loginDetails;
    private final MachineIdStorage machineIdStorage;
    private final LoginDetailsFactory loginDetailsFactory;

    AnonymousLoginDetailsProvider(
            final MachineIdStorage machineIdStorage,
            DataStore dataStore,
            LoginDetailsFactory loginDetailsFactory
    ) {
        this.machineIdStorage = machineIdStorage;
        this.loginDetailsFactory = loginDetailsFactory;

        // Only an empty or absent stored id starts the profile observation; otherwise the details
        // are built lazily in getLoginDetails.
        if (StringUtils.isEmpty(machineIdStorage.loadMachineId())) {
            final ObservationScope observationScope = new ObservationScope();
            dataStore.getObservableProfile().observe(observationScope, new Observer<DnModels.Profile>() {
                @Override
                public void update(DnModels.Profile profile) {
                    if (profile != null && StringUtils.hasLength(profile.getMachineId())) {
                        machineIdStorage.saveMachineId(profile.getMachineId());
                        // Reloads the id from storage after saving it, so the cached details
                        // always match what storage now holds.
                        loginDetails = loginDetailsFactory.buildAnonymousLoginDetails(machineIdStorage.loadMachineId());
                        // Cancelling here means only the first profile with a machine id updates
                        // the cached details; later profiles are ignored.
                        observationScope.cancel();
                    }
                }
            });
        }
    }


    @Override
    public void getLoginDetails(@NonNull CompletionCallback<LoginDetails> callback) {
        // If this runs before the profile supplies an id, details are built from whatever storage
        // holds at that moment and cached. A later profile update still replaces them.
        if (loginDetails == null) {
            loginDetails = loginDetailsFactory.buildAnonymousLoginDetails(machineIdStorage.loadMachineId());
        }
        callback.onCompleted(loginDetails);
    }
}
