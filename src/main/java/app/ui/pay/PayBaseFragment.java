/*
 * Empty Fragment subclass with only the public no-argument constructor that Android uses to
 * re-create fragments.
 */
package app.ui.pay;

import androidx.fragment.app.Fragment;

public class PayBaseFragment extends Fragment {

    public PayBaseFragment() {
    }
}
