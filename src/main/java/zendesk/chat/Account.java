/*
 * Holds the account status and its department list as one value, with equality over both.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * The chat account's status and its departments, as the service last reported them.
 */
public class Account {

    private final AccountStatus status;
    private final List<Department> departments;

    Account(@NonNull AccountStatus status, @NonNull List<Department> departments) {
        this.status = status;
        this.departments = departments;
    }

    @NonNull
    public AccountStatus getStatus() {
        return status;
    }

    @NonNull
    public List<Department> getDepartments() {
        return departments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        // The status is compared by reference. The lists compare element by element in order, so
        // the same departments in another order are not equal.
        return status == account.status && departments.equals(account.departments);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes the same way equals combines the two fields, so equal accounts
        // hash alike.
        return 31 * status.hashCode() + departments.hashCode();
    }
}
