package com.baidu.hi.mail.eas.providers;

/**
 * One mail address as written in a header: "Name &lt;user@host&gt;" or a bare address.
 */
public class Address {
    private final String name;
    private final String address;

    private Address(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Null when the text holds no address (no '@').
     */
    public static Address getEmailAddress(String text) {
        if (text == null) {
            return null;
        }
        String name = null;
        String address = text.trim();
        int lt = address.lastIndexOf('<');
        int gt = address.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            name = address.substring(0, lt).trim().replaceAll("^\"|\"$", "");
            address = address.substring(lt + 1, gt).trim();
        }
        if (address.indexOf('@') <= 0) {
            return null;
        }
        return new Address(name == null || name.isEmpty() ? address : name, address);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
