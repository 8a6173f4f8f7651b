/*
 * Declares an empty support-library Fragment with no view or behaviour.
 */
package keli.sensor.client.instrument.fragment;

import android.support.v4.app.Fragment;

public class SetIndustyInfoFragment extends Fragment{
}
