/*
 * Gson payload that holds a disconnect timeout in seconds and pairs it with the fixed
 * root/livechat/profile path; defaultValues wraps a sixty-minute value in a PathValue.
 */
package zendesk.chat;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class PayloadChatTimeout {
    private static final List<String> PATH = Arrays.asList("root", "livechat", "profile");

    @SuppressWarnings("unused")
    @SerializedName("disconnect_timeout$int")
    private final long timeout;

    static PathValue defaultValues() {
        return new PathValue(PATH, new PayloadChatTimeout(60, TimeUnit.MINUTES));
    }

    private PayloadChatTimeout(int timeout, TimeUnit timeUnit) {
        // Stores the value in seconds: 60 MINUTES becomes 3600, which Gson writes under the
        // disconnect_timeout$int key.
        this.timeout = TimeUnit.SECONDS.convert(timeout, timeUnit);
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayloadChatTimeout that = (PayloadChatTimeout) o;
        return timeout == that.timeout;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into an int by XORing its high and low halves, so equal timeouts
        // give equal hashes.
        return (int) (timeout ^ (timeout >>> 32));
    }
}
