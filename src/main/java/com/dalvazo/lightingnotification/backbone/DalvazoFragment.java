/*
 * Common support-library Fragment base that the screen fragments extend; it adds no members.
 */
package com.dalvazo.lightingnotification.backbone;

import android.support.v4.app.Fragment;

public class DalvazoFragment extends Fragment {
}
