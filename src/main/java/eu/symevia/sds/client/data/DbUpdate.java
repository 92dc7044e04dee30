package eu.symevia.sds.client.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to annotate database-upgrade methods.<br />
 * For more notes on database upgrades, see the {@link DbHelper} class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DbUpdate {
    /**
     * RUNTIME retention lets DbHelper read these values by reflection; update() selects by
     * newVersion and sorts by order.
     */
    public int newVersion();

    public int oldVersion();

    public int order();
}
