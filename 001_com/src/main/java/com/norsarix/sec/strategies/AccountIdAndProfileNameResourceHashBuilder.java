package com.norsarix.sec.strategies;

/**
 * Names a resource (an envelope profile's logo) by account id and profile name:
 * <code>accountId/profileName</code>.
 */
public class AccountIdAndProfileNameResourceHashBuilder implements HashBuilder {
	private final long accountId;
	private final String profileName;

	public AccountIdAndProfileNameResourceHashBuilder(long accountId, String profileName) {
		this.accountId = accountId;
		this.profileName = profileName;
	}

	public String getHashInput() {
		return accountId + "/" + profileName;
	}
}
