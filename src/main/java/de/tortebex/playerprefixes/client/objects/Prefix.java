/*
 * One prefix definition: the text shown, an identifier matched case-insensitively against player
 * keys, and a flag that moves holders to the top of the tab list.
 */
package de.tortebex.playerprefixes.client.objects;

public class Prefix {

    public String identifier;
    public String prefix;
    public boolean topTablist;

    /**
     * Takes the display text before the identifier, the reverse of the field order.
     */
    public Prefix(String prefix, String identifier, boolean topTablist) {
        this.prefix = prefix;
        this.identifier = identifier;
        this.topTablist = topTablist;
    }

}
