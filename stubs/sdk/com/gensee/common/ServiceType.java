// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.common;

/** The two kinds of Gensee site: webcast (one to many) and training (interactive class). */
public enum ServiceType {
    WEBCAST, TRAINING
}
