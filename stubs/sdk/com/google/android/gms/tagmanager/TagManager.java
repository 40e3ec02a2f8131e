// Stand-in for com.google.android.gms.tagmanager.TagManager (Google Tag Manager for Android): one
// instance per process with its data layer. No container is fetched from the network: the container
// loaded is the default one, read from the raw resource given to loadContainerPreferFresh, and the
// result is delivered to the result callback at once.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class TagManager {

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    /** With verbose logging on, every push to the data layer is logged (tag "GoogleTagManager"). */
    public void setVerboseLoggingEnabled(boolean enabled) {
        dataLayer.verbose = enabled;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResId) {
        Container container = new Container(context, containerId, defaultContainerResId);
        container.load();
        return new ContainerPendingResult(new ContainerHolder(container));
    }

    /** A result that is ready from the start: callbacks get the holder when they are set. */
    private static class ContainerPendingResult extends PendingResult<ContainerHolder> {

        private final ContainerHolder holder;
        private boolean canceled;

        ContainerPendingResult(ContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            if (!canceled) {
                callback.onResult(holder);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
