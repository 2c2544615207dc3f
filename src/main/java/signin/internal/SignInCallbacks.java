/*
 * Declares one callback, which SignInCallbacksStub feeds with the SignInAccountResponse it reads
 * from transaction code 8.
 */
package signin.internal;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

    void onAccountResponse(SignInAccountResponse response);

}
