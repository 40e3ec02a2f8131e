/*
 * Lazily created single instance that holds a lazily created stack of fragments. contains reports
 * whether any fragment of the same class as the argument is on that stack. It compares classes,
 * not instances.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.support.v4.app.Fragment;

import java.util.Stack;

public class HomeFragmentManager {
    private static HomeFragmentManager ourInstance;
    private Stack<Fragment> homeFragmentStack;

    public static HomeFragmentManager getInstance() {
        if(ourInstance==null){
            ourInstance = new HomeFragmentManager();
        }

        return ourInstance;
    }

    private HomeFragmentManager() {
    }

    public Stack<Fragment> getHomeFragmentStack() {
        if(homeFragmentStack == null){
            homeFragmentStack = new Stack<Fragment>();
        }
        return homeFragmentStack;
    }

    //Devuelve si la pila actual contiene el tipo de fragment (según su clase)
    public boolean contains(Fragment fragment){
        Stack<Fragment> fragmentStack = getHomeFragmentStack();
        boolean result = false;

        if (fragmentStack != null) {
            for (Fragment homeFragment : fragmentStack) {
                // Exact class equality: a subclass instance does not count as a match for its
                // parent class.
                if (homeFragment.getClass() == fragment.getClass()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
