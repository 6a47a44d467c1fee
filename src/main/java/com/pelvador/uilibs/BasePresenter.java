package com.pelvador.uilibs;

/**
 * What a live screen's parts are driven by (the watch screen).
 */
public interface BasePresenter {
}
