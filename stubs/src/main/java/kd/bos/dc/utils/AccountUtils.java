// Stand-in for the platform: the accounts of this environment, from the settings isc.accounts and isc.tenant.id.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

	public static List<Account> getAllAccountsOfCurrentEnv() {
		String tenantId = System.getProperty("isc.tenant.id", "isc");
		String ids = System.getProperty("isc.accounts", System.getProperty("isc.account.id", "1001"));
		List<Account> list = new ArrayList<Account>();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				list.add(new Account(id.trim(), tenantId));
			}
		}
		return list;
	}
}
