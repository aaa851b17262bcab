/*
 * Mutable holder behind the reading view: a parser fills it through setters and listeners read it
 * back through the interface getters. Every flag starts false and the weight zero, so an error
 * reading carries only the error flag.
 */
package norlavio.scale;

public class ScaleDataWizProtocol implements ScaleData {
    /**
     * Whole number; the parser in ScaleManagerCus multiplies the decimal reading by 1000 first.
     */
    private int netWeight;
    private boolean stable;
    private boolean underweight;
    private boolean overweight;
	private boolean errorFlag = false;

    public void setNetWeight(int netWeight) {
        this.netWeight = netWeight;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

    @Override
    public int getNetWeight() {
        return netWeight;
    }

    @Override
    public boolean isStable() {
        return stable;
    }

    public void setUnderweight(boolean underweight) {
        this.underweight = underweight;
    }

    public void setOverweight(boolean overweight) {
        this.overweight = overweight;
    }

    @Override
    public boolean isUnderweight() {
        return underweight;
    }

    @Override
    public boolean isOverweight() {
        return overweight;
    }
	
	@Override
    public boolean isError() {
        return errorFlag;
    }
	public void setError(boolean bFlag) {
        this.errorFlag = bFlag;
    }
}
