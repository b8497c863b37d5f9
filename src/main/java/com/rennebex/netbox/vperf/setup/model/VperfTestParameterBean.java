/*
 * Holds one row of a parameter list: a title, middle text, an int style, button text and a bold
 * flag, plus an arrow state that starts false and only changes when changeArrowState flips it.
 */
package com.rennebex.netbox.vperf.setup.model;

/**
 * 参数集合的数据模型
 */
public class VperfTestParameterBean {
    /**
     * Leaves bold at its default false; the five-argument constructor below is identical except
     * that it also sets bold.
     */
    public VperfTestParameterBean(String title, String middleText, int style, String btnText) {
        this.title = title;
        this.middleText = middleText;
        this.style = style;
        this.btnText = btnText;
    }

    public VperfTestParameterBean(String title, String middleText, int style, String btnText,boolean bold) {
        this.title = title;
        this.middleText = middleText;
        this.style = style;
        this.btnText = btnText;
        this.bold=bold;
    }

    /**
     * 行标题
     */
    public String title;

    public String middleText;

    /**
     * 类型
     */
    public int style;

    public String btnText;

    public boolean nowArrowState = false;

    public boolean bold;

    /**
     * Toggles between the two arrow states, so two calls in a row restore the original state.
     */
    public void changeArrowState() {
        nowArrowState = !nowArrowState;
    }
}
