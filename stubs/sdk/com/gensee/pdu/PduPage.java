// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.pdu;

/** A page of a live document (type only here). */
public class PduPage {
}
