/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the codes for webinars of the
 * older H5 and Flash kinds (the stand-in creates none of these).
 */
package com.pelvador.vhss.api;

public class CoreApiConstant {
    public static final int ERROR_CODE_OLD_H5 = 20101;
    public static final int ERROR_CODE_OLD_FLASH = 20102;
}
