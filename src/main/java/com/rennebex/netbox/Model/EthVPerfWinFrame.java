/*
 * Describes a set of window sizes, each with a flag saying whether it is enabled. copy gives a
 * duplicate whose arrays are separate from the original's.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class EthVPerfWinFrame implements Serializable, Cloneable {
    public int winNum = 8;
    public Boolean[] isValid = {false, false, false, false, false, false, false, false, false, false};
    public Integer[] winsize = {8, 16, 32, 64, 128, 256, 512, 1024, 0, 0};

    /**
     * Of the ten slots, only 6 and 7 start enabled, which are window sizes 512 and 1024.
     */
    public EthVPerfWinFrame() {
        this.isValid[6] = true;
        this.isValid[7] = true;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Object.clone would leave both objects sharing the same arrays, so each array is cloned
     * again. Because Boolean and Integer are immutable, cloning the arrays is enough to make
     * editing one frame leave the other unchanged.
     */
    public EthVPerfWinFrame copy() {
        try {
            EthVPerfWinFrame ethVPerfWinFrame = (EthVPerfWinFrame) clone();
            ethVPerfWinFrame.isValid = this.isValid.clone();
            ethVPerfWinFrame.winsize = this.winsize.clone();
            return ethVPerfWinFrame;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
