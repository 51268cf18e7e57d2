package zendesk.chat;

/**
 * Immutable. The department is given by name or by id, never both.
 */
public class OfflineForm {

    private final VisitorInfo visitorInfo;

    private final String message;

    /**
     * Null when no department id was set.
     */
    private final Long departmentId;

    private final String departmentName;

    public static Builder builder(String message) {
        return new Builder(message);
    }

    private OfflineForm(VisitorInfo visitorInfo, String message, Long departmentId, String departmentName) {
        this.visitorInfo = visitorInfo;
        this.message = message;
        this.departmentId = departmentId;
        this.departmentName = departmentName;
    }

    VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    String getMessage() {
        return message;
    }

    Long getDepartmentId() {
        return departmentId;
    }

    String getDepartmentName() {
        return departmentName;
    }

    public static class Builder {

        private final String message;

        private VisitorInfo visitorInfo;

        private String departmentName;

        private Long departmentId;

        private Builder(String message) {
            this.message = message;
        }

        /**
         * Provide name/email/phone for the offline form.
         *
         * @param visitorInfo provide name/email/phone
         * @return the builder
         */
        public Builder withVisitorInfo(VisitorInfo visitorInfo) {
            this.visitorInfo = visitorInfo;
            return this;
        }

        /**
         * The department name for offline form. Set department id in {@link Builder#withDepartment(long)}
         * unsets what was set here.
         *
         * @param departmentName department name
         * @return the builder
         */
        public Builder withDepartment(String departmentName) {
            // Whichever withDepartment call comes last wins.
            this.departmentName = departmentName;
            this.departmentId = null;
            return this;
        }

        /**
         * The department id for offline form. Set department name in {@link Builder#withDepartment(String)}
         * unsets what was set here.
         *
         * @param departmentId department id
         * @return the builder
         */
        public Builder withDepartment(long departmentId) {
            this.departmentId = departmentId;
            this.departmentName = null;
            return this;
        }

        /**
         * Nothing is validated: visitor info and department may be null, and the message is kept
         * as given.
         */
        public OfflineForm build() {
            return new OfflineForm(visitorInfo, message, departmentId, departmentName);
        }
    }

}
