/*
 * Item for a caller-chosen view type that carries an arbitrary value instead of contacts; count,
 * name and displayName pass false to CommonUtils.assertCondition, so callers use only getValue and
 * setValue.
 */
package com.skt.prod.together.contact.provider.data;

import com.skt.trtc.utils.CommonUtils;

public class PlaceholderData extends BaseContactItem {
    private Object value;

    public PlaceholderData(int viewType) {
        super(viewType);
    }

    @Override
    public int count() {
        CommonUtils.assertCondition(false);
        return 0;
    }

    @Override
    public String name() {
        CommonUtils.assertCondition(false);
        return null;
    }

    @Override
    public String displayName() {
        CommonUtils.assertCondition(false);
        return null;
    }

    public Object getValue() {
        // setValue must be called with a non-null value before this is read.
        CommonUtils.assertCondition(value != null);
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
