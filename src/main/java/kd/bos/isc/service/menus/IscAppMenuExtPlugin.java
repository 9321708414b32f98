/*
 * Tells the portal which menus to hide for each app. When the current language is anything other
 * than simplified Chinese, it returns two fixed app ids, each mapped to a fixed set of menu ids.
 * Otherwise it returns an empty map. The user id and the incoming app-to-menu map are never read.
 */
package kd.bos.isc.service.menus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.lang.Lang;
import kd.bos.portal.service.IPortalAppMenuExtService;

/**
 *
 * @Description 根据业务场景 隐藏菜单逻辑
 */
public class IscAppMenuExtPlugin implements IPortalAppMenuExtService {

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        // A new map and new sets are built on every call, so a caller can change the result
        // without affecting later calls.
        Map<String, Set<String>> newHideMenusMap = new HashMap<>();
        if(Lang.zh_CN != Lang.get()){
            // 海外隐藏菜单
            putHideMenusForIscb(newHideMenusMap);
            putHideMenusForIscr(newHideMenusMap);
        }

        return newHideMenusMap;
    }

    private void putHideMenusForIscb(Map<String, Set<String>> newHideMenusMap) {
        String appId = "TV3/VDJ86RC";
        Set<String> hideMenusIds = new HashSet<>();
        hideMenusIds.add("1660736548527688704");
        hideMenusIds.add("1307812164626595840");
        hideMenusIds.add("1518103016811545600");
        hideMenusIds.add("1307811509560199168");
        hideMenusIds.add("1926723961274615808");
        hideMenusIds.add("1575471778304658432");
        // put replaces any earlier entry for the same app id instead of merging into it.
        newHideMenusMap.put(appId,hideMenusIds);
    }

    private void putHideMenusForIscr(Map<String, Set<String>> newHideMenusMap) {
        String appId = "2D3C86=/HIQW";
        Set<String> hideMenusIds = new HashSet<>();
        hideMenusIds.add("1401616623172853760");
        hideMenusIds.add("1528174632509706240");
        hideMenusIds.add("1401276955726218240");
        newHideMenusMap.put(appId,hideMenusIds);
    }

}
