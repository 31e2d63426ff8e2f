/*
 * A RecyclerView that shows or hides a separate empty-state view. updateEmptyView shows that view
 * when the adapter has no non-ad items and hides it otherwise. It runs whenever the adapter
 * reports a change, a new adapter is set, or the list becomes visible. A single observer object is
 * reused, and setAdapter detaches it from the old adapter before registering it on the new one.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import tv.renlera.fxconverter.adapter.AdAdapter;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;


    @SuppressWarnings("WeakerAccess")
    public EmptyRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("WeakerAccess")
    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("WeakerAccess")
    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Every callback rechecks emptiness, including payload changes and moves that leave the item
     * count unchanged.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updateEmptyView();
        }
    };


    @SuppressWarnings("WeakerAccess")
    public void detachAdapterObserver() {
        if (getAdapter() != null) {
            try {
                // Unregistering an observer that is not registered throws IllegalStateException,
                // for example when detachAdapterObserver runs twice for the same adapter; that
                // case is swallowed.
                getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
            } catch (IllegalStateException ignored) {

            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void updateEmptyView() {
        if (emptyView != null) {
            // The adapter must be an AdAdapter, since it is cast without a check. Only non-ad
            // items count, so an adapter holding nothing but ads still shows the empty view.
            AdAdapter adapter = (AdAdapter) getAdapter();
            if (adapter == null || adapter.getNonAdCount() == 0) {
                emptyView.setVisibility(VISIBLE);
            } else {
                emptyView.setVisibility(GONE);
            }
        }
    }


    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the previous adapter (or this same one) before it is registered again.
        detachAdapterObserver();
        super.setAdapter(adapter);

        // With a null adapter the method stops after detaching and leaves the empty view as it
        // was.
        if (adapter == null) return;

        // Runs once up front, because registering an observer does not replay changes that already
        // happened.
        updateEmptyView();
        adapter.registerAdapterDataObserver(adapterDataObserver);

    }

    public void setEmptyView(View emptyView) {
        // Only stored; its visibility is first set on the next adapter change, setAdapter or
        // setVisibility call.
        this.emptyView = emptyView;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the list also hides the empty view, so neither shows; making the list visible
        // recomputes which one applies.
        if (visibility == VISIBLE) {
            updateEmptyView();
        } else if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
    }
}
