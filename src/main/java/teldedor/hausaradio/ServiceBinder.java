package teldedor.hausaradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: a bound client reaches the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
