// Stand-in for the Bukkit API: the kinds of persistent data the plug-in stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    Class<C> getComplexType();

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<String, String> STRING = () -> String.class;
}
