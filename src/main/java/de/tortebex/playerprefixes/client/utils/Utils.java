/*
 * Helpers that look players up in the shared sets and resolve a player's identifiers to prefix
 * texts.
 */
package de.tortebex.playerprefixes.client.utils;

import de.tortebex.playerprefixes.client.main.PlayerPrefixesClient;
import de.tortebex.playerprefixes.client.objects.Prefix;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;

import java.util.HashSet;
import java.util.Optional;

public class Utils {

    public static Optional<PrefixPlayer> getPrefixPlayerByUUID(String uuid) {
        // Dashes are removed only from the argument, so a stored uuid must already be dashless to
        // match. For example, "1234-abcd" is compared as "1234abcd".
        return PlayerPrefixesClient.prefixPlayers.stream().filter(p -> p.uuid.equals(uuid.replace("-", ""))).findFirst();
    }

    public static HashSet<String> getPlayerPrefixes(PrefixPlayer p) {
        // A hash set merges duplicate texts and gives no fixed order. Identifiers with no matching
        // prefix add nothing.
        HashSet<String> prefixes = new HashSet<>();

        for (String identifier : p.prefixIdentifiers.keySet()) {
            for (Prefix pre : PlayerPrefixesClient.prefixes) {
                if(pre.identifier.equalsIgnoreCase(identifier)) {
                    prefixes.add(pre.prefix);
                    break;
                }
            }
        }

        return prefixes;
    }

}
