/*
 * Escapes text for a quoted header parameter by wrapping it in double quotes and replacing
 * carriage return, line feed and the double quote with their percent codes, writing into a
 * caller's builder.
 */
package zendesk.chat;

/**
 * Helpers for building OkHttp requests.
 */
final class OkHttpUtils {

    private OkHttpUtils() {
    }

    /**
     * Appends the value as a quoted string of a header parameter. Line breaks and quotes would end
     * the parameter early, so they are percent-encoded, as browsers do in form uploads.
     */
    static void appendQuotedString(StringBuilder target, String value) {
        // Opening and closing quotes are always written, so an empty value yields two quote
        // characters.
        target.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // For example, the value a"b followed by a line feed becomes "a%22b%0A" in the
            // builder; every other character is copied as is.
            switch (c) {
                case '\n':
                    target.append("%0A");
                    break;
                case '\r':
                    target.append("%0D");
                    break;
                case '"':
                    target.append("%22");
                    break;
                default:
                    target.append(c);
                    break;
            }
        }
        target.append('"');
    }
}
