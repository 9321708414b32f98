// Stand-in for the platform: one form metadata file (metadata/<formkey>.xml on the classpath), parsed.
package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormMeta {
    private static Map<String, FormMeta> forms;

    private final String xml;
    private final Element root;

    private FormMeta(String xml) throws Exception {
        this.xml = xml;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        this.root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    public static FormMeta get(String formKey) {
        return load().get(formKey);
    }

    /** Every form file on the classpath (read once). */
    public static Collection<FormMeta> all() {
        return load().values();
    }

    private static synchronized Map<String, FormMeta> load() {
        if (forms != null) {
            return forms;
        }
        Map<String, FormMeta> map = new LinkedHashMap<String, FormMeta>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> roots = (cl == null ? FormMeta.class.getClassLoader() : cl).getResources("metadata");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".xml")) {
                                add(map, file.toURI().toURL().openStream());
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (entry.getName().startsWith("metadata/") && entry.getName().endsWith(".xml")) {
                            add(map, jar.getInputStream(entry));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the form metadata", e);
        }
        forms = map;
        return forms;
    }

    private static void add(Map<String, FormMeta> map, InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        FormMeta meta = new FormMeta(new String(out.toByteArray(), StandardCharsets.UTF_8));
        if (!map.containsKey(meta.getKey())) {
            map.put(meta.getKey(), meta);
        }
    }

    public String getKey() {
        return root.getAttribute("key");
    }

    public String getName() {
        return root.getAttribute("name");
    }

    public String getType() {
        String type = root.getAttribute("type");
        return type.isEmpty() ? "dynamic" : type;
    }

    /** The table, null for a form without one. */
    public String getTable() {
        String table = root.getAttribute("table");
        return table.isEmpty() || "dynamic".equals(getType()) ? null : table;
    }

    public String getDbRoute() {
        return root.getAttribute("dbroute");
    }

    public List<String> getPlugins() {
        return classes(root, "Plugin");
    }

    public List<String> getListPlugins() {
        return classes(root, "ListPlugin");
    }

    public Map<String, String> getOperationTypes() {
        Map<String, String> ops = new LinkedHashMap<String, String>();
        for (Element op : children(root, "Operation")) {
            ops.put(op.getAttribute("key"), op.getAttribute("type"));
        }
        return ops;
    }

    public List<String> getOperationPlugins(String opKey) {
        Element op = operation(opKey);
        return op == null ? Collections.<String>emptyList() : classes(op, "Plugin");
    }

    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<String, String>();
        for (Element c : children(root, "Control")) {
            controls.put(c.getAttribute("key"), c.getAttribute("type"));
        }
        return controls;
    }

    public String getXml() {
        return xml;
    }

    /** The Form element. */
    public Element getElement() {
        return root;
    }

    private Element operation(String opKey) {
        for (Element op : children(root, "Operation")) {
            if (op.getAttribute("key").equals(opKey)) {
                return op;
            }
        }
        return null;
    }

    private static List<String> classes(Element parent, String tag) {
        List<String> list = new ArrayList<String>();
        for (Element e : children(parent, tag)) {
            list.add(e.getAttribute("class"));
        }
        return list;
    }

    /** The child elements of parent with the tag (all of them for a null tag). */
    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The trimmed text of parent's first child element with the tag, null when none. */
    public static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }
}
