/*
 * Holds the product type and SKU list parsed from JSON for AN_BillingClient.QuerySkuDetailsAsync.
 */
package com.calmebex.iapnative.billing;

import java.util.ArrayList;
import java.util.List;

public class AN_SkuDetailsParams {
	private AN_SkuDetailsParams.Builder m_Builder;

	public class Builder {
		public String m_Type;
		public ArrayList<String> m_SkusList;

		public Builder() {
		}
	}

	public String getType() { return m_Builder.m_Type; }
	public List<String> getSkusList() { return m_Builder.m_SkusList; }
}
