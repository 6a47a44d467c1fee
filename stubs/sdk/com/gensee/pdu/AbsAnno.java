// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.pdu;

/** An annotation on a live document page (type only here). */
public abstract class AbsAnno {
}
