/*
 * Declares the view side of the watch screen's contract, which receives its presenter.
 */
package com.pelvador.uilibs.watch;

import com.pelvador.uilibs.BasePresenter;

public interface WatchContract {
    interface DetailView {
        void setPresenter(BasePresenter presenter);
    }
}
