package lt.jalvabex.igsmalarm.domain.enums;

/**
 * Only EN and LT are defined.
 */
public enum LocaleCode {

    EN,
    LT,
}
