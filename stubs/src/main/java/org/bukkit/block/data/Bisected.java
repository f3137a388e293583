// Stand-in for the Bukkit API: blocks with a top and a bottom half.
package org.bukkit.block.data;

public interface Bisected {

    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
