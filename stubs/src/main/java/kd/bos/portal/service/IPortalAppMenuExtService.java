// Stand-in for the platform: the portal's extension point for hiding app menus.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {

	/** App id -> ids of the menus to hide for that user. */
	Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
