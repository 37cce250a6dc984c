package com.ibm.csm.common.license;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The result of a licence update or query, with the try-and-buy status.
 */
public class LicenseResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private boolean tryAndBuyMode;
	private Date expDate;
	private String tryAndBuyKey;
	private boolean hmc;
	private boolean openSwap;
	private boolean basicHyperSwap;

	public LicenseResult(String msgKey) {
		super(msgKey);
	}

	public LicenseResult(String msgKey, String insert) {
		super(msgKey, new String[] {insert});
	}

	public boolean isTryAndBuyMode() {
		return tryAndBuyMode;
	}

	public void setTryAndBuyMode(boolean tryAndBuyMode) {
		this.tryAndBuyMode = tryAndBuyMode;
	}

	/** When the try-and-buy key expires, or null. */
	public Date getExpDate() {
		return expDate;
	}

	public void setExpDate(Date expDate) {
		this.expDate = expDate;
	}

	public String getTryAndBuyKey() {
		return tryAndBuyKey;
	}

	public void setTryAndBuyKey(String tryAndBuyKey) {
		this.tryAndBuyKey = tryAndBuyKey;
	}

	/** Whole days until the expiry date, 0 once it passed or when there is none. */
	public long getDaysLeft() {
		if (expDate == null) {
			return 0;
		}
		long millis = expDate.getTime() - System.currentTimeMillis();
		return millis <= 0 ? 0 : TimeUnit.MILLISECONDS.toDays(millis);
	}

	/** Whether there is an expiry date and it has passed. */
	public boolean isExpired() {
		return expDate != null && expDate.getTime() <= System.currentTimeMillis();
	}

	public void setHMC(boolean hmc) {
		this.hmc = hmc;
	}

	public void setOpenSwap(boolean openSwap) {
		this.openSwap = openSwap;
	}

	public void setBasicHyperSwap(boolean basicHyperSwap) {
		this.basicHyperSwap = basicHyperSwap;
	}
}
