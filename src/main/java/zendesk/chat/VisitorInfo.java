/*
 * Immutable value object for visitor details, made through its nested builder and compared field
 * by field, with null fields allowed in both equality and hashing.
 */
package zendesk.chat;

import android.support.annotation.Nullable;

/**
 * The visitor's name, email and phone number. Any of them may be null.
 */
public class VisitorInfo {

    private final String name;
    private final String email;
    private final String phoneNumber;

    public static Builder builder() {
        return new Builder();
    }

    private VisitorInfo(String name, String email, String phoneNumber) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match is required, so a subclass instance never equals a VisitorInfo even
        // with the same fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VisitorInfo that = (VisitorInfo) o;

        // A null field equals only a null field in the other object; each field is compared in
        // turn and the first difference ends the check.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        return phoneNumber != null ? phoneNumber.equals(that.phoneNumber) : that.phoneNumber == null;
    }

    @Override
    public int hashCode() {
        // Each field adds its hash or 0 when null, scaled by 31 at each step; with all three null
        // the result is 0, matching equals for two empty objects.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        return result;
    }

    /**
     * The builder starts with all fields null and keeps the last value given to each setter;
     * setters return the builder so calls can chain.
     */
    public static class Builder {

        private String name;
        private String email;
        private String phoneNumber;

        private Builder() {
        }

        public Builder withName(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(@Nullable String email) {
            this.email = email;
            return this;
        }

        public Builder withPhoneNumber(@Nullable String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /**
         * Each call builds a new object from the builder's current fields, so one builder can make
         * several objects.
         */
        public VisitorInfo build() {
            return new VisitorInfo(name, email, phoneNumber);
        }
    }
}
