/*
 * Base screen that owns a CompositeSubscription for subclasses and keeps selection mode in a
 * BehaviorSubject, so an observer that subscribes late still receives the current mode.
 */
package tv.renlera.fxconverter.activity;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.ad.SelectionHost;
import tv.renlera.fxconverter.log.Logger;

public abstract class BaseSubscriptionActivity extends AdActivity implements SelectionHost {
    protected CompositeSubscription subscriptions = new CompositeSubscription();
    private BehaviorSubject<Boolean> selectionSubject;

    public BaseSubscriptionActivity() {
        selectionSubject = BehaviorSubject.create();
    }

    @Override
    public Subscription observeSelectionMode(Action1<Boolean> action) {
        // Errors raised while delivering a value go to Logger.logException.
        return selectionSubject.subscribe(action, Logger::logException);
    }

    @Override
    public boolean isSelectionMode() {
        // Returns false until a mode has been set.
        return selectionSubject.hasValue() && selectionSubject.getValue();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        // After this, setSelectionMode emits nothing further, because a completed subject ignores
        // later values.
        selectionSubject.onCompleted();
        super.onDestroy();
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        if (selectionSubject != null) {
            selectionSubject.onNext(selectionMode);
        }
    }
}
