/*
 * Converts an IBinder into an object whose type implementations choose.
 */
package unnamed;

import android.os.IBinder;

public interface BinderProxyFactory {
    Object create(IBinder iBinder);
}
