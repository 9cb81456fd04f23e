/*
 * One stored player. The uuid is compared without dashes, and the map keys are the identifiers of
 * the prefixes this player holds.
 */
package de.tortebex.playerprefixes.client.objects;

import java.util.concurrent.ConcurrentHashMap;

public class PrefixPlayer {

    public String uuid;
    public String nameAtCreation;
    public ConcurrentHashMap<String, Long> prefixIdentifiers;

    public PrefixPlayer(String uuid, String nameAtCreation, ConcurrentHashMap<String, Long> prefixIdentifiers) {
        this.uuid = uuid;
        this.nameAtCreation = nameAtCreation;
        this.prefixIdentifiers = prefixIdentifiers;
    }

}
