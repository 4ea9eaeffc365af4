/*
 * Shows one page of a five-step sequence of pay images, picked by the "index" argument.
 * onCreateView inflates the layout, looks up the views and then applies the step. Steps 0 to 3
 * swap the content image, and step 0 also hides the left arrow. Step 4 hides the image and the
 * right arrow and shows the done text and image.
 */
package app.ui.pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import free.vpnunblock.proxy.pro.R;

public class PayMethodFragment extends PayBaseFragment {

    private View rootView;
    private ImageView leftArrow, rightArrow, doneImage;
    private TextView doneText;
    private ImageView contentImage;

    private void showStepFromArgs() {

        // Requires an arguments bundle, or getArguments() returns null and this throws; a bundle
        // without "index" gives 0, the first step.
        int index = getArguments().getInt("index");

        setStep(index);
    }

    private void findViews() {
        leftArrow = rootView.findViewById(R.id.pay_left_arrow);
        rightArrow = rootView.findViewById(R.id.pay_right_arrow);
        doneImage = rootView.findViewById(R.id.pay_done_iv);
        doneText = rootView.findViewById(R.id.pay_done_tv);
        contentImage = rootView.findViewById(R.id.pay_content_iv);
    }

    /**
     * Only hides or shows views and never restores them, so calling it again on the same view
     * keeps earlier changes: 0 then 1 leaves the left arrow hidden. Values outside 0 to 4 change
     * nothing. findViews must have run first.
     */
    public void setStep(int step) {

        switch (step) {
            case 0:
                contentImage.setImageResource(R.drawable.src_pay_1);
                leftArrow.setVisibility(View.INVISIBLE);
                break;
            case 1:
                contentImage.setImageResource(R.drawable.src_pay_2);
                break;
            case 2:
                contentImage.setImageResource(R.drawable.src_pay_3);
                break;
            case 3:
                contentImage.setImageResource(R.drawable.src_pay_4);
                break;
            case 4:
                contentImage.setVisibility(View.GONE);
                doneText.setVisibility(View.VISIBLE);
                doneImage.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_paymethod_fragment, container, false);

        findViews();
        // Must follow findViews, because setStep dereferences the view fields that findViews fills
        // in.
        showStepFromArgs();

        return rootView;

    }
}
