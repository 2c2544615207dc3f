package auth.scope;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * A comparator for sorting Scopes by their scope URI.
 */
public final class ScopeComparator implements Comparator {

    /**
     * A single shared instance, since the comparator holds no state.
     */
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {
    }

    /**
     * Both arguments must be Scope instances, or the casts throw ClassCastException.
     */
    public final int compare(Object first, Object second) {
        // Reading the field makes sure GoogleSignInAccount is initialized.
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        return ((Scope) first).getScopeUri()
                .compareTo(((Scope) second).getScopeUri());
    }
}
