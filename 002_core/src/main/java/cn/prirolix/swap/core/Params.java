/*
 * Carries the parameters of one request as plain mutable strings: a host name and address, a
 * resource type string, fields for a class (name and byte code) and fields for an XML resource
 * (namespace, file name and content). It has no logic; every field starts null and is read and
 * written only through its getter and setter, with nothing checking that the fields agree with
 * each other.
 */
package cn.prirolix.swap.core;

public class Params {

    private String hostName;
    private String hostAddress;

    private String resourceType;
    private String className;
    /**
     * Byte code is held as a String, so binary content has to travel in some text encoding.
     */
    private String byteCode;

    private String namespace;
    private String xmlFilename;
    private String xmlContent;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getByteCode() {
        return byteCode;
    }

    public void setByteCode(String byteCode) {
        this.byteCode = byteCode;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getXmlFilename() {
        return xmlFilename;
    }

    public void setXmlFilename(String xmlFilename) {
        this.xmlFilename = xmlFilename;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }
}
