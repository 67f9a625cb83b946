/*
 * Defines the lookup that maps a target domain and type to a redirect string.
 */
package net.landera.vpn;

public interface IRuleEngine {
  String resolve(String target, int type);
}
