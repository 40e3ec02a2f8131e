package com.jalvetix.jalvetix.utils;

/**
 * AppConfig creates one and keeps it in its static field dm; nothing in the app asks it for a
 * drawable, so it holds nothing.
 */
public class DrawableManager {
}
