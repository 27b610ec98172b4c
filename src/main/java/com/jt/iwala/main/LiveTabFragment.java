package com.jt.iwala.main;

import android.support.v4.app.Fragment;

/**
 * The page behind the main screen's go-live tab. The tab never switches to it (FcMainActivity opens ReleaseActivity
 * instead), so it shows nothing.
 */
public class LiveTabFragment extends Fragment {
}
