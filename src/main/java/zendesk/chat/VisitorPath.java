package zendesk.chat;

import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitorPath {

    /**
     * The Z pattern gives an offset such as +0000, without a colon. A SimpleDateFormat is not
     * thread-safe, so create(String) is synchronized.
     */
    private static final DateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private final String title;
    private final String url;

    public static synchronized VisitorPath create(@NonNull String title) {
        // Without a URL, the url field holds the creation time in the format above.
        String date = ISO_8601_DATE_FORMAT.format(new Date());
        return new VisitorPath(title, date);
    }

    public static VisitorPath create(@NonNull String title, @NonNull String url) {
        return new VisitorPath(title, url);
    }

    private VisitorPath(String title, String url) {
        this.title = title;
        this.url = url;
    }

    String getTitle() {
        return title;
    }

    String getUrl() {
        return url;
    }
}
