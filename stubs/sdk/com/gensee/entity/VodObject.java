// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

/** Details of a recording (type only here). */
public class VodObject {
}
