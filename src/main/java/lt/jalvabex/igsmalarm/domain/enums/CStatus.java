/*
 * Security states a controller can report; NA is the extra value beside the four states.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum CStatus {

    ON,
    ON_STAY,
    ON_SLEEP,
    OFF,
    NA,

}
