// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.routine;

/** A recorded clip played into a live room (type only here). */
public class LiveodItem {
}
