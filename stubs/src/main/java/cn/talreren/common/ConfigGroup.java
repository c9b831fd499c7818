package cn.talreren.common;

/**
 * Stand-in for the LO box: the groups of the box configuration, each a folder of it.
 */
public enum ConfigGroup {
    BOX("box");

    private final String value;

    ConfigGroup(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
