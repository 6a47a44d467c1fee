// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

/** A broadcast notice of a recording (type only here). */
public class BroadCastMsg {
}
