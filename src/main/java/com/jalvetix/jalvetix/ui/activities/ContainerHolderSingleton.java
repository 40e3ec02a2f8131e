/*
 * Lazily created, process-wide holder for a Tag Manager ContainerHolder. getContainerHolder asks
 * the application to initialise the container when none is stored. It then returns the stored
 * field, so the result is null unless setContainerHolder has been called by then.
 */
package com.jalvetix.jalvetix.ui.activities;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {
    private ContainerHolder containerHolder;
    private static ContainerHolderSingleton instance;

    private ContainerHolderSingleton() {}

    public static ContainerHolderSingleton getInstance() {
        if( instance == null ) instance = new ContainerHolderSingleton();
        return instance;
    }

    public static ContainerHolder getContainerHolder(JalvetixApplication application){
        if (getInstance().containerHolder == null) {
            application.initContainer();
        }
        return getInstance().containerHolder;
    }

    public static void setContainerHolder( ContainerHolder containerHolder ) {
        getInstance().containerHolder = containerHolder;
    }
}
