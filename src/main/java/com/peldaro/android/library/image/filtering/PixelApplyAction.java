package com.peldaro.android.library.image.filtering;

/**
 * Per-pixel action for CheapFilter.Core.apply. The parameters the filter passes in are kept in
 * parm1..parm3 (numbers) or parmObj1..parmObj2 (objects such as arrays).
 */
public abstract class PixelApplyAction {
	protected double parm1, parm2, parm3;
	protected Object parmObj1, parmObj2;

	public PixelApplyAction() {
	}

	public PixelApplyAction(double parm1) {
		this.parm1 = parm1;
	}

	public PixelApplyAction(double parm1, double parm2, double parm3) {
		this.parm1 = parm1;
		this.parm2 = parm2;
		this.parm3 = parm3;
	}

	public PixelApplyAction(Object parmObj1, Object parmObj2) {
		this.parmObj1 = parmObj1;
		this.parmObj2 = parmObj2;
	}

	/** Returns the new channels of a pixel from its current ones. */
	public abstract RGB rgb(int a, int r, int g, int b);
}
