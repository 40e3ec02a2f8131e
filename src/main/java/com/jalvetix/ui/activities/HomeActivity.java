package com.jalvetix.ui.activities;

import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;

/**
 * The home screen that the splash opens. BaseHomeActivity holds all of it; its one hook,
 * fireBanner(), stays as it is, since this app shows no banner there.
 */
public class HomeActivity extends BaseHomeActivity {
}
