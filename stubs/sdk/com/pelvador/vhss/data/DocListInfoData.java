/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): one page of a webinar's documents.
 */
package com.pelvador.vhss.data;

import java.util.ArrayList;
import java.util.List;

public class DocListInfoData {
    public int page;
    public int total;
    public List<String> list = new ArrayList<>();
}
