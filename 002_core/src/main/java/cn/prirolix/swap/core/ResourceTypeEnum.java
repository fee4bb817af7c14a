/*
 * Maps the type strings "class" and "xml" to constants by exact, case-sensitive lookup.
 */
package cn.prirolix.swap.core;

public enum ResourceTypeEnum {

    CLASS("class"),
    XML("xml");

    private final String name;

    ResourceTypeEnum(String name) {
        this.name = name;
    }

    public static ResourceTypeEnum getByName(String name) {
        for (ResourceTypeEnum resourceTypeEnum : values()) {
            if (resourceTypeEnum.getName().equals(name)) {
                return resourceTypeEnum;
            }
        }
        // Unknown or null names return null rather than throwing, so callers must check the
        // result.
        return null;
    }

    public String getName() {
        return name;
    }
}
