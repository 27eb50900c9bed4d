package unnamed;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds the screens' subscriptions; clear() disposes them. NLService keeps its own in DisposableRegistry.
 */
public final class DisposableHelper {

    private static final CompositeDisposable disposables = new CompositeDisposable();

    public static void track(Disposable disposable) {
        disposables.add(disposable);
    }

    public static void clear() {
        disposables.clear();
    }
}
