package zendesk.chat;

import android.support.annotation.Nullable;

/**
 * Used to store and load the machine id that {@link JwtLoginDetailsProvider} passes to
 * {@link LoginDetailsFactory#buildAnonymousLoginDetails(String)}.
 */
public interface MachineIdStorage {
    /**
     * Saves an {@link String} machine id
     * @param machineId to be saved
     */
    void saveMachineId(@Nullable String machineId);

    /***
     * Loads the previously saved machine id
     * @return the previously saved {@link String}
     */
    @Nullable
    String loadMachineId();

    /***
     * Clear the previously saved machine id
     */
    void clearMachineId();

    /**
     * In memory implementation of {@link MachineIdStorage}.
     */
    class InMemory implements MachineIdStorage {

        /**
         * Kept only in this object. A null value means none is stored, which
         * JwtLoginDetailsProvider treats the same as an empty id.
         */
        private String machineId = null;

        @Override
        public void saveMachineId(@Nullable String machineId) {
            // Saving null has the same effect as clearMachineId.
            this.machineId = machineId;
        }

        @Override
        @Nullable
        public String loadMachineId() {
            return machineId;
        }

        @Override
        public void clearMachineId() {
            machineId = null;
        }
    }
}
