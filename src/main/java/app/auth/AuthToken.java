/*
 * Wraps one token string as a value object: equality, hashing and the debug string all come from
 * that field, so instances holding equal strings are interchangeable as map keys.
 */
package app.auth;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {
    private String token;

    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken)obj;
        return Objects.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }
}
