/*
 * Reads field settings from stored form design XML and turns them into maps of strings keyed by
 * field name. readFields loads each form's XML, and parseFieldApList pulls one map per FieldAp
 * element with oid, name, title, hidden and tips entries. mappingByOid keys those maps by oid, and
 * merge folds them into one accumulated map, so a later form refines the fields that share an oid.
 * The result is then rekeyed by name, which MetaInfo uses to look up hidden flags, tips and
 * titles.
 */
package kd.bos.isc.ai;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetaParser {


    /**
     * Uses a separate connection on the sys.meta route, closed in finally, and runs one query per
     * form number. When mappingByName rekeys the result, two oids with the same Key collapse so
     * the later one wins. Fields without a Key all share the null key.
     */
    public static Map<String, Map<String, String>> readFields(String... formIds) {
        Connection cn = TX.__getAloneConnection("sys.meta", true, "t_meta_formdesign", new String[0]);
        try {
            Map<String, Map<String, String>> meta = new LinkedHashMap<String, Map<String, String>>();
            String sql = "select fdata from t_meta_formdesign where fnumber = ?";
            for (String formId : formIds) {
                String formXml = (String) DbUtil.executeScalar(cn, sql, D.asList(new Object[]{formId}), D.asList(new Integer[]{Types.VARCHAR}));
                List<Map<String, String>> fields = parseFieldApList(formXml);
                Map<String, Map<String, String>> delta = mappingByOid(fields);
                merge(meta, delta);
            }
            return mappingByName(meta.values());
        } finally {
            DbUtil.close(cn);
        }
    }

    public static Map<String, Map<String, String>> mappingByName(Collection<Map<String, String>> properties) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>(properties.size());
        for (Map<String, String> p : properties) {
            map.put(p.get("name"), p);
        }
        return map;
    }

    public static Map<String, Map<String, String>> mappingByOid(Collection<Map<String, String>> properties) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>(properties.size());
        for (Map<String, String> p : properties) {
            map.put(p.get("oid"), p);
        }
        return map;
    }

    /**
     * The helper receives ext as the source and original as the target, the same order the
     * streaming chat code uses. readFields ignores the return value and relies on original being
     * updated in place.
     */
    public static <T> Map<String, T> merge(Map<String, T> original, Map<String, T> ext) {
        DeepseekAiUtil.merge((Map) ext, (Map) original);
        return original;
    }

    /**
     * getElementsByTagName searches all descendants, so FieldAp elements nested at any depth are
     * collected. The oid attribute is preferred; when D.s gives null for it, the FieldId child
     * text is used instead.
     */
    public static List<Map<String, String>> parseFieldApList(String formXml) {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        Document doc = Xml.parse(formXml);
        NodeList fieldApList = doc.getElementsByTagName("FieldAp");
        for (int i = 0; i < fieldApList.getLength(); i++) {
            Element fieldAp = (Element) fieldApList.item(i);
            Map<String, String> fieldMap = new HashMap<String, String>();
            String oid = D.s(fieldAp.getAttribute("oid"));
            if (oid == null)
                oid = getElementText(fieldAp, "FieldId");
            fieldMap.put("oid", oid);
            String key = getElementText(fieldAp, "Key");
            if (key != null)
                fieldMap.put("name", key);
            String name = getElementText(fieldAp, "Name");
            if (name != null)
                fieldMap.put("title", name);
            String hidden = getElementText(fieldAp, "Hidden");
            if (hidden != null)
                fieldMap.put("hidden", hidden);
            String tipsContent = getCtlTipsContent(fieldAp);
            if (tipsContent != null)
                fieldMap.put("tips", tipsContent);
            resultList.add(fieldMap);
        }
        return resultList;
    }


    private static String getCtlTipsContent(Element fieldAp) {
        NodeList ctlTipsList = fieldAp.getElementsByTagName("CtlTips");
        if (ctlTipsList.getLength() > 0) {
            Element ctlTips = (Element) ctlTipsList.item(0);
            NodeList tipsList = ctlTips.getElementsByTagName("Tips");
            if (tipsList.getLength() > 0) {
                Element tips = (Element) tipsList.item(0);
                return getElementText(tips, "Content");
            }
        }
        return null;
    }

    /**
     * Takes the first descendant with the tag, in document order, and returns only the value of
     * its first child node. An empty element or a missing tag gives null.
     */
    private static String getElementText(Element parent, String tagName) {
        NodeList nodeList = parent.getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            if (element.getFirstChild() != null) {
                return element.getFirstChild().getNodeValue();
            }
        }
        return null;
    }

}
