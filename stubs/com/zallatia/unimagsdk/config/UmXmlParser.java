/*
 * Stand-in (stubs/): the reader configuration file parser of the reader library part that
 * UniMagManager (007) belongs to (missing from every folder). The file (raw/valvonix) holds
 * <device> entries, the settings for a phone (an entry without manufacturer and model serves every
 * phone), and <template> entries, the settings auto config tries in turn.
 */
package com.zallatia.unimagsdk.config;

import IDTech.MSR.XMLManager.StructConfigParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class UmXmlParser {
    public static class UMXmlParseResult {
        public boolean fileExists = false;
        public String version = null;
        /** The entry for the phone asked for; null when none fits or the file did not parse. */
        public StructConfigParameters config = null;
        /** The templates, when asked for; null when the file did not parse. */
        public List<StructConfigParameters> templates = null;
    }

    public static UMXmlParseResult parseFile(String fileName, String manufacturer, String model, boolean withTemplates) {
        UMXmlParseResult result = new UMXmlParseResult();
        File file = new File(fileName);
        result.fileExists = file.isFile();
        if (!result.fileExists)
            return result;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            result.version = root.getAttribute("version");
            NodeList devices = root.getElementsByTagName("device");
            for (int i = 0; i < devices.getLength() && result.config == null; i++) {
                Element device = (Element) devices.item(i);
                if (fits(device, "manufacturer", manufacturer) && fits(device, "model", model))
                    result.config = settings(device);
            }
            if (withTemplates) {
                List<StructConfigParameters> templates = new ArrayList<>();
                NodeList nodes = root.getElementsByTagName("template");
                for (int i = 0; i < nodes.getLength(); i++)
                    templates.add(settings((Element) nodes.item(i)));
                result.templates = templates;
            }
        } catch (Exception e) {
            result.config = null;
            result.templates = null;
        }
        return result;
    }

    private static boolean fits(Element device, String name, String value) {
        return !device.hasAttribute(name) || device.getAttribute(name).equalsIgnoreCase(value);
    }

    private static StructConfigParameters settings(Element entry) {
        Map<String, Object> values = new LinkedHashMap<>();
        NamedNodeMap attributes = entry.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        values.remove("manufacturer");
        values.remove("model");
        return new StructConfigParameters(values);
    }
}
