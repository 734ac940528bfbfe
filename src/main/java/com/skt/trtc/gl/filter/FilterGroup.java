/*
 * Chains a sharpen filter and then a blur filter in one GroupFilter, in the order they are added.
 * It applies defaults of sharpness 0.5, blur sigma 0.2 and blur size 10. Its three setters just
 * forward to the member filters.
 */
package com.skt.trtc.gl.filter;

import com.skt.trtc.gl.BlurFilter;

public class FilterGroup extends GroupFilter {

    SharpenFilter sharpenFilter;
    BlurFilter blurFilter;

    public FilterGroup() {
        sharpenFilter = new SharpenFilter();
        blurFilter = new BlurFilter();
        // Sharpening is added before blurring, so it comes first in the group.
        addFilter(sharpenFilter);
        addFilter(blurFilter);
        setSharpness(0.5f);
        setBlurSigma(0.2f);
        setBlurSize(10f);
    }

    public void setBlurSize(float blurSize) {
        blurFilter.setBlurSize(blurSize);
    }

    public void setBlurSigma(float blurSigma) {
        blurFilter.setBlurSigma(blurSigma);
    }

    public void setSharpness(float sharpness) {
        sharpenFilter.setSharpness(sharpness);
    }
}
