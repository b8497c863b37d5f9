// Stand-in for AndroidAutoSize's UnitsManager, a library no registry here serves: which units
// AutoSizeConfig adapts (dp through density, sp through scaledDensity).
package me.jessyan.autosize;

public class UnitsManager {
    boolean supportDP = true;
    boolean supportSP = true;

    public UnitsManager setSupportDP(boolean supportDP) {
        this.supportDP = supportDP;
        return this;
    }

    public UnitsManager setSupportSP(boolean supportSP) {
        this.supportSP = supportSP;
        return this;
    }
}
