/*
 * Holds a department's id, name and status, compared by value over all three.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

/**
 * A department of the chat account.
 */
public class Department {

    private final long id;
    private final String name;
    private final DepartmentStatus status;

    Department(long id, @NonNull String name, @NonNull DepartmentStatus status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public DepartmentStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Department that = (Department) o;

        // The id alone does not make two departments equal: a name or status change makes them
        // differ.
        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return status == that.status;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int. For example, id 7 gives 7, then the name's hash and
        // then the status's hash are each added to the total times 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }
}
