/*
 * Keeps one process-wide CompositeDisposable in a static field. add tracks a subscription, and
 * clear disposes every tracked one while leaving the container usable for later adds.
 */
package unnamed;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds NLService's subscriptions; clear() disposes them.
 */
public final class DisposableRegistry {

    private static final CompositeDisposable disposables = new CompositeDisposable();

    public static void add(Disposable disposable) {
        disposables.add(disposable);
    }

    public static void clear() {
        disposables.clear();
    }
}
