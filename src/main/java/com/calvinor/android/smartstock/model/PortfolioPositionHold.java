/*
 * Pairs a portfolio string with one PositionHold. Both are public fields that callers may reassign
 * after construction.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;

public class PortfolioPositionHold implements Serializable {
    private static final long serialVersionUID = 1L;
    public String portfolio;
    public PositionHold hold;

    public PortfolioPositionHold(String portfolio, PositionHold hold) {
        super();
        this.portfolio = portfolio;
        this.hold = hold;
    }

}
