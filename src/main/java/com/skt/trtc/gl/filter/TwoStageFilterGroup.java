/*
 * Builds a group from two Filters, one per shader pair, added in order so that index 0 is the
 * first pass and index 1 the second.
 */
package com.skt.trtc.gl.filter;

public class TwoStageFilterGroup extends GroupFilter {
    public TwoStageFilterGroup(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(null);
        addFilter(new Filter(vertexShader1,
                fragmentShader1));
        addFilter(new Filter(vertexShader2,
                fragmentShader2));
    }
}
