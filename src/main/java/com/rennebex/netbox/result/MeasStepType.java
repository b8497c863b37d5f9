/*
 * Maps measurement step states to fixed integer codes 0 to 6 in both directions: getNumber gives a
 * constant's code and forNumber turns a code back into its constant. The _value ints repeat the
 * same codes so that plain int fields and switch case labels can use them.
 */
package com.rennebex.netbox.result;

public enum MeasStepType {
    em_step_unknown(0), em_step_invalidparam(1), em_step_notavailable(2), em_step_init(3), em_step_inprogress(4), em_step_fail(5), em_step_pass(6);

    private final int value;

    /**
     * Each int here must match the number passed to its constant's constructor and the case in
     * forNumber.
     */
    public final static int em_step_unknown_value =  0;
    public final static int em_step_invalidparam_value =  1;
    public final static int em_step_notavailable_value =  2;
    public final static int em_step_init_value =  3;
    public final static int em_step_inprogress_value =  4;
    public final static int em_step_fail_value =  5;
    public final static int em_step_pass_value =  6;

    MeasStepType(int value){
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }

    /**
     * Returns null for any code outside 0 to 6, such as 7 or -1, so callers must check before
     * using the result.
     */
    public static MeasStepType forNumber(int value) {
        switch (value) {
            case 0:
                return em_step_unknown;
            case 1:
                return em_step_invalidparam;
            case 2:
                return em_step_notavailable;
            case 3:
                return em_step_init;
            case 4:
                return em_step_inprogress;
            case 5:
                return em_step_fail;
            case 6:
                return em_step_pass;
            default:
                return null;
        }
    }
}
