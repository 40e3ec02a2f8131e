// Stand-in for com.google.android.gms.tagmanager.ContainerHolder (Google Tag Manager for Android):
// holds the loaded container. refresh() reloads it from its source, the default container resource
// (there is no network container).
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public void refresh() {
        container.load();
    }

    /** The container was loaded (a failed read throws while loading), so the status is success. */
    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
